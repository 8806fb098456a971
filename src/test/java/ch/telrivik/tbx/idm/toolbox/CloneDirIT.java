package ch.telrivik.tbx.idm.toolbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The directory cloner: find objects, clone between two stand-ins, mappings, settings, schemas */
class CloneDirIT {

    /**
     * Newline-separated DN list in the form the dns parameter takes: the OU first, then its two
     * users.
     */
    private static final String PEOPLE = "ou=people,o=system\nuid=jdoe,ou=people,o=system\nuid=asmith,ou=people,o=system";
    /** What Find lists for ou=people: each DN with its subordinate count */
    private static final Set<Map<String, String>> PEOPLE_FOUND = Set.of(Map.of("ou=people,o=system", "2"),
            Map.of("uid=jdoe,ou=people,o=system", "0"), Map.of("uid=asmith,ou=people,o=system", "0"));

    private static InMemoryDirectoryServer source;
    private static InMemoryDirectoryServer destination;
    private static RunningToolbox tb;
    /**
     * Ids returned by ldapConnection; they serve as srcdir and destdir, and find parses them as
     * integers, so they must be numeric.
     */
    private static String src;
    private static String dest;

    @BeforeAll
    static void start() throws Exception {
        tb = new RunningToolbox("clonedir");
        source = tb.standIn("stubs/ldap/idm.ldif");
        destination = tb.standIn("stubs/ldap/base.ldif");
        tb.admin("GET", "/Msg", null);
        src = tb.ldapConnection("source", source.getListenPort(), "secret", false);
        dest = tb.ldapConnection("destination", destination.getListenPort(), "secret", false);
    }

    @AfterAll
    static void stop() throws Exception {
        tb.close();
    }

    /**
     * Sends the body as a PUT; its operation field chooses the action, and the raw response text
     * is returned.
     */
    private static String cloneDir(JSONObject body) throws Exception {
        return tb.admin("PUT", "/CloneDir", body.toString()).body();
    }

    /**
     * Every clone targets dest with both passes on and a semicolon-separated mandatory list;
     * callers switch operation between clonedry and clone.
     */
    private static JSONObject clone(String operation, String from, String dns) {
        return new JSONObject().put("operation", operation).put("srcdir", from).put("destdir", dest).put("pass1", "on")
                .put("pass2", "on").put("mandatory", "objectclass;ou;cn;sn;uid").put("suppress", "").put("copy", "").put("dns", dns);
    }

    /** Starts a clone and answers its log once it has ended */
    private static String run(JSONObject body) throws Exception {
        // Clears the previous run's log so its end marker cannot stop this poll at once.
        tb.admin("DELETE", "/CloneDir", null);
        assertEquals("OK", cloneDir(body));
        String log = "";
        // Polls at most 150 times at 100 ms, about 15 seconds, until the finish line or the
        // missing-DNs error shows up; on timeout the log is returned anyway and the caller's
        // assertions report it.
        for (int i = 0; i < 150 && !log.contains("We are finished") && !log.contains("DNs parameter not found"); i++) {
            Thread.sleep(100);
            log = tb.admin("GET", "/CloneDir", null).body();
        }
        // The short wait and the second fetch let lines written after the end marker reach the
        // returned log.
        Thread.sleep(300);
        return tb.admin("GET", "/CloneDir", null).body();
    }

    /** Finds the entries below the base as the page does: one map a DN, to its subordinate count */
    private static List<Object> find(String connection, String base) throws Exception {
        // Scope 1 with an objectClass filter; the data array holds one single-entry map per DN,
        // mapping it to its subordinate count.
        return new JSONObject(cloneDir(new JSONObject().put("operation", "getdns").put("connection", Integer.parseInt(connection))
                .put("scope", 1).put("basedn", base).put("filter", "(objectClass=*)"))).getJSONArray("data").toList();
    }

    @Test
    void findObjectsWithTheirSubordinateCount() throws Exception {
        // Below ou=people the base itself is listed too; the results are compared as a set because
        // their order is not fixed.
        assertEquals(PEOPLE_FOUND, new HashSet<>(find(src, "ou=people,o=system")));
        List<Object> all = find(src, "o=system");
        // countEntries is read at assertion time, so entries another test adds to source still
        // balance the count.
        assertEquals(source.countEntries(), all.size());
        assertTrue(all.stream().noneMatch(m -> ((Map<?, ?>) m).isEmpty()), all.toString());
    }

    @Test
    void cloneCopiesThePeopleWithScriptsAndMappings() throws Exception {
        // Each script line is objectClass:attribute|code, and the mapping renames title to
        // description, which the check on asmith later relies on.
        JSONObject body = clone("clonedry", src, PEOPLE).put("scripts", "inetOrgPerson:mail|result = lowerCaseAll(attrvalues);\nperson:sn|result = upperCaseAll(attrvalues);")
                .put("toOtherDir", "true").put("jsonMapping", "{\"objectClass\":{},\"title\":\"description\"}");
        body.remove("copy"); // it is optional
        assertTrue(run(body).contains("1:OK:uid=jdoe,ou=people,o=system"));
        assertNull(destination.getEntry("uid=jdoe,ou=people,o=system"), "a dry run writes nothing");

        // put changes the same body, so this real clone keeps the scripts and mapping of the dry
        // run.
        run(body.put("operation", "clone"));
        SearchResultEntry jdoe = destination.getEntry("uid=jdoe,ou=people,o=system");
        assertEquals("john.doe@example.com", jdoe.getAttributeValue("mail"));
        // sn is also in the mandatory list, yet the script still upper-cases it.
        assertEquals("DOE", jdoe.getAttributeValue("sn"), "a script on a mandatory attribute applies");
        assertEquals(PEOPLE_FOUND, new HashSet<>(find(dest, "ou=people,o=system")));
        assertEquals("Engineer", destination.getEntry("uid=asmith,ou=people,o=system").getAttributeValue("description"));
        assertNull(jdoe.getAttributeValue("subordinateCount"), "operational attributes stay behind");

        // A second identical clone gets LDAP result 68, entry already exists, in pass 1 and
        // reports the entries as identical in pass 2.
        String again = run(body);
        assertTrue(again.contains("1:WARN: LDAP code: 68") && again.contains("2:WARNING:SKIP:IDENTICAL"), again);

        // An empty DN list ends the job at once and also posts an error to the message list.
        assertTrue(run(clone("clone", src, "")).contains("DNs parameter not found."));
        assertTrue(tb.messages().toString().contains("Error Cloneing:There is a Problem with the Parameters given"));
    }

    @Test
    void anUploadedLdifFillsTheDestination() throws Exception {
        // as an LDIF connection writes it: a change to an entry is another record of its DN
        String ldif = "version: 1\n\ndn: ou=imported,o=system\nobjectClass: organizationalUnit\nou: imported\n\n"
                + "dn: uid=bwayne,ou=imported,o=system\nobjectClass: inetOrgPerson\nuid: bwayne\ncn: Bruce Wayne\nsn: Wayne\nmail: b@example.com\n\n"
                + "dn: uid=bwayne,ou=imported,o=system\ndescription: d\n";
        // Clears any earlier upload before this file is sent.
        tb.admin("DELETE", "/LDIFUpload", null);
        assertTrue(tb.upload("/LDIFUpload", "in.ldif", ldif.getBytes(StandardCharsets.UTF_8)).body().contains("\"success\": true"));
        assertEquals("1", new JSONObject(new String(tb.get("/LDIFUpload", "Accept", "application/json").body(), StandardCharsets.UTF_8)).getString("count"));
        tb.admin("PUT", "/Connection", new JSONObject().put("name", "ldifin").put("data", new JSONObject().put("name", "ldifin")
                .put("type", "LDIF").put("servername", "").put("serverport", 0).put("usessl", false).put("username", "")
                .put("password", "").put("sslpassw", "").put("extras", "").put("readonly", false)).toString());
        // On the LDIF connection an empty base lists both DNs in file order; the two records of
        // bwayne appear as a single entry.
        assertEquals(List.of(Map.of("ou=imported,o=system", "0"), Map.of("uid=bwayne,ou=imported,o=system", "0")), find(tb.idOf(11, "ldifin"), ""));
        String log = run(clone("clone", tb.idOf(11, "ldifin"), "ou=imported,o=system\nuid=bwayne,ou=imported,o=system"));
        assertTrue(log.contains("2 objects cloned"), log);
        assertEquals("b@example.com", destination.getEntry("uid=bwayne,ou=imported,o=system").getAttributeValue("mail"));
    }

    @Test
    void theTrialClonesFiftyOneObjects() throws Exception {
        // Adds 56 entries to the shared source, one OU and 55 persons.
        source.add("dn: ou=many,o=system", "objectClass: organizationalUnit", "ou: many");
        for (int i = 0; i < 55; i++) {
            source.add("dn: cn=p" + i + ",ou=many,o=system", "objectClass: person", "cn: p" + i, "sn: p");
        }
        String dns = IntStream.range(0, 55).mapToObj(i -> "cn=p" + i + ",ou=many,o=system").collect(Collectors.joining("\n"));
        String log = run(clone("clonedry", src, dns));
        // Of the 55 DNs asked for, exactly 51 log a pass-1 OK line before the trial notice
        // appears.
        assertEquals(51, log.lines().filter(l -> l.contains(" 1:OK:cn=p")).count(), log);
        assertTrue(log.contains("TRIAL Version. Reached maximum of 50 Objects"));
    }

    @Test
    void mappingsAreListedSavedAndDeleted() throws Exception {
        JSONObject mine = new JSONObject().put("objectClass", new JSONObject().put("person", "user")).put("sn", "surname");
        assertEquals("OK", cloneDir(new JSONObject().put("operation", "saveJsonMapping").put("fileName", "mine").put("jsonMapping", mine.toString())));
        // Saving under a default template's name does not overwrite it: the listing then also
        // shows a -copy entry, and the default keeps its groupOfNames mapping.
        assertEquals("OK", cloneDir(new JSONObject().put("operation", "saveJsonMapping").put("fileName", "Default-AD2eDir").put("jsonMapping", "{}")));
        List<Object> all = new JSONObject(cloneDir(new JSONObject().put("operation", "getAllJsonMapping"))).toMap().values().stream().toList();
        assertTrue(all.containsAll(List.of("mine", "Default-AD2eDir-copy", "Default-AD2eDir", "Default-eDir2AD")), all.toString());
        assertTrue(mine.similar(new JSONObject(cloneDir(new JSONObject().put("operation", "getJsonMapping").put("fileName", "mine")))));
        assertEquals("groupOfNames", new JSONObject(cloneDir(new JSONObject().put("operation", "getJsonMapping").put("fileName", "Default-AD2eDir")))
                .getJSONObject("objectClass").getString("group"), "a default template keeps its content");
        // A name with a path step is rejected rather than read.
        assertTrue(cloneDir(new JSONObject().put("operation", "getJsonMapping").put("fileName", "../x")).contains("invalid file name"));
        assertEquals("OK", cloneDir(new JSONObject().put("operation", "deleteJsonMapping").put("fileName", "mine")));
        assertFalse(cloneDir(new JSONObject().put("operation", "getAllJsonMapping")).contains("\"mine\""));
    }

    @Test
    void settingsAreSavedLoadedUpdatedAndDeleted() throws Exception {
        // The row read back holds the id at index 1 and, at index 2, a name that starts with the
        // given savename and a dash.
        tb.admin("POST", "/CloneDirSettings", clone("clone", src, PEOPLE).put("savename", "people").toString());
        JSONArray saved = new JSONArray(tb.admin("GET", "/CloneDirSettings", null).body());
        String id = saved.getJSONArray(0).getString(1);
        assertTrue(saved.getJSONArray(0).getString(2).startsWith("people-"));
        assertEquals(PEOPLE, new JSONObject(tb.admin("OPTIONS", "/CloneDirSettings/" + id, null).body()).getString("dns"));
        tb.admin("PUT", "/CloneDirSettings/" + id, clone("clone", src, "ou=people,o=system").toString());
        // The id is read again after the update instead of reusing the old one.
        String updated = new JSONArray(tb.admin("GET", "/CloneDirSettings", null).body()).getJSONArray(0).getString(1);
        assertEquals("ou=people,o=system", new JSONObject(tb.admin("OPTIONS", "/CloneDirSettings/" + updated, null).body()).getString("dns"));
        tb.admin("DELETE", "/CloneDirSettings/" + updated, null);
        // The list is expected empty, so no other test may leave saved settings behind.
        assertEquals("[]", tb.admin("GET", "/CloneDirSettings", null).body());
    }

    @Test
    void schemasAreComparedAndWrittenAsLdif() throws Exception {
        JSONObject schemas = new JSONObject(tb.admin("POST", "/getDirSchemas", "{\"srcdir\":\"" + src + "\",\"destdir\":\"" + dest + "\"}").body());
        assertTrue(schemas.getJSONObject("src").getJSONObject("classes").has("DirXML-Driver"));
        assertEquals(schemas.getJSONObject("src").getJSONObject("attributes").length(), schemas.getJSONObject("dest").getJSONObject("attributes").length());
        // Here srcdir is sent as a bare number instead of a string, and the request is answered
        // with Wrong settings.
        assertTrue(tb.admin("POST", "/getDirSchemas", "{\"srcdir\":" + src + ",\"destdir\":\"" + dest + "\"}").body().contains("Wrong settings"));

        JSONObject body = new JSONObject().put("srcdir", src).put("fileName", "diff").put("attributes", new JSONArray().put("DirXML-JavaModule"))
                .put("classes", new JSONArray()).put("diff_attributes", new JSONObject()).put("diff_classes", new JSONObject()
                        .put("DirXML-Driver", new JSONObject().put("description", new JSONObject().put("old", "a").put("new", "b"))));
        assertEquals("{\"OK\":\"Done!\"}", tb.admin("POST", "/toLDIF", body.toString()).body());
        Path ldif;
        // The written file is found in the download folder by the diff- prefix taken from
        // fileName.
        try (var files = Files.list(tb.dir.resolve("download"))) {
            ldif = files.filter(p -> p.getFileName().toString().startsWith("diff-")).findFirst().get();
        }
        String text = Files.readString(ldif);
        // Attributes from the attributes list are written as additions, and changed classes as
        // replacements.
        assertTrue(text.contains("add: attributeTypes") && text.contains("'DirXML-JavaModule'"), text);
        assertTrue(text.contains("replace: objectClasses") && text.contains("'DirXML-Driver'"), text);
        assertEquals(200, tb.get("/download/" + ldif.getFileName()).statusCode());
        // A file name with a path step is rejected before anything is written.
        assertEquals("{\"Error\":\"Invalid file name\"}", tb.admin("POST", "/toLDIF", body.put("fileName", "../x").toString()).body());
    }
}

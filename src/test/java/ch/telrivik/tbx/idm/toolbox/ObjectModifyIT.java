package ch.telrivik.tbx.idm.toolbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The object modifier: check input, change objects by script actions, delete them, settings */
class ObjectModifyIT {

    /**
     * The two person entries the LDIF holds; the tests read and change them.
     */
    private static final String JDOE = "uid=jdoe,ou=people,o=system";
    private static final String ASMITH = "uid=asmith,ou=people,o=system";

    /**
     * Stopped by tb.close, because standIn registers it with the toolbox.
     */
    private static InMemoryDirectoryServer vault;
    private static RunningToolbox tb;
    /**
     * Saved connection id, kept as text and parsed to a number when it is sent.
     */
    private static String conn;

    @BeforeAll
    static void start() throws Exception {
        tb = new RunningToolbox("objectmodify");
        vault = tb.standIn("stubs/ldap/idm.ldif");
        tb.admin("GET", "/Msg", null);
        conn = tb.ldapConnection("vault", vault.getListenPort(), "secret", false);
    }

    @BeforeEach
    void freshVault() throws Exception {
        // Clears and re-imports the entries, so deletions and changes from an earlier test are
        // undone.
        vault.clear();
        vault.importFromLDIF(true, "stubs/ldap/idm.ldif");
    }

    @AfterAll
    static void stop() throws Exception {
        tb.close();
    }

    private static String modify(JSONObject body) throws Exception {
        // Uses the body's own connection if it has one, else conn, and sends it as an int. A body
        // without a connection, as in checkdn, still gets conn, and an id that is not numeric
        // throws NumberFormatException. put changes the caller's JSONObject in place.
        return tb.admin("PUT", "/ObjectModify", body.put("connection", Integer.parseInt(body.optString("connection", conn))).toString()).body();
    }

    /**
     * The filter picks which existing values the action touches, as "^Ann" does for givenName; an
     * empty filter adds no such limit in these tests.
     */
    private static JSONObject action(String objclass, String attr, String action, String filter, String script) {
        return new JSONObject().put("objclass", objclass).put("attr", attr).put("action", action).put("filter", filter).put("script", script);
    }

    /** Runs the actions on the DNs and answers the log once the run has ended */
    private static String run(String operation, String connection, String dns, JSONObject... actions) throws Exception {
        int before = tb.messages().length();
        // "OK" only means the run was accepted; its effects are known once its message arrives.
        assertEquals("OK", modify(new JSONObject().put("operation", operation).put("connection", connection).put("dns", dns)
                .put("actions", new JSONArray(List.of(actions)))));
        // The message text is not used; it only marks that the run ended before the log is read.
        tb.awaitMessage(before, "91", "51", "5");
        return tb.admin("GET", "/ObjectModify", null).body();
    }

    @Test
    void baseDnAndFilterAreChecked() throws Exception {
        assertEquals("OK", modify(new JSONObject().put("operation", "checkdn").put("basedn", "ou=people,o=system")));
        assertEquals("OK", modify(new JSONObject().put("operation", "checkfilter").put("basedn", "ou=people,o=system").put("filter", "(uid=jdoe)")));
        // The filter lacks its closing parenthesis, so it is reported as FILTERERROR.
        assertEquals("FILTERERROR", modify(new JSONObject().put("operation", "checkfilter").put("basedn", "ou=people,o=system").put("filter", "(uid=jdoe")));
        JSONObject found = new JSONObject(modify(new JSONObject().put("operation", "getdns").put("scope", 0)
                .put("basedn", "ou=people,o=system").put("filter", "(objectClass=inetOrgPerson)")));
        // Both person entries match the inetOrgPerson filter.
        assertEquals(2, found.getJSONArray("data").length());
    }

    @Test
    void actionsChangeTheValuesOnlyOnRun() throws Exception {
        JSONObject[] actions = {
            action("inetOrgPerson", "description", "add", "", "result = 'modified ' + attrname;"),
            action("inetOrgPerson", "mail", "replaceall", "", "result = upperCaseAll(attrvalues);"),
            action("inetOrgPerson", "telephoneNumber", "del", "^\\+41", ""),
            action("inetOrgPerson", "givenName", "replace", "^Ann", "result = 'Anne';"),
            action("inetOrgPerson", "sn", "reinforce", "", "result = 'temporary';").put("reinforcedelay", "100")};
        // DNs are separated by newlines, one per line.
        String dry = run("dryrun", conn, JDOE + "\n" + ASMITH, actions);
        assertTrue(dry.contains("Added Value to Attribute : modified description --> description on " + JDOE), dry);
        // The dry run logged the added value, but the entry still has no description.
        assertNull(vault.getEntry(JDOE).getAttributeValue("description"), "a dry run writes nothing");

        run("run", conn, JDOE + "\n" + ASMITH, actions);
        SearchResultEntry jdoe = vault.getEntry(JDOE);
        SearchResultEntry asmith = vault.getEntry(ASMITH);
        assertEquals("modified description", jdoe.getAttributeValue("description"));
        assertEquals("JOHN.DOE@EXAMPLE.COM", jdoe.getAttributeValue("mail"));
        // The del action with filter ^\+41 removed jdoe's phone value, leaving the attribute
        // absent.
        assertNull(jdoe.getAttributeValue("telephoneNumber"));
        assertEquals("John", jdoe.getAttributeValue("givenName"), "replace leaves values the filter does not match");
        assertEquals("Anne", asmith.getAttributeValue("givenName"));
        // reinforce writes "temporary", waits its 100 ms reinforcedelay, and then writes the old
        // value back, so Smith remains.
        assertEquals("Smith", asmith.getAttributeValue("sn"), "reinforce puts the old value back");

        // reinforce with no script, and with a script whose value the filter does not match, leaves the values as they were
        run("run", conn, ASMITH, action("inetOrgPerson", "givenName", "reinforce", "", "").put("reinforcedelay", "100"),
                action("inetOrgPerson", "title", "reinforce", "^Eng", "result = 'Boss';").put("reinforcedelay", "100"));
        // Anne is the value the earlier run in this test wrote; freshVault runs only before each
        // test, not between runs.
        assertEquals("Anne", vault.getEntry(ASMITH).getAttributeValue("givenName"));
        assertEquals("Engineer", vault.getEntry(ASMITH).getAttributeValue("title"));

        String readonly = tb.ldapConnection("readonly", vault.getListenPort(), "secret", true);
        assertTrue(run("run", readonly, JDOE, action("inetOrgPerson", "title", "add", "", "result = 'x';")).contains("READONLY CONNECTION"));
        // The run on the read-only connection wrote no title.
        assertNull(vault.getEntry(JDOE).getAttributeValue("title"));
    }

    @Test
    void theTrialHandlesTenObjects() throws Exception {
        // Twelve DNs that alternate between jdoe and asmith: 0→jdoe, 1→asmith, and so on.
        String dns = IntStream.range(0, 12).mapToObj(i -> i % 2 == 0 ? JDOE : ASMITH).collect(Collectors.joining("\n"));
        String log = run("dryrun", conn, dns, action("inetOrgPerson", "description", "add", "", "result = 'x';"));
        // Only ten DNs are fetched although twelve were given; the log is passed along to be shown
        // if the check fails.
        assertEquals(10, log.lines().filter(l -> l.contains(" Fetching: ")).count(), log);
        assertTrue(log.contains("Maximum DNs to process limited to 10"));
    }

    @Test
    void listedEntriesAreDeleted() throws Exception {
        assertEquals("OK", modify(new JSONObject().put("operation", "delete").put("dns", JDOE + "\n" + ASMITH)));
        assertNull(vault.getEntry(JDOE));
        assertNull(vault.getEntry(ASMITH));
        // Deleting a DN that does not exist answers that DN instead of "OK".
        assertEquals("uid=nobody,o=system", modify(new JSONObject().put("operation", "delete").put("dns", "uid=nobody,o=system")));
    }

    @Test
    void settingsAreSavedLoadedUpdatedAndDeleted() throws Exception {
        tb.admin("POST", "/ObjectModifySettings", new JSONObject().put("savename", "desc").put("dns", JDOE).toString());
        JSONArray saved = new JSONArray(tb.admin("GET", "/ObjectModifySettings", null).body());
        // Each saved settings row is an array whose item 1 is its id and item 2 its label, which
        // starts with the save name.
        String id = saved.getJSONArray(0).getString(1);
        assertTrue(saved.getJSONArray(0).getString(2).startsWith("desc - "));
        assertEquals(JDOE, new JSONObject(tb.admin("OPTIONS", "/ObjectModifySettings/" + id, null).body()).getString("dns"));
        // The body is cut-off JSON, which cannot be parsed.
        tb.admin("PUT", "/ObjectModifySettings/" + id, "{\"dns\": ");
        assertEquals(JDOE, new JSONObject(tb.admin("OPTIONS", "/ObjectModifySettings/" + id, null).body()).getString("dns"),
                "an update that cannot be read keeps the settings");
        tb.admin("PUT", "/ObjectModifySettings/" + id, new JSONObject().put("dns", ASMITH).toString());
        // The id is read again from the listing, and the checks and the delete below use that id,
        // not the one read before the update.
        String updated = new JSONArray(tb.admin("GET", "/ObjectModifySettings", null).body()).getJSONArray(0).getString(1);
        assertEquals(ASMITH, new JSONObject(tb.admin("OPTIONS", "/ObjectModifySettings/" + updated, null).body()).getString("dns"));
        tb.admin("DELETE", "/ObjectModifySettings/" + updated, null);
        // Once the only saved settings are deleted, the listing is an empty array.
        assertEquals("[]", tb.admin("GET", "/ObjectModifySettings", null).body());
    }
}

/*
 * Exercises the driver documentation feature against an in-memory LDAP directory loaded from
 * idm.ldif, which the toolbox reaches through one LDAP connection registered for the class.
 * Documentation is loaded either straight from the directory, by connection id and encoded driver
 * DN, or from a driver imported into the toolbox's store. It is saved back to either place,
 * generated as an xlsx workbook or a zip of workbooks, and gathered into a consolidated page with
 * a zip download. Tests change directory entries directly, and changes that a test does not
 * restore remain for the tests that run after it.
 */
package ch.telrivik.tbx.idm.toolbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The driver documentation plug-in: load, save, generate the workbook, the consolidated bundle */
class DriverDocuIT {

    /**
     * LOOPBACK has documentation stored in the directory. USERAPP and NATIVE start without any, so
     * loading them builds defaults.
     */
    private static final String LOOPBACK = "cn=Loopback,cn=DS,o=system";
    private static final String USERAPP = "cn=UserApp,cn=DS,o=system";
    private static final String NATIVE = "cn=Native,cn=DS,o=system";

    /**
     * The directory the toolbox reads through conn. Tests also read and modify it directly, to
     * check results or to plant input that does not parse.
     */
    private static InMemoryDirectoryServer vault;
    private static RunningToolbox tb;
    /**
     * Id of the toolbox connection to the directory. It is the first segment of directory load and
     * generate paths, and it is parsed to an int where a save needs connid.
     */
    private static String conn;

    @BeforeAll
    static void start() throws Exception {
        tb = new RunningToolbox("driverdocu");
        vault = tb.standIn("stubs/ldap/idm.ldif");
        tb.admin("GET", "/Msg", null);
        conn = tb.ldapConnection("vault", vault.getListenPort(), "secret", false);
    }

    @AfterAll
    static void stop() throws Exception {
        tb.close();
    }

    /**
     * path is either "<conn>/<encoded DN>" to read from the directory, or a stored driver id as
     * answered by importDriver or idOf.
     */
    private static JSONObject load(String path) throws Exception {
        return new JSONObject(tb.admin("GET", "/DriverDocu/load/" + path, null).body());
    }

    /** Generates the documentation and answers the file its download message links */
    private static byte[] generate(String path) throws Exception {
        assertEquals("OK", tb.admin("OPTIONS", "/DriverDocu/gen/" + path, null).body());
        JSONArray msgs = tb.messages();
        // The newest message carries the link. The path is taken from after the leading '#' up to
        // the next '#', so "#download/a.xlsx#x" gives "/download/a.xlsx". With no second '#',
        // indexOf gives -1 and substring throws.
        String text = msgs.getJSONObject(msgs.length() - 1).getString("message");
        assertTrue(text.startsWith("#download/"), text);
        return tb.get("/" + text.substring(1, text.indexOf('#', 1))).body();
    }

    /**
     * Answers the sheet names in workbook order.
     */
    private static List<String> sheets(byte[] xlsx) throws Exception {
        List<String> names = new ArrayList<>();
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            for (Sheet s : wb) {
                names.add(s.getSheetName());
            }
        }
        return names;
    }

    @Test
    void documentationLoadsFromTheVaultOrGetsTheDefaults() throws Exception {
        // Read straight from the directory, so every value comes from the documentation stored
        // under the driver in idm.ldif.
        JSONObject doc = load(conn + "/" + RunningToolbox.enc(LOOPBACK));
        assertEquals("Stand-in", doc.getJSONObject("infos").getString("project"));
        assertEquals("sn", doc.getJSONArray("attrs").getJSONObject(0).getString("Mapping"));
        assertEquals("person", doc.getJSONArray("classes").getJSONObject(0).getString("Dest-Class"));
        assertEquals(1, doc.getJSONArray("events").length());

        // USERAPP has no documentation, so defaults are built from its filter. There is a
        // placeholder drivername, one class row per filter class, and attribute rows only for
        // attributes that at least one direction uses. A message reports that a default was
        // created.
        JSONObject defaults = load(tb.importDriver(conn, USERAPP));
        assertEquals("fixme", defaults.getJSONObject("infos").getString("drivername"));
        assertEquals(2, defaults.getJSONArray("classes").length(), "a row per filter class");
        assertEquals(1, defaults.getJSONArray("attrs").length(), "the attribute that both directions ignore is left out");
        assertTrue(tb.messages().toString().contains("No Documentation:There was no Documentation. Default Created"));
    }

    @Test
    void xmlThatDoesNotParseGivesNoRows() throws Exception {
        // The filter value stops in the middle of an element, so it does not parse. The load still
        // answers, with no class rows.
        vault.add("dn: cn=Broken,cn=DS,o=system", "objectClass: DirXML-Driver", "cn: Broken", "DirXML-DriverFilter: <filter><filter-class");
        JSONObject broken = load(conn + "/" + RunningToolbox.enc("cn=Broken,cn=DS,o=system"));
        assertEquals(0, broken.getJSONArray("classes").length(), broken.toString());

        // stored attributes that do not parse are not read from the classes table
        String attrs = "cn=driver-attrs," + LOOPBACK;
        String stored = vault.getEntry(attrs).getAttributeValue("DirXML-Data");
        vault.modify(attrs, new Modification(ModificationType.REPLACE, "DirXML-Data", "<mapping-table><row>&</row>"));
        String body = tb.admin("GET", "/DriverDocu/load/" + conn + "/" + RunningToolbox.enc(LOOPBACK), null).body();
        vault.modify(attrs, new Modification(ModificationType.REPLACE, "DirXML-Data", stored));
        JSONObject doc = new JSONObject(body);
        // The attribute rows are dropped, while the classes still come from the filter, which
        // parses.
        assertEquals(0, doc.getJSONArray("attrs").length(), body);
        assertEquals("person", doc.getJSONArray("classes").getJSONObject(0).getString("Dest-Class"));
    }

    @Test
    void documentationSavesToTheVaultAndToTheDatabase() throws Exception {
        JSONObject doc = load(conn + "/" + RunningToolbox.enc(LOOPBACK));
        doc.getJSONObject("infos").put("contact", "vault edit");
        // A copy of doc is sent, so option, selected and connid stay out of doc for the database
        // save below. Option "ldap" writes the documentation to the DN in selected, through the
        // connection given as an int connid.
        tb.admin("PUT", "/DriverDocu", new JSONObject(doc.toString()).put("option", "ldap")
                .put("selected", "cn=Remote,cn=DS,o=system").put("connid", Integer.parseInt(conn)).toString());
        assertEquals("vault edit", load(conn + "/" + RunningToolbox.enc("cn=Remote,cn=DS,o=system")).getJSONObject("infos").getString("contact"));

        // The documentation is saved to the toolbox store for the driver imported here, by its
        // numeric id, and read back through the id idOf answers for the DN.
        String id = tb.importDriver(conn, LOOPBACK);
        // text with the characters that XML reserves
        doc.getJSONObject("infos").put("contact", "db & <edit>");
        doc.getJSONArray("attrs").getJSONObject(0).put("Mapping", "sn & <x>");
        tb.admin("PUT", "/DriverDocu", doc.put("option", "db").put("selected", Integer.parseInt(id)).toString());
        JSONObject saved = load(tb.idOf(3, LOOPBACK));
        assertEquals("db & <edit>", saved.getJSONObject("infos").getString("contact"));
        assertEquals("sn & <x>", saved.getJSONArray("attrs").getJSONObject(0).getString("Mapping"));
        // Neither save touched the LOOPBACK entry in the directory: the "ldap" save went to
        // cn=Remote, and the other went to the database, so the original contact remains.
        assertEquals("admin", load(conn + "/" + RunningToolbox.enc(LOOPBACK)).getJSONObject("infos").getString("contact"), "the vault is unchanged");
    }

    @Test
    void theWorkbookOfADriverAndTheZipOfAWorkflowDriver() throws Exception {
        // A directory driver's workbook has a sheet named after the driver's cn next to the
        // Attribute, Subscriber and Publisher sheets.
        List<String> sheets = sheets(generate(conn + "/" + RunningToolbox.enc(LOOPBACK)));
        assertTrue(sheets.containsAll(List.of("Loopback", "Attribute", "Subscriber", "Publisher")), sheets.toString());

        // a driver without documentation gets the defaults from its filter; once saved, its workbook is written
        tb.admin("PUT", "/DriverDocu", load(conn + "/" + RunningToolbox.enc(NATIVE)).put("option", "ldap")
                .put("selected", NATIVE).put("connid", Integer.parseInt(conn)).toString());
        assertTrue(sheets(generate(conn + "/" + RunningToolbox.enc(NATIVE))).contains("Native"));

        // an entity with nine properties, and a workflow whose approval form does not parse
        String entity = "cn=user," + USERAPP;
        vault.modify(entity, new Modification(ModificationType.REPLACE, "XmlData", vault.getEntry(entity).getAttributeValue("XmlData")
                .replace("<entity>", "<entity a1=\"1\" a2=\"2\" a3=\"3\" a4=\"4\" a5=\"5\" a6=\"6\" a7=\"7\" a8=\"8\" a9=\"9\">")));
        vault.modify("cn=PhoneRequest," + USERAPP, new Modification(ModificationType.REPLACE, "srvprvProcessXML", "<approval-form><form>"));
        Set<String> files = new HashSet<>();
        // Generating for the imported USERAPP driver answers a zip of workbooks rather than a
        // single workbook. readAllBytes reads only the entry the stream is positioned on.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(generate(tb.importDriver(conn, USERAPP))))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                files.add(e.getName());
                if (e.getName().equals("AccessRequest.xlsx")) {
                    assertEquals(List.of("Workflow Forms", "Workflow Actions"), sheets(zip.readAllBytes()));
                }
                if (e.getName().equals("DALDokumentation.xlsx")) {
                    assertEquals(List.of("Index", "user"), sheets(zip.readAllBytes()));
                }
            }
        }
        // The set of entries must be exactly these two names, so the PhoneRequest with the broken
        // form yields no file.
        assertEquals(Set.of("AccessRequest.xlsx", "DALDokumentation.xlsx"), files, "no workbook from another form's XML");

        // An unknown operation segment answers ERROR and queues a message about the parameters.
        assertEquals("ERROR", tb.admin("OPTIONS", "/DriverDocu/xyz/1", null).body());
        assertTrue(tb.messages().toString().contains("There is a Problem with the Parameters given"));
    }

    @Test
    void theConsolidatedBundleShowsTheDrivers() throws Exception {
        // Two stored driver ids, joined by a comma into one selection.
        String id = tb.importDriver(conn, LOOPBACK) + "," + tb.importDriver(conn, NATIVE);
        String url = tb.admin("POST", "/DriverDocu", "{\"selected\":\"" + id + "\",\"server\":false}").body();
        assertTrue(url.matches("http://localhost:3190/consolidated-docu/driverDoc\\d+"), url);
        assertTrue(new String(tb.get(url, "Accept", "text/html").body(), StandardCharsets.UTF_8).contains("config.json"));
        String base = url.substring(0, url.lastIndexOf('/'));
        JSONArray config = new JSONArray(new String(tb.get(base + "/config.json", "Referer", url).body(), StandardCharsets.UTF_8));
        // config lists one file per driver, named after its cn, in the order they were selected.
        assertEquals(List.of("Loopback.json", "Native.json"), List.of(config.getJSONObject(0).getString("file"), config.getJSONObject(1).getString("file")));
        JSONObject doc = new JSONObject(new String(tb.get(base + "/input/Loopback.json", "Referer", url).body(), StandardCharsets.UTF_8));
        assertEquals("Stand-in", doc.getJSONObject("infos").getString("project"));
        // Downloading the zip of the bundle, named after the last URL segment, must answer 200.
        assertEquals(200, tb.get("/download/" + url.substring(url.lastIndexOf('/') + 1) + ".zip").statusCode());
    }
}

/*
 * Exercises the driver design feature of a running toolbox through its admin HTTP interface. One
 * toolbox is started for the whole class and shared by every test, so a design saved by one test
 * stays stored for the others, and each test uses its own design names. design builds a complete
 * design document in memory, and save stores it and looks up the id it was given. The tests then
 * load that id back, turn it into a driver that is exported to an in-memory LDAP directory, or
 * gather several ids into a consolidated page and zip.
 */
package ch.telrivik.tbx.idm.toolbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The driver design plug-in: designs, a driver made from one, the consolidated bundle */
class DriverDesignIT {

    /**
     * Shared by all tests: created before the first test and closed after the last.
     */
    private static RunningToolbox tb;

    @BeforeAll
    static void start() throws Exception {
        tb = new RunningToolbox("design");
        // Asks for the message list once before any test runs, as the other test classes here also
        // do before they work with the toolbox.
        tb.admin("GET", "/Msg", null);
    }

    @AfterAll
    static void stop() throws Exception {
        tb.close();
    }

    /**
     * Gives every field a predictable value so that a loaded copy can be compared with a freshly
     * built one. The class has one attribute and twelve event fields, for example
     * "meta_event_match" → "meta match". Every top-level key except name gets "<key> value", so
     * project becomes "project value", which the bundle test reads back.
     */
    private static JSONObject design(String name) {
        JSONObject attr = new JSONObject().put("metaattr", "Surname").put("destattr", "sn").put("metaexample", "Muster")
                .put("destexample", "Muster").put("notes", "n").put("fieldlength", "64")
                .put("tometa", false).put("frommeta", true).put("match", false).put("must", true);
        JSONObject cls = new JSONObject().put("meta", "User").put("dest", "person").put("filter", "sync").put("assoc", "dn")
                .put("metaplace", "ou=users").put("destplace", "ou=people").put("notes", "c").put("attrs", new JSONArray().put(attr));
        // Two sides times six events gives the twelve event keys, for example
        // "dest_event_ren_mov_del" → "dest ren_mov_del".
        for (String side : new String[] {"meta", "dest"}) {
            for (String e : new String[] {"match", "create", "place", "descr_create", "descr_modify", "ren_mov_del"}) {
                cls.put(side + "_event_" + e, side + " " + e);
            }
        }
        JSONObject d = new JSONObject().put("classes", new JSONArray().put(cls));
        for (String k : new String[] {"name", "type", "driveros", "targetos", "targetip", "user", "contact", "creator", "project", "moreinfos"}) {
            d.put(k, k.equals("name") ? name : k + " value");
        }
        return d;
    }

    private static String save(String name) throws Exception {
        // A successful save answers 204 with no body, so the id must be looked up afterwards by
        // the design's name.
        assertEquals(204, tb.admin("PUT", "/DriverDesign", new JSONObject().put("name", name).put("data", design(name)).toString()).statusCode());
        return tb.idOf(9, name);
    }

    @Test
    void aDesignSavesAndLoadsBackUnchanged() throws Exception {
        String id = save("Keep");
        JSONObject loaded = new JSONObject(tb.admin("GET", "/DriverDesign/" + id, null).body());
        // similar compares the JSON by content rather than key order, so the whole loaded design
        // must equal a design freshly built with the same name.
        assertTrue(design("Keep").similar(loaded), loaded.toString());

        // a class and an attribute lacking a text field load all their other fields
        JSONObject partial = design("Partial");
        JSONObject cls = partial.getJSONArray("classes").getJSONObject(0);
        // The notes text is removed from both the class and its attribute, to check that the
        // remaining fields on both levels still load.
        cls.remove("notes");
        cls.getJSONArray("attrs").getJSONObject(0).remove("notes");
        assertEquals(204, tb.admin("PUT", "/DriverDesign", new JSONObject().put("name", "Partial").put("data", partial).toString()).statusCode());
        JSONObject back = new JSONObject(tb.admin("GET", "/DriverDesign/" + tb.idOf(9, "Partial"), null).body())
                .getJSONArray("classes").getJSONObject(0);
        assertEquals("dest ren_mov_del", back.optString("dest_event_ren_mov_del"), back.toString());
        assertTrue(back.getJSONArray("attrs").getJSONObject(0).getBoolean("must"), back.toString());
        tb.admin("DELETE", "/DriverDesign/" + id, null);
        // The quotes make this an exact match on the JSON string of the name, so another name that
        // only contains Keep does not count.
        assertFalse(tb.admin("GET", "/getList/9", null).body().contains("\"Keep\""));
    }

    @Test
    void aDriverIsMadeFromADesign() throws Exception {
        String id = save("HR Feed");
        // OPTIONS on a design id makes a driver from it and answers "ok". The driver is then found
        // by a DN that puts the design name as cn under cn=DS,ou=dummy,o=dummy.
        assertEquals("ok", tb.admin("OPTIONS", "/DriverDesign/" + id, null).body());
        String driver = tb.idOf(3, "cn=HR Feed,cn=DS,ou=dummy,o=dummy");
        String json = tb.admin("GET", "/Driver/" + driver, null).body();
        assertTrue(json.contains("cn=Publisher,cn=HR Feed") && json.contains("cn=MappingRule,cn=HR Feed"), json);
        assertTrue(json.contains("LoopbackDriverShim") && json.contains("<drivername>HR Feed<"), json);
        // the driver's cn is its bare name, so the vault entry has the one value
        InMemoryDirectoryServer vault = tb.standIn("stubs/ldap/idm.ldif");
        String conn = tb.ldapConnection("vault", vault.getListenPort(), "secret", false);
        assertEquals("OK", tb.admin("GET", "/DriverOPs/export/" + conn + "/" + driver + "/" + RunningToolbox.enc("cn=DS2,o=system"), null).body());
        // getAttributeValues answers every cn value, so comparing it as a list demands exactly one
        // value, "HR Feed".
        assertEquals(List.of("HR Feed"), List.of(vault.getEntry("cn=HR Feed,cn=DS2,o=system").getAttributeValues("cn")));
        // Without an id, OPTIONS answers a fixed not-implemented text.
        assertEquals("Not yet implemented", tb.admin("OPTIONS", "/DriverDesign", null).body());
    }

    @Test
    void theConsolidatedBundleShowsTheDesigns() throws Exception {
        String first = save("First");
        String second = save("Second");
        // The two ids are sent as one comma-separated string. With server false the answer is the
        // URL of the consolidated page, which the regex requires to end in driverDesign followed
        // by digits on port 3190.
        String url = tb.admin("POST", "/DriverDesign", "{\"selected\":\"" + first + "," + second + "\",\"server\":false}").body();
        assertTrue(url.matches("http://localhost:3190/consolidated-design/driverDesign\\d+"), url);
        String page = new String(tb.get(url, "Accept", "text/html").body(), StandardCharsets.UTF_8);
        assertTrue(page.contains("config.json"), page);

        // base drops the last path segment, for example .../consolidated-design/driverDesign17
        // becomes .../consolidated-design. The page's files are fetched next to it, with the page
        // URL sent as Referer.
        String base = url.substring(0, url.lastIndexOf('/'));
        JSONArray config = new JSONArray(new String(tb.get(base + "/config.json", "Referer", url).body(), StandardCharsets.UTF_8));
        // config holds one entry per selected design.
        assertEquals(2, config.length());
        // The file is named after the design. infos.project comes from the design's top-level
        // project field, and the attribute's Mapping comes from its destattr, "sn".
        JSONObject doc = new JSONObject(new String(tb.get(base + "/input/Second.json", "Referer", url).body(), StandardCharsets.UTF_8));
        assertEquals("project value", doc.getJSONObject("infos").getString("project"));
        assertEquals("sn", doc.getJSONArray("attrs").getJSONObject(0).getString("Mapping"));
        assertTrue(new String(tb.get(base + "/input/SkyDocu.json", "Referer", url).body(), StandardCharsets.UTF_8).contains("title"));

        // bundle is the last URL segment, for example driverDesign17. The zip is fetched as
        // /download/driverDesign17.zip, and its entries sit in a folder of that name.
        String bundle = url.substring(url.lastIndexOf('/') + 1);
        Set<String> entries = new HashSet<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(tb.get("/download/" + bundle + ".zip").body()))) {
            // getNextEntry answers null after the last entry, which ends the loop.
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                entries.add(e.getName());
            }
        }
        assertTrue(entries.containsAll(Set.of(bundle + "/index.html", bundle + "/config.json", bundle + "/input/First.json")), entries.toString());
    }
}

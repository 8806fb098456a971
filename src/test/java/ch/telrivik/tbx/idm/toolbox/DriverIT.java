/*
 * Exercises drivers copied from an in-memory LDAP directory into the toolbox's store: re-importing
 * to add versions, viewing, deleting, and exporting a stored driver to another driver set in the
 * same directory. tb.importDriver copies a driver by connection and DN and answers the stored id.
 * The tests then use that id with the toolbox's /Driver, /getObject, /getTable and /DriverOPs
 * endpoints and check the outcome by reading the directory directly.
 */
package ch.telrivik.tbx.idm.toolbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The driver plug-in: import from the vault, versions, view, delete, export to another driver set */
class DriverIT {

    private static final String LOOPBACK = "cn=Loopback,cn=DS,o=system";

    private static InMemoryDirectoryServer vault;
    private static RunningToolbox tb;
    private static String conn;

    @BeforeAll
    static void start() throws Exception {
        tb = new RunningToolbox("driver");
        vault = tb.standIn("stubs/ldap/idm.ldif");
        tb.admin("GET", "/Msg", null);
        conn = tb.ldapConnection("vault", vault.getListenPort(), "secret", false);
    }

    @AfterAll
    static void stop() throws Exception {
        tb.close();
    }

    /** How many versions the stored driver with this id has */
    private static int versions(String id) throws Exception {
        String objectid = null;
        // Row column 1 holds the stored id and column 0 the object id; when several rows match,
        // the last one is used. If none matches, objectid stays null and the detail request is
        // sent for "null".
        for (Object r : new JSONObject(tb.admin("GET", "/getTable/3", null).body()).getJSONArray("aaData")) {
            objectid = ((JSONArray) r).getString(1).equals(id) ? ((JSONArray) r).getString(0) : objectid;
        }
        // The count of detail rows is the number of versions of that object.
        return new JSONObject(tb.admin("GET", "/getObjectDetailTable/" + objectid, null).body()).getJSONArray("aaData").length();
    }

    @Test
    void importingADriverAgainAddsAVersion() throws Exception {
        // The count is taken after one import, so there is at least one version whatever earlier
        // tests stored. The next import must add exactly one.
        int before = versions(tb.importDriver(conn, LOOPBACK));
        String id = tb.importDriver(conn, LOOPBACK);
        assertEquals(before + 1, versions(id));
        String json = tb.admin("GET", "/Driver/" + id, null).body();
        for (String child : new String[] {"cn=Publisher,", "cn=Subscriber,", "cn=MappingRule,", "cn=driver-infos,"}) {
            assertTrue(json.contains(child + LOOPBACK), child);
        }
        // An unknown operation segment answers a fixed refusal text.
        assertEquals("You should not call this Directly!!", tb.admin("GET", "/DriverOPs/foo/" + conn + "/x", null).body());
    }

    @Test
    void viewAndDeleteAStoredDriver() throws Exception {
        // Adds a child whose cn holds '<' and '>', escaped with backslashes in the DN, to check
        // how the HTML view shows it.
        vault.add("dn: cn=a\\<i\\>b,cn=Native,cn=DS,o=system", "objectClass: DirXML-Resource", "cn: a<i>b");
        String id = tb.importDriver(conn, "cn=Native,cn=DS,o=system");
        assertTrue(new JSONObject(tb.admin("GET", "/Driver/" + id, null).body()).getJSONObject("Driver").getString("dn")
                .equals("cn=Native,cn=DS,o=system"));
        String html = tb.admin("GET", "/getObject/HTML/" + id, null).body();
        assertTrue(html.contains("DN: cn=Native,cn=DS,o=system") && html.contains("dirxml_native_shim"), html);
        // The name must appear with the HTML entities inside the bold brackets, and no raw <i> may
        // appear anywhere in the page.
        assertTrue(html.contains("<b>[a&lt;i&gt;b]</b>") && !html.contains("<i>"), "names and DNs are shown as text: " + html);
        tb.admin("DELETE", "/Driver/" + id, null);
        assertFalse(tb.admin("GET", "/getList/3", null).body().contains("cn=Native"));
    }

    @Test
    void exportWritesTheDriverUnderAnotherDriverSet() throws Exception {
        String id = tb.importDriver(conn, LOOPBACK);
        // The path takes the connection, the stored driver id and the encoded target driver set.
        String export = "/DriverOPs/export/" + conn + "/" + id + "/" + RunningToolbox.enc("cn=DS2,o=system");
        assertEquals("OK", tb.admin("GET", export, null).body());
        SearchResultEntry copy = vault.getEntry("cn=Loopback,cn=DS2,o=system");
        assertNotNull(copy);
        // The policy reference is rewritten to the MappingRule under the new DN, followed by
        // "#0#0".
        assertEquals("cn=MappingRule,cn=Loopback,cn=DS2,o=system#0#0", copy.getAttributeValue("DirXML-Policies"));
        // Equal entry counts under both DNs show that the whole subtree was copied.
        assertEquals(vault.search(LOOPBACK, SearchScope.SUB, "(objectClass=*)").getEntryCount(), vault.search("cn=Loopback,cn=DS2,o=system", SearchScope.SUB, "(objectClass=*)").getEntryCount());

        // an existing driver is updated attribute by attribute
        vault.modify("cn=Loopback,cn=DS2,o=system", new Modification(ModificationType.REPLACE, "DirXML-JavaModule", "changed"));
        assertEquals("OK", tb.admin("GET", export, null).body());
        assertEquals("com.novell.nds.dirxml.driver.loopback.LoopbackDriverShim",
                vault.getEntry("cn=Loopback,cn=DS2,o=system").getAttributeValue("DirXML-JavaModule"));
    }
}

package ch.telrivik.tbx.idm.toolbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Connections to the vault (the directory stand-in) and browsing its driver sets and drivers */
class ConnectionsIT {

    private static InMemoryDirectoryServer vault;
    private static RunningToolbox tb;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        tb = new RunningToolbox("connections");
        vault = tb.standIn("stubs/ldap/idm.ldif");
        port = vault.getListenPort();
        tb.admin("GET", "/Msg", null);
    }

    @AfterAll
    static void stop() throws Exception {
        tb.close();
    }

    /** Tests the connection and answers the text of the message it gives */
    private static String testResult(String id) throws Exception {
        // OPTIONS starts the test; its result is the last message, which is acknowledged with an
        // answer so it does not stay open. The callers expect type 6 for success and 5 for
        // failure.
        tb.admin("OPTIONS", "/Connection/" + id, null);
        JSONArray msgs = tb.messages();
        JSONObject last = msgs.getJSONObject(msgs.length() - 1);
        tb.admin("PUT", "/Msg", new JSONObject().put("objectid", last.getString("objectid")).put("answer", "ok").toString());
        return last.getString("msgtype") + " " + last.getString("message");
    }

    /** The row of the named connection in a connection table */
    private static JSONObject row(String table, String name) throws Exception {
        // Each row's first cell is a JSON string holding the connection's fields under their
        // display names.
        JSONArray rows = new JSONObject(tb.admin("GET", table, null).body()).getJSONArray("aaData");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = new JSONObject(rows.getJSONArray(i).getString(0));
            if (row.getString("Connection Name").equals(name)) {
                return row;
            }
        }
        throw new IllegalStateException(name + " not in " + rows);
    }

    @Test
    void saveVersionListAndDeleteConnections() throws Exception {
        String id = tb.ldapConnection("keep", port, "secret", true);
        JSONObject saved = new JSONObject(tb.admin("GET", "/Connection/" + id, null).body());
        assertEquals(port, saved.getInt("serverport"));
        // The saved connection is read back with the same password it was given.
        assertEquals("secret", saved.getString("password"));

        String objectid = row("/getTable/11", "keep").getJSONArray("objectid").getString(0);
        saved.put("servername", "127.0.0.1");
        // A PUT that carries an existing objectid makes a new version, 2 here, and the connection
        // keeps its id.
        tb.admin("PUT", "/Connection", new JSONObject().put("name", "keep").put("objectid", objectid).put("data", saved).toString());
        assertEquals(id, tb.idOf(11, "keep"), "the id points at the newest version");
        JSONObject tox = row("/getTableTOX/11", "keep");
        assertEquals(2, tox.getInt("Version"));
        assertEquals("127.0.0.1", tox.getString("Servername / URL"));

        // deleting the newest version leaves the one before it, deleting that one the connection
        tb.admin("DELETE", "/Connection/" + id, null);
        assertEquals(1, row("/getTable/11", "keep").getInt("Version"));
        tb.admin("DELETE", "/Connection/" + tb.idOf(11, "keep"), null);
        // After both versions are deleted, the name is gone from the list.
        assertFalse(tb.admin("GET", "/getList/11", null).body().contains("\"keep\""));

        saved.remove("extras");
        tb.admin("PUT", "/Connection", new JSONObject().put("name", "half").put("data", saved.put("name", "half")).toString());
        // With extras removed the PUT is refused, so every field must be present for a save.
        assertFalse(tb.admin("GET", "/getList/11", null).body().contains("\"half\""), "a connection lacking a field is not saved");
    }

    @Test
    void testEachTypeOfConnection() throws Exception {
        assertTrue(testResult(tb.ldapConnection("good", port, "secret", true)).startsWith("6 Connection Test:Connection successfully"));
        assertTrue(testResult(tb.ldapConnection("wrongpw", port, "nope", true)).startsWith("5 Connection Test:CONNECTION INVALID"));
        // LDIF, EMAIL and MANUAL connections with empty server fields pass the test, while a JDBC
        // connection with empty fields fails it.
        Map<String, String> expected = new HashMap<>(Map.of("LDIF", "6", "EMAIL", "6", "MANUAL", "6", "JDBC", "5"));
        for (Map.Entry<String, String> type : expected.entrySet()) {
            String name = "t" + type.getKey();
            tb.admin("PUT", "/Connection", new JSONObject().put("name", name).put("data", new JSONObject()
                    .put("name", name).put("type", type.getKey()).put("servername", "").put("serverport", 0)
                    .put("usessl", false).put("username", "").put("password", "").put("sslpassw", "")
                    .put("extras", "").put("readonly", true)).toString());
            String id = tb.idOf(11, name);
            assertEquals(type.getValue(), testResult(id).substring(0, 1), type.getKey());
        }
    }

    @Test
    void browseDriverSetsAndDriversWithTheirModule() throws Exception {
        String id = tb.ldapConnection("browse", port, "secret", true);
        JSONObject sets = new JSONObject(tb.admin("GET", "/getDriversetList/" + id, null).body());
        // The driver set list maps each set's DN to its name.
        assertEquals(Map.of("cn=DS,o=system", "DS", "cn=DS2,o=system", "DS2"), sets.toMap());
        JSONArray drivers = new JSONObject(tb.admin("GET", "/getDriverTable/" + id, null).body()).getJSONArray("aaData");
        Map<String, String> modules = new HashMap<>();
        // Column 1 of a driver row holds the driver name and column 2 its module.
        drivers.forEach(d -> modules.put(((JSONArray) d).getString(1), ((JSONArray) d).getString(2)));
        assertEquals(Map.of("Loopback", "com.novell.nds.dirxml.driver.loopback.LoopbackDriverShim",
                "Native", "dirxml_native_shim", "Remote", "Remote Loader", "UserApp", "com.novell.idm.driver.ComposerDriverShim"), modules);

        String wrong = tb.ldapConnection("browsewrong", port, "nope", true);
        // With a wrong password the set list is empty and the driver table says that no drivers
        // were found.
        assertEquals("{}", tb.admin("GET", "/getDriversetList/" + wrong, null).body().trim());
        assertTrue(tb.admin("GET", "/getDriverTable/" + wrong, null).body().contains("No Drivers Found"));
    }

    @Test
    void aReadOnlyConnectionWritesNothing() throws Exception {
        String id = tb.ldapConnection("readonly", port, "secret", true);
        String driver = tb.importDriver(id, "cn=Loopback,cn=DS,o=system");
        assertEquals("OK", tb.admin("GET", "/DriverOPs/export/" + id + "/" + driver + "/"
                + RunningToolbox.enc("cn=DS2,o=system"), null).body());
        assertNull(vault.getEntry("cn=Loopback,cn=DS2,o=system"));
    }
}

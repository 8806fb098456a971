/*
 * Runs two toolbox processes, A and B, against each other to test settings, user administration
 * and the exchange of objects between them. Before any test, B's settings are written and B is
 * restarted so that it serves on the saved port and accepts sync requests. A is then started and
 * acts as the sync client. Both processes are shared by every test in the class and are closed
 * only after all of them, so users and objects one test adds are still there in the others.
 */
package ch.telrivik.tbx.idm.toolbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Settings, user administration and the exchange between toolbox A and toolbox B */
class SettingsIT {

    /**
     * The toolbox that most calls go to; its sync client targets B.
     */
    private static RunningToolbox a;
    /**
     * The partner that A sends objects to; it is reached on port 3290 once start has run.
     */
    private static RunningToolbox b;

    @BeforeAll
    static void start() throws Exception {
        b = new RunningToolbox("syncB");
        // These settings must be saved before the restart: the restart is given port 3290, the
        // objectsAreSentToThePartner test points at that port and uses the secret set here, and
        // settingsAreKeptAndOnlyAnAdminChangesThem reads SERVERPORT and SERVERNAME back.
        b.admin("PUT", "/Settings", "{\"settings\":[{\"option\":\"SERVERPORT\",\"value\":\"3290\"},"
                + "{\"option\":\"WSSERVERPORT\",\"value\":\"3291\"},{\"option\":\"ALLOWSYNC\",\"value\":\"true\"},"
                + "{\"option\":\"SECRET\",\"value\":\"s3cret\"},{\"option\":\"SERVERNAME\",\"value\":\"tbxB\"}]}");
        // 3290 matches the SERVERPORT saved above; the tcpPort option is passed to the restarted
        // process as given.
        b.restart(3290, "-tcpPort", "9192");
        a = new RunningToolbox("syncA");
        a.admin("GET", "/Msg", null);
    }

    @AfterAll
    static void stop() throws Exception {
        a.close();
        b.close();
    }

    /**
     * Builds the user JSON that the admin panel takes; the description is always "d". The same
     * body serves PUT to add a user and POST to update one.
     */
    private static String user(String name, String password, String role) {
        return new JSONObject().put("userName", name).put("password", password).put("role", role).put("description", "d").toString();
    }

    @Test
    void settingsAreKeptAndOnlyAnAdminChangesThem() throws Exception {
        // The settings come back as one object keyed by option name, unlike the array of option
        // and value pairs that the PUT sends.
        JSONObject settings = new JSONObject(b.admin("GET", "/Settings", null).body());
        assertEquals("3290", settings.getString("SERVERPORT"), "B serves on the port saved before its restart");
        assertEquals("tbxB", settings.getString("SERVERNAME"));

        a.admin("PUT", "/admin/adminPanel", user("ann", "pw", "user"));
        // ann holds only the role user, so the settings write is refused with 403; the next line
        // checks that the name did not change anyway.
        assertEquals(403, a.send("PUT", "/Settings", "ann", "pw", "{\"settings\":[{\"option\":\"SERVERNAME\",\"value\":\"x\"}]}").statusCode());
        assertFalse(a.admin("GET", "/Settings", null).body().contains("\"SERVERNAME\":\"x\""));
    }

    @Test
    void usersAreAddedUpdatedAndDeletedByTheRules() throws Exception {
        // The reply to a valid add carries "OK" in its body. An empty password is refused with a
        // message in the body, not with an error status.
        assertTrue(a.admin("PUT", "/admin/adminPanel", user("dan", "pw1", "user")).body().contains("\"OK\""));
        assertEquals(200, a.send("GET", "/Menu", "dan", "pw1", null).statusCode());
        assertEquals(403, a.send("GET", "/admin/settings.html", "dan", "pw1", null).statusCode());
        assertTrue(a.admin("PUT", "/admin/adminPanel", user("eve", "", "user")).body().contains("can't be empty"));

        // POST changes the existing user dan, so after it only the new password pw2 is used to log
        // in.
        assertTrue(a.admin("POST", "/admin/adminPanel", user("dan", "pw2", "user")).body().contains("\"OK\""));
        assertEquals(200, a.send("GET", "/Menu", "dan", "pw2", null).statusCode());

        a.admin("PUT", "/admin/adminPanel", user("root", "pw", "admin"));
        // root holds the role admin but still cannot change the user admin; the reply body carries
        // "Error", and the next line shows that admin's password was not changed to x.
        assertTrue(a.send("POST", "/admin/adminPanel", "root", "pw", user("admin", "x", "admin")).body().contains("\"Error\""),
                "only admin changes admin");
        assertEquals(200, a.admin("GET", "/Menu", null).statusCode());

        JSONArray users = new JSONArray(a.admin("GET", "/admin/adminPanel", null).body());
        // Both ids start at 0 and take the id of the last row with the matching name; if admin has
        // id 1, the delete body is {"id":1}.
        long adminId = 0;
        long danId = 0;
        for (Object u : users) {
            JSONObject user = (JSONObject) u;
            adminId = user.getString("userName").equals("admin") ? user.getLong("id") : adminId;
            danId = user.getString("userName").equals("dan") ? user.getLong("id") : danId;
        }
        // The user admin is refused with a message, while dan is deleted and no longer listed.
        assertTrue(a.admin("DELETE", "/admin/adminPanel", "{\"id\":" + adminId + "}").body().contains("cannot be deleted"));
        assertTrue(a.admin("DELETE", "/admin/adminPanel", "{\"id\":" + danId + "}").body().contains("\"OK\""));
        assertFalse(a.admin("GET", "/admin/adminPanel", null).body().contains("\"dan\""));
    }

    @Test
    void objectsAreSentToThePartner() throws Exception {
        // Left without a closing brace so that each call can append its own fields before closing
        // the JSON.
        String partner = "{\"server\":\"localhost\",\"port\":3290,\"secret\":\"s3cret\",\"user\":\"admin\"";
        // POST checks the partner: status is "true" with the right secret, and with a wrong one it
        // starts with "Error" and mentions 401.
        assertEquals("true", new JSONObject(a.admin("POST", "/SyncClient", partner + "}").body()).getString("status"));
        String wrong = new JSONObject(a.admin("POST", "/SyncClient", partner.replace("s3cret", "nope") + "}").body()).getString("status");
        assertTrue(wrong.startsWith("Error") && wrong.contains("401"), wrong);

        String id = a.ldapConnection("sent", 389, "secret", true);
        // PUT sends the listed object ids to the partner and answers 204 with no body.
        assertEquals(204, a.admin("PUT", "/SyncClient", partner + ",\"ids\":\"" + id + "\"}").statusCode());
        b.admin("GET", "/Msg", null);
        // The connection's name "sent" must appear in B's list 11 after the exchange.
        assertTrue(b.admin("GET", "/getList/11", null).body().contains("\"sent\""));
        assertTrue(a.admin("GET", "/SyncClient", null).body().contains("Exchange Objects:Finished"));
        // DELETE empties A's sync log, after which the log is read back as an empty body.
        a.admin("DELETE", "/SyncClient", null);
        assertEquals("", a.admin("GET", "/SyncClient", null).body());
    }
}

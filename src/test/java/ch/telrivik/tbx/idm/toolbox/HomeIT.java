/*
 * Exercises what every page relies on: the static pages, the menu, the current user, plugin and
 * storage info, per-client messages, the job list, and the WebSocket on port 3191. Besides the
 * admin, the tests act through tb.send as a second account with role user, created before any
 * test, to check that menus and messages differ per client. The WebSocket test opens two sockets
 * and checks that each answer reaches only the socket that asked.
 */
package ch.telrivik.tbx.idm.toolbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The home page and what every page shares: menu, who am I, messages, jobs, the WebSocket */
class HomeIT {

    private static RunningToolbox tb;

    @BeforeAll
    static void start() throws Exception {
        tb = new RunningToolbox("home");
        // Creates the second account, with role user, through the admin panel before any test
        // runs.
        tb.admin("PUT", "/admin/adminPanel", "{\"userName\":\"bob\",\"password\":\"pw\",\"role\":\"user\",\"description\":\"t\"}");
    }

    @AfterAll
    static void stop() throws Exception {
        tb.close();
    }

    /**
     * Collects the menu titles in menu order.
     */
    private static List<String> titles(JSONArray menu) {
        List<String> titles = new ArrayList<>();
        menu.forEach(m -> titles.add(((JSONObject) m).getString("title")));
        return titles;
    }

    @Test
    void homeAndMenuPagesAndTheMenuWithoutSettingsForAUser() throws Exception {
        for (String page : new String[] {"/", "/index.html", "/menu.html", "/helpers.js"}) {
            HttpResponse<String> r = tb.admin("GET", page, null);
            assertEquals(200, r.statusCode(), page);
        }
        assertTrue(tb.admin("GET", "/", null).body().contains("/helpers.js"));
        assertTrue(titles(new JSONArray(tb.admin("GET", "/Menu", null).body())).contains("Settings"));
        List<String> bobs = titles(new JSONArray(tb.send("GET", "/Menu", "bob", "pw", null).body()));
        // The user-role menu has 13 entries and lacks Settings, which the admin's menu has.
        assertEquals(13, bobs.size(), bobs.toString());
        assertFalse(bobs.contains("Settings"));
    }

    @Test
    void whoAmIAndWhatIsInstalled() throws Exception {
        assertEquals("bob", tb.send("GET", "/GetCurrentAuthUser", "bob", "pw", null).body().trim());
        JSONArray plugins = new JSONArray(tb.admin("GET", "/PluginInfos", null).body());
        // Ten plugins are installed, and exactly two of them are flagged free.
        assertEquals(10, plugins.length());
        int free = 0;
        for (int i = 0; i < plugins.length(); i++) {
            free += plugins.getJSONObject(i).getBoolean("free") ? 1 : 0;
        }
        assertEquals(2, free);
        assertTrue(tb.admin("GET", "/DaoInfos", null).body().contains("\"TYPE_CONNECTION\""));
    }

    @Test
    void aJobsMessageShowsUntilAnswered() throws Exception {
        HttpResponse<String> first = tb.admin("GET", "/Msg", null);
        // The first /Msg answer sets the ToolboxClient cookie to admin, the client whose messages
        // the rest of the test reads.
        assertTrue(first.headers().allValues("set-cookie").toString().contains("ToolboxClient=admin"));
        // Stores a MANUAL connection with an empty server and port 0. Testing it with OPTIONS
        // queues a "Connection Test:" message for admin.
        tb.admin("PUT", "/Connection", "{\"name\":\"man\",\"data\":{\"name\":\"man\",\"type\":\"MANUAL\",\"servername\":\"\","
                + "\"serverport\":0,\"usessl\":false,\"username\":\"\",\"password\":\"\",\"sslpassw\":\"\",\"extras\":\"\",\"readonly\":true}}");
        // getList answers an object keyed by id. Its first key is the new connection, since this
        // is the only connection stored in this toolbox.
        String id = new JSONObject(tb.admin("GET", "/getList/11", null).body()).keys().next();
        tb.admin("OPTIONS", "/Connection/" + id, null);
        JSONArray msgs = new JSONArray(tb.admin("GET", "/Msg", null).body());
        JSONObject msg = null;
        // When several messages match, the last one is used.
        for (int i = 0; i < msgs.length(); i++) {
            if (msgs.getJSONObject(i).getString("message").startsWith("Connection Test:")) {
                msg = msgs.getJSONObject(i);
            }
        }
        assertTrue(msg != null, msgs.toString());
        // An answer from the other account leaves the message in admin's list; only admin's own
        // answer removes it.
        tb.send("PUT", "/Msg", "bob", "pw", "{\"objectid\":\"" + msg.getString("objectid") + "\",\"answer\":\"ok\"}");
        assertTrue(tb.admin("GET", "/Msg", null).body().contains(msg.getString("objectid")), "another client answers none of admin's");
        tb.admin("PUT", "/Msg", "{\"objectid\":\"" + msg.getString("objectid") + "\",\"answer\":\"ok\"}");
        assertFalse(tb.admin("GET", "/Msg", null).body().contains(msg.getString("objectid")));
        // The other account has no messages of its own.
        assertEquals("[]", tb.send("GET", "/Msg", "bob", "pw", null).body().trim(), "another client's messages");

        // FORTUNEMSG draws its "Did you know?" messages from this file, entries ended by "%" lines
        assertTrue(tb.admin("GET", "/fortunes", null).body().contains("\n%\n"));
    }

    @Test
    void jobsListAndStop() throws Exception {
        JSONArray jobs = new JSONArray(tb.admin("GET", "/Jobs", null).body());
        assertEquals("Taskmanager", jobs.getJSONObject(0).getString("type"));
        // A processId that is not a number answers an error, and an unknown numeric one answers
        // not found.
        assertTrue(tb.admin("GET", "/Jobs?action=deleteProcess&processId=abc", null).body().contains("\"error\""));
        assertTrue(tb.admin("GET", "/Jobs?action=deleteProcess&processId=999999", null).body().contains("not found"));
        String id = jobs.getJSONObject(0).getString("id");
        // Stopping the Taskmanager job itself answers terminate and empties the list for the rest
        // of this toolbox's run.
        assertTrue(tb.admin("GET", "/Jobs?action=deleteProcess&processId=" + id, null).body().contains("\"terminate\""));
        assertEquals("[]", tb.admin("GET", "/Jobs", null).body().trim());
    }

    @Test
    void webSocketAnswersOnlyTheAskerJobsWithTheCpuLoadMessagesAsAListAndNamesWhatIsMissing() throws Exception {
        CompletableFuture<String> heard = new CompletableFuture<>();
        // This socket only records the first text it receives. It never requests more, so it can
        // get at most one message.
        WebSocket other = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://localhost:3191/"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
                        heard.complete(data.toString());
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
        // One future per request, completed in the order the answers arrive.
        List<CompletableFuture<String>> answers = new ArrayList<>(List.of(new CompletableFuture<>(), new CompletableFuture<>(),
                new CompletableFuture<>()));
        WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://localhost:3191/"), new WebSocket.Listener() {
                    StringBuilder text = new StringBuilder();

                    @Override
                    public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
                        // A message can arrive in parts. Parts are appended until last is true,
                        // then the whole text completes the first unfinished future and the buffer
                        // starts again.
                        text.append(data);
                        if (last) {
                            answers.stream().filter(a -> !a.isDone()).findFirst().get().complete(text.toString());
                            text = new StringBuilder();
                        }
                        // Requests the next message; without this call the socket would deliver
                        // nothing after the first.
                        w.request(1);
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
        ws.sendText("{\"action\":\"GET\",\"method\":\"Jobs\",\"client\":\"admin\"}", true).get();
        JSONObject jobs = new JSONObject(answers.get(0).get(10, TimeUnit.SECONDS));
        assertTrue(jobs.has("response"), jobs.toString());
        // With client admin, the Jobs answer carries a response and a CPU value of at least zero.
        assertTrue(jobs.getDouble("CPU") >= 0, jobs.toString());
        ws.sendText("{\"action\":\"GET\",\"method\":\"Jobs\"}", true).get();
        // Without a client, the answer's error names what is missing, exactly "No client; ".
        assertEquals("No client; ", new JSONObject(answers.get(1).get(10, TimeUnit.SECONDS)).getString("error"));
        ws.sendText("{\"action\":\"GET\",\"method\":\"Msg\",\"client\":\"admin\"}", true).get();
        // getJSONArray throws unless response is a list, so this checks that Msg answers a list.
        new JSONObject(answers.get(2).get(10, TimeUnit.SECONDS)).getJSONArray("response");
        // Waits half a second for any delivery to the other socket before checking that it heard
        // nothing.
        Thread.sleep(500);
        assertFalse(heard.isDone(), "another socket hears " + (heard.isDone() ? heard.get() : ""));
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get();
        other.sendClose(WebSocket.NORMAL_CLOSURE, "").get();
    }
}

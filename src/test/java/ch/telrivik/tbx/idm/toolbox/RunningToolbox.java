package ch.telrivik.tbx.idm.toolbox;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ldap.DirectoryStandIn;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Starts the packaged program the way the README does: java -jar from a fresh folder, a first
 * start that writes the trial licences and ends, and a second start that serves until Enter.
 */
public class RunningToolbox implements AutoCloseable {

    /**
     * A new folder per start, named by nanoTime, so no two runs share the files the program
     * writes.
     */
    public final Path dir;
    public final String firstOutput;
    private Process process;
    private final List<InMemoryDirectoryServer> standIns = new ArrayList<>();
    /**
     * Changed only by restart.
     */
    private String base = "http://localhost:3190";
    /**
     * The output file of the start now running; output() reads it.
     */
    private String log = "second.txt";
    /** Keeps the ToolboxClient cookie that GET /Msg sets, as a browser does */
    private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    public RunningToolbox(String name) throws Exception {
        dir = Paths.get("target", "it", name + "-" + System.nanoTime()).toAbsolutePath();
        Files.createDirectories(dir);
        // The first start must end on its own within 120 s. Otherwise it is killed and its output
        // goes into the error.
        Process first = launch("first.txt");
        if (!first.waitFor(120, TimeUnit.SECONDS)) {
            first.destroyForcibly();
            throw new IllegalStateException("first start did not end: " + read("first.txt"));
        }
        firstOutput = read("first.txt");
        process = launch(log);
        waitUntilServing();
    }

    /** Ends the running start with Enter and starts again, serving on the given port */
    public void restart(int port, String... args) throws Exception {
        // The new start runs in the same folder, so it sees what the earlier starts wrote. Its own
        // log file means output() shows only this start.
        if (!pressEnter(30)) {
            throw new IllegalStateException("Enter did not end the program: " + output());
        }
        base = "http://localhost:" + port;
        log = "start-" + System.nanoTime() + ".txt";
        process = launch(log, args);
        waitUntilServing();
    }

    private void waitUntilServing() throws Exception {
        // Up to 120 tries 500 ms apart, about 60 s. Any HTTP answer counts as serving, even an
        // error status, because only IOException means not yet.
        for (int i = 0; i < 120; i++) {
            try {
                send("GET", "/", null, null, null);
                return;
            } catch (IOException notYet) {
                Thread.sleep(500);
            }
        }
        throw new IllegalStateException("second start does not answer: " + output());
    }

    private Process launch(String log, String... args) throws IOException {
        // Runs the program with the JVM of the tests. If the toolbox.jar property is missing,
        // List.of throws NullPointerException.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", System.getProperty("toolbox.jar")));
        command.addAll(List.of(args));
        // Standard error is merged into the log file, so a failed start shows its stack trace in
        // output().
        return new ProcessBuilder(command)
                .directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve(log).toFile()).start();
    }

    private String read(String log) throws IOException {
        return Files.readString(dir.resolve(log), StandardCharsets.UTF_8);
    }

    /** What the running start has printed so far */
    public String output() throws IOException {
        return read(log);
    }

    public HttpResponse<String> send(String method, String path, String user, String password, String json)
            throws IOException, InterruptedException {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path)).timeout(Duration.ofSeconds(60))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        // The JSON content type goes with any body, even one that is not JSON.
        if (json != null) {
            b.header("Content-Type", "application/json");
        }
        if (user != null) {
            // Basic authentication is sent only when a user is given.
            b.header("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** GETs as admin/admin with the given header names and values, as a browser sends them */
    public HttpResponse<byte[]> get(String path, String... headers) throws IOException, InterruptedException {
        // Absolute URLs are used as they are. Paths are put after the base.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : base + path))
                .timeout(Duration.ofSeconds(60)).header("Authorization", "Basic " + Base64.getEncoder()
                        .encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
        // Headers come in name and value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            b.header(headers[i], headers[i + 1]);
        }
        return http.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /** Posts a body of the given content type as admin/admin */
    public HttpResponse<String> post(String path, String contentType, byte[] body) throws IOException, InterruptedException {
        return http.send(HttpRequest.newBuilder(URI.create(base + path)).timeout(Duration.ofSeconds(60))
                .header("Content-Type", contentType).header("Authorization", "Basic " + Base64.getEncoder()
                        .encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
                .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Uploads a file the way the pages do: the name in qqfile, the content as octet-stream */
    public HttpResponse<String> upload(String route, String name, byte[] content) throws IOException, InterruptedException {
        // The name goes into the query unencoded, so it must be a valid URI part: a space would
        // make URI.create throw.
        return post(route + "?qqfile=" + name, "application/octet-stream", content);
    }

    /** Sends a request as admin/admin */
    public HttpResponse<String> admin(String method, String path, String json) throws IOException, InterruptedException {
        return send(method, path, "admin", "admin", json);
    }

    /**
     * Saves an LDAP connection to the directory stand-in on the given port
     *
     * @return its id
     */
    public String ldapConnection(String name, int port, String password, boolean readonly) throws Exception {
        admin("PUT", "/Connection", new JSONObject().put("name", name).put("data", new JSONObject()
                .put("name", name).put("type", "LDAP").put("servername", "localhost").put("serverport", port)
                .put("usessl", false).put("username", "cn=admin,ou=users,o=system").put("password", password)
                .put("sslpassw", "").put("extras", "").put("readonly", readonly)).toString());
        // The answer of the PUT is not used; the id is read back by name.
        return idOf(11, name);
    }

    /** A DN as it goes into a route's path */
    public static String enc(String dn) {
        // Form encoding: "uid=jdoe,ou=people" becomes "uid%3Djdoe%2Cou%3Dpeople", and a space
        // becomes "+".
        return URLEncoder.encode(dn, StandardCharsets.UTF_8);
    }

    /** Imports a driver from the vault through the connection, as the drivers page does, and answers its stored id */
    public String importDriver(String conn, String dn) throws Exception {
        String answer = admin("GET", "/DriverOPs/import/" + conn + "/" + enc(dn), null).body();
        if (!answer.equals("OK")) {
            throw new IllegalStateException("import of " + dn + " answered " + answer);
        }
        return idOf(3, dn);
    }

    /** The id of the newest version of the stored object of this type and name */
    public String idOf(int type, String name) throws Exception {
        JSONObject list = new JSONObject(admin("GET", "/getList/" + type, null).body());
        // If several stored objects share the name, the one answered is the first in the key order
        // of the parsed list.
        for (String id : list.keySet()) {
            if (list.getString(id).equals(name)) {
                return id;
            }
        }
        throw new IllegalStateException(name + " not stored: " + list);
    }

    /** Starts a directory stand-in with the entries of the LDIF files; it ends with this toolbox */
    public InMemoryDirectoryServer standIn(String... ldif) throws Exception {
        // Port 0 takes any free port; read it with getListenPort.
        InMemoryDirectoryServer server = DirectoryStandIn.start(0, ldif);
        standIns.add(server);
        return server;
    }

    /** Waits for the first message after the first `before` ones that has one of the types, and answers its text */
    public String awaitMessage(int before, String... types) throws Exception {
        // Up to 150 polls 100 ms apart, about 15 s plus the request times.
        for (int i = 0; i < 150; i++) {
            JSONArray msgs = messages();
            // Messages at indexes below `before` are never matched.
            for (int m = before; m < msgs.length(); m++) {
                if (List.of(types).contains(msgs.getJSONObject(m).getString("msgtype"))) {
                    return msgs.getJSONObject(m).getString("message");
                }
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("no message of type " + List.of(types) + ": " + messages());
    }

    /** The client's unanswered messages */
    public JSONArray messages() throws Exception {
        return new JSONArray(admin("GET", "/Msg", null).body());
    }

    /** Presses Enter and tells whether the process ended within the given seconds */
    public boolean pressEnter(int seconds) throws Exception {
        // Enter on standard input ends a serving start.
        process.getOutputStream().write('\n');
        process.getOutputStream().flush();
        return process.waitFor(seconds, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws Exception {
        if (process.isAlive() && !pressEnter(30)) {
            process.destroyForcibly().waitFor();
        }
        standIns.forEach(server -> server.shutDown(true));
    }
}

/*
 * Drives one toolbox process through its life in a fixed order: the first start writes trial
 * licences and asks for a restart, then the running process must load every plug-in and serve the
 * menu and the licences. After that, login is checked, the Enter key ends the program, and a
 * separate start with a bad option must fail. The order matters: the third test ends the shared
 * process, so any test placed after it cannot reach tb over HTTP. The last test therefore starts
 * its own process.
 */
package ch.telrivik.tbx.idm.toolbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Without this, JUnit may run the Enter test before the tests that still need the process running.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ToolBoxIT {

    /**
     * Plug-in classes, relative to the toolbox plug-in package, that the running process must log
     * as loaded; there are ten of them.
     */
    private static final String[] PLUGINS = {"driver.Driver", "driverdocu.DriverDocu", "driverdesign.DriverDesign",
            "formdesign.FormDesign", "clonedir.CloneDir", "objectmodify.ObjectModify", "schemadoc.SchemaDoc",
            "loganalyze.LogAnalyze", "accepts.Accepts", "wftranslator.WfTranslator"};

    private static RunningToolbox tb;

    @BeforeAll
    static void start() throws Exception {
        tb = new RunningToolbox("start");
    }

    @AfterAll
    static void stop() throws Exception {
        tb.close();
    }

    @Test
    @Order(1)
    void firstStartWritesTrialsThenSecondServesTheMenuAndLicences() throws Exception {
        // firstOutput keeps the text of the first run, which must ask for a restart. output() is
        // the current run, which must not ask for one and must load every plug-in.
        assertTrue(tb.firstOutput.contains("TRIAL LICENSES CREATED.. RESTART PLEASE!!!"), tb.firstOutput);
        String out = tb.output();
        assertFalse(out.contains("RESTART PLEASE"), out);
        assertFalse(out.contains("Can't load plugin"), out);
        for (String p : PLUGINS) {
            assertTrue(out.contains("Loading plugin: ch.telrivik.tbx.idm.toolbox.plugin." + p), p);
        }

        JSONArray menu = new JSONArray(tb.admin("GET", "/Menu", null).body());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.length(); i++) {
            assertTrue(menu.getJSONObject(i).getBoolean("isValid"), menu.getJSONObject(i).toString());
            titles.add(menu.getJSONObject(i).getString("title"));
        }
        // There are 14 menu entries, all valid; only the last four titles, at indexes 10 to 13,
        // are checked by name.
        assertEquals(14, titles.size(), titles.toString());
        assertEquals(List.of("Connections", "Versions", "Exchange", "Settings"), titles.subList(10, 14));

        // The expected end of each trial is today plus 30 days in the local time zone. Calendar
        // rolls over the month, so a run on day 10 of a 31-day month expects day 9 of the next
        // one.
        Calendar in30 = Calendar.getInstance();
        in30.add(Calendar.DATE, 30);
        String validto = new SimpleDateFormat("yyyy-MM-dd").format(in30.getTime());
        JSONArray licences = new JSONArray(tb.admin("GET", "/License", null).body());
        int trials = 0;
        for (int i = 0; i < licences.length(); i++) {
            JSONObject l = licences.getJSONObject(i);
            if (l.getBoolean("trial")) {
                trials++;
                assertEquals(validto, l.getString("validto"), l.toString());
            }
        }
        // Exactly eight licences are trials; other licences are neither counted nor date-checked.
        assertEquals(8, trials, licences.toString());
    }

    @Test
    @Order(2)
    void onlyAValidLoginIsServed() throws Exception {
        // A request with no credentials and one with a wrong password both get 401, while admin()
        // is answered with 200 and the user's name.
        assertEquals(401, tb.send("GET", "/Menu", null, null, null).statusCode());
        assertEquals(401, tb.send("GET", "/Menu", "admin", "wrong", null).statusCode());
        HttpResponse<String> ok = tb.admin("GET", "/GetCurrentAuthUser", null);
        assertEquals(200, ok.statusCode());
        assertTrue(ok.body().contains("admin"), ok.body());
    }

    @Test
    @Order(3)
    void enterEndsTheProgram() throws Exception {
        assertTrue(tb.pressEnter(30), tb.output());
    }

    @Test
    @Order(4)
    void aStartThatFailsSaysWhyAndEndsWithAnErrorStatus() throws Exception {
        // A new directory beside tb's, made unique by the nanoTime suffix, so the failing start
        // finds none of tb's files.
        Path dir = Files.createDirectories(tb.dir.resolveSibling("failed-" + System.nanoTime()));
        // Uses the java binary of the JVM running the tests and the jar named by the toolbox.jar
        // property. Error output is merged into standard output so that one read gets all of it.
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-jar",
                System.getProperty("toolbox.jar"), "-noSuchOption").directory(dir.toFile()).redirectErrorStream(true).start();
        // readAllBytes returns once the process closes its output; then the exit status must be 1
        // and the text must name an Exception.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(1, p.waitFor(), out);
        assertTrue(out.contains("Exception"), out);
    }
}

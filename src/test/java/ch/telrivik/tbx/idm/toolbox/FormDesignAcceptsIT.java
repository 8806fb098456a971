/*
 * Exercises two features on one toolbox. Form designs are saved as versions of one object and
 * shown as HTML or XML. Acceptance documents fill an xlsx template with answers sent in the
 * request and with data from a stored driver or from form designs. generate sends the single
 * answer fb_CUSTOMER = ACME, reads the download link from the newest message, and flattens the one
 * remaining sheet into text rows for comparison.
 */
package ch.telrivik.tbx.idm.toolbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.ByteArrayInputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The form design plug-in and the acceptance documents plug-in */
class FormDesignAcceptsIT {

    private static InMemoryDirectoryServer vault;
    private static RunningToolbox tb;

    @BeforeAll
    static void start() throws Exception {
        tb = new RunningToolbox("accepts");
        vault = tb.standIn("stubs/ldap/idm.ldif");
        tb.admin("GET", "/Msg", null);
    }

    @AfterAll
    static void stop() throws Exception {
        tb.close();
    }

    /**
     * An empty objectid stores a new design, while an existing object id adds a version to that
     * object. Answers the id that idOf finds for the name.
     */
    private static String saveDesign(String name, String objectid, String design) throws Exception {
        tb.admin("PUT", "/FormDesign", new JSONObject().put("name", name).put("objectid", objectid)
                .put("data", new JSONObject().put("name", name).put("design", design)).toString());
        return tb.idOf(12, name);
    }

    @Test
    void formDesignsKeepTheirVersions() throws Exception {
        String id = saveDesign("Onboarding", "", "<li>First name</li><li>Last name</li>");
        JSONObject loaded = new JSONObject(tb.admin("GET", "/FormDesign/" + id, null).body());
        assertEquals("<li>First name</li><li>Last name</li>", loaded.getString("design"));
        // The HTML view wraps the design in the sortable formsort list, and the XML view starts
        // with a FromDesign element.
        assertTrue(tb.admin("GET", "/getObject/HTML/" + id, null).body().contains("<ul name=\"formsort\" id=\"formsort\""));
        assertTrue(tb.admin("GET", "/getObject/XML/" + id, null).body().startsWith("<FromDesign>"));

        String objectid = null;
        for (Object r : new JSONObject(tb.admin("GET", "/getTable/12", null).body()).getJSONArray("aaData")) {
            // Column 2 holds the name and column 0 the object id; when several rows match, the
            // last one is used.
            objectid = ((JSONArray) r).getString(2).equals("Onboarding") ? ((JSONArray) r).getString(0) : objectid;
        }
        String v2 = saveDesign("Onboarding", objectid, "<li>Last name</li>");
        assertEquals(2, new JSONObject(tb.admin("GET", "/getObjectDetailTable/" + objectid, null).body()).getJSONArray("aaData").length());
        // Deleting the second version leaves the first, so looking up the name again answers the
        // first version's design.
        tb.admin("DELETE", "/FormDesign/" + v2, null);
        assertEquals("<li>First name</li><li>Last name</li>",
                new JSONObject(tb.admin("GET", "/FormDesign/" + tb.idOf(12, "Onboarding"), null).body()).getString("design"));
        assertTrue(tb.admin("GET", "/formdesigneditor.js", null).body().contains("formsort"));
    }

    @Test
    void templatesAndTheirQuestions() throws Exception {
        JSONObject templates = new JSONObject(tb.admin("OPTIONS", "/Accept", null).body());
        // OPTIONS answers an object keyed by template file name. The keys are sorted because JSON
        // key order is not fixed.
        assertEquals(List.of("Driver_Default.xlsx", "Project_Default.xlsx", "Workflow_Default.xlsx"), templates.keySet().stream().sorted().toList());
        // getform answers the template's questions keyed by tag, for example MANAGER → "Project
        // manager".
        JSONObject questions = new JSONObject(tb.admin("PUT", "/Accept", "{\"operation\":\"getform\",\"form\":\"Project_Default.xlsx\"}").body());
        assertEquals("Project manager", questions.getString("MANAGER"));
        // A form name that leads out of the template folder answers an empty object.
        assertEquals("{}", tb.admin("PUT", "/Accept", "{\"operation\":\"getform\",\"form\":\"../../settings.yml\"}").body());
        assertTrue(tb.admin("GET", "/Accept", null).body().contains("Unable to load the File selected"));
        tb.admin("DELETE", "/Accept", null);
        // After DELETE, GET answers an empty body instead of the load-failure text.
        assertEquals("", tb.admin("GET", "/Accept", null).body());
    }

    /** Generates a document and answers its cells as text, row by row */
    private static List<String> generate(String operation, String form, Object selection) throws Exception {
        JSONObject body = new JSONObject().put("operation", operation).put("form", form)
                .put("formdata", new JSONArray().put(new JSONObject().put("id", "fb_CUSTOMER").put("value", "ACME")));
        if (selection != null) {
            // The project document is generated without a selection.
            body.put("selection", selection);
        }
        tb.admin("PUT", "/Accept", body.toString());
        JSONArray msgs = tb.messages();
        String text = msgs.getJSONObject(msgs.length() - 1).getString("message");
        List<String> rows = new ArrayList<>();
        // The path runs from after the leading '#' of the newest message up to the next '#'.
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(tb.get("/" + text.substring(1, text.indexOf('#', 1))).body()))) {
            assertEquals(1, wb.getNumberOfSheets(), "the template sheet is removed");
            for (Row r : wb.getSheetAt(0)) {
                StringBuilder sb = new StringBuilder();
                // Each cell's displayed text is followed by '|', so the cells Customer and ACME
                // give "Customer|ACME|". The row iterator visits only cells the row defines.
                for (Cell c : r) {
                    sb.append(new DataFormatter().formatCellValue(c)).append('|');
                }
                rows.add(sb.toString());
            }
        }
        return rows;
    }

    @Test
    void eachTemplateIsFilledFromAnswersDriverAndDesigns() throws Exception {
        String conn = tb.ldapConnection("vault", vault.getListenPort(), "secret", true);
        // For a driver document, the selection is the stored driver id sent as a number.
        List<String> driver = generate("generatedriver", "Driver_Default.xlsx", Integer.parseInt(tb.importDriver(conn, "cn=Loopback,cn=DS,o=system")));
        assertTrue(driver.containsAll(List.of("Customer|ACME|", "Source|Identity Vault|", "Project|Stand-in|")), driver.toString());
        // The TESTER question gets no answer in generate, so its tag stays in the cell.
        assertTrue(driver.contains("Tested by|###TESTER###|"), "a question left unanswered keeps its tag: " + driver);

        String a = saveDesign("Leaver", "", "<li>Date</li>");
        String b = saveDesign("Mover", "", "<li>Unit</li>");
        // For a workflow document, the selection is an array of design ids. Their names appear in
        // that order, joined by ", ".
        List<String> workflows = generate("generateworkflow", "Workflow_Default.xlsx",
                new JSONArray().put(Integer.parseInt(a)).put(Integer.parseInt(b)));
        assertTrue(workflows.contains("Workflows|Leaver, Mover|"), workflows.toString());

        List<String> project = generate("generateproject", "Project_Default.xlsx", null);
        assertTrue(project.contains("Customer|ACME|"), project.toString());
        LocalDate today = LocalDate.now();
        // The date fills three cells for day, month and year. They hold plain ints, so no leading
        // zeros appear.
        assertTrue(project.contains("Date|" + today.getDayOfMonth() + "|" + today.getMonthValue() + "|" + today.getYear() + "|"), project.toString());
    }
}

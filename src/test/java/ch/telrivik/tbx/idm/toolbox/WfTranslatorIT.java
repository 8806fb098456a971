/*
 * Tests the workflow translator plug-in against an in-memory LDAP directory that is loaded from
 * stubs/ldap/idm.ldif. Export writes the workflows' field and action labels into an xlsx workbook,
 * which the tests download and read back row by row. Import reads uploaded workbooks and writes
 * the translated display labels into the workflow entries' XML attributes. Each operation runs in
 * the background: run clears the translator log, starts the operation with PUT and polls the log
 * until it reports the end. The directory and the toolbox are shared by all tests, so the import
 * test puts back the process XML it changed.
 */
package ch.telrivik.tbx.idm.toolbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The workflow translator plug-in: export labels, upload translated workbooks, import them */
class WfTranslatorIT {

    /**
     * The workflow entry whose request and process XML the import test translates.
     */
    private static final String ACCESS = "cn=AccessRequest,cn=UserApp,cn=DS,o=system";

    private static InMemoryDirectoryServer vault;
    private static RunningToolbox tb;
    private static String conn;

    @BeforeAll
    static void start() throws Exception {
        tb = new RunningToolbox("wftranslator");
        // The directory is started by tb from the given LDIF and is changed directly by the import
        // test.
        vault = tb.standIn("stubs/ldap/idm.ldif");
        tb.admin("GET", "/Msg", null);
        // The writable connection used by the tests; it is created with false as its last
        // argument, unlike the read-only connection made with true in the import test.
        conn = tb.ldapConnection("vault", vault.getListenPort(), "secret", false);
    }

    @AfterAll
    static void stop() throws Exception {
        tb.close();
    }

    /** Runs an operation and waits until the translator's log says it finished */
    private static String run(String body) throws Exception {
        // Clearing the log first keeps a "Finished Translator" left over from an earlier run from
        // ending the wait at once. The loop polls up to 100 times at 100 ms each, about 10 s, and
        // returns the log whether or not it finished.
        tb.admin("DELETE", "/WFTranslate", null);
        tb.admin("PUT", "/WFTranslate", body);
        for (int i = 0; i < 100 && !tb.admin("GET", "/WFTranslate", null).body().contains("Finished Translator"); i++) {
            Thread.sleep(100);
        }
        return tb.admin("GET", "/WFTranslate", null).body();
    }

    /** Exports the labels in the languages and answers the table rows (from its header) as text */
    private static List<String> export(String langs) throws Exception {
        run("{\"operation\":\"export\",\"edir\":\"" + conn + "\",\"langs\":\"" + langs + "\",\"template\":\"default.xlsx\"}");
        JSONArray msgs = tb.messages();
        // The newest message holds the workbook link as "#path#…"; the path between the first two
        // '#' is fetched as bytes.
        String text = msgs.getJSONObject(msgs.length() - 1).getString("message");
        List<String> rows = new ArrayList<>();
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(tb.get("/" + text.substring(1, text.indexOf('#', 1))).body()))) {
            for (Row r : wb.getSheetAt(0)) {
                StringBuilder sb = new StringBuilder();
                for (Cell c : r) {
                    sb.append(new DataFormatter().formatCellValue(c)).append('|');
                }
                // Each row becomes its cells' texts, each followed by '|'. Rows before the
                // "Workflow DN" header are dropped, and every row from the header on is kept.
                if (!rows.isEmpty() || sb.toString().startsWith("Workflow DN|")) {
                    rows.add(sb.toString());
                }
            }
        }
        return rows;
    }

    /**
     * Builds a workbook with one sheet named "t" holding the given strings as cells, and answers
     * its bytes.
     */
    private static byte[] workbook(String[][] rows) throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            XSSFSheet sheet = wb.createSheet("t");
            for (int i = 0; i < rows.length; i++) {
                XSSFRow r = sheet.createRow(i);
                for (int j = 0; j < rows[i].length; j++) {
                    r.createCell(j).setCellValue(rows[i][j]);
                }
            }
            wb.write(out);
            return out.toByteArray();
        }
    }

    @Test
    void exportListsEveryFieldAndActionWithItsLabels() throws Exception {
        // OPTIONS lists the available templates; the export asks for the only one, default.xlsx.
        assertEquals("{\"default.xlsx\":\"default.xlsx\"}", tb.admin("OPTIONS", "/WFTranslate", null).body());
        List<String> rows = export("en, de");
        assertEquals("Workflow DN|Formularname|Formtyp|Feldname|en|de|", rows.get(0));
        // The header plus 14 label rows.
        assertEquals(15, rows.size(), rows.toString());
        // the trial shows every second field name as "Trial Version"
        String phone = "cn=PhoneRequest,cn=UserApp,cn=DS,o=system|";
        // In these rows the de cell is empty, while the en cell holds the label.
        assertTrue(rows.containsAll(List.of(phone + "request_form|Request|reason|Reason||", phone + "request_form|Request|Trial Version|Recipient||",
                phone + "request_form|Request|SubmitAction|Submit||", phone + "approval_form|Process|DenyAction|Deny||")), rows.toString());
    }

    @Test
    void uploadsAreListedAndCleared() throws Exception {
        tb.admin("DELETE", "/WFTranslateUpload", null);
        // Each accepted upload raises the count by one, and DELETE brings it back to 0.
        assertTrue(tb.upload("/WFTranslateUpload", "a.xlsx", workbook(new String[][] {{"x"}})).body().contains("\"success\": true"));
        assertEquals("1", new JSONObject(tb.admin("GET", "/WFTranslateUpload", null).body()).getString("count"));
        tb.admin("DELETE", "/WFTranslateUpload", null);
        assertEquals("0", new JSONObject(tb.admin("GET", "/WFTranslateUpload", null).body()).getString("count"));
    }

    @Test
    void importWritesTheTranslatedLabelsIntoTheWorkflows() throws Exception {
        // a column that is no language sits between the languages
        byte[] translated = workbook(new String[][] {{"Workflow DN", "Formularname", "Formtyp", "Feldname", "en", "Comment", "de"},
                {ACCESS, "request_form", "Request", "reason", "Reason", "", "Grund"},
                {ACCESS, "approval_form", "Process", "DenyAction", "Deny", "", "Ablehnen"},
                {ACCESS, "second_form", "Process", "note", "Note", "", "Notiz"}});
        // the process holds a second form
        String process = vault.getEntry(ACCESS).getAttributeValue("srvprvProcessXML");
        // Adds a form second_form with the field note inside the approval form, so that import
        // must also find labels there. The original XML is kept in process and written back after
        // the import.
        vault.modify(ACCESS, new Modification(ModificationType.REPLACE, "srvprvProcessXML", process.replace("</approval-form>",
                "<form form-id=\"second_form\"><content><field name=\"note\" data-type=\"string\"><display-label xml:lang=\"en\">Note</display-label>"
                + "</field></content></form></approval-form>")));
        tb.admin("DELETE", "/WFTranslateUpload", null);
        // The upload without a header must be reported as "Invalid Translation Table", next to the
        // valid one.
        tb.upload("/WFTranslateUpload", "bad.xlsx", workbook(new String[][] {{"no header"}}));
        tb.upload("/WFTranslateUpload", "t.xlsx", translated);

        // Through a read-only connection the import logs READONLY CONNECTION and writes no German
        // label.
        String readonly = tb.ldapConnection("readonly", vault.getListenPort(), "secret", true);
        String log = run("{\"operation\":\"import\",\"edir\":\"" + readonly + "\"}");
        assertTrue(log.contains("Invalid Translation Table"), log);
        assertTrue(log.contains("READONLY CONNECTION"), log);
        assertFalse(vault.getEntry(ACCESS).getAttributeValue("srvprvRequestXML").contains("Grund"));

        // The same uploads are imported again, this time through the writable connection.
        run("{\"operation\":\"import\",\"edir\":\"" + conn + "\"}");
        String translatedProcess = vault.getEntry(ACCESS).getAttributeValue("srvprvProcessXML");
        // The original process XML is restored before the assertions, so a failed check does not
        // leave the shared directory changed.
        vault.modify(ACCESS, new Modification(ModificationType.REPLACE, "srvprvProcessXML", process));
        // German labels land in both the request XML and the process XML, including the added
        // second form.
        assertTrue(vault.getEntry(ACCESS).getAttributeValue("srvprvRequestXML").contains("<display-label xml:lang=\"de\">Grund</display-label>"));
        assertTrue(translatedProcess.contains("<display-label xml:lang=\"de\">Ablehnen</display-label>")
                && translatedProcess.contains("<display-label xml:lang=\"de\">Notiz</display-label>"), translatedProcess);
        // A new export shows the imported German label in the de column.
        assertTrue(export("en,de").contains(ACCESS + "|request_form|Request|Trial Version|Reason|Grund|"));
    }
}

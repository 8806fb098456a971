/*
 * Tests log analysis on a toolbox started once for the class and shared by both tests, with the
 * trace bytes also read once in start. Trace files are uploaded, listed and cleared, and then one
 * analysis of the driver trace yields a workbook. That workbook is fetched over HTTP and read back
 * with Apache POI, sheet by sheet. Analysis results arrive as messages, so analyze counts the
 * existing messages before it starts a run and then waits only for newer ones. Each test clears
 * the uploads first, so the order in which the tests run does not matter.
 */
package ch.telrivik.tbx.idm.toolbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The log analyzer: upload driver trace logs and analyze them into a workbook */
class LogAnalyzeIT {

    private static RunningToolbox tb;
    private static byte[] trace;

    @BeforeAll
    static void start() throws Exception {
        trace = Files.readAllBytes(Paths.get("src/test/resources/loganalyze/driver-trace.log"));
        tb = new RunningToolbox("loganalyze");
        // The client's cookie manager keeps the cookie that GET /Msg sets, so every later request
        // of this class carries it.
        tb.admin("GET", "/Msg", null);
    }

    @AfterAll
    static void stop() throws Exception {
        tb.close();
    }

    /** The rows of a sheet from the given row on, each as its cell texts joined by "|" */
    private static List<String> rows(Sheet sheet, int from) {
        List<String> rows = new ArrayList<>();
        // Row and cell iteration in POI skips rows and cells that do not exist, so blank cells
        // leave no part in the joined text. Each text ends with a trailing "|", as in "ad|2|1|".
        for (Row r : sheet) {
            if (r.getRowNum() >= from) {
                StringBuilder sb = new StringBuilder();
                for (Cell c : r) {
                    sb.append(new DataFormatter().formatCellValue(c)).append('|');
                }
                rows.add(sb.toString());
            }
        }
        return rows;
    }

    /** Starts the analysis and answers its result message (the download links, or the error) */
    private static String analyze(String template) throws Exception {
        // Counts the messages already waiting, so awaitMessage looks only past them.
        int before = tb.messages().length();
        assertEquals(204, tb.admin("PUT", "/Analyze", "{\"templates\":\"" + template + "\",\"isAD\":false}").statusCode());
        // Answers the text of the first new message whose type is "7" or "51".
        return tb.awaitMessage(before, "7", "51");
    }

    @Test
    void tracesAreUploadedListedAndCleared() throws Exception {
        // Empties the upload folder so the listing below holds only the files uploaded here.
        tb.admin("DELETE", "/LogUpload", null);
        assertTrue(tb.upload("/LogUpload", "a.log", trace).body().contains("\"success\": true"));
        String boundary = "b0undary";
        // A multipart form with a field named file, not the qqfile upload the pages use; the route
        // answers it with "Could not Create File".
        byte[] wrongField = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"b.log\"\r\n\r\nx\r\n--" + boundary + "--\r\n")
                .getBytes(StandardCharsets.UTF_8);
        assertTrue(tb.post("/LogUpload", "multipart/form-data; boundary=" + boundary, wrongField).body().contains("Could not Create File"));
        // The listing still holds only a.log, so the rejected b.log was not stored.
        assertEquals(List.of("a.log"), new JSONObject(tb.admin("GET", "/LogUpload", null).body()).getJSONArray("files").toList());
        tb.admin("DELETE", "/LogUpload", null);
        // The count is checked as a JSON string, not as a number.
        assertEquals("0", new JSONObject(tb.admin("GET", "/LogUpload", null).body()).getString("count"));
    }

    @Test
    void theWorkbookCountsTheEventsPerDriverMessageAndWeekday() throws Exception {
        // OPTIONS lists the templates as a name-to-name map.
        assertEquals("{\"default.xlsx\":\"default.xlsx\"}", tb.admin("OPTIONS", "/Analyze", null).body());
        tb.admin("DELETE", "/LogUpload", null);
        tb.upload("/LogUpload", "driver-trace.log", trace);
        JSONObject msg = new JSONObject(analyze("default.xlsx"));
        // The first URL is the workbook; the second is only checked to answer 200.
        String xlsx = msg.getJSONArray("urls").getJSONObject(0).getString("url");
        assertEquals(200, tb.get("/" + msg.getJSONArray("urls").getJSONObject(1).getString("url")).statusCode());
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(tb.get("/" + xlsx).body()))) {
            // a row per driver: success, warning, other, error, fatal, total (the order of the drivers is not fixed)
            List<String> summary = rows(wb.getSheet("Summary"), 5).stream().map(r -> r.substring(r.indexOf('|') + 1)).toList();
            // Each summary row drops its first cell (the text up to the first "|"), and a set is
            // compared because the driver order is not fixed. The totals add up: ldap 1+0+1+1+1=4
            // and ad 2+1+0+2+0=5.
            assertEquals(Set.of("ldap|1|0|1|1|1|4|", "ad|2|1|0|2|0|5|"), Set.copyOf(summary));

            // a row per distinct message with its count and status; the trial masks the even sheet rows
            List<String[]> detailed = rows(wb.getSheet("Detailed"), 3).stream().map(r -> r.split("\\|")).toList();
            assertEquals(List.of("1 ERROR", "1 FATAL", "1 RETRY", "1 WARNING", "2 ERROR"),
                    detailed.stream().map(r -> r[2] + " " + r[3]).sorted().toList());
            // The detailed rows start at sheet row 3, so list indexes 1 and 3 are sheet rows 4 and
            // 6 (even), while indexes 0 and 2 are rows 3 and 5.
            assertEquals(List.of("Trial Version", "Trial Version"), List.of(detailed.get(1)[1], detailed.get(3)[1]));
            assertTrue(!detailed.get(0)[1].equals("Trial Version") && !detailed.get(2)[1].equals("Trial Version"));

            // Each weekday holds three events (2+1, 2+1, 1+1+1), nine in all, the same as the
            // summary's 4+5.
            assertEquals(List.of("Monday|2|1|0|0|0|", "Tuesday|0|0|0|2|1|", "Wednesday|1|0|1|1|0|"), rows(wb.getSheet("Day of week"), 3).subList(0, 3));
            // Formula cells carry no value to read until they are evaluated, so every formula is
            // evaluated before the total is read.
            wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
            // Row index 8, column index 1 is cell B9 of Totals, which must equal the nine events
            // counted above.
            assertEquals(9, (int) wb.getSheet("Totals").getRow(8).getCell(1).getNumericCellValue());
        }
        assertTrue(tb.admin("GET", "/Analyze", null).body().contains("Finished Analyze process..."));

        // A template path that climbs out of the template folder ends the run with an error
        // message, not with download links.
        assertTrue(analyze("../x.xlsx").contains("Invalid path"));
        tb.admin("DELETE", "/Analyze", null);
        // After DELETE, the analysis log is empty.
        assertEquals("", tb.admin("GET", "/Analyze", null).body());
    }
}

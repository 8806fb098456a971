/*
 * Tests schema documentation on a toolbox started once for the class. Schema files are uploaded
 * alone and documented into a workbook, and the workbook named in the result message is then read
 * back with Apache POI. document clears the uploads, uploads one file, starts the run and waits
 * for the newer result message. rows downloads the workbook from that message and flattens its
 * first sheet into a fixed number of cell texts per row, and blocks is rows narrowed to the class
 * blocks. The tests check LDIF and SCH input, a schema with no classes, and a whole cn=schema
 * entry.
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
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The schema documentation: upload schema files and document them in a workbook */
class SchemaDocIT {

    private static RunningToolbox tb;

    @BeforeAll
    static void start() throws Exception {
        tb = new RunningToolbox("schemadoc");
        // Takes the cookie GET /Msg sets, so the message polls that follow carry it.
        tb.admin("GET", "/Msg", null);
    }

    @AfterAll
    static void stop() throws Exception {
        tb.close();
    }

    private static byte[] file(String name) throws Exception {
        return Files.readAllBytes(Paths.get("src/test/resources/schemadoc", name));
    }

    /** Documents the uploaded files alone and answers the result message */
    private static String document(String name, byte[] content) throws Exception {
        // Empties the uploads first so the run documents this file alone.
        tb.admin("DELETE", "/SchemaUpload", null);
        tb.upload("/SchemaUpload", name, content);
        int before = tb.messages().length();
        // The template name is sent as a plain string body, not as JSON.
        tb.admin("PUT", "/SchemaDocu", "default.xlsx");
        // Answers the text of the first message after the counted ones whose type is "7" or "51".
        return tb.awaitMessage(before, "7", "51");
    }

    /** The class blocks of the generated workbook: each row's first two cells joined by "|" */
    private static List<String> blocks(String message) throws Exception {
        // Class blocks start at sheet row 5; two columns hold a class or section name in A and
        // attribute names in B.
        return rows(message, 5, 2);
    }

    /** The rows of the generated workbook from the given one on: each row's first cells joined by "|" */
    private static List<String> rows(String message, int first, int cells) throws Exception {
        List<String> rows = new ArrayList<>();
        // Skips the message's first character and takes the text up to the next '#' as the
        // workbook path, e.g. "xdoc.xlsx#1" gives "doc.xlsx". A message without a later '#' makes
        // substring throw StringIndexOutOfBoundsException.
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(tb.get("/" + message.substring(1, message.indexOf('#', 1))).body()))) {
            DataFormatter f = new DataFormatter();
            // Only the first sheet is read.
            for (Row r : wb.getSheetAt(0)) {
                if (r.getRowNum() >= first) {
                    List<String> row = new ArrayList<>();
                    for (int c = 0; c < cells; c++) {
                        Cell cell = r.getCell(c);
                        // Missing cells become empty texts, so each row has exactly `cells` parts;
                        // a row with only B set reads "|hrEmployeeId".
                        row.add(cell == null ? "" : f.formatCellValue(cell));
                    }
                    rows.add(String.join("|", row));
                }
            }
        }
        return rows;
    }

    @Test
    void schemaFilesAreUploadedListedAndCleared() throws Exception {
        tb.admin("DELETE", "/SchemaUpload", null);
        assertTrue(tb.upload("/SchemaUpload", "hr-schema.sch", file("hr-schema.sch")).body().contains("\"success\": true"));
        // After one upload the listing holds only that file.
        assertEquals(List.of("hr-schema.sch"), new JSONObject(tb.admin("GET", "/SchemaUpload", null).body()).getJSONArray("files").toList());
        tb.admin("DELETE", "/SchemaUpload", null);
        assertEquals("0", new JSONObject(tb.admin("GET", "/SchemaUpload", null).body()).getString("count"));
    }

    @Test
    void eachClassIsDocumentedWithItsAttributes() throws Exception {
        assertEquals("{\"default.xlsx\":\"default.xlsx\"}", tb.admin("OPTIONS", "/SchemaDocu", null).body());

        List<String> ldif = blocks(document("hr-schema.ldif", file("hr-schema.ldif")));
        assertTrue(ldif.contains("hrEmployee|") && ldif.contains("hrDepartment|"), ldif.toString());
        int must = ldif.indexOf("MustContain|");
        // The row after MustContain carries the first must attribute in column B.
        assertEquals("|hrEmployeeId", ldif.get(must + 1));
        // the trial masks the may-contain names on even rows
        assertTrue(ldif.subList(must, ldif.indexOf("hrDepartment|")).containsAll(List.of("MayContain|", "|hrCostCenter", "|Trial Version")), ldif.toString());

        List<String> sch = blocks(document("hr-schema.sch", file("hr-schema.sch")));
        assertEquals("hrVisitor|", sch.get(0));
        assertTrue(sch.containsAll(List.of("Contained By|", "|Organizational Unit", "MustContain|", "|hrBadge", "MayContain|", "|hrRoom")), sch.toString());
        // The log of the SCH run names its attempt to read the file as an SCH schema.
        assertTrue(tb.admin("GET", "/SchemaDocu", null).body().contains("try as SCH schema"));

        // An LDIF change that adds only an attribute type, so there is no class to document.
        String none = "version: 1\n\ndn: cn=schema\nchangetype: modify\nadd: attributeTypes\n"
                + "attributeTypes: ( 1.3.6.1.4.1.32473.2.1.9 NAME 'hrX' SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 )\n-\n";
        assertTrue(document("none.ldif", none.getBytes(StandardCharsets.UTF_8)).contains("There are NO entries"));
        tb.admin("DELETE", "/SchemaDocu", null);
        // After DELETE, the schema log is empty.
        assertEquals("", tb.admin("GET", "/SchemaDocu", null).body());
    }

    @Test
    void aSchemaEntryWithClassesAndAttributesIsDocumentedWhole() throws Exception {
        // Reads five columns from row 1 so the header counts come first.
        List<String> rows = rows(document("cn-schema.ldif", file("cn-schema.ldif")), 1, 5);
        // The header reports two classes and three attributes.
        assertEquals("Classes|2|Attributes|3|", rows.get(0));
        int holder = rows.indexOf("hrBadgeHolder||||");
        // indexOf on the sublist counts from holder, so holder is added back; holder 10 and a
        // relative index of 2 give row 12.
        int must = holder + rows.subList(holder, rows.size()).indexOf("MustContain||||");
        String badge = rows.get(must + 1);
        // The must attribute's row shows its name in B, the "CI String" syntax, an SV flag, and
        // "0<8" in the last column.
        assertTrue(badge.startsWith("|hrBadgeId|CI String|") && badge.endsWith("|0<8") && badge.contains("SV"), rows.toString());
        // MayContain three rows after MustContain means hrBadgeHolder has two must attributes, at
        // must+1 and must+2.
        assertEquals("MayContain||||", rows.get(must + 3));
        // the may-contain names are masked on even rows, their syntax and flags are not
        assertEquals(Set.of("Integer", "DN"), Set.of(rows.get(must + 4).split("\\|")[2], rows.get(must + 5).split("\\|")[2]), rows.toString());
        assertTrue(rows.get(must + 4).contains("SV") || rows.get(must + 5).contains("SV"), rows.toString());
    }
}

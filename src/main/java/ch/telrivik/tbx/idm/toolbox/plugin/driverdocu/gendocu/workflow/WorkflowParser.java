/*
 * Turns one workflow's property set into a two-sheet Excel workbook, plus an optional JavaScript
 * file. ParseWorkflow builds a Workflow from the properties and lays out its infos and form tables
 * on the first sheet. It lays out its activities and their outgoing links on the second sheet,
 * then caps column widths and writes "<cn>.xlsx" into outdir. All drawing goes through one
 * XLSTemplate, and a running row counter per sheet decides where each block starts. Any failure is
 * only printed, and the same "processed" message is returned whether or not the files were
 * written.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.driverdocu.gendocu.workflow;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;

import java.awt.Point;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class WorkflowParser {

    /**
     * outdir is joined directly with the cn value, so it must already end with a path separator. A
     * failure anywhere in the try block, including building the Workflow, leaves no files and
     * still returns the message.
     */
    public static String ParseWorkflow(Properties properties, String outdir) {

        XLSTemplate xlstemp = new XLSTemplate("template.yml");

        int rowcounter;

        // create new workbook
        XSSFWorkbook wb = new XSSFWorkbook();

        // create new sheet
        XSSFSheet sheet = wb.createSheet("Workflow Forms");
        sheet.setDisplayGridlines(false);
        sheet.setPrintGridlines(false);
        sheet.setFitToPage(true);
        sheet.setHorizontallyCenter(true);
        PrintSetup printSetup = sheet.getPrintSetup();
        printSetup.setLandscape(true);
        printSetup.setFitWidth((short) 1);
        printSetup.setFitHeight((short) 100);
        printSetup.setPaperSize((short) 9);
        printSetup.setFooterMargin(0);
        printSetup.setHeaderMargin(0);

        XSSFSheet sheet2 = wb.createSheet("Workflow Actions");
        sheet2.setDisplayGridlines(false);
        sheet2.setPrintGridlines(false);
        sheet2.setFitToPage(true);
        sheet2.setHorizontallyCenter(true);
        PrintSetup printSetup2 = sheet2.getPrintSetup();
        printSetup2.setLandscape(false);
        printSetup2.setFitWidth((short) 1);
        printSetup2.setFitHeight((short) 100);
        printSetup2.setPaperSize((short) 9);
        
        try {

            // The Workflow takes its twelve inputs straight from these property keys; a missing
            // key passes null.
            Workflow wf = new Workflow(
                    properties.getProperty("cn"),
                    properties.getProperty("srvprvCategoryKey"),
                    properties.getProperty("srvprvFlowStrategy"),
                    properties.getProperty("srvprvGrant"),
                    properties.getProperty("srvprvLocalizedDescrs"),
                    properties.getProperty("srvprvLocalizedNames"),
                    properties.getProperty("description"),
                    properties.getProperty("srvprvRevoke"),
                    properties.getProperty("srvprvStatus"),
                    properties.getProperty("srvprvProcessXML"),
                    properties.getProperty("srvprvRequestXML"),
                    properties.getProperty("XmlData")
            );

            // first details
            rowcounter = 6;
            // The infos block starts at column 2 because makeInfos also writes one column to its
            // left. It always returns 6, so rowcounter goes from 6 to 12.
            rowcounter += xlstemp.makeInfos(wb, sheet, new Point(rowcounter, 2), wf.infos, "infos");

            // Request Form
            xlstemp.makeTable(wb, sheet, new Point(rowcounter, 0), wf.requestFields, "default", 4, 0);

            // makeTable returns nothing here, so each table's height comes from the Workflow's
            // matching offset, plus a fixed 3-row gap.
            rowcounter += 3 + wf.requestFieldsOffset;

            xlstemp.makeTable(wb, sheet, new Point(rowcounter, 0), wf.requestDataItems, "default", 5, 0);

            rowcounter += 3 + wf.requestDataItemsOffset;

            // Approval Form
            xlstemp.makeTable(wb, sheet, new Point(rowcounter, 0), wf.approvalFields, "default", 5, 0);

            rowcounter += 3 + wf.approvalFieldsOffset;

            xlstemp.makeTable(wb, sheet, new Point(rowcounter, 0), wf.approvalDataItems, "default", 6, 0);

            rowcounter += 3 + wf.approvalDataItemsOffset;

            // detailstitle
            xlstemp.makeTitle(wb, sheet, wf.title, 10, "title");
            // Only columns 0 to 8 are checked; widths are in POI's 1/256-character units, so 14000
            // is about 54 characters.
            for (int i = 0; i < 9; i++) {
                if (sheet.getColumnWidth(i) > 14000) {
                    sheet.setColumnWidth(i, 14000);
                }
            }

            // Rows restart for the second sheet. makeActivity writes its rows just below the given
            // row and returns their count. With rowcounter 5 and a 3-row activity, rows 6 to 8 are
            // filled and rowcounter becomes 9.
            rowcounter = 5;
            for (int i = 0; i < wf.activities.size(); i++) {
                // Index [0][2] of an activity is the id matched against each link's source at
                // index 0, compared case-insensitively.
                String activityid = ((String[][]) wf.activities.get(i))[0][2];
                rowcounter += 1 + xlstemp.makeActivity(wb, sheet2, new Point(rowcounter, 0), (String[][]) wf.activities.get(i), "activity");
                for (int j = 0; j < wf.links.size(); j++) {
                    String source = ((String[]) wf.links.get(j))[0];
                    if (source.equalsIgnoreCase(activityid)) {
                        // Passing rowcounter - 1 works because makeLink writes one row below its
                        // point. Continuing the example, the link lands on row 9 and rowcounter
                        // becomes 10, so the next activity starts at row 11 after one blank row.
                        rowcounter += xlstemp.makeLink(wb, sheet2, new Point(rowcounter - 1, 0), (String[]) wf.links.get(j), "link");
                    }
                }
            }

            // header
            xlstemp.makeHeader(sheet2, "default", "Page: 1", "Workflow Dokumentation", "ToolBox - " + DataAccessObject.getInstance().getSetting("SERVERNAME") + " " + ToolBox.VERSION);

            // detailstitle
            xlstemp.makeTitle(wb, sheet2, wf.title, 5, "title");
            // The second sheet allows wider columns, up to 28000 units.
            for (int i = 0; i < 9; i++) {
                if (sheet2.getColumnWidth(i) > 28000) {
                    sheet2.setColumnWidth(i, 28000);
                }
            }

            // save workbook as <cn>.xlsx
            try {
                // Closing the stream in try-with-resources happens even if write fails. The inner
                // catch keeps a failed xlsx write from stopping the JavaScript file below.
                try (FileOutputStream fileout = new FileOutputStream(outdir + properties.getProperty("cn") + ".xlsx")) {
                    wb.write(fileout);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // save javascripts as <cn>.js when available
            if (wf.Javascripts.length() > 0) {
                // The JavaScript file is written only when the Workflow collected a non-empty
                // string; its errors are likewise only printed.
                try {
                    try (BufferedWriter out = new BufferedWriter(new FileWriter(outdir + properties.getProperty("cn") + ".js"))) {
                        out.write(wf.Javascripts);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return (properties.getProperty("cn") + " is Processed...");
    }

}

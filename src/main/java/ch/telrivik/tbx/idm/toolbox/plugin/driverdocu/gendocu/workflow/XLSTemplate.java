/*
 * Draws the blocks of the workflow sheets into POI sheets: activity blocks, a fixed info grid, an
 * index with in-workbook hyperlinks, and single link rows. Each method builds fresh cell styles
 * and fonts for its call. It fills them from named entries of the inherited template config via
 * applyStyle and applyFont, using the given style name plus suffixes such as "_first", "_title",
 * "_name" and "_link". Every Point is read as (row = x, column = y), and each method returns how
 * many rows it filled so callers can advance their row counters.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.driverdocu.gendocu.workflow;

import ch.telrivik.tbx.idm.toolbox.plugin.driverdocu.gendocu.MainXLSTemplate;

import java.awt.Point;
import java.util.ArrayList;

import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFCreationHelper;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFHyperlink;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class XLSTemplate extends MainXLSTemplate {

    public XLSTemplate(String configfile) {
        super(configfile);
    }

    /**
     * Each inner array becomes one row, starting one row below and one column right of startrow. A
     * null entry creates no cell but still uses up its column. The first cell of the first row
     * gets the "_first" style and is merged down through the last row of the block. The return
     * value equals data.length, so empty data writes nothing and returns 0.
     */
    public int makeActivity(XSSFWorkbook wb, XSSFSheet sheet, Point startrow, Object[][] data, String style) {
        int x = 0;
        int y;

        XSSFCellStyle cs_content = wb.createCellStyle();
        XSSFCellStyle cs_content_first = wb.createCellStyle();
        XSSFFont font = wb.createFont();
        XSSFFont font_first = wb.createFont();
        applyStyle(style, cs_content);
        applyStyle(style + "_first", cs_content_first);
        applyFont(style, font);
        applyFont(style + "_first", font_first);
        cs_content.setFont(font);
        cs_content_first.setFont(font_first);

        for (Object[] oarr : data) {
            x++;
            XSSFRow row = sheet.createRow(startrow.x + x);
            y = 0;
            for (Object o : oarr) {
                y++;
                if (o != null) {
                    XSSFCell cell = row.createCell(startrow.y + y);
                    if ((y == 1) && (x == 1)) {
                        cell.setCellStyle(cs_content_first);
                        sheet.addMergedRegion(new CellRangeAddress(startrow.x + x, startrow.x + data.length, startrow.y + y, startrow.y + y));
                    } else {
                        cell.setCellStyle(cs_content);
                    }
                    cell.setCellValue(String.valueOf(o));
                }
            }
        }
        return x;
    }

    /**
     * Fills a fixed 6 by 3 grid from startrow, styled per column as "_title", "_name" and the
     * plain style. data must therefore have at least 6 rows of 3 non-null values, or toString
     * fails.
     */
    public int makeInfos(XSSFWorkbook wb, XSSFSheet sheet, Point startrow, String[][] data, String style) {
        int i, j;
        XSSFRow row;

        XSSFCellStyle cs_content = wb.createCellStyle();
        XSSFCellStyle cs_content_title = wb.createCellStyle();
        XSSFCellStyle cs_content_name = wb.createCellStyle();
        XSSFFont font = wb.createFont();
        XSSFFont font_title = wb.createFont();
        XSSFFont font_name = wb.createFont();
        applyStyle(style, cs_content);
        applyStyle(style + "_title", cs_content_title);
        applyStyle(style + "_name", cs_content_name);
        applyFont(style, font);
        applyFont(style + "_title", font_title);
        applyFont(style + "_name", font_name);
        cs_content.setFont(font);
        cs_content_title.setFont(font_title);
        cs_content_name.setFont(font_name);

        for (i = 0; i < 6; i++) {
            row = sheet.createRow(i + startrow.x);
            for (j = 0; j < 3; j++) {
                XSSFCell cell = row.createCell(startrow.y + j);
                if (j == 0) {
                    cell.setCellStyle(cs_content_title);
                }
                if (j == 1) {
                    cell.setCellStyle(cs_content_name);
                }
                if (j == 2) {
                    cell.setCellStyle(cs_content);
                }
                cell.setCellValue(data[i][j].toString());
            }
        }
        // The first row's title is written again one column to the left and merged with the grid's
        // first column. This requires startrow.y to be at least 1; WorkflowParser passes 2, so
        // columns 1 and 2 show data[0][0].
        XSSFCell cell = sheet.getRow(startrow.x).createCell(startrow.y - 1);
        cell.setCellStyle(cs_content_title);
        cell.setCellValue(data[0][0].toString());
        sheet.addMergedRegion(new CellRangeAddress(startrow.x, startrow.x, startrow.y - 1, startrow.y));

        return 6;
    }

    /**
     * Writes one row per name, with the name in startrow.y and a link cell beside it. Row 0 is a
     * heading with no link. Every later row links to cell A1 of the sheet named by links at the
     * same index, so links must be at least as long as names.
     */
    public int makeIndex(XSSFWorkbook wb, XSSFSheet sheet, Point startrow, ArrayList<String> names, ArrayList<String> links, String style) {
        XSSFRow row;
        XSSFCell celltitle;
        XSSFCell celllink;
        int i;

        XSSFCreationHelper createHelper = wb.getCreationHelper();
        XSSFCellStyle cs_content = wb.createCellStyle();
        XSSFCellStyle cs_content_title = wb.createCellStyle();
        XSSFCellStyle cs_content_link = wb.createCellStyle();
        XSSFFont font = wb.createFont();
        XSSFFont font_title = wb.createFont();
        XSSFFont font_link = wb.createFont();
        applyStyle(style, cs_content);
        applyStyle(style + "_title", cs_content_title);
        applyStyle(style + "_link", cs_content_link);
        applyFont(style, font);
        applyFont(style + "_title", font_title);
        applyFont(style + "_link", font_link);
        cs_content.setFont(font);
        cs_content_title.setFont(font_title);
        cs_content_link.setFont(font_link);

        for (i = 0; i < names.size(); i++) {
            row = sheet.createRow(i + startrow.x);
            celltitle = row.createCell(startrow.y);
            celllink = row.createCell(startrow.y + 1);
            celltitle.setCellStyle(cs_content);
            celllink.setCellStyle(cs_content_link);
            if (i == 0) {
                celltitle.setCellStyle(cs_content_title);
                celllink.setCellStyle(cs_content_title);
            } else {
                celltitle.setCellStyle(cs_content);
                celllink.setCellStyle(cs_content_link);
                celllink.setCellValue(" -> Goto");
                XSSFHyperlink link = createHelper.createHyperlink(Hyperlink.LINK_DOCUMENT);
                // The sheet name is quoted so names with spaces or other special characters still
                // resolve as a document address.
                link.setAddress("'" + links.get(i) + "'!A1");
                celllink.setHyperlink(link);
            }
            celltitle.setCellValue(names.get(i));
        }
        // Autosizing and the minimum width of 1000 units apply to columns 0 to 3, whatever
        // startrow.y is.
        for (i = 0; i < 4; i++) {
            sheet.autoSizeColumn(i);
        }
        for (i = 0; i < 4; i++) {
            if (sheet.getColumnWidth(i) < 1000) {
                sheet.setColumnWidth(i, 1000);
            }
        }

        return names.size();
    }

    /**
     * Writes a single row at startrow.x + 1 with a blank styled cell, then the target (index 1)
     * and type (index 2). The source id at index 0 is not shown. A null target or type is rendered
     * as the text "null" by String.valueOf.
     */
    public int makeLink(XSSFWorkbook wb, XSSFSheet sheet, Point startrow, String[] data, String style) {
        XSSFCellStyle cs_content = wb.createCellStyle();
        XSSFFont font = wb.createFont();
        applyStyle(style, cs_content);
        applyFont(style, font);
        cs_content.setFont(font);

        XSSFRow row = sheet.createRow(startrow.x + 1);
        XSSFCell cell = row.createCell(startrow.y + 1);
        cell.setCellStyle(cs_content);
        cell.setCellValue("");
        cell = row.createCell(startrow.y + 2);
        cell.setCellStyle(cs_content);
        cell.setCellValue("Target: " + String.valueOf(data[1]));
        cell = row.createCell(startrow.y + 3);
        cell.setCellStyle(cs_content);
        cell.setCellValue("Type: " + String.valueOf(data[2]));
        return 1;
    }


}

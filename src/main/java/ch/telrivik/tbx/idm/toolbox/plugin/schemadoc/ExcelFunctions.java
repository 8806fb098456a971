/*
 * Helpers for filling an Excel template sheet with Apache POI. Placeholders written as ###NAME###
 * are found by a full sheet scan and overwritten one at a time. Text that parses as an int is
 * stored as a numeric cell, and anything else is stored as text.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.schemadoc;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;
import ch.telrivik.tbx.idm.toolbox.general.Utilities;

import java.awt.Point;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class ExcelFunctions {

    public static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";

    public static String now() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
        return sdf.format(cal.getTime());
    }

    public static void globalReplace(XSSFSheet ws, Calendar c) {
        ExcelFunctions.replace(ws, "LASTRUN", Utilities.now("yyyy-MM-dd HH:mm:ss"));
        ExcelFunctions.replace(ws, "VERSION", ToolBox.VERSION);
        ExcelFunctions.replace(ws, "TBNAME", DataAccessObject.getInstance().getSetting("SERVERNAME"));
        ExcelFunctions.replace(ws, "YEAR", c.get(Calendar.YEAR));
        // Calendar.MONTH starts at zero, so adding one gives 1 for January.
        ExcelFunctions.replace(ws, "MONTH", c.get(Calendar.MONTH) + 1);
        ExcelFunctions.replace(ws, "DAY", c.get(Calendar.DAY_OF_MONTH));
        // Hour and minute are not zero-padded, so 9:05 becomes "9:5"; that text does not parse as
        // an int and is stored as text.
        ExcelFunctions.replace(ws, "TIME", c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE));
    }

    /**
     * x is the row index and y the column index; a missing row or cell is created, so this never
     * returns null.
     */
    public static Cell getCell(XSSFSheet ws, int x, int y) {
        if (ws.getRow(x) == null) {
            ws.createRow(x);
        }
        Row r = ws.getRow(x);
        if (r.getCell(y) == null) {
            r.createCell(y);
        }
        return r.getCell(y);
    }

    /**
     * Scans rows and cells in iteration order and returns the first string cell whose trimmed text
     * equals cellContent exactly, or null when none matches.
     */
    public static Cell findCell(XSSFSheet ws, String cellContent) {
        for (Row row : ws) {
            for (Cell cell : row) {
                if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
                    if (cell.getRichStringCellValue().getString().trim().equals(cellContent)) {
                        return cell;
                    }
                }
            }
        }
        return null;
    }

    public static void setValue(Cell c, int d) {
        ExcelFunctions.setValue(c, String.valueOf(d));
    }

    /**
     * Integer.valueOf acts as the test: "42" becomes numeric 42, while "4.2", "abc" or a value
     * beyond int range throw and are stored as text.
     */
    public static void setValue(Cell c, String d) {
        try {
            Integer.valueOf(d);
            c.setCellType(Cell.CELL_TYPE_NUMERIC);
            c.setCellValue(Integer.valueOf(d));
        } catch (Exception eNoNumeric) {
            c.setCellValue(d);
        }
    }

    public static void replace(XSSFSheet ws, String idetifier, Integer value) {
        Cell c;
        // Each pass rescans the sheet from the top, and the loop ends once setValue has
        // overwritten every placeholder cell.
        while ((c = findCell(ws, "###" + idetifier + "###")) != null) {
            // The Integer unboxes to the int overload, which turns it back into a string and then
            // into a numeric cell.
            ExcelFunctions.setValue(c, value);
        }
    }

    public static void replace(XSSFSheet ws, String identifier, String value) {
        Cell c;
        while ((c = findCell(ws, "###" + identifier + "###")) != null) {
            ExcelFunctions.setValue(c, value);
        }
    }

    /**
     * Point.x is used as the row and Point.y as the column, the same order as the int overload.
     */
    public static Cell getCell(XSSFSheet ws, Point p) {
        if (ws.getRow(p.x) == null) {
            ws.createRow(p.x);
        }
        Row r = ws.getRow(p.x);
        if (r.getCell(p.y) == null) {
            r.createCell(p.y);
        }
        return r.getCell(p.y);
    }

}

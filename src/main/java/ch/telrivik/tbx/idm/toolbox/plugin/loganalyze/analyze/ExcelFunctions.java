/*
 * Reads and fills cells of an Apache POI XSSF sheet. globalReplace swaps each ###NAME### text
 * placeholder for run data. replace repeats findCell and setValue until the placeholder is gone.
 * The getCell variants return the cell at a row and column, creating it if absent.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.loganalyze.analyze;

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

	/**
	 * Calendar months start at 0, hence the +1. TIME joins the numbers without padding, so 9 hours
	 * 5 minutes gives 9:5.
	 */
	public static void globalReplace(XSSFSheet sheet,Calendar c) {
		replace(sheet, "LASTRUN", Utilities.now(DATE_FORMAT_NOW));
		replace(sheet, "VERSION", ToolBox.VERSION);
		replace(sheet, "TBNAME", DataAccessObject.getInstance().getSetting("SERVERNAME"));
		replace(sheet, "YEAR", c.get(Calendar.YEAR));
		replace(sheet, "MONTH", c.get(Calendar.MONTH) + 1);
		replace(sheet, "DAY", c.get(Calendar.DAY_OF_MONTH));
		replace(sheet, "TIME", c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE));
	}
	
	
	/**
	 * x is the row index and y the column index. Missing rows and cells are created, so the result
	 * is never null.
	 */
	public static Cell getCell(XSSFSheet sheet, int x, int y) {
		
		if(sheet.getRow(x) == null) sheet.createRow(x);
		
		Row row = sheet.getRow(x);
		
		if(row.getCell(y) == null) row.createCell(y);

		return row.getCell(y);
	}

	/**
	 * Returns the first string cell, in row then column order, whose trimmed text equals
	 * cellContent, or null if none matches.
	 */
	public static Cell findCell(XSSFSheet sheet, String cellContent ) {
		for (Row row : sheet) {
			for (Cell cell : row) {
				if (cell.getCellType() ==  Cell.CELL_TYPE_STRING) {
					if (cell.getRichStringCellValue().getString().trim().equals(cellContent)) {
						return cell;
					}
				}
			}
		}

		return null;
	}
	
	public static void setValue(Cell cell, int value) {
		setValue(cell, String.valueOf(value));
	}
	

	/**
	 * Text that parses as an int is stored as a number and anything else as a string, so 42
	 * becomes numeric but 4.2 stays text.
	 */
	public static void setValue(Cell cell, String value) {
		// Convert value to int
		try {
			Integer.valueOf(value);
			cell.setCellType(Cell.CELL_TYPE_NUMERIC);
			cell.setCellValue(Integer.valueOf(value));
		} catch (Exception e) {
			cell.setCellValue(value);
		}
	}

	public static void replace(XSSFSheet sheet, String find, Integer value) {
		Cell cell;
		do {
			// Each pass overwrites one matching cell, and the loop ends once no cell holds the
			// placeholder.
			cell = findCell(sheet, "###"+find+"###");
			if (cell!=null) {
				setValue(cell, value);
			}
		} while (cell!=null);
	}
	
	public static void replace(XSSFSheet sheet, String find, String value) {
		Cell cell;
		do {
			cell = findCell(sheet, "###"+find+"###");
			if (cell!=null) {
				setValue(cell, value);
			}
		} while (cell!=null);
	}

	public static Cell getCell(XSSFSheet sheet, Point p) {
		
		if(sheet.getRow(p.x) == null) sheet.createRow(p.x);
		
		Row row = sheet.getRow(p.x);
		
		if(row.getCell(p.y) == null) row.createCell(p.y);

		return row.getCell(p.y);
	}

}

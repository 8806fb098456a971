package ch.telrivik.tbx.idm.toolbox.plugin.accepts;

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
	/**
	 * Format used for timestamps, e.g. 2024-03-05 14:07:09.
	 */
	public static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";

	public static String now() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
		return sdf.format(cal.getTime());

	}

	public static void globalReplace(XSSFSheet sheet, Calendar c) {
		replace(sheet, "LASTRUN", Utilities.now("yyyy-MM-dd HH:mm:ss"));
		replace(sheet, "VERSION", ToolBox.VERSION);
		replace(sheet, "TBNAME", DataAccessObject.getInstance().getSetting("SERVERNAME"));
		replace(sheet, "YEAR", c.get(Calendar.YEAR));
		// Calendar months start at 0, hence the +1.
		replace(sheet, "MONTH", c.get(Calendar.MONTH) + 1);
		replace(sheet, "DAY", c.get(Calendar.DAY_OF_MONTH));
		// Minutes are not zero padded, so 14:05 becomes "14:5".
		replace(sheet, "TIME", c.get(Calendar.HOUR_OF_DAY) + ":"
				+ c.get(Calendar.MINUTE));
	}

	/**
	 * This function returns a Cell and creates it if necessary.
	 * 
	 * @param sheet
	 * @param x
	 * @param y
	 * @return
	 */
	public static Cell getCell(XSSFSheet sheet, int x, int y) {

		// Row index is x, column index is y, the reverse of the usual x/y naming.
		if (sheet.getRow(x) == null)
			sheet.createRow(x);
		Row row = sheet.getRow(x);
		if (row.getCell(y) == null)
			row.createCell(y);
		return row.getCell(y);
	}

	/**
	 * This Function searches a string in the Excelspreadsheet and returns the
	 * Cell where the String was found, otherwise null
	 * 
	 * @param sheet
	 * @param cellContent
	 * @return
	 */
	public static Cell findCell(XSSFSheet sheet, String cellContent) {
		for (Row row : sheet) {
			for (Cell cell : row) {
				// Only string cells are compared, after trimming surrounding whitespace.
				if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
					if (cell.getRichStringCellValue().getString().trim()
							.equals(cellContent)) {
						return cell;
					}
				}
			}
		}
		return null;
	}

	/**
	 * This is the most obvious way to set a Cellvalue in that case that the
	 * Cell is a Numeric !
	 * 
	 * @param cell
	 * @param value
	 */
	public static void setValue(Cell cell, int value) {

		setValue(cell, String.valueOf(value));
	}

	/**
	 * This Is a smart setter that tries to Set an int Value to the Cell If the
	 * Value can not be converted it will be set as a String
	 * 
	 * @param cell
	 * @param value
	 */
	public static void setValue(Cell cell, String value) {
		try {
			// First check that the value is an integer
			Integer.valueOf(value);

			// Whole numbers in int range are stored numeric so formulas can use them; anything
			// else, such as "1.5" or a null value, is stored as text.
			cell.setCellType(Cell.CELL_TYPE_NUMERIC);
			cell.setCellValue(Integer.valueOf(value));

		} catch (Exception e) {
			cell.setCellValue(value);
		}
	}

	/**
	 * This function will search for the spreadsheet in XLSX files for Cells
	 * with the replacementtext so the Cell can be replaced!
	 * 
	 * @param sheet
	 * @param tag
	 * @param value
	 */
	public static void replace(XSSFSheet sheet, String tag, Integer value) {
		Cell cell;
		// Loops until no tag is left; a value that trims to the same tag would loop forever.
		while ((cell = findCell(sheet, "###" + tag + "###")) != null) {
			setValue(cell, value.intValue());
		}
	}

	/**
	 * Function two replace an a String into the XLSX Sheet The Algo will search
	 * in the complete spreadsheet
	 * 
	 * @param sheet
	 * @param tag
	 * @param value
	 */
	public static void replace(XSSFSheet sheet, String tag, String value) {
		Cell cell;
		while ((cell = findCell(sheet, "###" + tag + "###")) != null) {
			setValue(cell, value);
		}
	}

	public static Cell getCell(final XSSFSheet sheet, final Point p) {
		if (sheet.getRow(p.x) == null)
			sheet.createRow(p.x);
		Row row = sheet.getRow(p.x);
		if (row.getCell(p.y) == null)
			row.createCell(p.y);
		return row.getCell(p.y);
	}
}

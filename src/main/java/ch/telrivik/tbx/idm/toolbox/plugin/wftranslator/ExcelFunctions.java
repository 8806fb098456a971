/*
 * Static Apache POI helpers. Cells are addressed as (row, column) and created on demand, and they
 * are found by their trimmed text. globalReplace swaps ###TAG### placeholders for the run date,
 * the version and a SERVERNAME setting, and text that parses as an int is stored as a number.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.wftranslator;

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
	static public final String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";

	static public String now(){
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
		return sdf.format(cal.getTime());
	}
	
	static public void globalReplace(XSSFSheet sheet, Calendar c){
		replace(sheet, "LASTRUN", Utilities.now("yyyy-MM-dd HH:mm:ss")); 
		replace(sheet, "VERSION", ToolBox.VERSION); 
		replace(sheet, "TBNAME", DataAccessObject.getInstance().getSetting("SERVERNAME")); 
		replace(sheet, "YEAR", c.get(Calendar.YEAR)); 
		// Calendar.MONTH counts from zero, so January becomes 1.
		replace(sheet, "MONTH", (c.get(Calendar.MONTH) + 1)); 
		replace(sheet, "DAY", c.get(Calendar.DAY_OF_MONTH)); 
		replace(sheet, "TIME", c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE)); 		
	}
	
	/**
	 * A missing row or cell is created first, so the result is never null and reading past the
	 * data adds blank cells to the sheet.
	 */
	static public Cell getCell(XSSFSheet sheet, int x, int y){
		if (sheet.getRow(x) == null)
			sheet.createRow(x);
		Row row = sheet.getRow(x);
		if(row.getCell(y) == null)
			row.createCell(y);
		return row.getCell(y);
	}
	
	static public Cell getCell(XSSFSheet sheet, Point p){
		if (sheet.getRow(p.x) == null)
			sheet.createRow(p.x);
		Row row = sheet.getRow(p.x);
		if(row.getCell(p.y) == null)
			row.createCell(p.y);
		return row.getCell(p.y);
	}	
	
	/**
	 * Returns the first text cell, row by row, whose trimmed content equals the argument exactly,
	 * case included; returns null if none matches.
	 */
	static public Cell findCell(XSSFSheet sheet, String cellContent){
		for (Row row : sheet) {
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
		
	static public void setValue(Cell cell, int value){
		setValue(cell, String.valueOf(value));
	}
		
	/**
	 * "007" becomes the number 7, while "3.5" fails Integer.valueOf and stays text.
	 */
	static public void setValue(Cell cell, String value){
		try{
			Integer.valueOf(value);
			cell.setCellType(Cell.CELL_TYPE_NUMERIC);
			cell.setCellValue(Integer.valueOf(value).intValue());
		}catch (Exception e) {
			cell.setCellValue(value);
		}
	}
	
	static public void replace(XSSFSheet sheet, String tag, Integer value){
		Cell cell = null;
		// Each pass rescans the sheet from the start and overwrites the first remaining ###tag###
		// cell, until none is left.
		while((cell = findCell(sheet, "###" + tag + "###")) != null){
			setValue(cell, value.intValue());
		}
	}
	
	static public void replace(XSSFSheet sheet, String tag, String value){
		Cell cell = null;
		while((cell = findCell(sheet, "###" + tag + "###")) != null){
			setValue(cell, value);
		}
	}
	
}

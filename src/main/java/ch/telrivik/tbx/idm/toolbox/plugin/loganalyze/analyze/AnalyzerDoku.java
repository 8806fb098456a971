/*
 * Turns the results gathered in an Analyzer into reports: a JSON file, and an Excel workbook
 * filled in from an .xlsx template. createDoku loads the template and sums the per-driver
 * counters. For each sheet it runs the summary, detailed or day-of-week table filler when that
 * sheet holds the matching ###...### marker, then replaces placeholders with totals and the
 * analysed date range, recalculates formulas and writes the workbook. The fillers use findCell,
 * getCell and setValue from ExcelFunctions to find marker cells and write rows downward from them.
 * The detailed table writes per-message counts into the DriverError objects' tempcount, so it
 * changes the analyzer's data.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.loganalyze.analyze;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.plugin.loganalyze.LogAnalyze;

import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class AnalyzerDoku extends ExcelFunctions {	

	/**
	 * Fills the placeholders shared by every sheet: the base-class replacements, then the driver
	 * count, the log count and the first and last analysed day as dd.MM.yyyy. The analyzer's from
	 * and to dates must be set before a report is built, because both are formatted without a null
	 * check.
	 */
	private static void globalReplace(XSSFSheet sheet, Calendar c, Analyzer analyzer) {
		globalReplace(sheet, c);
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		replace(sheet, "DRIVERCOUNT", analyzer.getAnalyze().size());
		replace(sheet, "LOG", analyzer.getLogcount());
		replace(sheet, "FIRST", sdf.format(analyzer.getFrom()));
		replace(sheet, "LAST", sdf.format(analyzer.getTo()));
	}
	
	/**
	 * Writes one JSON object keyed by driver name, without the path before the last backslash.
	 * Each value holds success, warning and others counts, plus "errors" and "warnings" objects
	 * keyed by log file name. Jettison's append gathers each file's entries into an array of
	 * {time, message, position}. The return value is always "OK", and write or JSON failures are
	 * only printed when debug output is compiled in.
	 */
	public static String createJSONDoku(Analyzer analyzer, String outfile) {
		JSONObject files;
		JSONObject jsonAnalyzer = new JSONObject();
		try {
			for (Map.Entry<String, Driver> item : analyzer.getAnalyze().entrySet()) {
				JSONObject value = new JSONObject();
				value.put("success", item.getValue().getSuccess());
				value.put("warning", item.getValue().getWarning());
				value.put("others", item.getValue().getOthers().size());
				
				files = new JSONObject();
				for (DriverError error : item.getValue().getError()) {
					JSONObject jsonError = new JSONObject();
					jsonError.put("time", error.getTime());
					jsonError.put("message", error.getMessage());
					jsonError.put("position", error.getPosition());
					// Two errors from the same log file end up in one array under that file name,
					// for example {"a.log":[{...},{...}]}.
					files.append(error.getsLogFileName(), jsonError);
				}
				value.put("errors", files);
				
				files = new JSONObject();
				for (DriverError error : item.getValue().getWarnings()) {
					JSONObject jsonWarning = new JSONObject();
					jsonWarning.put("time", error.getTime());
					jsonWarning.put("message", error.getMessage());
					jsonWarning.put("position", error.getPosition());
					files.append(error.getsLogFileName(), jsonWarning);
				}
				value.put("warnings", files);
				// If the key has no backslash, lastIndexOf gives -1 and the substring starts at 0,
				// so the whole key is used.
				jsonAnalyzer.put(item.getKey().substring(item.getKey().lastIndexOf('\\')+1), value);
			}
			
			File file = new File(outfile);
			FileWriter fr = null;
			try {
				fr = new FileWriter(file);
				fr.write(jsonAnalyzer.toString());
			} catch (IOException e) {
				if (ToolBox.COMPILE_WITH_DEBUG) e.printStackTrace();			
			} finally {
				try {
					if (fr != null) fr.close();
				} catch (IOException e) {
					if (ToolBox.COMPILE_WITH_DEBUG) e.printStackTrace();
				}
			}
		} catch (JSONException e1) {
			if (ToolBox.COMPILE_WITH_DEBUG) e1.printStackTrace();
		}
		return "OK";
	}
	
	/**
	 * Returns "OK", or "ERROR: " followed by the exception message if the template cannot be read
	 * or the output cannot be written.
	 */
	public static String createDoku(Analyzer analyzer, String template, String outfile) {
		
		try {
			int success=0;
			int warning=0;
			int errors=0;
			int fatals=0;
			int others=0;
			Driver value;
			XSSFSheet sheet=null;
			// Grand totals over all drivers, used further down for the SUCCESS, WARN, ERROR, FATAL
			// and OTHER placeholders on every sheet. Success and warning are stored counters,
			// while errors, fatals and others are list sizes.
			for(Map.Entry<String, Driver> entry : analyzer.getAnalyze().entrySet()) {
				value = entry.getValue();
				
				success += value.getSuccess();
				warning += value.getWarning();
				errors += value.getError().size();
				fatals += value.getFatal().size();
				others += value.getOthers().size();
			}
			
			XSSFWorkbook wb;
			// The input stream is closed as soon as the workbook has been read; the workbook is
			// kept in memory.
			try (FileInputStream in = new FileInputStream(template)) {
				wb = new XSSFWorkbook(in);
			}
			Calendar c = Calendar.getInstance();
			int numberOfSheets = wb.getNumberOfSheets();
			
			// One sheet can hold more than one table marker, and each filler runs on its own if
			// its marker is found.
			for(int x=0; x<numberOfSheets; x++) {
				sheet = wb.getSheetAt(x);
				
				//Page 1- Summary
				if(findCell(sheet, "###SUMMARY###")!=null) {
					sheetSummary(sheet, analyzer);
					replace(sheet, "SUMMARY", "");
				}
				
				//Page 2- Detailed
				if(findCell(sheet, "###DETAILED###")!=null) {					
					sheetDetailed(sheet, analyzer);
					replace(sheet, "DETAILED", "");
				}				
				
				//Page 3- DayOfWeek
				if(findCell(sheet, "###DAYOFWEEK###")!=null) {		
					sheetDayOfWeek(sheet, analyzer);
					replace(sheet, "DAYOFWEEK", "");
				}
				
				// The total placeholders are replaced only after the table fillers have run. The
				// fillers find their columns through ###SUCCESS###, ###WARN### and similar cells,
				// so those markers must still be there when the fillers search for them.
				globalReplace(sheet, c, analyzer);	
				replace(sheet, "SUCCESS", success);
				replace(sheet, "WARN", warning);
				replace(sheet, "ERROR", errors);
				replace(sheet, "FATAL", fatals);
				replace(sheet, "OTHER", others);				
			}
			// Recomputes the template's formulas so the saved file holds values based on the
			// numbers just written.
			XSSFFormulaEvaluator.evaluateAllFormulaCells(wb);
			
			try (FileOutputStream fileout = new FileOutputStream(outfile)) {
	            wb.write(fileout);
			} catch (Exception e) {
				if (ToolBox.COMPILE_WITH_DEBUG) e.printStackTrace();
				return "ERROR: " + e.getMessage();
			}	
	    } catch(FileNotFoundException e) {
	    	if (ToolBox.COMPILE_WITH_DEBUG) e.printStackTrace();
	    	return "ERROR: " + e.getMessage();
	    } catch (IOException e) {
	    	if (ToolBox.COMPILE_WITH_DEBUG) e.printStackTrace();
	    	return "ERROR: " + e.getMessage();
		}
		return "OK";
	}
	
	/**
	 * Writes one row per driver, starting at the marker row, with a running number, the driver
	 * name, the five counters and their total. Every marker cell searched for here must exist on
	 * the sheet, because the found cell is used without a null check.
	 */
	private static void sheetSummary(XSSFSheet sheet, Analyzer analyzer) {
		Point p_no = new Point();
		Cell cell = findCell(sheet, "###NO###");
		// Point.x holds the row index and Point.y the column index, the reverse of screen
		// coordinates.
		p_no.x=cell.getRowIndex();
		p_no.y=cell.getColumnIndex();

		Point p_driver = new Point();
		cell = findCell(sheet, "###DRIVER###");
		p_driver.x=cell.getRowIndex();
		p_driver.y=cell.getColumnIndex();
		
		Point p_success = new Point();
		cell = findCell(sheet, "###SUCCESS###");
		p_success.x=cell.getRowIndex();
		p_success.y=cell.getColumnIndex();
		
		Point p_warn = new Point();
		cell = findCell(sheet, "###WARN###");
		p_warn.x=cell.getRowIndex();
		p_warn.y=cell.getColumnIndex();
		
		Point p_other = new Point();
		cell = findCell(sheet, "###OTHER###");
		p_other.x=cell.getRowIndex();
		p_other.y=cell.getColumnIndex();
		
		Point p_error = new Point();
		cell = findCell(sheet, "###ERROR###");
		p_error.x=cell.getRowIndex();
		p_error.y=cell.getColumnIndex();
		
		Point p_fatals = new Point();
		cell = findCell(sheet, "###FATALS###");
		p_fatals.x=cell.getRowIndex();
		p_fatals.y=cell.getColumnIndex();
		
		Point p_total = new Point();
		cell = findCell(sheet, "###TOTAL###");
		p_total.x=cell.getRowIndex();
		p_total.y=cell.getColumnIndex();
		
		Point p_logs = new Point();
		
		Driver value;
		int x=1;
		String key;
		// Row order follows the HashMap iteration of the analyzer's drivers, not the order in
		// which they were added.
		for(Map.Entry<String, Driver> entry : analyzer.getAnalyze().entrySet()) {
			key = entry.getKey();
			value = entry.getValue();				
			
			cell = getCell(sheet, p_no);
			setValue(cell, x);
			
			cell = getCell(sheet, p_driver);
			setValue(cell, key.substring(key.lastIndexOf("\\")+1));
			
			cell = getCell(sheet, p_success);
			setValue(cell, value.getSuccess());
			
			cell = getCell(sheet, p_warn);
			setValue(cell, value.getWarning());
			
			cell = getCell(sheet, p_other);
			setValue(cell, value.getOthers().size());
			
			cell = getCell(sheet, p_error);
			setValue(cell, value.getError().size());
			
			cell = getCell(sheet, p_fatals);
			setValue(cell, value.getFatal().size());
			
			cell = getCell(sheet, p_total);
			// Total is the sum of the five categories, for example 10 success + 2 warnings + 1
			// error + 0 fatal + 3 others = 16.
			setValue(cell, value.getSuccess()+value.getWarning()+value.getError().size()+value.getFatal().size()+value.getOthers().size());
			
			// All column pointers move down together, so each driver's values stay on one row.
			p_no.x++;
			p_driver.x++;
			p_success.x++;
			p_warn.x++;
			p_other.x++;
			p_error.x++;
			p_fatals.x++;
			p_total.x++;
			x++;
		}
	}
	
	/**
	 * Writes one row per distinct message for each driver, in the order fatal, error, warning,
	 * others. The row number x keeps counting across all drivers.
	 */
	private static void sheetDetailed(XSSFSheet sheet, Analyzer analyzer) {
		Point p_no = new Point();
		Cell cell = findCell(sheet, "###NO###");
		p_no.x=cell.getRowIndex();
		p_no.y=cell.getColumnIndex();

		Point p_driver = new Point();
		cell = findCell(sheet, "###DRIVER###");
		p_driver.x=cell.getRowIndex();
		p_driver.y=cell.getColumnIndex();
		
		Point p_count = new Point();
		cell = findCell(sheet, "###COUNT###");
		p_count.x=cell.getRowIndex();
		p_count.y=cell.getColumnIndex();
		
		Point p_errortype = new Point();
		cell = findCell(sheet, "###ERRORTYPE###");
		p_errortype.x=cell.getRowIndex();
		p_errortype.y=cell.getColumnIndex();
		
		Point p_errortime = new Point();
		cell = findCell(sheet, "###ERRTIME###");
		p_errortime.x=cell.getRowIndex();
		p_errortime.y=cell.getColumnIndex();
		
		Point p_msg = new Point();
		cell = findCell(sheet, "###MSG###");
		p_msg.x=cell.getRowIndex();
		p_msg.y=cell.getColumnIndex();
		
		Point p_filename = new Point();
		cell = findCell(sheet, "###FILE###");
		p_filename.x=cell.getRowIndex();
		p_filename.y=cell.getColumnIndex();
		
		Point p_line = new Point();
		cell = findCell(sheet, "###LINE###");
		p_line.x=cell.getRowIndex();
		p_line.y=cell.getColumnIndex();
		
		Driver value;
		int x=1;
		String key;
		for(Map.Entry<String, Driver> entry : analyzer.getAnalyze().entrySet()) {
			key = entry.getKey();
			value = entry.getValue();	
			
			// Maps each message to its last DriverError; that object's tempcount holds how many
			// times the message occurred. The map is cleared between categories, so a message is
			// counted separately in each one.
			final HashMap<String, DriverError> summary = new HashMap<String, DriverError>();
			int count;
			for (DriverError de : value.getFatal()) {
				count = 0;
				// Example: messages A, A, B give A's first entry tempcount 1 and the second entry
				// 2, which replaces the first in the map, and B gets 1. The row for A then shows
				// count 2 with the time, file and position of its last occurrence.
				if (summary.containsKey(de.getMessage())) count = summary.get(de.getMessage()).getTempcount();
				count++;
				de.setTempcount(count);
				summary.put(de.getMessage(), de);
			}
			DriverError errvalue;
			for(Map.Entry<String, DriverError> errentry : summary.entrySet()) {
				errvalue = errentry.getValue();	
				
				cell = getCell(sheet, p_no);
				setValue(cell, x);
				
				cell = getCell(sheet, p_driver);
				try {
					// In trial mode, rows on an even sheet row index show "Trial Version" in place
					// of the driver, message, file and line. The count, type and time are still
					// written.
					if (LogAnalyze.isRunningAsTrial() && p_driver.x%2==0) setValue(cell, "Trial Version");
					else setValue(cell, key.substring(key.lastIndexOf("\\")+1));
				} catch (Exception nokey) {
					// If building the short name throws, the full key is written as it is.
					setValue(cell, key);
				}				
				
				cell = getCell(sheet, p_count);
				setValue(cell, errvalue.getTempcount());
				
				cell = getCell(sheet, p_errortype);
				setValue(cell, "FATAL");
				
				cell = getCell(sheet, p_errortime);
				setValue(cell, errvalue.getTime());

				cell = getCell(sheet, p_msg);
				if (LogAnalyze.isRunningAsTrial() && p_driver.x%2==0) setValue(cell, "Trial Version");
				else setValue(cell, errvalue.getMessage());
				
				cell = getCell(sheet, p_filename);
				if (LogAnalyze.isRunningAsTrial() && p_driver.x%2==0) setValue(cell, "Trial Version");
				else setValue(cell, errvalue.getsLogFileName());
				
				cell = getCell(sheet, p_line);
				if (LogAnalyze.isRunningAsTrial() && p_driver.x%2==0) setValue(cell, "Trial Version");
				else setValue(cell, errvalue.getPosition());
				
				x++;
				p_no.x++;
				p_driver.x++;		
				p_count.x++;
				p_errortype.x++;
				p_errortime.x++;
				p_msg.x++;
				p_filename.x++;
				p_line.x++;
			}
			// Cleared so that fatal messages are not counted again with the error entries below.
			summary.clear();
			
			for (DriverError de : value.getError()) {
				count = 0;
				if (summary.containsKey(de.getMessage())) count = summary.get(de.getMessage()).getTempcount();
				count++;
				de.setTempcount(count);
				summary.put(de.getMessage(), de);
			}
			for(Map.Entry<String, DriverError> errentry : summary.entrySet()) {
				errvalue = errentry.getValue();	
				
				cell = getCell(sheet, p_no);
				setValue(cell, x);
				
				cell = getCell(sheet, p_driver);
				try {
					if (LogAnalyze.isRunningAsTrial() && p_driver.x%2==0) setValue(cell, "Trial Version");
					else setValue(cell, key.substring(key.lastIndexOf("\\")+1));
				} catch (Exception nokey) {
					setValue(cell, key);
				}				
				
				cell = getCell(sheet, p_count);
				setValue(cell, errvalue.getTempcount());
				
				cell = getCell(sheet, p_errortype);
				setValue(cell, "ERROR");
				
				cell = getCell(sheet, p_errortime);
				setValue(cell, errvalue.getTime());
				
				cell = getCell(sheet, p_msg);
				if (LogAnalyze.isRunningAsTrial() && p_driver.x%2==0) setValue(cell, "Trial Version");
				else setValue(cell, errvalue.getMessage());			
				
				cell = getCell(sheet, p_filename);
				if (LogAnalyze.isRunningAsTrial() && p_driver.x%2==0) setValue(cell, "Trial Version");
				else setValue(cell, errvalue.getsLogFileName());				
				
				cell = getCell(sheet, p_line);
				if (LogAnalyze.isRunningAsTrial() && p_driver.x%2==0) setValue(cell, "Trial Version");
				else setValue(cell, errvalue.getPosition());				
				
				x++;
				p_no.x++;
				p_driver.x++;		
				p_count.x++;
				p_errortype.x++;
				p_msg.x++;
				p_errortime.x++;				
				p_filename.x++;
				p_line.x++;
			}			
			summary.clear();
			
			// Warnings are read from getWarnings(), the list of entries, not from the getWarning()
			// counter used in the summary.
			for (DriverError de : value.getWarnings()) {
				count = 0;
				if (summary.containsKey(de.getMessage())) count = summary.get(de.getMessage()).getTempcount();
				count++;
				de.setTempcount(count);
				summary.put(de.getMessage(), de);
			}		
			for(Map.Entry<String, DriverError> errentry : summary.entrySet()) {
				errvalue = errentry.getValue();	
				
				cell = getCell(sheet, p_no);
				setValue(cell, x);
				
				cell = getCell(sheet, p_driver);
				try {
					if (LogAnalyze.isRunningAsTrial() && p_driver.x%2==0) setValue(cell, "Trial Version");
					else setValue(cell, key.substring(key.lastIndexOf("\\")+1));
				} catch (Exception nokey) {
					setValue(cell, key);
				}				
				
				cell = getCell(sheet, p_count);
				setValue(cell, errvalue.getTempcount());
				
				cell = getCell(sheet, p_errortype);
				setValue(cell, "WARNING");
				
				cell = getCell(sheet, p_errortime);
				setValue(cell, errvalue.getTime());
				
				cell = getCell(sheet, p_msg);
				if (LogAnalyze.isRunningAsTrial() && p_driver.x%2==0) setValue(cell, "Trial Version");
				else setValue(cell, errvalue.getMessage());					
				
				cell = getCell(sheet, p_filename);
				if (LogAnalyze.isRunningAsTrial() && p_driver.x%2==0) setValue(cell, "Trial Version");
				else setValue(cell, errvalue.getsLogFileName());				
				
				cell = getCell(sheet, p_line);
				if (LogAnalyze.isRunningAsTrial() && p_driver.x%2==0) setValue(cell, "Trial Version");
				else setValue(cell, errvalue.getPosition());				
				
				x++;
				p_no.x++;
				p_driver.x++;		
				p_count.x++;
				p_errortype.x++;
				p_msg.x++;
				p_errortime.x++;
				p_filename.x++;
				p_line.x++;
			}			
			summary.clear();
			
			for (DriverError de : value.getOthers()) {
				count = 0;
				if (summary.containsKey(de.getMessage())) count = summary.get(de.getMessage()).getTempcount();
				count++;
				de.setTempcount(count);
				summary.put(de.getMessage(), de);
			}		
			for(Map.Entry<String, DriverError> errentry : summary.entrySet()) {
				errvalue = errentry.getValue();	
				
				cell = getCell(sheet, p_no);
				setValue(cell, x);
				
				cell = getCell(sheet, p_driver);
				try {
					if (LogAnalyze.isRunningAsTrial() && p_driver.x%2==0) setValue(cell, "Trial Version");
					else setValue(cell, key.substring(key.lastIndexOf("\\")+1));
				} catch (Exception nokey) {
					setValue(cell, key);
				}				
				
				cell = getCell(sheet, p_count);
				setValue(cell, errvalue.getTempcount());
				
				cell = getCell(sheet, p_errortype);
				// Unlike the fixed labels of the other categories, the type comes from each
				// entry's own event name in upper case.
				setValue(cell, errvalue.getEvent().toUpperCase());
				
				cell = getCell(sheet, p_errortime);
				setValue(cell, errvalue.getTime());
				
				cell = getCell(sheet, p_msg);
				if (LogAnalyze.isRunningAsTrial() && p_driver.x%2==0) setValue(cell, "Trial Version");
				else setValue(cell, errvalue.getMessage());					
				
				cell = getCell(sheet, p_filename);
				if (LogAnalyze.isRunningAsTrial() && p_driver.x%2==0) setValue(cell, "Trial Version");
				else setValue(cell, errvalue.getsLogFileName());				
				
				cell = getCell(sheet, p_line);
				if (LogAnalyze.isRunningAsTrial() && p_driver.x%2==0) setValue(cell, "Trial Version");
				else setValue(cell, errvalue.getPosition());				
				
				x++;
				p_no.x++;
				p_driver.x++;		
				p_count.x++;
				p_errortype.x++;
				p_msg.x++;
				p_errortime.x++;
				p_filename.x++;
				p_line.x++;
			}		
		}
	}	
	
	/**
	 * Fills a seven-row block: one row per weekday, Monday first, and one column per event
	 * category. The columns are found through their marker cells, and this sheet uses ###FATAL###
	 * where the summary uses ###FATALS###. The counts come from the analyzer's dowevents map,
	 * which the Analyzer constructor seeds with keys 1 to 7, each holding five counters at 0.
	 */
	private static void sheetDayOfWeek(XSSFSheet sheet, Analyzer analyzer) {
		Cell cell = findCell(sheet, "###SUCCESS###");
		Point p_success = new Point();
		p_success.x = cell.getRowIndex();
		p_success.y = cell.getColumnIndex();
		
		cell = findCell(sheet, "###WARN###");
		Point p_warn = new Point();
		p_warn.x = cell.getRowIndex();
		p_warn.y = cell.getColumnIndex();
		
		cell = findCell(sheet, "###OTHER###");
		Point p_other = new Point();
		p_other.x = cell.getRowIndex();
		p_other.y = cell.getColumnIndex();
		
		cell = findCell(sheet, "###ERROR###");
		Point p_error = new Point();
		p_error.x = cell.getRowIndex();
		p_error.y = cell.getColumnIndex();
		
		cell = findCell(sheet, "###FATAL###");
		Point p_fatals = new Point();
		p_fatals.x = cell.getRowIndex();
		p_fatals.y = cell.getColumnIndex();

		HashMap<String, Integer> value;
		for(Map.Entry<Integer, HashMap<String, Integer>> entry : analyzer.getDowevents().entrySet()) {
			// Calendar day (1=Sunday) to row offset with Monday first
			Integer key = entry.getKey();	
			// Calendar days run from 1 = Sunday to 7 = Saturday. Sunday becomes 8 and then 2 is
			// subtracted, so Monday (2) maps to offset 0, Saturday (7) to 5 and Sunday to 6.
			if (key==1) key=8;
			key = key-2;
			value = entry.getValue();

			// A new Point per cell leaves the marker positions unchanged for the next weekday.
			cell = getCell(sheet, new Point(p_success.x+key, p_success.y));
			setValue(cell, value.get("SUCCESS"));	
			
			cell = getCell(sheet, new Point(p_warn.x+key, p_warn.y));
			setValue(cell, value.get("WARN"));
			
			cell = getCell(sheet, new Point(p_error.x+key, p_error.y));
			setValue(cell, value.get("ERROR"));
			
			cell = getCell(sheet, new Point(p_fatals.x+key, p_fatals.y));
			setValue(cell, value.get("FATAL"));
			
			cell = getCell(sheet, new Point(p_other.x+key, p_other.y));
			setValue(cell, value.get("OTHER"));			
		}
	}		
}

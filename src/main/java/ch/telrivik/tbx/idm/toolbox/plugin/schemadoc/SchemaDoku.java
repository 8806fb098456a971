/*
 * Renders a schema's classes into an Excel workbook built from a template and writes it to a file,
 * returning "OK" or an "ERROR: " message. The template's first sheet supplies marker cells whose
 * styles are cloned. The cell marked ###CLASS### anchors the first class block, and each later
 * block starts below the last row of the one before. Each class gets a header row, then optional
 * sections for flags, containment, superclasses, naming, and mandatory and optional attributes,
 * all written through ExcelFunctions. Job progress goes to ToolBox under the current thread id,
 * and progress messages go to the calling restlet's log.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.schemadoc;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.general.ServerResourceWithLog;

import java.awt.Point;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class SchemaDoku extends ServerResourceWithLog {
	/**
	 * Fills the sheet's general placeholders from the calendar through ExcelFunctions, then writes
	 * the class and attribute counts into the cells marked CLASSES and ATTRS.
	 */
	private static void globalReplace(XSSFSheet s,Calendar c, Schema schema) {
		ExcelFunctions.globalReplace(s, c);
		ExcelFunctions.replace(s, "CLASSES",schema.getClasses().size());
		ExcelFunctions.replace(s, "ATTRS", schema.getAttrs().size());
	}

	/**
	 * A FileNotFoundException or IOException while reading the template becomes "ERROR: " plus its
	 * message, and so does any exception thrown while writing outfile. Other runtime exceptions
	 * raised while the sheet is being filled are not caught here and leave the method.
	 * oSchemaDocRestletInstance receives the per-class progress messages and the per-attribute
	 * failure messages.
	 */
	public static String createDoku(Schema schema,String template,String outfile,SchemaDocRestlet oSchemaDocRestletInstance) {
		try {
			XSSFWorkbook wb;
			// The template stream is closed as soon as the workbook has been parsed. All later
			// edits stay in memory until the workbook is written to outfile.
			try (FileInputStream in = new FileInputStream(template)) {
				wb = new XSSFWorkbook(in);
			}
			Calendar c = Calendar.getInstance();

			XSSFSheet s = wb.getSheetAt(0);
			globalReplace(s,c, schema);

			// These Points use x as the row index and y as the column index, the reverse of their
			// usual meaning. p_start marks the top-left cell of the current class block, and p_run
			// marks the row and column being written.
			Point p_start = new Point();
			Point p_run;

			Cell cell;

			// Find Start
			cell = ExcelFunctions.findCell(s, "###CLASS###");
			p_start.x = cell.getRowIndex();
			p_start.y = cell.getColumnIndex();

			// Each style is created in this workbook and then filled by cloning the style of a
			// template marker cell. Formatting is therefore controlled by editing those marker
			// cells in the template.
			CellStyle cs_class = wb.createCellStyle();
			CellStyle cs_sub = wb.createCellStyle();
			CellStyle cs_1 = wb.createCellStyle();
			CellStyle cs_2 = wb.createCellStyle(); // Not Used
			CellStyle cs_3 = wb.createCellStyle();

			CellStyle cs_long = wb.createCellStyle();
			CellStyle cs_attr = wb.createCellStyle();
			CellStyle cs_type = wb.createCellStyle();
			CellStyle cs_more = wb.createCellStyle();
			CellStyle cs_blank = wb.createCellStyle();

			cs_class.cloneStyleFrom((ExcelFunctions.findCell(s, "###CLASS###").getCellStyle()));
			cs_sub.cloneStyleFrom((ExcelFunctions.findCell(s, "###SUB###").getCellStyle()));
			cs_1.cloneStyleFrom((ExcelFunctions.findCell(s, "###1###").getCellStyle()));
			cs_2.cloneStyleFrom((ExcelFunctions.findCell(s, "###2###").getCellStyle()));
			cs_3.cloneStyleFrom((ExcelFunctions.findCell(s, "###3###").getCellStyle()));

			cs_long.cloneStyleFrom((ExcelFunctions.findCell(s, "###LONG###").getCellStyle()));
			cs_attr.cloneStyleFrom((ExcelFunctions.findCell(s, "###ATTR###").getCellStyle()));
			cs_type.cloneStyleFrom((ExcelFunctions.findCell(s, "###TYPE###").getCellStyle()));
			cs_more.cloneStyleFrom((ExcelFunctions.findCell(s, "###MORE###").getCellStyle()));

			cs_blank.cloneStyleFrom((ExcelFunctions.findCell(s, "###BLANK###").getCellStyle()));

			//Process Entries, quick and dirty

			Integer entries_count = 0;

			// Registers the total number of classes as this thread's job size. The updates below
			// add to the progress in steps of ten.
			ToolBox.getInstance().setJobDetails( Thread.currentThread().getId() , schema.getClasses().size());

			int fileProgress = 0;

			Iterator<Map.Entry<String, ObjClass>> entries = schema.getClasses().entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<String, ObjClass> entry = entries.next();

				entries_count++;
				oSchemaDocRestletInstance.addLog("SchemaDocu Process " + ( entries_count ) + " entry from " + schema.getClasses().entrySet().size());

				// Each class begins with p_run at its header row. Every section first moves p_run
				// down one row, so the header row is never overwritten.
				p_run = new Point(p_start);

				// Styles the four header columns to the right before they are merged further down,
				// so the merged region keeps the class style across its whole width.
				cell = ExcelFunctions.getCell(s, new Point(p_start.x,p_start.y+1));
				cell.setCellStyle(cs_class);
				cell = ExcelFunctions.getCell(s, new Point(p_start.x,p_start.y+2));
				cell.setCellStyle(cs_class);
				cell = ExcelFunctions.getCell(s, new Point(p_start.x,p_start.y+3));
				cell.setCellStyle(cs_class);
				cell = ExcelFunctions.getCell(s, new Point(p_start.x,p_start.y+4));
				cell.setCellStyle(cs_class);

				cell = ExcelFunctions.getCell(s, p_start);
				cell.setCellStyle(cs_class);

				// The class name goes into the anchor cell itself, so the first class overwrites
				// the ###CLASS### marker text.
				ExcelFunctions.setValue(cell, entry.getKey());

				// Classes
				if (entry.getValue().getGUID() != null ) {
					// The GUID sits to the right of the header, merged over columns y+5 to y+12.
					// The description, if any, goes in column y+13.
					s.addMergedRegion(new CellRangeAddress(p_start.x,p_start.x,p_start.y + 5,p_start.y + 12));
					cell = ExcelFunctions.getCell(s, new Point(p_start.x,p_start.y+5));
					ExcelFunctions.setValue(cell, entry.getValue().getGUID());
				}

				if (entry.getValue().getDescription() != null) {
					cell = ExcelFunctions.getCell(s, new Point(p_start.x,p_start.y+13));
					ExcelFunctions.setValue(cell, entry.getValue().getDescription());
				}

				s.addMergedRegion(new CellRangeAddress(p_start.x,p_start.x,p_start.y,p_start.y+4));

				// Each section below uses the same layout. First comes a cs_sub heading row merged
				// over five columns. Then there is one row per item: an empty cs_1 cell in the
				// first column and the value merged over the next four. Last comes an empty cs_3
				// closing row merged over five columns.
				if ( ( entry != null ) && ( entry.getValue() != null ) && ( entry.getValue().getFlags() != null ) && (  entry.getValue().getFlags().size() > 0) ) {
					p_run.x++;
					p_run.y = p_start.y;

					cell = ExcelFunctions.getCell(s, p_run);
					cell.setCellStyle(cs_sub);
					ExcelFunctions.setValue(cell, "Flags");
					// x runs from 1 to 4 and styles the four columns right of the heading cell.
					// The closing-row loop further down starts at 0 because it also styles the
					// first column.
					for (int x = 1; x < 5; x++) {
						p_run.y++;
						cell = ExcelFunctions.getCell(s, p_run);
						cell.setCellStyle(cs_sub);
					}

					p_run.y = p_start.y;
					s.addMergedRegion(new CellRangeAddress(p_run.x,p_run.x,p_run.y,p_run.y+4));

					Iterator<ObjClass.enumClassFlags> it = entry.getValue().getFlags().iterator();
					while (it.hasNext()) {
						ObjClass.enumClassFlags ef = it.next();

						p_run.x++;
						cell = ExcelFunctions.getCell(s, p_run);
						cell.setCellStyle(cs_1);
						ExcelFunctions.setValue(cell, "");
						for (int x = 1; x < 5; x++) {
							p_run.y++;
							cell = ExcelFunctions.getCell(s, p_run);
							cell.setCellStyle(cs_long);
						}
						p_run.y = p_start.y;

						// The value is written to the top-left cell of the merged region, which is
						// the cell the spreadsheet shows for the whole region.
						cell = ExcelFunctions.getCell(s, new Point(p_run.x,p_run.y+1));
						s.addMergedRegion(new CellRangeAddress(p_run.x,p_run.x,p_run.y+1,p_run.y+4));
						ExcelFunctions.setValue(cell, ObjClass.getClassFlag(ef));
					}
					p_run.x++;
					for (int x = 0; x < 5; x++) {
						cell = ExcelFunctions.getCell(s, p_run);
						cell.setCellStyle(cs_3);
						ExcelFunctions.setValue(cell, "");
						p_run.y++;
					}
					p_run.y = p_start.y;
					s.addMergedRegion(new CellRangeAddress(p_run.x,p_run.x,p_run.y,p_run.y+4));
				}

				// Each section is written only when its list has entries, so an empty list adds no
				// rows.
				if (entry.getValue().getContainedBy().size() > 0) {
					p_run.x++;
					p_run.y = p_start.y;

					cell = ExcelFunctions.getCell(s, p_run);
					cell.setCellStyle(cs_sub);

					ExcelFunctions.setValue(cell, "Contained By");
					for (int x = 1; x < 5; x++) {
						p_run.y++;
						cell = ExcelFunctions.getCell(s, p_run);
						cell.setCellStyle(cs_sub);
					}

					p_run.y = p_start.y;
					s.addMergedRegion(new CellRangeAddress(p_run.x,p_run.x,p_run.y,p_run.y+4));

					Iterator<String> is = entry.getValue().getContainedBy().iterator();
					while (is.hasNext()) {
						String es = is.next();

						p_run.x++;
						cell = ExcelFunctions.getCell(s, p_run);
						cell.setCellStyle(cs_1);
						ExcelFunctions.setValue(cell, "");
						for (int x = 1; x < 5; x++) {
							p_run.y++;
							cell = ExcelFunctions.getCell(s, p_run);
							cell.setCellStyle(cs_long);
						}
						p_run.y = p_start.y;

						cell = ExcelFunctions.getCell(s, new Point(p_run.x,p_run.y+1));
						s.addMergedRegion(new CellRangeAddress(p_run.x,p_run.x,p_run.y+1,p_run.y+4));
						ExcelFunctions.setValue(cell, es);
					}
					p_run.x++;
					for (int x = 0; x < 5; x++) {
						cell = ExcelFunctions.getCell(s, p_run);
						cell.setCellStyle(cs_3);
						ExcelFunctions.setValue(cell, "");
						p_run.y++;
					}
					p_run.y = p_start.y;
					s.addMergedRegion(new CellRangeAddress(p_run.x,p_run.x,p_run.y,p_run.y+4));
				}

				if (entry.getValue().getSubClassOf().size() > 0) {
					p_run.x++;
					p_run.y = p_start.y;

					cell = ExcelFunctions.getCell(s, p_run);
					cell.setCellStyle(cs_sub);

					ExcelFunctions.setValue(cell, "Subclass");
					for (int x = 1; x < 5; x++) {
						p_run.y++;
						cell = ExcelFunctions.getCell(s, p_run);
						cell.setCellStyle(cs_sub);
					}

					p_run.y = p_start.y;
					s.addMergedRegion(new CellRangeAddress(p_run.x,p_run.x,p_run.y,p_run.y+4));

					Iterator<String> is = entry.getValue().getSubClassOf().iterator();
					while (is.hasNext()) {
						String es = is.next();
						p_run.x++;
						cell = ExcelFunctions.getCell(s, p_run);
						cell.setCellStyle(cs_1);
						ExcelFunctions.setValue(cell, "");
						for (int x = 1; x < 5; x++) {
							p_run.y++;
							cell = ExcelFunctions.getCell(s, p_run);
							cell.setCellStyle(cs_long);
						}
						p_run.y = p_start.y;

						cell = ExcelFunctions.getCell(s, new Point(p_run.x,p_run.y+1));
						s.addMergedRegion(new CellRangeAddress(p_run.x,p_run.x,p_run.y+1,p_run.y+4));
						ExcelFunctions.setValue(cell, es);
					}
					p_run.x++;
					for (int x = 0; x < 5; x++) {
						cell = ExcelFunctions.getCell(s, p_run);
						cell.setCellStyle(cs_3);
						ExcelFunctions.setValue(cell, "");
						p_run.y++;
					}
					p_run.y = p_start.y;
					s.addMergedRegion(new CellRangeAddress(p_run.x,p_run.x,p_run.y,p_run.y+4));
				}

				if (entry.getValue().getNamedBy().size() > 0) {
					p_run.x++;
					p_run.y = p_start.y;

					cell = ExcelFunctions.getCell(s, p_run);
					cell.setCellStyle(cs_sub);

					ExcelFunctions.setValue(cell, "Named By");
					for (int x = 1; x < 5; x++) {
						p_run.y++;
						cell = ExcelFunctions.getCell(s, p_run);
						cell.setCellStyle(cs_sub);
					}

					p_run.y = p_start.y;
					s.addMergedRegion(new CellRangeAddress(p_run.x,p_run.x,p_run.y,p_run.y+4));

					Iterator<String> is = entry.getValue().getNamedBy().iterator();
					while (is.hasNext()) {
						String es = is.next();

						p_run.x++;
						cell = ExcelFunctions.getCell(s, p_run);
						cell.setCellStyle(cs_1);
						ExcelFunctions.setValue(cell, "");
						for (int x = 1; x < 5; x++) {
							p_run.y++;
							cell = ExcelFunctions.getCell(s, p_run);
							cell.setCellStyle(cs_long);
						}
						p_run.y = p_start.y;

						cell = ExcelFunctions.getCell(s, new Point(p_run.x,p_run.y+1));
						s.addMergedRegion(new CellRangeAddress(p_run.x,p_run.x,p_run.y+1,p_run.y+4));
						ExcelFunctions.setValue(cell, es);
					}
					p_run.x++;
					for (int x = 0; x < 5; x++) {
						cell = ExcelFunctions.getCell(s, p_run);
						cell.setCellStyle(cs_3);
						ExcelFunctions.setValue(cell, "");
						p_run.y++;
					}
					p_run.y = p_start.y;
					s.addMergedRegion(new CellRangeAddress(p_run.x,p_run.x,p_run.y,p_run.y+4));
				}

				if (entry.getValue().getMustContain().size() > 0) {
					p_run.x++;
					p_run.y = p_start.y;

					cell = ExcelFunctions.getCell(s, p_run);
					cell.setCellStyle(cs_sub);

					ExcelFunctions.setValue(cell, "MustContain");
					for (int x = 1; x < 5; x++) {
						p_run.y++;
						cell = ExcelFunctions.getCell(s, p_run);
						cell.setCellStyle(cs_sub);
					}

					p_run.y = p_start.y;
					s.addMergedRegion(new CellRangeAddress(p_run.x,p_run.x,p_run.y,p_run.y+4));

					Iterator<String> is = entry.getValue().getMustContain().iterator();
					while (is.hasNext()) {
						String es = is.next();

						try {
							// A name with no entry in schema.getAttrs() gets no row and no log
							// message.
							Attribute a = schema.getAttrs().get(es);
							if (a != null) {

								// An attribute row fills these columns: y holds an empty cs_1
								// cell, y+1 the name, y+2 the type from the syntax, y+3 the flags,
								// y+4 the range or a blank, y+5 to y+12 the merged GUID, and then
								// the description.
								p_run.x++;

								cell = ExcelFunctions.getCell(s, p_run);
								cell.setCellStyle(cs_1);
								ExcelFunctions.setValue(cell, "");
								p_run.y++;

								cell = ExcelFunctions.getCell(s, p_run);
								cell.setCellStyle(cs_attr);
								ExcelFunctions.setValue(cell, es);
								p_run.y++;

								cell = ExcelFunctions.getCell(s, p_run);
								cell.setCellStyle(cs_type);
								if (a.getSyntax() != null) {
									ExcelFunctions.setValue(cell, Attribute.getAttrType(a.getSyntax()));
								}
								else {
									ExcelFunctions.setValue(cell, "");
								}
								p_run.y++;

								cell = ExcelFunctions.getCell(s, p_run);
								cell.setCellStyle(cs_more);

								String flags = "";
								ExcelFunctions.setValue(cell, "");

								if ( ( a.getFlags() != null ) && ( a.getFlags().size() > 0) ) {
									Iterator<Attribute.enumAttrFlags> fi = a.getFlags().iterator();
									while (fi.hasNext()) {
										// The flags are joined with commas, and the substring
										// drops the trailing comma. For example, flags F1 and F2
										// give "F1,F2," and then "F1,F2". The size check keeps
										// substring from running on an empty string.
										flags = flags + Attribute.getAttrFlag(fi.next()) + ",";
									}
									ExcelFunctions.setValue(cell, flags.substring(0, flags.length() - 1));
								}
								p_run.y++;

								cell = ExcelFunctions.getCell(s, p_run);

								// The range is shown as "lower<upper" only when both bounds are
								// set. Otherwise the cell gets the blank style.
								if ( ( a.getUpper() != null ) && ( a.getLower() != null) ) {
									cell.setCellStyle(cs_more);
									ExcelFunctions.setValue(cell, a.getLower() + "<" + a.getUpper());
								} else {
									cell.setCellStyle(cs_blank);
									ExcelFunctions.setValue(cell, "");
								}

								if ( a.getAttributeGUID() != null ) {
									p_run.y++;
									cell = ExcelFunctions.getCell(s, p_run);

									s.addMergedRegion(new CellRangeAddress(p_run.x, p_run.x, p_run.y, p_run.y + 7));
									ExcelFunctions.setValue(cell, a.getAttributeGUID());

								}
								// Worked trace with a GUID: y is at start+5, plus 7 gives
								// start+12, so the description lands at start+13, the class
								// description column. Without a GUID: y is at start+4, plus 7
								// gives start+11, so the description lands at start+12.
								p_run.y+=7;
								if ( a.getDescription() != null ) {
									p_run.y++;
									cell = ExcelFunctions.getCell(s, p_run);
									ExcelFunctions.setValue(cell, a.getDescription());
								}
							}
							p_run.y = p_start.y;
						} catch (Exception e) {
							System.out.println("Could not Document attribute: " + es);
							oSchemaDocRestletInstance.addLog("Could not Document attribute: " + es);
						}
					}
					p_run.x++;
					for (int x = 0; x < 5; x++) {
						cell = ExcelFunctions.getCell(s, p_run);
						cell.setCellStyle(cs_3);
						ExcelFunctions.setValue(cell, "");
						p_run.y++;
					}
					p_run.y = p_start.y;
					s.addMergedRegion(new CellRangeAddress(p_run.x,p_run.x,p_run.y,p_run.y+4));
				}

				if (entry.getValue().getMayContain().size() > 0) {
					p_run.x++;
					p_run.y = p_start.y;

					cell = ExcelFunctions.getCell(s, p_run);
					cell.setCellStyle(cs_sub);

					ExcelFunctions.setValue(cell, "MayContain");
					for (int x = 1; x < 5; x++) {
						p_run.y++;
						cell = ExcelFunctions.getCell(s, p_run);
						cell.setCellStyle(cs_sub);
					}

					p_run.y = p_start.y;
					s.addMergedRegion(new CellRangeAddress(p_run.x,p_run.x,p_run.y,p_run.y+4));

					Iterator<String> is = entry.getValue().getMayContain().iterator();
					while (is.hasNext()) {
						String es = is.next();
						try {
							Attribute a = schema.getAttrs().get(es);
							if (a != null) {

								p_run.x++;

								cell = ExcelFunctions.getCell(s, p_run);
								cell.setCellStyle(cs_1);
								ExcelFunctions.setValue(cell, "");
								p_run.y++;

								cell = ExcelFunctions.getCell(s, p_run);
								cell.setCellStyle(cs_attr);
								// In trial mode, the name in each optional-attribute row that
								// falls on an even sheet row is replaced with "Trial Version". The
								// mandatory-attribute section above has no such check.
								if ( ( SchemaDoc.isRunningAsTrial() ) && ( p_run.x % 2 == 0  ) ) {
									ExcelFunctions.setValue(cell, "Trial Version");
								} else {
									ExcelFunctions.setValue(cell, es);
								}
								p_run.y++;

								cell = ExcelFunctions.getCell(s, p_run);
								cell.setCellStyle(cs_type);
								if (a.getSyntax() != null) {
									ExcelFunctions.setValue(cell, Attribute.getAttrType(a.getSyntax()));
								}
								else{
									ExcelFunctions.setValue(cell, "");
								}
								p_run.y++;

								cell = ExcelFunctions.getCell(s, p_run);
								cell.setCellStyle(cs_more);

								String flags = "";
								ExcelFunctions.setValue(cell, "");

								if ( ( a.getFlags() != null ) && ( a.getFlags().size() > 0) ) {
									Iterator<Attribute.enumAttrFlags> fi = a.getFlags().iterator();
									while (fi.hasNext()) {
										flags = flags + Attribute.getAttrFlag(fi.next()) + ",";
									}
									ExcelFunctions.setValue(cell, flags.substring(0, flags.length() - 1));
								}
								p_run.y++;

								cell = ExcelFunctions.getCell(s, p_run);

								if ( ( a.getUpper() != null ) && ( a.getLower() != null) ) {
									cell.setCellStyle(cs_more);
									ExcelFunctions.setValue(cell, a.getLower() + "<" + a.getUpper());
								} else {
									cell.setCellStyle(cs_blank);
									ExcelFunctions.setValue(cell, "");
								}

								if ( a.getAttributeGUID() != null ) {
									p_run.y++;
									cell = ExcelFunctions.getCell(s, p_run);

									s.addMergedRegion(new CellRangeAddress(p_run.x, p_run.x, p_run.y, p_run.y + 7));
									ExcelFunctions.setValue(cell, a.getAttributeGUID());

								}
								p_run.y+=7;
								if ( a.getDescription() != null ) {
									p_run.y++;
									cell = ExcelFunctions.getCell(s, p_run);
									ExcelFunctions.setValue(cell, a.getDescription());
								}
							}
							p_run.y = p_start.y;
						} catch (Exception e) {
							System.out.println("Could not Document attribute: " + es);
							oSchemaDocRestletInstance.addLog("Could not Document attribute: " + es);
						}
					}
					p_run.x++;
					for (int x = 0; x < 5; x++) {
						cell = ExcelFunctions.getCell(s, p_run);
						cell.setCellStyle(cs_3);
						ExcelFunctions.setValue(cell, "");
						p_run.y++;
					}
					p_run.y = p_start.y;
					s.addMergedRegion(new CellRangeAddress(p_run.x,p_run.x,p_run.y,p_run.y+4));
				}

				// Set classwidth
				s.setColumnWidth(p_start.y,500);
				s.setColumnWidth(p_start.y+1,7000);
				s.setColumnWidth(p_start.y+2,5000);
				s.setColumnWidth(p_start.y+3,4000);
				s.setColumnWidth(p_start.y+4,2000);
				// The next block starts six rows below the last written row, leaving five empty
				// rows between blocks. For example, if the last row is 40, the next header is at
				// 46.
				p_start.x = p_run.x + 6;

				// Progress is reported every ten classes, and the remainder is reported after the
				// loop. For example, 23 classes give updates of 10, 10 and 3.
				if (++fileProgress == 10) {
					ToolBox.getInstance().updateJobDetails(Thread.currentThread().getId(), fileProgress);
					fileProgress = 0;
				}
			}
			if (fileProgress != 0) {
				ToolBox.getInstance().updateJobDetails(Thread.currentThread().getId(), fileProgress);
			}

			// Evaluate All Formulas - Make Excel Happy
			XSSFFormulaEvaluator.evaluateAllFormulaCells(wb);

			try (FileOutputStream fileout = new FileOutputStream(outfile)) {
				// If the write fails, the workbook is not saved and an error string is returned.
				// The stream is closed either way.
				wb.write(fileout);

				return "OK";
			} catch (Exception e) {
				if (ToolBox.COMPILE_WITH_DEBUG) {
					e.printStackTrace();
				}

				return "ERROR: " + e.getMessage();
			}

		} catch (FileNotFoundException e) {
			if (ToolBox.COMPILE_WITH_DEBUG) {
				e.printStackTrace();
			}

			return "ERROR: " + e.getMessage();
		} catch (IOException e) {
			if (ToolBox.COMPILE_WITH_DEBUG) {
				e.printStackTrace();
			}

			return "ERROR: " + e.getMessage();
		}
	}
}

/*
 * Turns each driver's properties into an Excel workbook and saves it under download/, with the
 * file named after the driver's driveruid. For each driver, a DriverEntry built from the
 * properties supplies the data. One XLSTemplate shared by all drivers lays out the titles and
 * tables on up to six sheets: a driver and class summary, all attributes, subscriber and publisher
 * event tables, an optional events list and an optional error list. On each sheet, tables are
 * stacked downward through running offsets, which grow by the values the template methods return.
 * The first exception ends the whole run and returns its message, so drivers after it get no
 * workbook.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.driverdocu.gendocu.driver;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;
import ch.telrivik.tbx.idm.toolbox.plugin.driverdocu.DriverDocu;

import java.awt.Point;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Holds only the static entry point and keeps no fields, so nothing carries over between calls.
 */
public class DriverParser 
{

	
	/**
	 * Parse Driver XML Export and generate a table.
	 * 
	 * @param drivers driver properties, one workbook is written per driver
	 * @return "OK" or an error message starting with "ERROR "
	 */
	public static String ParseDriver(ArrayList<Properties> drivers) 
	{

		// A single template instance, loaded from template.yml, serves the workbook of every
		// driver in the list.
		XLSTemplate xlstemp = new XLSTemplate("template.yml");
		
		// Step 1 - Generate Documentation
		// ********************************
		
		for (Properties driver: drivers) {
			
			// Wraps the whole build for one driver. Any exception here, such as a null driveruid
			// property reaching replaceAll, ends the method with an ERROR string instead of moving
			// on to the next driver.
			try 
			{

				// Parse Drivers into Java Objects
				
				DriverEntry driverentry = new DriverEntry(driver);
				
				// Prepare Excel
				
				XSSFWorkbook wb = new XSSFWorkbook();
				// The cn goes through WorkbookUtil.createSafeSheetName because Excel limits the
				// length and characters of sheet names.
				XSSFSheet sheet = wb.createSheet(WorkbookUtil.createSafeSheetName(driver.getProperty("cn")));
				sheet.setDisplayGridlines(false);
				sheet.setPrintGridlines(false);
				sheet.setFitToPage(true);
				sheet.setHorizontallyCenter(false);
				PrintSetup printSetup = sheet.getPrintSetup();
				printSetup.setLandscape(false);
				// Fit width 1 with fit height 100 prints the sheet one page wide, letting it run
				// up to 100 pages tall, in portrait on A4.
				printSetup.setFitWidth((short)1);
				printSetup.setFitHeight((short)100);
				printSetup.setPaperSize(PrintSetup.A4_PAPERSIZE);
				
				// Title 		
						
				String[] title = new String[]{driverentry.title ,"ToolBox - "+DataAccessObject.getInstance().getSetting("SERVERNAME")+" "+ToolBox.VERSION,"",driver.getProperty("cn")};
				// The title array is reused on later sheets with only entry 0 replaced. Entry 1
				// combines the SERVERNAME setting with the ToolBox version, and entry 3 is the
				// driver cn.
				xlstemp.makeTitle(wb, sheet, title, 4, "title");

				// Create Driver Tables
				
				xlstemp.makeTable(wb,sheet,new Point(6,0),driverentry.docinfos,"default",1,0);
				
				// Create Classes and Attributes Tables
				
				int offset = 24;
		
				// Class tables are stacked from row 24 downward in the order of
				// driverentry.klassen. After each table, offset grows by the value makeTable
				// returns, minus one.
				for (Klasse k:driverentry.klassen)
				{
					// The table has nine rows by two columns. Rows 0 and 8 stay null, and rows 1
					// to 7 hold a label and a value. Meta Class shows getKlasse and Dest Class
					// shows getSubklasse.
					String[][] kdata = new String[9][2];
					kdata[1][0] = "Meta Class"; kdata[2][0] = "Dest Class"; kdata[3][0] = "Filter"; kdata[4][0] = "Association"; kdata[5][0] = "Meta Placement"; kdata[6][0] = "Dest Placement"; kdata[7][0] = "Notes";
					kdata[1][1] = k.getKlasse(); kdata[2][1] = k.getSubklasse(); kdata[3][1] = k.getFilter(); kdata[4][1] = k.getAssociation(); kdata[5][1] = k.getPlacement(); kdata[6][1] = k.getDestPlacement(); kdata[7][1] = k.getNotes();
					offset += xlstemp.makeTable(wb,sheet,new Point(offset,0),kdata,"default",1,0) - 1;
	
				}

				// Set column width
				for (int i=0;i<4;i++)
					sheet.autoSizeColumn(i);
				
				// After autosizing, the widths of the first four columns are clamped to
				// 1000..10000 units of 1/256 character, roughly 4 to 39 characters. This keeps
				// empty columns visible and stops long text from stretching the page.
				for (int i=0;i<4;i++)
					if (sheet.getColumnWidth(i) < 1000) sheet.setColumnWidth(i, 1000);
				
				for (int i=0;i<4;i++)
					if (sheet.getColumnWidth(i) > 10000) sheet.setColumnWidth(i, 10000);
								
				
				// PAGE 2 - All Attributes
				
				XSSFSheet sheet2 = wb.createSheet("Attribute");
				sheet2.setDisplayGridlines(false);
				sheet2.setPrintGridlines(false);
				sheet2.setFitToPage(true);
				sheet2.setHorizontallyCenter(true);
				PrintSetup printSetup2 = sheet2.getPrintSetup();
				printSetup2.setLandscape(true);
				printSetup2.setFitWidth((short)1);
				printSetup2.setFitHeight((short)100);
				printSetup2.setPaperSize(PrintSetup.A4_PAPERSIZE);
					
				// Only the first title entry changes. The server, version and cn entries carry
				// over from the first sheet.
				title[0] = "Attribute";
				xlstemp.makeTitle(wb, sheet2, title, 11, "title");
	
				// If the attribute does not add or sync, remove it from the output !!!!!
				int AttrCount = 0;
				// This first pass only counts attributes with a nonzero get_2NDS or get_2APP, to
				// size the data array. The filling loop below must use the same skip rule, or tl
				// would run past the array.
				for (Klasse k:driverentry.klassen)
				{
					for (Attribute a:k.getAttribute())
					{			
						if (a.get_2NDS() == 0 && a.get_2APP() == 0) continue;
						AttrCount++;
					}
				}
				
				// Rows 0 and 1 are headers, rows 2 to AttrCount+1 take attributes, and the last
				// row stays null. For example, 5 kept attributes give 8 rows, with data in rows 2
				// to 6.
				Object[][] data = new Object[3+AttrCount][10];
				// Row 0 places target over column 0, Events over column 3 and source over column
				// 7, above the row 1 headers << and >>.
				data[0][0] = driverentry.target; data[0][3] = "Events"; data[0][7] = driverentry.source;
				data[1][0] = "Class"; data[1][1] = "NDS-Attribut"; data[1][2] = "System-Attr"; data[1][3] = "<<"; data[1][4] = "Pub"; data[1][5] = "Sub"; data[1][6] = ">>"; data[1][7] = "Example"; data[1][8] = "Notes";
				offset = 5;
				int tl = 2;
				
				// Both counters run across all classes. trialcountclass counts every class, even
				// one whose attributes are all skipped, while trialcountattr counts only kept
				// attributes.
				int trialcountclass = 0;
				int trialcountattr = 0;

				for (Klasse k:driverentry.klassen)
				{
					
					trialcountclass++;
					
					for (Attribute a:k.getAttribute())
					{				
						if (a.get_2NDS() == 0 && a.get_2APP() == 0) continue;
						
						trialcountattr++;

						// Trial version hides every second attribute after the first class or the first 10 attributes
						if ((DriverDocu.isRunningAsTrial() && trialcountattr>10) || (DriverDocu.isRunningAsTrial() && trialcountclass>1) ) 
						{
							// In trial mode within the first class, attributes 1 to 10 appear in
							// full. From 11 on, even-numbered ones such as 12 and 14 show Trial
							// Version text, while 11 and 13 stay complete. From the second class
							// on, this alternation applies to every attribute and continues the
							// same count. Class and event columns stay visible in masked rows.
							if (trialcountattr % 2 == 0) 
							{
								data[tl][0] = a.getKlasse(); data[tl][1] = "Trial Version"; data[tl][2] = "Trial Version"; data[tl][3] = a.get_2NDS(); data[tl][4] = a.getPubEvents(); data[tl][5] = a.getSubEvents(); data[tl][6] = a.get_2APP(); data[tl][7] = "Trial Version"; data[tl][8] = "Trial Version";
							} else
							{
								data[tl][0] = a.getKlasse(); data[tl][1] = a.getAttribute(); data[tl][2] = a.getMapping(); data[tl][3] = a.get_2NDS(); data[tl][4] = a.getPubEvents(); data[tl][5] = a.getSubEvents(); data[tl][6] = a.get_2APP(); data[tl][7] = a.getExample(); data[tl][8] = a.getNotes();
							}
						} else
						{					
							data[tl][0] = a.getKlasse(); data[tl][1] = a.getAttribute(); data[tl][2] = a.getMapping(); data[tl][3] = a.get_2NDS(); data[tl][4] = a.getPubEvents(); data[tl][5] = a.getSubEvents(); data[tl][6] = a.get_2APP(); data[tl][7] = a.getExample(); data[tl][8] = a.getNotes();
						}
						tl++;
					}

				}
				// The attribute table starts at row 5. offset then moves on by the value
				// makeAttrTable returns.
				offset += xlstemp.makeAttrTable(wb,sheet2,new Point(offset,0),data,"attrtable");
			
				// Set column width
				for (int i=0;i<10;i++)
					sheet2.autoSizeColumn(i);
				
				// This is the same 1000..10000 width clamp as on the first sheet, applied here to
				// ten columns.
				for (int i=0;i<10;i++)
					if (sheet2.getColumnWidth(i) < 1000) sheet2.setColumnWidth(i, 1000);
								
				for (int i=0;i<10;i++)
					if (sheet2.getColumnWidth(i) > 10000) sheet2.setColumnWidth(i, 10000);
				
				// Create Event Table
					
				offset++; // 1 Line 
				// The legend table goes one row below the attribute table and one column in.
				offset = offset + xlstemp.makeAttrInfos(wb,sheet2,new Point(offset,1),"attrinfotable");
				
				
				// PAGE 3 - Subscriber (NDS->App)
				
				XSSFSheet sheet3 = wb.createSheet("Subscriber");
				sheet3.setDisplayGridlines(false);
				sheet3.setPrintGridlines(false);
				sheet3.setFitToPage(true);
				sheet3.setHorizontallyCenter(true);
				PrintSetup printSetup3 = sheet3.getPrintSetup();
				printSetup3.setLandscape(true);
				printSetup3.setFitWidth((short)1);
				printSetup3.setFitHeight((short)100);
				printSetup3.setPaperSize(PrintSetup.A4_PAPERSIZE);

				// Create Events Table
						
				offset = 6;
				// The event table is drawn from row 6 before the title is added, because its
				// returned value sets the legend row two lines further down. true is passed for
				// this Subscriber sheet and false for the Publisher sheet.
				offset = 2 + xlstemp.makeSubPub(true,wb,sheet3,new Point(offset,1),driverentry.klassen,"subpubtable"); 
				
				title[0] = "Subscriber";
				xlstemp.makeTitle(wb, sheet3, title, 10, "title");
				
				xlstemp.makeAttrInfos(wb,sheet3,new Point(offset,1),"attrinfotable");
				
				// PAGE 4 - Publisher (App->NDS)
				
				XSSFSheet sheet4 = wb.createSheet("Publisher");
				sheet4.setDisplayGridlines(false);
				sheet4.setPrintGridlines(false);
				sheet4.setFitToPage(true);
				sheet4.setHorizontallyCenter(true);
				PrintSetup printSetup4 = sheet4.getPrintSetup();
				printSetup4.setLandscape(true);
				printSetup4.setFitWidth((short)1);
				printSetup4.setFitHeight((short)100);
				printSetup4.setPaperSize(PrintSetup.A4_PAPERSIZE);

				// Create Events Table
						
				offset = 6;
				// Same layout and order of steps as the Subscriber sheet, but with false passed to
				// makeSubPub.
				offset = 2 + xlstemp.makeSubPub(false,wb,sheet4,new Point(offset,1),driverentry.klassen,"subpubtable"); 
								
				title[0] = "Publisher";
				xlstemp.makeTitle(wb, sheet4, title, 10, "title");
				
				xlstemp.makeAttrInfos(wb,sheet4,new Point(offset,1),"attrinfotable");
				

				// Errors by compare XML from Schema with XML from Mapping
				
				ArrayList<String> errors = new ArrayList<String>();
				
				// Each mapping attribute is looked up among all attributes of driverentry.klassen
				// by class name and attribute name, both compared ignoring case. A pair with no
				// match becomes an error line such as Mapping Klasse/Attribute: User/Surname.
				for (Klasse k:driverentry.mapping)
				{
					for (Attribute a:k.getAttribute())
					{	
						boolean foundattr = false;
						
						for (Klasse k1:driverentry.klassen)
						{
							for (Attribute a1:k1.getAttribute())
							{	
								if (k.getKlasse().equalsIgnoreCase(k1.getKlasse()) && a.getAttribute().equalsIgnoreCase(a1.getAttribute()) )
								{
									foundattr = true;
									break;
								}
							}
							// The inner break only leaves the attribute loop, so this second check
							// is needed to stop scanning the remaining classes.
							if (foundattr) break;
						}
						if (!foundattr) 
						{
							errors.add("Mapping Klasse/Attribute: "+k.getKlasse()+"/"+a.getAttribute());
						}
					}
				}
				
				// Same lookup for filter attributes, reported with the Filter prefix.
				for (Klasse k:driverentry.filter)
				{
					for (Attribute a:k.getAttribute())
					{	
						boolean foundattr = false;
						
						for (Klasse k1:driverentry.klassen)
						{
							for (Attribute a1:k1.getAttribute())
							{	
								if (k.getKlasse().equalsIgnoreCase(k1.getKlasse()) && a.getAttribute().equalsIgnoreCase(a1.getAttribute()) )
								{
									foundattr = true;
									break;
								}
							}
							if (foundattr) break;
						}
						if (!foundattr)
						{ 
							errors.add("Filter Klasse/Attribute: "+k.getKlasse()+"/"+a.getAttribute());
						}
					}
				}


				// PAGE 5 - Events List
				
				if (driverentry.events.size() > 0)
				{
					// This sheet exists only when the driver has at least one event entry, and it
					// uses the same portrait layout as the first sheet.
					XSSFSheet sheet5 = wb.createSheet("Events List");
					sheet5.setDisplayGridlines(false);
					sheet5.setPrintGridlines(false);
					sheet5.setFitToPage(true);
					sheet5.setHorizontallyCenter(false);
					PrintSetup printSetup5 = sheet5.getPrintSetup();
					printSetup5.setLandscape(false);
					printSetup5.setFitWidth((short)1);
					printSetup5.setFitHeight((short)100);
					printSetup5.setPaperSize(PrintSetup.A4_PAPERSIZE);
					
					// A fresh title array is built because title[0] was overwritten by the
					// Attribute, Subscriber and Publisher sheets.
					String[] title5 = new String[]{driverentry.title ,"ToolBox - "+DataAccessObject.getInstance().getSetting("SERVERNAME")+" "+ToolBox.VERSION,"",driver.getProperty("cn")};
					xlstemp.makeTitle(wb, sheet5, title5, 4, "title");
					
					int offset5 = 5;
					
					for (Events k:driverentry.events)
					{
						// The table has fifteen rows. Rows 0 and 14 stay null, rows 1 to 7 hold
						// the class and Meta settings, and rows 8 to 13 hold the Dest settings.
						String[][] kdata = new String[15][2];
						kdata[1][0] = "Class"; kdata[2][0] = "Meta Matching"; kdata[3][0] = "Meta Create"; kdata[4][0] = "Meta Placement"; kdata[5][0] = "Meta Description Create"; kdata[6][0] = "Meta Description Modify"; kdata[7][0] = "Meta Description Rename Move Delete";
						kdata[8][0] = "Dest Matching"; kdata[9][0] = "Dest Create"; kdata[10][0] = "Dest Placement"; kdata[11][0] = "Dest Description Create"; kdata[12][0] = "Dest Description Modify"; kdata[13][0] = "Dest Description Rename Move Delete";
						kdata[1][1] = k.getEventClass(); kdata[2][1] = k.getMetaMatching(); kdata[3][1] = k.getMetaCreate(); kdata[4][1] = k.getMetaPlacement(); kdata[5][1] = k.getMetaDescriptionCreate(); kdata[6][1] = k.getMetaDescriptionModify(); kdata[7][1] = k.getMetaDescriptionRenameMoveDelete();
						kdata[8][1] = k.getDestMatching(); kdata[9][1] = k.getDestCreate(); kdata[10][1] = k.getDestPlacement(); kdata[11][1] = k.getDestDescriptionCreate(); kdata[12][1] = k.getDestDescriptionModify(); kdata[13][1] = k.getDestDescriptionRenameMoveDelete();
						// Event tables are stacked from row 5 down, in the same way as the class
						// tables on the first sheet.
						offset5 += xlstemp.makeTable(wb,sheet5,new Point(offset5,0),kdata,"default",1,0) - 1;
					}
					
					// Set column width
					for (int i=0;i<4;i++)
						sheet5.autoSizeColumn(i);
					
					for (int i=0;i<4;i++)
						if (sheet5.getColumnWidth(i) < 1000) sheet5.setColumnWidth(i, 1000);
					
					for (int i=0;i<4;i++)
						if (sheet5.getColumnWidth(i) > 10000) sheet5.setColumnWidth(i, 10000);
				}


				// OUTPUT ERRORS
				
				if (errors.size() > 0)
				{

					XSSFSheet sheet6 = wb.createSheet("Errors");
					sheet6.setDisplayGridlines(false);
					sheet6.setPrintGridlines(false);
					sheet6.setFitToPage(true);
					sheet6.setHorizontallyCenter(true);
					PrintSetup printSetup6 = sheet6.getPrintSetup();
					printSetup6.setLandscape(true);
					printSetup6.setFitWidth((short)1);
					printSetup6.setFitHeight((short)100);
					printSetup6.setPaperSize(PrintSetup.A4_PAPERSIZE);
					
					// The table has one column and errors.size()+3 rows: a heading, a description,
					// one row per error and a total. For example, 2 errors give 5 rows, with Total
					// found Errors: 2 in row 4.
					String[][] errordata = new String[errors.size()+3][1];
					errordata[0] = Arrays.asList("Errors").toArray(new String[0]);
					errordata[1] = Arrays.asList("Found in schema or filter but not in documentation").toArray(new String[0]);
						
					for (int e = 0;e<errors.size();e++)
						errordata[e+2] = Arrays.asList(errors.get(e)).toArray(new String[0]);

					errordata[errordata.length-1] = Arrays.asList("Total found Errors: "+String.valueOf(errors.size())).toArray(new String[0]);
										
					xlstemp.makeTable(wb,sheet6,new Point(1,0),errordata,"default",1,0);
					sheet6.autoSizeColumn(1);
					
				}

				// Save Excel
				
				try {
					   // The file name is the driveruid with spaces and colons turned into
					   // hyphens, so a b:c becomes download/a-b-c.xlsx. An existing file of that
					   // name is overwritten. Try-with-resources closes the stream even when
					   // writing fails.
					   try (FileOutputStream fileout = new FileOutputStream("download/"+driver.getProperty("driveruid").replaceAll(" ","-").replaceAll(":","-")+".xlsx")) {
						   wb.write(fileout);
					   }
				} catch (Exception e) {
					
					e.printStackTrace();
					// A write failure returns at once, so later drivers get no workbook while
					// files already written stay on disk.
					return "ERROR "+e.getMessage();
				}
			} catch(Exception e) {
				e.printStackTrace();
				return "ERROR "+e.getMessage();
			}

		}
		
		

			
		// Reached only when every driver's workbook was written. An empty list also returns OK.
		return "OK";
		
	}




	
}

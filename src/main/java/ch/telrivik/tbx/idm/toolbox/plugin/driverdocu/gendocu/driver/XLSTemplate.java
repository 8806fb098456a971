/*
 * Writes driver documentation blocks into Apache POI XSSF sheets: an attribute table with
 * direction markers, a fixed legend for event letters and direction markers, and a per-class
 * listing of attributes for either the subscriber or the publisher direction. Each of the three
 * make methods creates fresh cell styles and fonts in the workbook. It configures them through the
 * inherited applyStyle and applyFont, using keys built from the caller's style prefix plus a role
 * suffix, and then writes cells from a Point whose x is the row index and y the column index.
 * Direction codes 1 to 5 map to the same five style roles everywhere, with the arrow token
 * pointing left or right depending on the column or on isSubscriber. Each make method returns an
 * int: a row count, a fixed last-row offset, or the next free row index.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.driverdocu.gendocu.driver;

import ch.telrivik.tbx.idm.toolbox.plugin.driverdocu.DriverDocu;
import ch.telrivik.tbx.idm.toolbox.plugin.driverdocu.gendocu.MainXLSTemplate;

import java.awt.Point;
import java.util.ArrayList;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Passes the config file name to MainXLSTemplate; its applyStyle and applyFont are called by every
 * make method here with keys built from the style argument.
 */
public class XLSTemplate extends MainXLSTemplate
{
	public XLSTemplate(String configfile)
	{
		super(configfile);
	}

	
	/**
	 * Writes data as a table whose top-left cell is one row below and one column right of offset,
	 * at row offset.x+1 and column offset.y+1. Data rows 0 and 1 are header rows and later rows
	 * are body rows. Every style and font is created anew in wb on each call, so repeated calls
	 * add new style entries to the workbook.
	 */
	public int makeAttrTable(XSSFWorkbook wb, XSSFSheet sheet, Point offset, Object[][] data, String style)
	{
		// One style per role: h1-h3 for the first header row, h11-h13 for the second, e1-e9 for
		// the nine body columns, content as fallback, and five direction-code styles.
		XSSFCellStyle	cs_h1	= wb.createCellStyle();
		XSSFCellStyle	cs_h2	= wb.createCellStyle();
		XSSFCellStyle	cs_h3	= wb.createCellStyle();
		XSSFCellStyle	cs_h11	= wb.createCellStyle();
		XSSFCellStyle	cs_h12	= wb.createCellStyle();
		XSSFCellStyle	cs_h13	= wb.createCellStyle();
		XSSFCellStyle	cs_content	= wb.createCellStyle();
		XSSFCellStyle	cs_e1	= wb.createCellStyle();
		XSSFCellStyle	cs_e2	= wb.createCellStyle();
		XSSFCellStyle	cs_e3	= wb.createCellStyle();
		XSSFCellStyle	cs_e4	= wb.createCellStyle();
		XSSFCellStyle	cs_e5	= wb.createCellStyle();
		XSSFCellStyle	cs_e6	= wb.createCellStyle();
		XSSFCellStyle	cs_e7	= wb.createCellStyle();
		XSSFCellStyle	cs_e8	= wb.createCellStyle();
		XSSFCellStyle	cs_e9	= wb.createCellStyle();
		XSSFCellStyle	cs_sync	= wb.createCellStyle();
		XSSFCellStyle	cs_notify	= wb.createCellStyle();
		XSSFCellStyle	cs_gen	= wb.createCellStyle();
		XSSFCellStyle	cs_spez	= wb.createCellStyle();
		XSSFCellStyle	cs_reset	= wb.createCellStyle();

		XSSFFont		font_h1		= wb.createFont();
		XSSFFont		font_h2		= wb.createFont();
		XSSFFont		font_h3		= wb.createFont();
		XSSFFont		font_h11	= wb.createFont();
		XSSFFont		font_h12	= wb.createFont();
		XSSFFont		font_h13	= wb.createFont();
		XSSFFont		font_content	= wb.createFont();
		XSSFFont		font_e1	= wb.createFont();
		XSSFFont		font_e2	= wb.createFont();
		XSSFFont		font_e3	= wb.createFont();
		XSSFFont		font_e4	= wb.createFont();
		XSSFFont		font_e5	= wb.createFont();
		XSSFFont		font_e6	= wb.createFont();
		XSSFFont		font_e7	= wb.createFont();
		XSSFFont		font_e8	= wb.createFont();
		XSSFFont		font_e9	= wb.createFont();
		XSSFFont		font_sync	= wb.createFont();
		XSSFFont		font_notify	= wb.createFont();
		XSSFFont		font_gen	= wb.createFont();
		XSSFFont		font_spez	= wb.createFont();
		XSSFFont		font_reset	= wb.createFont();

		// Each key is the style prefix plus a role suffix; for style "attr", the first header
		// style gets the key "attr_h1".
		applyStyle(style+"_h1",cs_h1);
		applyStyle(style+"_h2",cs_h2);
		applyStyle(style+"_h3",cs_h3);
		applyStyle(style+"_h11",cs_h11);
		applyStyle(style+"_h12",cs_h12);
		applyStyle(style+"_h13",cs_h13);
		applyStyle(style+"_content",cs_content);
		applyStyle(style+"_e1",cs_content);
		applyStyle(style+"_e2",cs_content);
		applyStyle(style+"_e3",cs_content);
		applyStyle(style+"_e4",cs_content);
		applyStyle(style+"_e5",cs_content);
		applyStyle(style+"_e6",cs_content);
		applyStyle(style+"_e7",cs_content);
		applyStyle(style+"_e8",cs_content);
		applyStyle(style+"_e9",cs_content);

		applyStyle(style+"_e1",cs_e1);
		applyStyle(style+"_e2",cs_e2);
		applyStyle(style+"_e3",cs_e3);
		applyStyle(style+"_e4",cs_e4);
		applyStyle(style+"_e5",cs_e5);
		applyStyle(style+"_e6",cs_e6);
		applyStyle(style+"_e7",cs_e7);
		applyStyle(style+"_e8",cs_e8);
		applyStyle(style+"_e9",cs_e9);
		applyStyle(style+"_sync",cs_sync);
		applyStyle(style+"_notify",cs_notify);
		applyStyle(style+"_gen",cs_gen);
		applyStyle(style+"_spez",cs_spez);
		applyStyle(style+"_reset",cs_reset);

		// Fonts use the same keys as their styles, so a role's style and font share one key.
		applyFont(style+"_h1",font_h1);
		applyFont(style+"_h2",font_h2);
		applyFont(style+"_h3",font_h3);
		applyFont(style+"_h11",font_h11);
		applyFont(style+"_h12",font_h12);
		applyFont(style+"_h13",font_h13);
		applyFont(style+"_content",font_content);
		applyFont(style+"_e1",font_e1);
		applyFont(style+"_e2",font_e2);
		applyFont(style+"_e3",font_e3);
		applyFont(style+"_e4",font_e4);
		applyFont(style+"_e5",font_e5);
		applyFont(style+"_e6",font_e6);
		applyFont(style+"_e7",font_e7);
		applyFont(style+"_e8",font_e8);
		applyFont(style+"_e9",font_e9);
		applyFont(style+"_sync",font_sync);
		applyFont(style+"_notify",font_notify);
		applyFont(style+"_gen",font_gen);
		applyFont(style+"_spez",font_spez);
		applyFont(style+"_reset",font_reset);

		cs_content.setFont(font_content);
		
		// A style holds one font, so binding each configured font here makes every later
		// setCellStyle carry that font too.
		cs_h1.setFont(font_h1);
		cs_h2.setFont(font_h2);
		cs_h3.setFont(font_h3);
		cs_h11.setFont(font_h11);
		cs_h12.setFont(font_h12);
		cs_h13.setFont(font_h13);
		cs_content.setFont(font_content);
		
		cs_e1.setFont(font_content);
		cs_e2.setFont(font_content);
		cs_e3.setFont(font_content);
		cs_e4.setFont(font_content);
		cs_e5.setFont(font_content);
		cs_e6.setFont(font_content);
		cs_e7.setFont(font_content);
		cs_e8.setFont(font_content);
		cs_e9.setFont(font_content);
		
		cs_e1.setFont(font_e1);
		cs_e2.setFont(font_e2);
		cs_e3.setFont(font_e3);
		cs_e4.setFont(font_e4);
		cs_e5.setFont(font_e5);
		cs_e6.setFont(font_e6);
		cs_e7.setFont(font_e7);
		cs_e8.setFont(font_e8);
		cs_e9.setFont(font_e9);
		cs_sync.setFont(font_sync);
		cs_notify.setFont(font_notify);
		cs_spez.setFont(font_spez);
		cs_reset.setFont(font_reset);
		cs_gen.setFont(font_gen);

		
		// Styles every data row across 9 columns; any columns beyond the ninth get values without
		// these styles. An empty data array skips this loop.
		for (int i = 0; i < data.length; i++)
		{
			// With offset (3,0), data row 0 lands on sheet row 4 and its nine styled cells in
			// columns 1 to 9.
			XSSFRow row = sheet.createRow(offset.x + i + 1);
			
			for (int j = 0; j < 9; j++)
			{
				XSSFCell		cell	= row.createCell(offset.y + j + 1);

				// The first data row gets header styles by column group: j 0-2 use h1, 3-6 use h2
				// and 7-8 use h3, matching the merged ranges added below.
				if (i == 0)
				{
					if (j  < 3) cell.setCellStyle(cs_h1);
					else if(j  > 6) cell.setCellStyle(cs_h3);
					else cell.setCellStyle(cs_h2);
				}
				
				else if(i==1)
				{
					// The second data row uses the same three column groups, styled h11, h12 and
					// h13.
					if (j  < 3) cell.setCellStyle(cs_h11);
					else if(j  > 6) cell.setCellStyle(cs_h13);
					else cell.setCellStyle(cs_h12);
				}
				
				else {
					// In body rows, column j gets style e(j+1), so each of the nine columns can be
					// formatted on its own.
					if(j==0) cell.setCellStyle(cs_e1);
					else if(j==1) cell.setCellStyle(cs_e2);
					else if(j==2) cell.setCellStyle(cs_e3);
					else if(j==3) cell.setCellStyle(cs_e4);
					else if(j==4) cell.setCellStyle(cs_e5);
					else if(j==5) cell.setCellStyle(cs_e6);
					else if(j==6) cell.setCellStyle(cs_e7);
					else if(j==7) cell.setCellStyle(cs_e8);
					else cell.setCellStyle(cs_e9);
				}

			}
		}
		
		// Merges the first data row into the three header groups: columns offset.y+1..+3, +4..+7
		// and +8..+9, which are the j ranges 0-2, 3-6 and 7-8 above.
		sheet.addMergedRegion(new CellRangeAddress(offset.x + 1, offset.x+1, offset.y+1, offset.y+3));
		sheet.addMergedRegion(new CellRangeAddress(offset.x + 1, offset.x+1, offset.y+4, offset.y+7));
		sheet.addMergedRegion(new CellRangeAddress(offset.x + 1, offset.x+1, offset.y+8, offset.y+9));

		// fill data
		int x = 0;
		// This second pass writes the values. x and y are incremented before use, so they are
		// 1-based and hit the same rows and columns (offset.x+x, offset.y+y) as the styling pass.
		for (Object [] oarr:data) 
		{
			x++;
			// Reuses the row built by the styling pass so its styled cells are kept; a row is
			// created only if none exists.
			XSSFRow row = sheet.getRow(offset.x + x);
			if(row==null) row = sheet.createRow(offset.x + x);
			int y = 0;
			for(Object o:oarr)
			{
				// y advances before a null entry is skipped, so later values stay in their own
				// column and the skipped cell keeps its style with no value.
				y++;
				if(o==null) continue;
				XSSFCell cell = row.getCell(offset.y + y);
				if(cell==null) cell = row.createCell(offset.y + y);
				// Every value is written as text through String.valueOf, including numbers; the
				// direction columns below may overwrite it.
				cell.setCellValue(String.valueOf(o));
				// Columns 4 and 7 (j 3 and 6 in the styling pass) hold direction codes from the
				// third data row on; x>2 skips the two header rows.
				if((y==4 || y==7) && x>2)
				{
					try
					{
						 // A non-numeric value throws NumberFormatException, and the catch
						 // restores the text in content style. Example: "2" in column 4 becomes
						 // "<|" styled gen and in column 7 becomes "|>"; "0" blanks the cell but
						 // keeps its e4 or e7 style; "9" stays "9" in content style.
						 int y1 = Integer.parseInt(String.valueOf(o));
						 switch(y1)
						 {
						 	case 0:
								cell.setCellValue("");
						 		break;
						 	// For codes 1-5, column 4 gets the left-pointing token and column 7
						 	// the right-pointing one, and each code uses its own style.
						 	case 1:
								cell.setCellStyle(cs_sync);
						 		if(y==4) cell.setCellValue("<<");
						 		else cell.setCellValue(">>");
						 		break;
						 	case 2:	
								cell.setCellStyle(cs_gen);
								if(y==4) cell.setCellValue("<|");
						 		else cell.setCellValue("|>");
						 		break;
						 	case 3:
								cell.setCellStyle(cs_spez);
								if(y==4) cell.setCellValue("<?");
						 		else cell.setCellValue("?>");
						 		break;
						 	case 4:
								cell.setCellStyle(cs_reset);
								if(y==4) cell.setCellValue("|R");
						 		else cell.setCellValue("R|");
						 		break;
						 	case 5:
								cell.setCellStyle(cs_notify);
								if(y==4) cell.setCellValue("<@");
						 		else cell.setCellValue("@>");
						 		break;
						 	default:
								cell.setCellStyle(cs_content);
								cell.setCellValue(String.valueOf(o));
						 		break;
						 }
					}
					catch(Exception e)
					{
						cell.setCellStyle(cs_content);
						cell.setCellValue(String.valueOf(o));
					}
				}
			}
		}
		
		// x was incremented once per data row, so it equals data.length, the number of rows
		// written below the offset row.
		return x;
	}

	/**
	 * Writes a fixed legend in column offset.y from row offset.x down to offset.x+9: titles, the
	 * event letters, then five direction tokens with their names in column offset.y+1. Unlike
	 * makeAttrTable, the block starts at offset itself rather than one row and column in. Returns
	 * 9, the offset of the last row from offset.x, although ten rows are written.
	 */
	public int makeAttrInfos(XSSFWorkbook wb, XSSFSheet sheet, Point offset,String style)
	{
		XSSFCellStyle	cs_title	= wb.createCellStyle();
		XSSFCellStyle	cs_content	= wb.createCellStyle();
		XSSFCellStyle	cs_sync	= wb.createCellStyle();
		XSSFCellStyle	cs_notify	= wb.createCellStyle();
		XSSFCellStyle	cs_gen	= wb.createCellStyle();
		XSSFCellStyle	cs_spez	= wb.createCellStyle();
		XSSFCellStyle	cs_reset	= wb.createCellStyle();

		XSSFFont	font_content	= wb.createFont();
		XSSFFont	font_title = wb.createFont();
		XSSFFont	font_sync	= wb.createFont();
		XSSFFont	font_notify	= wb.createFont();
		XSSFFont	font_gen	= wb.createFont();
		XSSFFont	font_spez	= wb.createFont();
		XSSFFont	font_reset	= wb.createFont();

		applyStyle(style+"_title",cs_title);
		// Body text uses the bare style key with no suffix, while titles and tokens use suffixed
		// keys.
		applyStyle(style,cs_content);
		applyStyle(style+"_sync",cs_sync);
		applyStyle(style+"_notify",cs_notify);
		applyStyle(style+"_gen",cs_gen);
		applyStyle(style+"_spez",cs_spez);
		applyStyle(style+"_reset",cs_reset);

		applyFont(style,font_content);
		applyFont(style+"_title",font_title);
		applyFont(style+"_sync",font_sync);
		applyFont(style+"_notify",font_notify);
		applyFont(style+"_gen",font_gen);
		applyFont(style+"_spez",font_spez);
		applyFont(style+"_reset",font_reset);
	
		cs_content.setFont(font_content);
		cs_title.setFont(font_title);
		cs_sync.setFont(font_sync);
		cs_notify.setFont(font_notify);
		cs_spez.setFont(font_spez);
		cs_reset.setFont(font_reset);
		cs_gen.setFont(font_gen);

		XSSFRow row = sheet.createRow( offset.x);
		XSSFCell cell = row.createCell( offset.y);
		cell.setCellStyle(cs_title);
		cell.setCellValue("Legende: Attribute");

		row = sheet.createRow( offset.x +1);
		cell = row.createCell( offset.y);
		cell.setCellStyle(cs_title);
		cell.setCellValue("Events:");

		row = sheet.createRow( offset.x +2);
		cell = row.createCell( offset.y);
		cell.setCellStyle(cs_content);
		cell.setCellValue("(I)nsert/Add | (U)pdate/Modify | (D)elete | (S)ync");

		row = sheet.createRow( offset.x +3);
		cell = row.createCell( offset.y);
		cell.setCellStyle(cs_content);
		cell.setCellValue("(M)ove | (R)ename | (T)rigger | (X)No Event");

		row = sheet.createRow( offset.x +4);
		cell = row.createCell( offset.y);
		cell.setCellStyle(cs_title);
		cell.setCellValue("Directions:");

		// Each direction row uses the same style role as the matching token in makeAttrTable, so
		// the legend repeats the table's formatting.
		row = sheet.createRow( offset.x +5);
		cell = row.createCell( offset.y);
		cell.setCellStyle(cs_sync);
		cell.setCellValue("<<");
		cell = row.createCell( offset.y + 1);
		cell.setCellStyle(cs_content);
		cell.setCellValue("Synchronisieren");

		row = sheet.createRow( offset.x +6);
		cell = row.createCell( offset.y);
		cell.setCellStyle(cs_gen);
		cell.setCellValue("<|");
		cell = row.createCell( offset.y+1);
		cell.setCellStyle(cs_content);
		cell.setCellValue("Generieren");

		row = sheet.createRow( offset.x +7);
		cell = row.createCell( offset.y);
		cell.setCellStyle(cs_spez);
		cell.setCellValue("<?");
		cell = row.createCell( offset.y+1);
		cell.setCellStyle(cs_content);
		cell.setCellValue("Speziell");

		row = sheet.createRow( offset.x +8);
		cell = row.createCell( offset.y);
		cell.setCellStyle(cs_reset);
		cell.setCellValue("|R>");
		cell = row.createCell( offset.y+1);
		cell.setCellStyle(cs_content);
		cell.setCellValue("Reset");

		row = sheet.createRow( offset.x +9);
		cell = row.createCell( offset.y);
		cell.setCellStyle(cs_notify);
		cell.setCellValue("<@");
		cell = row.createCell( offset.y+1);
		cell.setCellStyle(cs_content);
		cell.setCellValue("Notify");
		
		return 9;
	}


	
	/**
	 * Lists classes and their attributes for one direction: isSubscriber selects get_2APP with
	 * getSubEvents, otherwise get_2NDS with getPubEvents. An eight-column header goes at row
	 * point.x, column point.y. A block follows for each class that has at least one attribute with
	 * a nonzero code for that direction. Returns i, the sheet row index after the last block and
	 * its trailing blank row; with no qualifying class this is point.x+1.
	 */
	public int makeSubPub(boolean isSubscriber, XSSFWorkbook wb, XSSFSheet sheet, Point point,ArrayList<Klasse> klassen,String style)
	{	
		XSSFCellStyle	cs_sync	= wb.createCellStyle();
		XSSFCellStyle	cs_notify	= wb.createCellStyle();
		XSSFCellStyle	cs_gen	= wb.createCellStyle();
		XSSFCellStyle	cs_spez	= wb.createCellStyle();
		XSSFCellStyle	cs_reset	= wb.createCellStyle();
		XSSFCellStyle	cs_content	= wb.createCellStyle();
		XSSFCellStyle	cs_klass	= wb.createCellStyle();
		XSSFCellStyle	cs_event	= wb.createCellStyle();
		XSSFCellStyle	cs_part	= wb.createCellStyle();

		XSSFFont		font_sync	= wb.createFont();
		XSSFFont		font_notify	= wb.createFont();
		XSSFFont		font_gen	= wb.createFont();
		XSSFFont		font_spez	= wb.createFont();
		XSSFFont		font_reset	= wb.createFont();
		XSSFFont		font_content	= wb.createFont();
		XSSFFont		font_klass	= wb.createFont();
		XSSFFont		font_event	= wb.createFont();
		XSSFFont		font_part	= wb.createFont();

		applyStyle(style+"_sync",cs_sync);
		applyStyle(style+"_notify",cs_notify);
		applyStyle(style+"_gen",cs_gen);
		applyStyle(style+"_spez",cs_spez);
		applyStyle(style+"_reset",cs_reset);
		applyStyle(style,cs_content);
		applyStyle(style+"_class",cs_klass);
		applyStyle(style+"_event",cs_event);
		applyStyle(style+"_part",cs_part);
		
		applyFont(style+"_sync",font_sync);
		applyFont(style+"_notify",font_notify);
		applyFont(style+"_gen",font_gen);
		applyFont(style+"_spez",font_spez);
		applyFont(style+"_reset",font_reset);
		applyFont(style,font_content);
		applyFont(style+"_class",font_klass);
		applyFont(style+"_event",font_event);
		applyFont(style+"_part",font_part);

		cs_sync.setFont(font_sync);
		cs_notify.setFont(font_notify);
		cs_spez.setFont(font_spez);
		cs_reset.setFont(font_reset);
		cs_gen.setFont(font_gen);
		cs_content.setFont(font_content);
		cs_klass.setFont(font_klass);
		cs_event.setFont(font_event);
		cs_part.setFont(font_part);
		
		// Events and EventsNames are parallel: index j gives the letter searched for in an
		// attribute's event list and the label written in the event column.
		Character [] Events = {'I','U','D','M','R','T'};
		String [] EventsNames = {"Insert","Update","Delete","Move","Reset","Trigger"};

		String [] SubPubTitles = {"Klasse","Event","Part","Attribut","Sync","Tested","Umsystem-Attribut","Notizen"};
		XSSFCellStyle [] SubPubTitleStyles = null;
		
		int i = point.x;
		// Each of the eight header columns gets its own style from keys style_h1 to style_h8, but
		// all share one font configured from the bare style key.
		SubPubTitleStyles = new XSSFCellStyle[8];
		XSSFFont subpubheaderfont = wb.createFont();
		applyFont(style,subpubheaderfont);

		for(int j = 0;j < 8;j++)
		{
			SubPubTitleStyles[j]=wb.createCellStyle();
			applyStyle(style+"_h"+String.valueOf(j+1),SubPubTitleStyles[j]);
			SubPubTitleStyles[j].setFont(subpubheaderfont);
		}
		// The header row is reused if it already exists, so cells already on that row are kept.
		XSSFRow hrow = sheet.getRow(i);
		if(hrow==null) hrow = sheet.createRow(i);
		for(int j = 0;j < 8;j++)
		{
			XSSFCell hcell = hrow.createCell(point.y+j);
			hcell.setCellValue(SubPubTitles[j]);
			hcell.setCellStyle(SubPubTitleStyles[j]);
		}
		
		i++;
		// trialcountclass counts the classes written. trialcountattr counts every attribute
		// visited in the event loop, six times per attribute per class, whether it matches or not.
		// Both feed only the trial masking below.
		int trialcountclass = 0;
		int trialcountattr = 0;
		for(Klasse k: klassen)
		{
			// A class qualifies if any attribute has a nonzero code for the chosen direction.
			boolean has=false;
			for(Attribute a : k.getAttribute())
			{
				if(isSubscriber && a.get_2APP() != 0) has = true;
				if(!isSubscriber && a.get_2NDS() !=0) has = true;
			}

			if (has)
			{
				trialcountclass++;
				
				// Class info block: six rows, for Subklassen, Filter, Assoc, Meta Placement, Dest
				// Placement and Notes. Each has its value in a merged range from column point.y+3
				// to point.y+7, and only this first row also carries the class name and the
				// Klasseninfos label.
				XSSFRow row = sheet.createRow(i);
				XSSFCell cell = row.createCell(point.y);
				
				cell.setCellValue(k.getKlasse());
				cell.setCellStyle(cs_klass);
			
				cell = row.createCell(point.y+1);
				cell.setCellValue("Klasseninfos");
				cell.setCellStyle(cs_event);
				
				cell = row.createCell(point.y+2);
				cell.setCellValue("Subklassen");
				cell.setCellStyle(cs_part);
				
				// Cells point.y+4 to point.y+7 are created and styled alongside the merge, so
				// every cell under the merged range carries cs_content, not only the first.
				cell = row.createCell(point.y+4);
				cell.setCellStyle(cs_content);
				
				cell = row.createCell(point.y+5);
				cell.setCellStyle(cs_content);
				
				cell = row.createCell(point.y+6);
				cell.setCellStyle(cs_content);
				
				cell = row.createCell(point.y+7);
				cell.setCellStyle(cs_content);
				
				// The value goes into point.y+3, the first cell of the merged range.
				cell = row.createCell(point.y+3);
				sheet.addMergedRegion(new CellRangeAddress(i, i, point.y+3, point.y+7));
				cell.setCellStyle(cs_content);
				cell.setCellValue(k.getSubklasse());
				
				i++;

				row = sheet.createRow(i);
				cell = row.createCell(point.y+2);
				cell.setCellValue("Filter");
				cell.setCellStyle(cs_part);
				
				cell = row.createCell(point.y+4);
				cell.setCellStyle(cs_content);
				
				cell = row.createCell(point.y+5);
				cell.setCellStyle(cs_content);
				
				cell = row.createCell(point.y+6);
				cell.setCellStyle(cs_content);
				
				cell = row.createCell(point.y+7);
				cell.setCellStyle(cs_content);
				
				cell = row.createCell(point.y+3);
				sheet.addMergedRegion(new CellRangeAddress(i, i, point.y+3, point.y+7));
				cell.setCellValue(k.getFilter());
				cell.setCellStyle(cs_content);

				i++;

				row = sheet.createRow(i);
				cell = row.createCell(point.y+2);
				cell.setCellValue("Assoc");
				cell.setCellStyle(cs_part);
				
				cell = row.createCell(point.y+4);
				cell.setCellStyle(cs_content);
				
				cell = row.createCell(point.y+5);
				cell.setCellStyle(cs_content);
				
				cell = row.createCell(point.y+6);
				cell.setCellStyle(cs_content);
				
				cell = row.createCell(point.y+7);
				cell.setCellStyle(cs_content);
				
				cell = row.createCell(point.y+3);
				sheet.addMergedRegion(new CellRangeAddress(i, i, point.y+3, point.y+7));
				cell.setCellStyle(cs_content);
				cell.setCellValue(k.getAssociation());

				i++;
				
				row = sheet.createRow(i);
				cell = row.createCell(point.y+2);
				cell.setCellValue("Meta Placement");
				cell.setCellStyle(cs_part);
				
				cell = row.createCell(point.y+4);
				cell.setCellStyle(cs_content);
				
				cell = row.createCell(point.y+5);
				cell.setCellStyle(cs_content);
				
				cell = row.createCell(point.y+6);
				cell.setCellStyle(cs_content);
				
				cell = row.createCell(point.y+7);
				cell.setCellStyle(cs_content);
				
				cell = row.createCell(point.y+3);
				sheet.addMergedRegion(new CellRangeAddress(i, i, point.y+3, point.y+7));
				cell.setCellStyle(cs_content);
				cell.setCellValue(k.getPlacement());
				
				i++;

				row = sheet.createRow(i);
				cell = row.createCell(point.y+2);
				cell.setCellValue("Dest Placement");
				cell.setCellStyle(cs_part);
				
				cell = row.createCell(point.y+4);
				cell.setCellStyle(cs_content);
				
				cell = row.createCell(point.y+5);
				cell.setCellStyle(cs_content);
				
				cell = row.createCell(point.y+6);
				cell.setCellStyle(cs_content);
				
				cell = row.createCell(point.y+7);
				cell.setCellStyle(cs_content);
				
				cell = row.createCell(point.y+3);
				sheet.addMergedRegion(new CellRangeAddress(i, i, point.y+3, point.y+7));
				cell.setCellStyle(cs_content);
				cell.setCellValue(k.getDestPlacement());

				i++;
				
				row = sheet.createRow(i);
				cell = row.createCell(point.y+2);
				cell.setCellValue("Notes");
				cell.setCellStyle(cs_part);
				
				cell = row.createCell(point.y+4);
				cell.setCellStyle(cs_content);
				
				cell = row.createCell(point.y+5);
				cell.setCellStyle(cs_content);
				
				cell = row.createCell(point.y+6);
				cell.setCellStyle(cs_content);
				
				cell = row.createCell(point.y+7);
				cell.setCellStyle(cs_content);
				
				cell = row.createCell(point.y+3);
				sheet.addMergedRegion(new CellRangeAddress(i, i, point.y+3, point.y+7));
				cell.setCellStyle(cs_content);
				cell.setCellValue(k.getNotes());

				// Two increments leave one blank row between the class info and the event
				// sections.
				i++;
				i++;

				// One section per event, in Events order. The event name and the Attributes label
				// go on row i, the first matching attribute shares that row, and each further
				// match takes the next row.
				for(int j = 0; j < 6;j++)
				{
					row = sheet.getRow(i);
					if(row==null) row = sheet.createRow(i);

					cell = row.createCell(point.y+1);
					cell.setCellValue(EventsNames[j]);
					cell.setCellStyle(cs_event);
	
					cell = row.createCell(point.y+2);
					cell.setCellValue("Attributes");
					cell.setCellStyle(cs_part);
					for(Attribute a: k.getAttribute())
					{
						trialcountattr++;
						
						// Subscriber rows fill columns point.y+3 to point.y+7 with the attribute,
						// the direction token, an empty styled Tested cell, the mapping and the
						// notes.
						if(isSubscriber && a.get_2APP() != 0 && a.getSubEvents().contains(Events[j].toString())) 
						{
							row = sheet.getRow(i);
							if(row==null) row = sheet.createRow(i);
	
							cell = row.getCell(point.y+3);
							if(cell==null) 	cell = row.createCell(point.y+3);
							// Trial masking applies when DriverDocu.isRunningAsTrial() and either
							// more than ten attributes have been visited or this is after the
							// first written class; then every even trialcountattr replaces the
							// name with "Trial Version". Example in the first class: count 11
							// shows the name and count 12 is masked. From the second class on,
							// every even count is masked.
							if (((DriverDocu.isRunningAsTrial() && trialcountattr > 10) || (DriverDocu.isRunningAsTrial() && trialcountclass > 1)) && trialcountattr % 2 == 0)
							{
								cell.setCellValue("Trial Version");
								cell.setCellStyle(cs_content);
							}
							else
							{
								cell.setCellValue(a.getAttribute());
								cell.setCellStyle(cs_content);
							}

							cell = row.getCell(point.y+4);
							if(cell==null) 	cell = row.createCell(point.y+4);

							try
							{
								 // Subscriber tokens point right: 1 ">>" sync, 2 "|>" gen, 3 "?>"
								 // spez, 4 "R|" reset, 5 "@>" notify. Any other code is written as
								 // its number in content style.
								 int f = Integer.parseInt(String.valueOf(a.get_2APP()));
								 switch(f)
								 {
								 	case 0:
										cell.setCellValue("");
								 		break;
								 	case 1:
										cell.setCellStyle(cs_sync);
										cell.setCellValue(">>");
								 		break;
								 	case 2:	
										cell.setCellStyle(cs_gen);
										cell.setCellValue("|>");
								 		break;
								 	case 3:
										cell.setCellStyle(cs_spez);
										cell.setCellValue("?>");
								 		break;
								 	case 4:
										cell.setCellStyle(cs_reset);
										cell.setCellValue("R|");
								 		break;
								 	case 5:
										cell.setCellStyle(cs_notify);
										cell.setCellValue("@>");
								 		break;
								 	default:
										cell.setCellStyle(cs_content);
										cell.setCellValue(String.valueOf(a.get_2APP()));
								 		break;
								 }
							}
							catch(Exception e)
							{
								cell.setCellStyle(cs_content);
								cell.setCellValue(String.valueOf(a.get_2APP()));
							}
							cell = row.getCell(point.y+5);
							if(cell==null) 	cell = row.createCell(point.y+5);
							cell.setCellStyle(cs_content);

							cell = row.getCell(point.y+6);
							if(cell==null) 	cell = row.createCell(point.y+6);
							// The mapping column is masked by the same test, so a masked row hides
							// both the name and the mapping.
							if (((DriverDocu.isRunningAsTrial() && trialcountattr > 10) || (DriverDocu.isRunningAsTrial() && trialcountclass > 1)) && trialcountattr % 2 == 0)
							{
								cell.setCellStyle(cs_content);
								cell.setCellValue("Trial Version");
							}
							else
							{
								cell.setCellStyle(cs_content);
								cell.setCellValue(a.getMapping());
							}

							cell = row.getCell(point.y+7);
							if(cell==null) 	cell = row.createCell(point.y+7);
							cell.setCellStyle(cs_content);
							cell.setCellValue(a.getNotes());
							
							i++;
						}
						
						// Publisher rows use the same columns with get_2NDS and left-pointing
						// tokens ("<<", "<|", "<?", "|R", "<@"), and write the name and the
						// mapping as given.
						if(!isSubscriber && a.get_2NDS() != 0 && a.getPubEvents().contains(Events[j].toString())) 
						{
							row = sheet.getRow(i);
							if(row==null) row = sheet.createRow(i);
	
							cell = row.getCell(point.y+3);
							if(cell==null) 	cell = row.createCell(point.y+3);
							cell.setCellStyle(cs_content);
							cell.setCellValue(a.getAttribute());

							cell = row.getCell(point.y+4);
							if(cell==null) 	cell = row.createCell(point.y+4);

							try
							{
								 int f = Integer.parseInt(String.valueOf(a.get_2NDS()));
								 switch(f)
								 {
								 	case 0:
										cell.setCellValue("");
								 		break;
								 	case 1:
										cell.setCellStyle(cs_sync);
										cell.setCellValue("<<");
								 		break;
								 	case 2:	
										cell.setCellStyle(cs_gen);
										cell.setCellValue("<|");
								 		break;
								 	case 3:
										cell.setCellStyle(cs_spez);
										cell.setCellValue("<?");
								 		break;
								 	case 4:
										cell.setCellStyle(cs_reset);
										cell.setCellValue("|R");
								 		break;
								 	case 5:
										cell.setCellStyle(cs_notify);
										cell.setCellValue("<@");
								 		break;
								 	default:
										cell.setCellStyle(cs_content);
										cell.setCellValue(String.valueOf(a.get_2NDS()));
								 		break;
								 }
							}
							catch(Exception e)
							{
								cell.setCellStyle(cs_content);
								cell.setCellValue(String.valueOf(a.get_2NDS()));
							}
							cell = row.getCell(point.y+5);
							if(cell==null) 	cell = row.createCell(point.y+5);
							cell.setCellStyle(cs_content);

							cell = row.getCell(point.y+6);
							if(cell==null) 	cell = row.createCell(point.y+6);
							cell.setCellStyle(cs_content);
							cell.setCellValue(a.getMapping());

							cell = row.getCell(point.y+7);
							if(cell==null) 	cell = row.createCell(point.y+7);
							cell.setCellStyle(cs_content);
							cell.setCellValue(a.getNotes());
							
							i++;
						}
					}
					// With no match, the next event takes the next row; after matches, this
					// increment leaves one blank row.
					i++;
				}
				// One more increment leaves a blank row after the last event section, separating
				// class blocks.
				i++;
			}
		}

		// Sheet columns 0 to 7 are auto-sized from their content. Any column narrower than 1000
		// units is then widened to 1000; widths count in 1/256 of a character, so this is about
		// four characters.
		for(int p=0;p<8;p++) sheet.autoSizeColumn(p);
		for(int p=0;p<8;p++) if(sheet.getColumnWidth(p) <1000) sheet.setColumnWidth(p,1000);

		return i;
	}
	
}

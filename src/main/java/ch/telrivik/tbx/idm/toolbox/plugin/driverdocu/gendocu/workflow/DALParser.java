/*
 * Builds one XLSX workbook that documents DAL entities: an "Index" sheet first, then one sheet per
 * entry of p. Each entry's "XmlData" is parsed by DALEntity into string tables, which XLSTemplate
 * stacks onto that entity's sheet. The index is filled only after the loop, so it lists only the
 * sheets that were actually created. The workbook is written to outdir as DALDokumentation.xlsx,
 * and the method always returns an empty string.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.driverdocu.gendocu.workflow;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;

import java.awt.Point;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCreationHelper;
import org.apache.poi.xssf.usermodel.XSSFHyperlink;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * DALParser
 *
 * This class represents a DAL Parser and generates the data in an XLS.
 */
public class DALParser
{
	/**
	 * @param p
	 *            ArrayList for XML Data to Parse.
	 * @param outdir
	 *            Destination Output PATH.
	 */
	public static String ParseDAL(ArrayList<Properties> p, String outdir)
	{
		XLSTemplate xlstemp = new XLSTemplate("template.yml");
		XSSFWorkbook wb = new XSSFWorkbook();
		XSSFSheet indexsheet = wb.createSheet("Index");
		XSSFRow row;
		XSSFCell cell;
		row = indexsheet.createRow(0);
		cell = row.createCell(0);
		Date dt = new Date();
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		String[] tit = { "DAL Dokumentation Inhaltsverzeichniss", "ToolBox - " + DataAccessObject.getInstance().getSetting("SERVERNAME") + " " + ToolBox.VERSION, df.format(dt) };
		xlstemp.makeTitle(wb, indexsheet, tit, 4, "title");
		ArrayList<String> sheettitles = new ArrayList<String>();
		ArrayList<String> sheetlinks = new ArrayList<String>();
		// This header entry has an empty link, which keeps sheettitles and sheetlinks parallel:
		// one link per title.
		sheettitles.add("Entityname: ");
		sheetlinks.add("");
		for (Properties dalp : p)
		{
			try
			{
				// Titles and links are added only once the entity parses and its sheet exists, so a
				// failing entity adds no index entry.
				DALEntity dal = new DALEntity(dalp.getProperty("XmlData"));
				// The same safe name is used for the link below, so the index link matches the
				// sheet name. If two cn values map to one safe name, createSheet throws, and that
				// entity is skipped.
				XSSFSheet sheet = wb.createSheet(WorkbookUtil.createSafeSheetName(dalp.getProperty("cn")));
				sheettitles.add(dalp.getProperty("cn"));
				sheetlinks.add(WorkbookUtil.createSafeSheetName(dalp.getProperty("cn")));
				sheet.setDisplayGridlines(false);
				sheet.setPrintGridlines(false);
				sheet.setFitToPage(true);
				sheet.setHorizontallyCenter(false);
				PrintSetup printSetup = sheet.getPrintSetup();
				printSetup.setLandscape(true);
				printSetup.setPaperSize(PrintSetup.A4_PAPERSIZE);
				// Each makeTable call returns a count that is added to offset, so the next table
				// starts where the previous one ended. For example, if the properties table
				// returns 3, object classes start at 5 + 1 + 3 = 9, one spare row later.
				int offset = 5;
				offset += 1 + xlstemp.makeTable(wb, sheet, new Point(offset, 0), dal.entitypropertiesobject, "table_props", 4, 0);
				offset += xlstemp.makeTable(wb, sheet, new Point(offset, 0), dal.objectclasses, "default", 6, 0);
				offset += xlstemp.makeTable(wb, sheet, new Point(offset, 0), dal.attributes, "default", 7, 0);
				offset += xlstemp.makeTable(wb, sheet, new Point(offset, 0), dal.docuoptions, "table_props", 5, 0);
				xlstemp.makeTitle(wb, sheet, dal.title, 9, "title");
				XSSFSheet tempsheet = sheet;
				// The cell at row 3, column 7 is expected to hold the title's " >> Index" text. It
				// gets a link back to the index only if makeTitle created that row and cell.
				if (tempsheet.getRow(3) != null)
				{
					XSSFRow temprow = tempsheet.getRow(3);
					cell = temprow.getCell(7);
					if (cell != null)
					{
						XSSFCreationHelper createHelper = wb.getCreationHelper();
						XSSFHyperlink link = createHelper.createHyperlink(XSSFHyperlink.LINK_DOCUMENT);
						link.setAddress("\'Index\'!A1");
						cell.setHyperlink(link);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// The index starts at row 6, column 1, and column 1 is widened next to fit the entity
		// names.
		xlstemp.makeIndex(wb, indexsheet, new Point(6, 1), sheettitles, sheetlinks, "index");
		indexsheet.setColumnWidth(1, 25000);
		indexsheet.setDisplayGridlines(false);
		indexsheet.setPrintGridlines(false);
		indexsheet.setFitToPage(true);
		indexsheet.setHorizontallyCenter(false);
		PrintSetup printSetup2 = indexsheet.getPrintSetup();
		printSetup2.setLandscape(false);
		printSetup2.setPaperSize(PrintSetup.A4_PAPERSIZE);
		FileOutputStream fileout;
		try
		{
			// outdir must end with a separator, as the file name is appended directly. Write
			// errors are only logged; the stream is closed either way.
			fileout = new FileOutputStream(outdir + "DALDokumentation.xlsx");
			try {
				wb.write(fileout);
			} finally {
				fileout.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return "";
	}

}

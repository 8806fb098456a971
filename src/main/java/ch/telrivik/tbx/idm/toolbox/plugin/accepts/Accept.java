package ch.telrivik.tbx.idm.toolbox.plugin.accepts;

import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;
import ch.telrivik.tbx.idm.toolbox.database.JDODriver;
import ch.telrivik.tbx.idm.toolbox.database.JDOFormDesign;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.xerces.parsers.DOMParser;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Builds an accept workbook from a template under templates/accept, filling ###TAG### cells from
 * the parsed form (ad) and from driver or workflow data (mad).
 */
public class Accept extends ExcelFunctions {
	// Global Data Fields
	private AcceptData ad = null;
	/**
	 * Created by the first of parseDriverInfos and addWorkflows; both add their values to it.
	 */
	private AcceptData mad = null;

	/**
	 * This is the main Function it expects the os filename and a JSON Object
	 * created from the Formdesigned and the returned formdata
	 * 
	 * @param outfile
	 * @param jo
	 * @throws Exception
	 */
	public String createAccept(String outfile, JSONObject jo) throws Exception {

		try {
			// The form name comes from the request, so the resolved path is checked below against
			// the template folder before it is opened.
			File template = new File("templates/accept/" + jo.getString("form"));
			if (!isTemplate(template))
				throw new FileNotFoundException("Template not found: "
						+ jo.getString("form"));
			// Requires formFromExcel to have run first, since ad is read below without a null
			// check.
			XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(template));
			Calendar c = Calendar.getInstance();
			XSSFSheet sheet = null;
			JSONArray ja = jo.getJSONArray("formdata");

			// Remove All the Sheets named "template"
			for (int x = 0; x < wb.getNumberOfSheets(); x++) {
				sheet = wb.getSheetAt(x);
				if (sheet.getSheetName().equalsIgnoreCase("template"))
					wb.removeSheetAt(x);
			}

			// Now Replace the Global Variables on all Pages
			for (int x = 0; x < wb.getNumberOfSheets(); x++) {
				sheet = wb.getSheetAt(x);

				// Replace some general Values
				globalReplace(sheet, c);

				// Replace the Values from the Driverform
				Set<Entry<String, String>> vals = ad.getData().entrySet();
				// A tag is filled only when a formdata entry has the id "fb_" plus the variable
				// name, which matches the input ids written by formFromData; the id compare
				// ignores case.
				for (Entry<String, String> e : vals) {

					for (int k = 0; k < ja.length(); k++) {
						JSONObject j = (JSONObject) ja.get(k);

						if (("fb_" + e.getKey())
								.equalsIgnoreCase(j.getString("id"))) {
							replace(sheet, e.getKey(), j.getString("value"));
						}

					}

				}

				// Now Write all vars from the mad
				if (mad != null) {
					vals = mad.getData().entrySet();
					for (Entry<String, String> e : vals) {

						replace(sheet, e.getKey(), e.getValue());

					}
				}

			}

			// Now Force the Recalculation of the spreadsheet here
			XSSFFormulaEvaluator.evaluateAllFormulaCells(wb);
			// And save the workbook
			try {
				FileOutputStream fileout = new FileOutputStream(outfile);
				wb.write(fileout);
				fileout.close();
			} catch (Exception e) {
				// Write errors come back as text rather than being thrown, so callers must inspect
				// the returned string.
				return "ERROR: " + e.getMessage() + "\n";
			}

		} catch (FileNotFoundException e) {
			return "ERROR: " + e.getMessage() + "\n";
		} catch (IOException e) {
			return "ERROR: " + e.getMessage() + "\n";
		}

		return "Excel File Created\n";

	}

	/**
	 * This function load an excelform from the filesystem
	 * 
	 * @param filename
	 */
	public String formFromExcel(String filename) {
		XSSFSheet sheet = null;
		Cell cell = null;
		StringBuilder log = new StringBuilder();

		ad = new AcceptData();
		File file = new File("templates/accept/" + filename);

		// The file must be inside the template folder, be a regular file and be writable;
		// otherwise only an error line is logged and ad stays empty.
		if (!isTemplate(file) || !file.isFile() || !file.canWrite()) {
			log.append("Error: Unable to load the File selected\n");
		} else {
			log.append("Trying to load and parse file: " + file.getName()
					+ "\n");
			try {
				XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(file));
				sheet = wb.getSheet("template");
				if (sheet != null) {
					// Now try to parse the Document
					int x = 0;
					int y = 0;

					// Stops at the first empty or missing cell in row 0; the single & still
					// evaluates the right side, so it relies on getCell never returning null.
					for (cell = getCell(sheet, x, y); (cell != null)
							& (cell.getStringCellValue().length() > 0); cell = getCell(
							sheet, x, y)) {
						String varname = cell.getStringCellValue();
						String question = getCell(sheet, x, y + 1)
								.getStringCellValue();
						ad.getData().put(varname, question);
						x++;

					}
				}
			} catch (Exception e) {
				log.append("Error: " + e.getMessage() + "\n");
			}
		}
		return log.toString();
	}

	/**
	 * Checks that the given file lies inside the accept template folder
	 * 
	 * @param file
	 * @return
	 */
	private static boolean isTemplate(File file) {
		try {
			String base = new File("templates/accept").getCanonicalPath()
					+ File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * This function will create the Form from the Data That has been parsed
	 * before
	 * 
	 * @return
	 */
	public String formFromData() {
		StringBuilder sb = new StringBuilder();
		Set<Entry<String, String>> vals = ad.getData().entrySet();
		for (Entry<String, String> e : vals) {
			// Keys and values are inserted into the HTML unescaped.
			sb.append("<tr><td><input type=\"text\" id=\"fb_" + e.getKey()
					+ "\"></input></td><td>" + e.getValue() + "</td></tr>");
		}
		return sb.toString();
	}

	/**
	 * This function will create a JSOn Representation From the Parsed Data
	 * 
	 * @return
	 */
	public Representation jsonFromData() {
		JSONObject jo = new JSONObject();
		Set<Entry<String, String>> vals = ad.getData().entrySet();
		for (Entry<String, String> e : vals) {
			jo.put(e.getKey(), e.getValue());
		}
		return new StringRepresentation(jo.toString(), MediaType.TEXT_HTML);
	}

	/**
	 * This method parses the Driverinfos from the Driver and adds it to a
	 * seperate mad
	 * 
	 * @param driverid
	 */
	public String addDataFromDriver(int driverid) {
		StringBuilder log = new StringBuilder();
		DataAccessObject dao = DataAccessObject.getInstance();

		JDODriver driver = (JDODriver) dao.getObject(driverid);

		log.append(parseDriverInfos(driver.getDriverInfos()));

		return log.toString();
	}

	/**
	 * Function to add Workflows to the Data object
	 * 
	 * @param jo
	 * @return
	 */
	public String addWorkflows(JSONArray jo) {
		StringBuilder log = new StringBuilder();
		StringBuilder workflows = new StringBuilder();
		DataAccessObject dao = DataAccessObject.getInstance();
		// Move throu the jsonarray on
		for (int x = 0; x < jo.length(); x++) {
			try {
				workflows.append(((JDOFormDesign) dao.getObject(jo.getInt(x)))
						.getName());
				if (x < jo.length() - 1)
					workflows.append(", ");
			} catch (JSONException e) {
				// Stops at the first bad entry, leaving mad untouched from its previous state.
				log.append("Error, while loading Objects from the DB");
				return log.toString();
			}
		}
		if (mad == null)
			mad = new AcceptData();
		mad.getData().put("WORKFLOWS", workflows.toString());
		return log.toString();
	}

	/**
	 * This function parses the XML Info
	 * 
	 * @param xmldata
	 */
	private String parseDriverInfos(String xmldata) {

		DOMParser parser = null;
		Document doc = null;

		// First Create the mad
		if (mad == null)
			mad = new AcceptData();

		try {
			parser = (DOMParser) Class
					.forName("org.apache.xerces.parsers.DOMParser")
					.newInstance();
			// Do not resolve external entities or DTDs
			parser.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			parser.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			parser.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false);
			parser.parse(new InputSource(new StringReader(xmldata)));
			doc = parser.getDocument();

			// Now with the XML Document lets process the Elements
			NodeList elements = doc.getElementsByTagName("infos");
			if (elements != null) {

				for (int j = 0; j < elements.getLength(); j++) {
					Element element = (Element) elements.item(j);
					NodeList childs = element.getChildNodes();
					if (childs != null) {
						for (int i = 0; i < childs.getLength(); i++) {

							// Whitespace text nodes also get stored, under the key DRIVER_#TEXT.
							mad.getData().put(
									"DRIVER_"
											+ (childs.item(i).getNodeName())
													.toUpperCase(),
									childs.item(i).getTextContent());

						}
					}
				}

			}

		} catch (Exception e) {
			System.err.println("error: Unable to parse the Document");
			return "error: Unable to parse the Document";
		}

		return "";
	}

}

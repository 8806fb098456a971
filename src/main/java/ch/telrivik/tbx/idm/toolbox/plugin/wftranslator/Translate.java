/*
 * Moves workflow form labels between LDAP entries and Excel sheets. LoadTranslate reads the XML
 * attributes of every srvprvRequest entry into a Workflow/Form/Field model through fromLDAP and
 * parseProcessOrRequest, then toExcel lays that model out in a template. SaveTranslate runs the
 * reverse: fromExcel rebuilds the model from the client's translate folder, and toLDAP patches
 * each label into the stored XML through updateProcessOrRequest and setValue. The model lives in
 * td, which a from-step replaces and a to-step only reads, so the from-step must run first; parser
 * and doc are likewise overwritten on every parse.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.wftranslator;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.connections.LdapDAO;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;
import ch.telrivik.tbx.idm.toolbox.database.JDOConnection;
import ch.telrivik.tbx.idm.toolbox.general.NamespaceContextMap;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPModification;

import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Translate extends ExcelFunctions {
	
	/**
	 * Translation model filled by fromLDAP or fromExcel and consumed by toExcel or toLDAP; each
	 * from-step starts a fresh one.
	 */
	private TranslateData td = null; 
	/**
	 * Recreated on each parse; doc holds the last parsed document, and setValue edits it in place
	 * before it is serialized.
	 */
	private DOMParser parser= null;
	private Document doc;
	
	/**
	 * Reads the sheets before connecting, so a bad "edir" value still leaves td filled but writes
	 * nothing. The "edir" value is parsed as an int and used as the DAO object id of the directory
	 * connection. Any of the caught errors ends the run with its message appended to the returned
	 * log.
	 */
	public String SaveTranslate(String client, JSONObject json) {
		StringBuilder log = new StringBuilder();
		log.append("Get an Instance of the DAO\n");
		DataAccessObject dao = DataAccessObject.getInstance();
		
		log.append("Loading the LDAP Connection\n");
		try{
			log.append(fromExcel(inside("users/", client) + "/translate/"));
			LdapDAO dst = new LdapDAO((JDOConnection) dao.getObject(Integer.parseInt(json.getString("edir"))));
			log.append(toLDAP(dst));
		}catch (NumberFormatException e) {
			if(ToolBox.COMPILE_WITH_DEBUG)
				e.printStackTrace();
			log.append(e.getMessage() + "\n");
		} catch (JSONException e) {
			if (ToolBox.COMPILE_WITH_DEBUG)
				e.printStackTrace();
			log.append(e.getMessage() + "\n");
		} catch (IOException e) {
			if (ToolBox.COMPILE_WITH_DEBUG)
				e.printStackTrace();
			log.append(e.getMessage() + "\n");
		}
		
		return log.toString();
	}
	
	/**
	 * Reads "edir", "langs" and "template" from the request and writes the workbook to
	 * download/<outfile>.xlsx. The LDAP read comes first because toExcel lays out td, which
	 * fromLDAP creates.
	 */
	public String LoadTranslate(String client, JSONObject json, String outfile) {
		StringBuilder log = new StringBuilder();
		log.append("Get an Instance of the DAO\n");
		DataAccessObject dao = DataAccessObject.getInstance();
		log.append("Loading the LDAP Connection\n");
		try {
			LdapDAO src = new LdapDAO((JDOConnection) dao.getObject(Integer.parseInt(json.getString("edir"))));
			log.append(fromLDAP(src, json.getString("langs")));
			// The template name and the output name are each confined to their folder by inside.
			log.append(toExcel(inside("templates/translate/", json.getString("template")), inside("download/", outfile + ".xlsx"), json.getString("langs")));
		} catch (NumberFormatException e) {
			if (ToolBox.COMPILE_WITH_DEBUG)
				e.printStackTrace();
			log.append(e.getMessage() + "\n");
		} catch (JSONException e) {
			if (ToolBox.COMPILE_WITH_DEBUG)
				e.printStackTrace();
			log.append(e.getMessage() + "\n");
		} catch (IOException e) {
			if (ToolBox.COMPILE_WITH_DEBUG)
				e.printStackTrace();
			log.append(e.getMessage() + "\n");
		}
		
		return log.toString();
	}

	/**
	 * Both paths are canonicalized and the target must lie strictly below base. So "../x" throws,
	 * and so does an empty name, which resolves to base itself. The returned path is the plain
	 * base + name, not the canonical form.
	 */
	private static String inside(String base, String name) throws IOException {
		File dir = new File(base).getCanonicalFile();
		File target = new File(dir, name).getCanonicalFile();
		if (!target.getPath().startsWith(dir.getPath() + File.separator))
			throw new IOException("Invalid file name: " + name);
		return base + name;
	}

	/**
	 * Only writable regular files are read, and a missing folder makes listFiles return null, so
	 * td stays empty. Rows of every file merge into one td: a workflow is matched by DN, a form by
	 * name and type, and a field by name, all ignoring case.
	 */
	private String fromExcel(String directoryPath){
		StringBuilder log = new StringBuilder();
		td = new TranslateData();
		
		File directory = new File(directoryPath);
		File[] filesextract = directory.listFiles();
		if(filesextract != null && filesextract.length > 0){
			for (File file : filesextract) {
				if(file.isFile() && file.canWrite()){
					log.append("Trying to load and parse file: " + file.getName() + "\n");
					try{
						XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(file));
						XSSFSheet sheet = wb.getSheetAt(0);
						
						// The "Workflow DN" header anchors the table; the other headers and the
						// language columns are found relative to it.
						Cell cell = findCell(sheet, "Workflow DN");
						if(cell == null)
							throw new Exception("Invalid Translation Table");
						Point p_start = new Point(cell.getRowIndex(), cell.getColumnIndex());

						// Check also the other fields
						if (!getCell(sheet, p_start.x, p_start.y + 1).getStringCellValue().equalsIgnoreCase("Formularname"))
							throw new Exception("Unvalid Translation Table");
						
						if (!getCell(sheet, p_start.x, p_start.y + 2).getStringCellValue().equalsIgnoreCase("Formtyp"))
							throw new Exception("Unvalid Translation Table");

						if (!getCell(sheet, p_start.x, p_start.y + 3).getStringCellValue().equalsIgnoreCase("Feldname"))
							throw new Exception("Unvalid Translation Table");

						 // Here we must begin with the lang fields
						cell = getCell(sheet, p_start.x, p_start.y + 4);
						// A header of length 2 or 5, such as "de" or "de_CH", counts as a
						// language; other headers are skipped but still advance j. With headers
						// "de", "Note", "fr" this gives langs [de, fr] and langcols [0, 2]. The
						// scan stops at the first empty header.
						ArrayList<String> langs = new ArrayList<String>();
						// the column offset of each language in langs
						ArrayList<Integer> langcols = new ArrayList<Integer>();
						int j = 0;
						while (cell != null & cell.getStringCellValue().length() > 0) {
							String value = cell.getStringCellValue();
							if (value.length() == 2 | value.length() == 5 ) {
								langs.add(value);
								langcols.add(j);
								log.append("Found Lang in Table: " + value + "\n");
							}
							// Labels below are read from the column each language was found in
							cell = getCell(sheet, p_start.x, p_start.y + 4 + ++j);
						}

						// now start with the data rows below the header
						cell = getCell(sheet, p_start.x + 1, p_start.y);
						// k counts data rows below the header; reading stops at the first row
						// whose Workflow DN cell is empty.
						int k = 0;
						String workflowdn = "";
						String formularname = "";
						String formtyp = "";
						String feldname = "";
						while(cell != null & cell.getStringCellValue().length() > 0){
							workflowdn = cell.getStringCellValue();
							formularname = getCell(sheet, p_start.x + 1 + k, p_start.y + 1).getStringCellValue();
							formtyp = getCell(sheet, p_start.x + 1 + k, p_start.y + 2).getStringCellValue();
							feldname = getCell(sheet, p_start.x + 1 + k, p_start.y + 3).getStringCellValue();

							// Try to find the workflow or create it
							Workflow act = null;
							for (Workflow w : td.getWorkflows())
								if (w.getDn().equalsIgnoreCase(workflowdn))
									act = w;
							if(act == null){
								act = new Workflow();
								act.setDn(workflowdn);
								td.getWorkflows().add(act);
							}
							
							// now search the form otherwise to create
							Form tf = null;
							// Form identity is the pair of name and type, so a Request form and a
							// Process form with the same name stay separate.
							for(Form f: act.getForms())
								if(f.getFormname().equalsIgnoreCase(formularname) & f.getType().equalsIgnoreCase(formtyp))
									tf = f;
							if(tf == null){
								tf = new Form();
								tf.setFormname(formularname);
								tf.setType(formtyp);
								act.getForms().add(tf);
							}
							
							// now search for the field otherwise create it
							Field mf = null;
							for(Field f: tf.getFields()){
								if(f.getFieldname().equalsIgnoreCase(feldname))
									mf = f;
							}
							if(mf == null){
								mf = new Field();
								mf.setFieldname(feldname);
								tf.getFields().add(mf);
							}
							
							// now assign the fields values
							int p = 0;
							// Empty label cells are skipped, so they never erase a label set by an
							// earlier row or file; a non-empty one replaces it.
							for(String s: langs){
								String value = getCell(sheet, p_start.x + 1 + k, p_start.y + 4 + langcols.get(p)).getStringCellValue();
								if(value.length() > 0){
									mf.getLabels().put(s, value);
								}
								p++;
							}
							
							cell = getCell(sheet, p_start.x + 1 + ++k, p_start.y);
						}
					}catch (Exception e) {
						// A failure ends only the current file; rows already merged from it stay
						// in td.
						if(ToolBox.COMPILE_WITH_DEBUG)
							e.printStackTrace();
						log.append("Error: " + e.getMessage() + "\n");
					}
				}
			}
		}
		return log.toString();
	}

	/**
	 * Fills the template with td and writes it to outfile; langs fixes both the order of the
	 * language headers and which labels are written beside each field.
	 */
	private String toExcel(String template, String outfile, String langs) {
		try {
			XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(template));
			Calendar c = Calendar.getInstance();
			XSSFSheet sheet = wb.getSheetAt(0);
			
			globalReplace(sheet, c);
			
			Point p_start = new Point();
			// The ###DATA### cell anchors the table: the header overwrites it and the data rows
			// follow directly below.
			Cell cell = findCell(sheet, "###DATA###");
			p_start.x = cell.getRowIndex();
			p_start.y = cell.getColumnIndex();			
			
			CellStyle cs_class = wb.createCellStyle();

			Point p_run = new Point(p_start);
			cs_class.cloneStyleFrom(cell.getCellStyle());

			// First of all the Header
			cell = getCell(sheet, p_run);
			setValue(cell, "Workflow DN");
			cell = getCell(sheet, p_run.x, p_run.y + 1);
			setValue(cell, "Formularname");
			cell = getCell(sheet, p_run.x, p_run.y + 2);
			setValue(cell, "Formtyp");
			cell = getCell(sheet, p_run.x, p_run.y + 3);
			setValue(cell, "Feldname");			
			int o = 0;
			// langs is split on runs of commas, semicolons and spaces, so "de, fr" gives de and fr.
			for(String s: langs.split("[,; ]+")){
				cell = getCell(sheet, p_run.x, p_run.y + 4 + o);
				setValue(cell, s);			
				o++;
			}
			
			// Each Field becomes one row under its form and workflow, so a workflow with two forms
			// of three fields each fills six rows.
			p_run.x++;			
			for(Workflow w: td.getWorkflows()){
				for(Form f: w.getForms()){
					for(Field fi: f.getFields()){
						cell = getCell(sheet, p_run);
						setValue(cell, w.getDn());
						cell = getCell(sheet, p_run.x, p_run.y + 1);
						setValue(cell, f.getFormname());					
						cell = getCell(sheet, p_run.x, p_run.y + 2);
						setValue(cell, f.getType());
						cell = getCell(sheet, p_run.x, p_run.y + 3);
						// In trial mode the field name on even sheet rows is replaced, while the
						// labels on that row are still written.
						if(WfTranslator.isRunningAsTrial() && (p_run.x % 2 == 0))
							setValue(cell, "Trial Version");
						else
							setValue(cell, fi.getFieldname());
						
						int i = 0; 
						// Splitting the same way as the header keeps each label under its language
						// column.
						for(String s: langs.split("[,; ]+")){
							cell = getCell(sheet, p_run.x, p_run.y + 4 + i ); 
							setValue(cell, fi.getLabels().get(s));
							i++;
						}
						p_run.x++;
					}
				}
			}
			
			// The first ten columns from the anchor are auto-sized, with a floor of 1000 in POI's
			// units of 1/256 of a character width.
			for (int i = 0; i < 10; i++){
				sheet.autoSizeColumn(p_start.y + i);
				if (sheet.getColumnWidth(p_start.y + i) < 1000) {
					sheet.setColumnWidth(p_start.y + i, 1000);
				}
			}
			// Recalculates the template's formulas so the saved file carries results for the newly
			// written data.
			XSSFFormulaEvaluator.evaluateAllFormulaCells(wb);
			try {
				// A failed write is returned as an ERROR line rather than thrown.
				FileOutputStream fileout = new FileOutputStream(outfile);
				wb.write(fileout);
				fileout.close();
				return "Excel File Created\n";
			} catch (Exception e) {
				if(ToolBox.COMPILE_WITH_DEBUG)
					e.printStackTrace();
				return "ERROR: " + e.getMessage() + "\n";
			}

		} catch (FileNotFoundException e) {
			if (ToolBox.COMPILE_WITH_DEBUG)
				e.printStackTrace();
			return "ERROR: " + e.getMessage() + "\n";
		} catch (IOException e) {
			if (ToolBox.COMPILE_WITH_DEBUG)
				e.printStackTrace();
			return "ERROR: " + e.getMessage() + "\n";
		}
	}

	/**
	 * Writes labels back per workflow; each form replaces its whole XML attribute, built on the
	 * forms written before it, and an error stops only that workflow.
	 */
	private String toLDAP(LdapDAO dst){
		StringBuilder log = new StringBuilder();
		
		// Each workflow is read fresh from the directory, and its stored attributes are edited in
		// the local attribute set.
		for(Workflow w: td.getWorkflows()){
			try{
				log.append("Loading Workflow " + w.getDn() + "\n");			
				LDAPEntry le = dst.getLDAPEntry(w.getDn());
				LDAPAttributeSet las = le.getAttributeSet();

				// Now looping throug the forms
				for(Form f: w.getForms()){
					String xmldata = "";
					log.append("Loading Form / Type: " + f.getFormname() + "/" + f.getType() + "\n");
					String attrname = "";
					// The form type, ignoring case, selects the attribute that holds that form's
					// XML: Request, Process or Data.
					if(f.getType().equalsIgnoreCase("Request"))
						attrname = "srvprvRequestXML"; 
					else if (f.getType().equalsIgnoreCase("Process"))
						attrname = "srvprvProcessXML";
					else if (f.getType().equalsIgnoreCase("Data"))
						attrname = "XmlData"; 
					else
						log.append("Unable to Find Type: " + f.getType() + "\n");
					xmldata = las.getAttribute(attrname).getStringValue();
					log.append("Updating the XML Document \n");
					xmldata = updateProcessOrRequest(xmldata, f);
					// The next form of the same type builds on this one's labels
					las.remove(attrname);
					las.add(new LDAPAttribute(attrname, xmldata));

					try{
						log.append("Writing new Data to the Workflow\n");
						// A REPLACE writes the full XML value. If it fails, the next form still
						// starts from the updated local copy, so its write also carries this
						// form's labels.
						dst.modify(w.getDn(), new LDAPModification(LDAPModification.REPLACE, new LDAPAttribute(attrname, xmldata)));
					} catch (Exception e) {
						log.append("Error while try to Update LDAP Object\n");
						log.append(e.getMessage() + "\n");
					}
				}	
			} catch (Exception e) {
				log.append("ERROR while load Workflow " + w.getDn() + "\n");
				log.append(e.getMessage() + "\n");
				if(ToolBox.COMPILE_WITH_DEBUG)
					e.printStackTrace();
			}
		}
		return log.toString();
	}
	
	private String fromLDAP(LdapDAO ldapconn, String langs){
		StringBuilder log = new StringBuilder();
		td = new TranslateData();
		
		// Every entry of objectClass srvprvRequest is treated as a workflow.
		ArrayList<String> dns = ldapconn.search("(objectClass=srvprvRequest)", "");

		// Loading the Workflows
		for(int x = 0; x < dns.size(); x++){
			LDAPEntry le = ldapconn.getLDAPEntry(dns.get(x));
			if(le != null){
				Workflow w = new Workflow();
				w.setDn(le.getDN());
				log.append("Parsing Workflow: " + w.getDn() + "\n");

				LDAPAttributeSet las = le.getAttributeSet();
				Iterator allAttributes = las.iterator();
				while (allAttributes.hasNext()){
					LDAPAttribute attribute = (LDAPAttribute) allAttributes.next();
					String attributeName = attribute.getName();

					// Only the three XML attributes yield forms; every other attribute adds an
					// empty list.
					ArrayList<Form> f = null;
					if (attributeName.equalsIgnoreCase("srvprvRequestXML")){
						log.append("Parsing Requests\n");
						f = parseProcessOrRequest(attribute.getStringValue(), langs, "Request");
					}
					else if (attributeName.equalsIgnoreCase("srvprvProcessXML")){
						log.append("Parsing Process\n");
						f = parseProcessOrRequest(attribute.getStringValue(), langs, "Process");
					}
					else if (attributeName.equalsIgnoreCase("XmlData")){
						log.append("Parsing Data\n");						
						f = parseProcessOrRequest(attribute.getStringValue(), langs, "Data");
					}
					if(f == null)
						f = new ArrayList<Form>();
					w.getForms().addAll(f);
				}
				td.getWorkflows().add(w);
			}else{
				log.append("NULL !!!! WTF!!!!\n");
			}
		}
		return log.toString();
	}
	
	/**
	 * Applies every label of the form to the parsed XML and serializes it again. If parsing or
	 * serializing throws, the original text is returned, so the attribute is rewritten unchanged.
	 */
	private String updateProcessOrRequest(String xmldata, Form f){
		try {
			parser = (DOMParser) Class.forName("org.apache.xerces.parsers.DOMParser").newInstance();
			// Do not resolve external entities or DTDs
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.parse(new InputSource(new StringReader(xmldata)));
			doc = parser.getDocument();
			for(Field fi: f.getFields()){
				for(Map.Entry<String, String> fe: fi.getLabels().entrySet()){
					setValue(doc, fe.getValue(), f.getFormname(), fi.getFieldname(), fe.getKey());
				}
			}
			OutputFormat format = new OutputFormat(doc);
			StringWriter stringOut = new StringWriter();
			XMLSerializer serial = new XMLSerializer(stringOut,format);
			serial.serialize(doc);
			
			return stringOut.toString();

		} catch (Exception e) {
			System.err.println( "error: Unable to parse the Document" );
			return xmldata;
		}
	}
	
	/**
	 * Looks for the label in four steps and stops at the first hit. An existing field label gets
	 * new text, and a field without one gets a new display-label; the same two steps then run for
	 * an action of that name. With no match the document is left unchanged. Only the first node in
	 * document order is touched, and errors are swallowed.
	 */
	public static void setValue(Document doc, String value, String form, String field, String lang){
		try{
			// Values are bound as XPath variables instead of being spliced into the expression
			final Map<String, String> vars = new HashMap<String, String>();
			vars.put("form", form);
			vars.put("field", field);
			vars.put("lang", lang);
			XPathVariableResolver resolver = new XPathVariableResolver() {
				// Maps $form, $field and $lang to the values above by their local name.
				public Object resolveVariable(QName name) {
					return vars.get(name.getLocalPart());
				}
			};

			// For form "f1", field "name" and lang "fr", this selects the fr display-label of
			// field name inside form f1.
			String fullxpathstr = "//form[@form-id=$form]/content/field[@name=$field]/display-label[@xml:lang=$lang]";

			XPath xpath = XPathFactory.newInstance().newXPath();
			NamespaceContext context = new NamespaceContextMap();
			xpath.setNamespaceContext(context);
			xpath.setXPathVariableResolver(resolver);

			Node thenode = (Node) xpath.evaluate(fullxpathstr, doc, XPathConstants.NODE);
			if(thenode != null)
				thenode.setTextContent(value);
			else{
				// Here we must create the Element
				fullxpathstr = "//form[@form-id=$form]/content/field[@name=$field]";
				thenode = (Node) xpath.evaluate(fullxpathstr, doc, XPathConstants.NODE);
				if(thenode != null){
					// Create the Node here
					Element childele = doc.createElement("display-label");
					childele.setAttribute("xml:lang", lang);
					childele.setTextContent(value);
					thenode.appendChild(childele);
				}else{
					fullxpathstr = "//form[@form-id=$form]/content/actions/action[@name=$field]/display-label[@xml:lang=$lang]";
					xpath = XPathFactory.newInstance().newXPath();
					xpath.setNamespaceContext(context);
					xpath.setXPathVariableResolver(resolver);
					thenode = (Node) xpath.evaluate(fullxpathstr, doc, XPathConstants.NODE);					
					if(thenode != null)
						thenode.setTextContent(value);
					else{
						fullxpathstr = "//form[@form-id=$form]/content/actions/action[@name=$field]";
						thenode = (Node) xpath.evaluate(fullxpathstr, doc, XPathConstants.NODE);						
						if(thenode != null){
							// Create the Node here
							Element childele = doc.createElement("display-label");
							childele.setAttribute("xml:lang", lang);
							childele.setTextContent(value);
							thenode.appendChild(childele);
						}
					}
				}
			}
		} catch (Exception e) {
			if (ToolBox.COMPILE_WITH_DEBUG) {
				e.printStackTrace();
			}
		}
	}	
	
	/**
	 * Builds one Form per <form> element, typed by the attribute it came from; unparseable XML
	 * gives an empty list.
	 */
	private ArrayList<Form> parseProcessOrRequest(String xmldata, String langs, String type){
		ArrayList<Form> forms = new ArrayList<Form>();
		
		try {
			parser = (DOMParser) Class.forName("org.apache.xerces.parsers.DOMParser").newInstance();
			// Do not resolve external entities or DTDs
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.parse(new InputSource(new StringReader(xmldata)));
			doc = parser.getDocument();
		} catch (Exception e) {
			System.err.println( "error: Unable to parse the Document" );
			return forms;
		}
		
		NodeList elements = doc.getElementsByTagName("form");
		if(elements != null){
			for(int j = 0; j < elements.getLength(); j++){
				Element element = (Element) elements.item(j);
				Form f = new Form();
				f.setFormname(element.getAttribute("form-id"));
				f.setType(type);
				
				// Every descendant field with a non-empty name becomes a Field; unnamed ones are
				// dropped.
				NodeList fields = element.getElementsByTagName("field");
				if(fields != null){
					for(int i = 0; i < fields.getLength(); i++){
						Element field = (Element) fields.item(i);
						Field fi = new Field();
						String fieldname = field.getAttribute("name");
						if(fieldname.length() > 0){
							fi.setFieldname(fieldname);
							NodeList labels = field.getElementsByTagName("display-label");
							for(int k = 0; k < labels.getLength(); k++){
								Element label = (Element) labels.item(k);
								// The test is a substring search in the raw langs text. With
								// "de,fr" both de and fr pass, and so does a label without
								// xml:lang, whose empty attribute value is found at index 0.
								if(langs.indexOf(label.getAttribute("xml:lang")) > -1)
									fi.getLabels().put(label.getAttribute("xml:lang"), label.getTextContent());
							}
							f.getFields().add(fi);
						}
					}
				}
				
				// Actions
				NodeList actions = element.getElementsByTagName("action");
				// Named actions are stored as Fields too, so they share rows with fields in the
				// sheet, and setValue reaches them through its action fallback.
				if(actions != null){
					for(int i = 0; i < actions.getLength(); i++){
						Element action = (Element) actions.item(i);
						Field fi = new Field();
						String actionname = action.getAttribute("name");
						if(actionname.length() > 0){
							fi.setFieldname(actionname);
							NodeList labels = action.getElementsByTagName("display-label");
							for(int k = 0; k < labels.getLength(); k++){
								Element label = (Element) labels.item(k);
								if(langs.indexOf(label.getAttribute("xml:lang")) > -1)
									fi.getLabels().put(label.getAttribute("xml:lang"), label.getTextContent());
							}
							f.getFields().add(fi);
						}
					}
				}
				
				forms.add(f);
			}
		}
				
		return forms;
	}

}

/*
 * Turns one workflow definition, given as header strings plus three XML documents, into string
 * tables and lists that a documentation generator can print. The constructor stores the raw values
 * and then runs five private builders in a fixed order. getRequest and getProcess parse the
 * request-form and approval-form XML into field and data-item tables. getXMLDatas parses the flow
 * XML into one small table per activity plus a list of links. getTitle and getInfos fill the
 * header and summary tables from the stored strings. All three parsers share the parser and doc
 * fields, so each builder finishes reading its document before the next one replaces it.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.driverdocu.gendocu.workflow;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Every table built here puts row labels and values in fixed columns, so a renderer can walk rows
 * without knowing which XML produced them.
 */
public class Workflow {
	public String Kategorie;
	public String Flow;
	public String Grant;
	public String Description;
	public String Name;
	public String Revoke;
	public String Status;
	private String Process;
	private String Request;
	private String XMLData;
	public String LocalizedDescription;
	public String cn;
	/**
	 * Summary table of six rows and three columns: column 0 holds a heading only in row 0, column
	 * 1 the label, column 2 the value; filled by getInfos.
	 */
	public String[][] infos =new String[6][3];
	/**
	 * Replaced by a fresh parser in each of the three parse methods, so it only ever holds the
	 * parser of the latest document read.
	 */
	private DOMParser parser=null;

	/**
	 * Current DOM tree; getRequest, getProcess and getXMLDatas each overwrite it, which is why
	 * each one must finish its reading before the next parse runs.
	 */
	private Document doc;
	/**
	 * Text of every script element in the request XML, each piece preceded by a space, two
	 * newlines and a space; starts empty.
	 */
	public String Javascripts;
	/**
	 * Request form table with eight columns: row 0 is the title, row 1 the column headers, data
	 * rows start at index 2; requestFieldsOffset counts the data rows actually filled.
	 */
	public String[][] requestFields;
	public int requestFieldsOffset;
	/**
	 * Request data items with five columns and the same title, header, data row layout;
	 * requestDataItemsOffset counts filled rows.
	 */
	public String[][] requestDataItems;
	public int requestDataItemsOffset;
	/**
	 * Approval form table, laid out like requestFields, built from the Process XML.
	 */
	public String[][] approvalFields;
	public int approvalFieldsOffset;
	/**
	 * Approval data items with six columns, the extra column 0 holding the activity-id of each
	 * item's parent element.
	 */
	public String[][] approvalDataItems;
	public int approvalDataItemsOffset;
	/**
	 * Each entry is a String[][] with three columns: column 0 carries the activity type only in
	 * row 0, column 1 the row label, column 2 the value.
	 */
	public ArrayList<Object> activities;
	/**
	 * Each entry is a String[3] of source, target and type, taken from link elements directly
	 * under a process element.
	 */
	public ArrayList<Object> links;

	public String[] title = new String[4]; // 0 = header // 1 = header tboxstring // 2 = date // 3 = cn


	/**
	 * Stores the raw inputs, then builds every table; if any of the three XML strings fails to
	 * parse, an IllegalArgumentException leaves the constructor and no object is returned.
	 */
	public Workflow(String cn, String Category, String Flow, String Grant,
					String LDescrs, String LNames, String Description, String Revoke,
					String Status, String Process, String Request, String XMLData) {

		this.Kategorie=Category;
		this.Flow=Flow;
		this.Grant=Grant;
		this.Description=Description;
		// Name and LocalizedDescription have to be set here, before the builders run, because
		// getTitle reads Name and getInfos reads LocalizedDescription.
		this.Name=getLocalized(LNames);
		this.LocalizedDescription=getLocalized(LDescrs);
		this.Revoke=Revoke;
		this.Status=Status;
		this.Process=Process;
		this.Request=Request;
		this.XMLData=XMLData;
		this.cn=cn;

		// Order matters only through the shared doc field: each parse method reads its own tree
		// completely before returning, and getTitle and getInfos parse nothing.
		getRequest();
		getProcess();
		getXMLDatas();
		getTitle();
		getInfos();
	}

	/**
	 * Fills the four header cells named in the comment on the title field; the date is the moment
	 * of construction, not a value taken from the workflow.
	 */
	private void getTitle() {

		title[0] = "Workflow: " + this.Name;
		Date dt = new Date();
		// Day, month and year separated by slashes, followed by the hour on a 24-hour clock and
		// the minutes.
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		title[2] = df.format(dt);
		// Asks the DataAccessObject singleton for the SERVERNAME setting and appends the ToolBox
		// version constant.
		title[1] = "ToolBox - "+ DataAccessObject.getInstance().getSetting("SERVERNAME") + " " + ToolBox.VERSION;
		title[3] = cn;
	}

	/**
	 * Parses XMLData and turns each known activity element into a label/value table appended to
	 * activities, then collects the links. Activity types are scanned in a fixed order, so the
	 * list groups all entries of one type together in that order rather than following the
	 * document order of the flow.
	 */
	private void getXMLDatas() {
		try {
		  // The parser class is loaded by name and instantiated reflectively, so a missing Xerces
		  // class surfaces here as an exception and is reported as a parse failure.
		  parser = (DOMParser) Class.forName("org.apache.xerces.parsers.DOMParser").newInstance();
		  // no external entities or DTDs are resolved
		  parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		  parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		  parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		  // The XML arrives as a string and is read through a StringReader; it is not a file or
		  // URL.
		  parser.parse(new InputSource(new StringReader(this.XMLData)));
		  doc=parser.getDocument();
		} catch (Exception e)  {
		  System.err.println("error: Unable to parse the Document");
		  // the tables are not built from another document
		  throw new IllegalArgumentException("Unable to parse the XMLData XML", e);
		}

		// Both lists are recreated here, so they only ever hold the entries from this one parse.
		activities= new ArrayList<Object>();
		links = new ArrayList<Object>();

		// Unlike the later activity types, start-activity elements are taken at any depth, with no
		// check that the parent is a process element.
		NodeList elements = doc.getElementsByTagName("start-activity");
		if (elements != null) {
			String[][] act;
			for (int j=0;j<elements.getLength();j++) {
				 // Two rows: the activity id and the label. The label cell stays null when no
				 // display-name has lang en or de.
				 act= new String[2][3];
				 act[0][0]="Go";
				 act[1][0]="";
				 act[0][1]="ID:";
				 act[1][1]="Label:";

				 Element element = (Element) elements.item(j);
				 act[0][2]=element.getAttribute("activity-id");

				 // getElementsByTagName searches all descendants, not just direct children, so
				 // display-names nested deeper inside the activity are also seen.
				 NodeList labels = element.getElementsByTagName("display-name");
				 if (labels!= null) {
					 for (int i=0;i<labels.getLength();i++) {
					  Element label = (Element) labels.item(i);
					  // Two passes: the en pass runs first and the de pass second, so a German
					  // label overwrites an English one. Example: with en "Approve" and de
					  // "Genehmigen" the cell ends as "Genehmigen"; within one language the last
					  // match wins.
					  if (label.getAttribute("xml:lang").equalsIgnoreCase("en")) {
							 act[1][2]=label.getTextContent();
						 }
					 }
					 for (int i=0;i<labels.getLength();i++) {
					  Element label = (Element) labels.item(i);
					  if (label.getAttribute("xml:lang").equalsIgnoreCase("de")) {
							 act[1][2]=label.getTextContent();
						 }
					 }
				 }
				 activities.add(act);
			}
		}

		// Approval steps. Only user-activity elements whose direct parent is named process are
		// documented, so ones nested elsewhere are skipped.
		elements = doc.getElementsByTagName("user-activity");
		if (elements != null) {
			String[][] act;
			for (int j=0;j<elements.getLength();j++) {
				 Element element = (Element) elements.item(j);
				 // Parent names are compared without regard to case throughout this method.
				 if (element.getParentNode().getNodeName().equalsIgnoreCase("process") ) {
					 // Eight rows; rows 4 to 7 start as empty strings and are then appended to, so
					 // those cells are never null, while row 1 can stay null.
					 act= new String[8][3];
					 act[0][0]="Aproval";
					 act[1][0]="";
					 act[2][0]="";
					 act[3][0]="";
					 act[4][0]="";
					 act[5][0]="";
					 act[6][0]="";
					 act[7][0]="";
					 act[0][1]="ID:";
					 act[1][1]="Name:";
					 act[2][1]="Timeout:";
					 act[3][1]="on Timeout:";
					 act[4][1]="Addressee:";
					 act[5][1]="Notify:";
					 act[6][1]="Retry:";
					 act[7][1]="Reminder:";


					 act[0][2]=element.getAttribute("activity-id");
					 act[2][2]=element.getAttribute("timeout");
					 act[3][2]=element.getAttribute("ontimeout");
					 NodeList labels = element.getElementsByTagName("display-name");
					 if (labels!= null) {
						 for (int i=0;i<labels.getLength();i++) {
						  Element label = (Element) labels.item(i);
						  if (label.getAttribute("xml:lang").equalsIgnoreCase("en")) {
								 act[1][2]=label.getTextContent();
							 }
						 }
						 for (int i=0;i<labels.getLength();i++) {
						  Element label = (Element) labels.item(i);
						  if (label.getAttribute("xml:lang").equalsIgnoreCase("de")) {
								 act[1][2]=label.getTextContent();
							 }
						 }
					 }

					 // Only addressee elements directly under the user-activity are used;
					 // addressees inside a retry are read again below into the Retry row. Each
					 // text is trimmed and followed by a space, so two addressees give "a b ".
					 act[4][2]="";
					 NodeList addressee = element.getElementsByTagName("addressee");
					 if (addressee!= null) {
						 for (int i=0;i<addressee.getLength();i++) {
						  Element addr = (Element) addressee.item(i);
						  if (addr.getParentNode().getNodeName().equalsIgnoreCase("user-activity") ) {
								 act[4][2]=act[4][2]+addr.getTextContent().trim()+" ";
							 }
						 }
					 }

					 act[5][2]="";
					 NodeList notify = element.getElementsByTagName("notify");
					 if (notify!= null) {
						 for (int i=0;i<notify.getLength();i++) {
						  Element notf = (Element) notify.item(i);
						  if (notf.getParentNode().getNodeName().equalsIgnoreCase("user-activity") ) {
								 // Only the template attribute of direct notify children is kept,
								 // each followed by a space; a notify without that attribute adds
								 // just the space.
								 act[5][2]=act[5][2]+ notf.getAttribute("template")+" ";
							 }
						 }
					 }

					 // Retry row: for every direct retry child, attempts, interval, the retry's
					 // addressees and the reminders found under retry elements are appended, each
					 // on its own line when present.
					 act[6][2]="";

					 NodeList retry = element.getElementsByTagName("retry");
					 if (retry!= null) {
						 for (int i=0;i<retry.getLength();i++) {
						  Element retr = (Element) retry.item(i);
						  if (retr.getParentNode().getNodeName().equalsIgnoreCase("user-activity") ) {
							  	String t1="";
							  	String t2="";
						  		// Addressee texts inside the retry are joined with no separator
						  		// and not trimmed, unlike the Addressee row above.
						  		NodeList nlt1 = retr.getElementsByTagName("addressee");

						  		for (int k=0; k<nlt1.getLength();k++) {
									  Element label = (Element) nlt1.item(k);

										 t1=t1+label.getTextContent();

								}

						  		// This search runs over the whole user-activity, not just the
						  		// current retry, and keeps every reminder whose parent is named
						  		// retry; each contributes three indented lines.
						  		NodeList nlt2 = element.getElementsByTagName("reminder");

						  		for (int k=0; k<nlt2.getLength();k++) {
									  Element label = (Element) nlt2.item(k);
									  if (label.getParentNode().getNodeName().equalsIgnoreCase("retry") ) {
											 t2=t2+ "\n   Interval: " +label.getAttribute("interval")+
											 	    "\n   Start: " + label.getAttribute("start")+
											 	    "\n   Template: " +label.getAttribute("template");
										 }
								}

						  		// getAttribute returns an empty string for a missing attribute, so
						  		// the length check is what actually drops absent values.
						  		if (retr.getAttribute("attempts")!=null && retr.getAttribute("attempts").length()>0) {
						  			act[6][2]=act[6][2]+"Attempts: "+retr.getAttribute("attempts")+"\n";
						  		}

						  		if (retr.getAttribute("interval")!=null && retr.getAttribute("interval").length()>0) {
						  			act[6][2]=act[6][2]+"Interval: "+retr.getAttribute("interval")+"\n";
						  		}

						  		if (t1.length()>0) {
						  			act[6][2]=act[6][2]+"Addressee: "+t1+"\n";
						  		}

						  		if (t2.length()>0) {
						  			act[6][2]=act[6][2]+"Reminder: "+t2;
						  		}
							 }
						 }
					 }

					 // Reminders directly under the user-activity. Several of them are
					 // concatenated with no separator between one reminder's Template line and the
					 // next one's Interval.
					 act[7][2]="";
					 NodeList reminder = element.getElementsByTagName("reminder");
					 if (reminder!= null) {
						 for (int i=0;i<reminder.getLength();i++) {
						  Element rem = (Element) reminder.item(i);
						  if (rem.getParentNode().getNodeName().equalsIgnoreCase("user-activity") ) {
							  	act[7][2]=act[7][2]+"Interval: "+rem.getAttribute("interval")+
							  						"\nStart: "+rem.getAttribute("start")+
							  						"\nTemplate: "+rem.getAttribute("template");
						  }
					 }
				  }
				 activities.add(act);
				}
			}
		}

		// Log steps: five rows. Author, message and comment collect the text of all matching
		// descendants, each followed by a space.
		elements = doc.getElementsByTagName("log-activity");
		if (elements != null) {
			String[][] act;
			for (int j=0;j<elements.getLength();j++) {
				 Element element = (Element) elements.item(j);
				 if (element.getParentNode().getNodeName().equalsIgnoreCase("process") ) {
					 act= new String[5][3];
					 act[0][0]="Log";
					 act[1][0]="";
					 act[2][0]="";
					 act[3][0]="";
					 act[4][0]="";
					 act[0][1]="ID:";
					 act[1][1]="Name:";
					 act[2][1]="Author:";
					 act[3][1]="Message:";
					 act[4][1]="Comment:";

					 act[0][2]=element.getAttribute("activity-id");

					 NodeList labels = element.getElementsByTagName("display-name");
					 if (labels!= null) {
						 for (int i=0;i<labels.getLength();i++) {
						  Element label = (Element) labels.item(i);
						  if (label.getAttribute("xml:lang").equalsIgnoreCase("en")) {
								 act[1][2]=label.getTextContent();
							 }
						 }
						 for (int i=0;i<labels.getLength();i++) {
						  Element label = (Element) labels.item(i);
						  if (label.getAttribute("xml:lang").equalsIgnoreCase("de")) {
							  	 act[1][2]=label.getTextContent();
							 }
						 }
					 }

					 act[2][2]="";
					 // The labels variable is reused for each child tag; an absent tag leaves the
					 // cell as an empty string.
					 labels = element.getElementsByTagName("author");
					 if (labels!= null) {
						 for (int i=0;i<labels.getLength();i++) {
						  Element label = (Element) labels.item(i);
						  act[2][2]=act[2][2]+label.getTextContent()+" ";
						 }
					 }

					 act[3][2]="";
					 labels = element.getElementsByTagName("message");
					 if (labels!= null) {
						 for (int i=0;i<labels.getLength();i++) {
						  Element label = (Element) labels.item(i);
						  act[3][2]=act[3][2]+label.getTextContent()+" ";
						 }
					 }

					 act[4][2]="";
					 labels = element.getElementsByTagName("comment");
					 if (labels!= null) {
						 for (int i=0;i<labels.getLength();i++) {
						  Element label = (Element) labels.item(i);
						  act[4][2]=act[4][2]+label.getTextContent()+" ";
						 }
					 }
				 	activities.add(act);
				}
			}
		}

		// Condition steps: the Expression row joins the text of every expression descendant, each
		// followed by a space.
		elements = doc.getElementsByTagName("condition-activity");
		if (elements != null) {
			String[][] act;
			for (int j=0;j<elements.getLength();j++) {
				 Element element = (Element) elements.item(j);
				 if (element.getParentNode().getNodeName().equalsIgnoreCase("process") ) {
					 act= new String[3][3];
					 act[0][0]="Condition";
					 act[1][0]="";
					 act[2][0]="";
					 act[0][1]="ID:";
					 act[1][1]="Name:";
					 act[2][1]="Expression:";

					 act[0][2]=element.getAttribute("activity-id");

					 NodeList labels = element.getElementsByTagName("display-name");
					 if (labels!= null) {
						 for (int i=0;i<labels.getLength();i++) {
						  Element label = (Element) labels.item(i);
						  if (label.getAttribute("xml:lang").equalsIgnoreCase("en")) {
								 act[1][2]=label.getTextContent();
							 }
						 }
						 for (int i=0;i<labels.getLength();i++) {
						  Element label = (Element) labels.item(i);
						  if (label.getAttribute("xml:lang").equalsIgnoreCase("de")) {
							  	 act[1][2]=label.getTextContent();
							 }
						 }
					 }

					 act[2][2]="";
					 labels = element.getElementsByTagName("expression");
					 if (labels!= null) {
						 for (int i=0;i<labels.getLength();i++) {
						  Element label = (Element) labels.item(i);
						  act[2][2]=act[2][2]+label.getTextContent()+" ";
						 }
					 }
				 	activities.add(act);
				}
			}
		}

		// Mapping steps carry only an id and a label.
		elements = doc.getElementsByTagName("mapping-activity");
		if (elements != null) {
			String[][] act;
			for (int j=0;j<elements.getLength();j++) {
				 Element element = (Element) elements.item(j);
				 if (element.getParentNode().getNodeName().equalsIgnoreCase("process") ) {
					 act= new String[2][3];
					 act[0][0]="Map";
					 act[1][0]="";
					 act[0][1]="ID:";
					 act[1][1]="Name:";

					 act[0][2]=element.getAttribute("activity-id");

					 NodeList labels = element.getElementsByTagName("display-name");
					 if (labels!= null) {
						 for (int i=0;i<labels.getLength();i++) {
						  Element label = (Element) labels.item(i);
						  if (label.getAttribute("xml:lang").equalsIgnoreCase("en")) {
								 act[1][2]=label.getTextContent();
							 }
						 }
						 for (int i=0;i<labels.getLength();i++) {
						  Element label = (Element) labels.item(i);
						  if (label.getAttribute("xml:lang").equalsIgnoreCase("de")) {
							  	 act[1][2]=label.getTextContent();
							 }
						 }
					 }
				 	activities.add(act);
				}
			}
		}

		// Branch steps carry only an id and a label, like mapping steps.
		elements = doc.getElementsByTagName("branch-activity");
		if (elements != null) {
			String[][] act;
			for (int j=0;j<elements.getLength();j++) {
				 Element element = (Element) elements.item(j);
				 if (element.getParentNode().getNodeName().equalsIgnoreCase("process") ) {
					 act= new String[2][3];
					 act[0][0]="Branch";
					 act[1][0]="";
					 act[0][1]="ID:";
					 act[1][1]="Name:";

					 act[0][2]=element.getAttribute("activity-id");

					 NodeList labels = element.getElementsByTagName("display-name");
					 if (labels!= null) {
						 for (int i=0;i<labels.getLength();i++) {
						  Element label = (Element) labels.item(i);
						  if (label.getAttribute("xml:lang").equalsIgnoreCase("en")) {
								 act[1][2]=label.getTextContent();
							 }
						 }
						 for (int i=0;i<labels.getLength();i++) {
						  Element label = (Element) labels.item(i);
						  if (label.getAttribute("xml:lang").equalsIgnoreCase("de")) {
							  	 act[1][2]=label.getTextContent();
							 }
						 }
					 }
				 	activities.add(act);
			  	}
		  	}
	  	}

		// Merge steps carry only an id and a label.
		elements = doc.getElementsByTagName("merge-activity");
		if (elements != null) {
			String[][] act;
			for (int j=0;j<elements.getLength();j++) {
				 Element element = (Element) elements.item(j);
				 if (element.getParentNode().getNodeName().equalsIgnoreCase("process") ) {
					 act= new String[2][3];
					 act[0][0]="Merge";
					 act[1][0]="";
					 act[0][1]="ID:";
					 act[1][1]="Name:";

					 act[0][2]=element.getAttribute("activity-id");

					 NodeList labels = element.getElementsByTagName("display-name");
					 if (labels!= null) {
						 for (int i=0;i<labels.getLength();i++) {
						  Element label = (Element) labels.item(i);
						  if (label.getAttribute("xml:lang").equalsIgnoreCase("en")) {
								 act[1][2]=label.getTextContent();
							 }
						 }
						 for (int i=0;i<labels.getLength();i++) {
						  Element label = (Element) labels.item(i);
						  if (label.getAttribute("xml:lang").equalsIgnoreCase("de")) {
							  	 act[1][2]=label.getTextContent();
							 }
						 }
					 }
				 	activities.add(act);
				}
			}
		}

		// Notification steps: the Template row lists the template attribute of every notify
		// descendant.
		elements = doc.getElementsByTagName("notification-activity");
		if (elements != null) {
			String[][] act;
			for (int j=0;j<elements.getLength();j++) {
				 Element element = (Element) elements.item(j);
				 if (element.getParentNode().getNodeName().equalsIgnoreCase("process") ) {
					 act= new String[3][3];
					 act[0][0]="Notify";
					 act[1][0]="";
					 act[2][0]="";
					 act[0][1]="ID:";
					 act[1][1]="Name:";
					 act[2][1]="Template:";

					 act[0][2]=element.getAttribute("activity-id");

					 NodeList labels = element.getElementsByTagName("display-name");
					 if (labels!= null) {
						 for (int i=0;i<labels.getLength();i++) {
						  Element label = (Element) labels.item(i);
						  if (label.getAttribute("xml:lang").equalsIgnoreCase("en")) {
								 act[1][2]=label.getTextContent();
							 }
						 }
						 for (int i=0;i<labels.getLength();i++) {
						  Element label = (Element) labels.item(i);
						  if (label.getAttribute("xml:lang").equalsIgnoreCase("de")) {
							  	 act[1][2]=label.getTextContent();
							 }
						 }
					 }

					 act[2][2]="";
					 // Here notify elements are taken at any depth, with no parent check, unlike
					 // in the approval step.
					 labels = element.getElementsByTagName("notify");
					 if (labels!= null) {
						 for (int i=0;i<labels.getLength();i++) {
						  Element label = (Element) labels.item(i);
						  act[2][2]=act[2][2]+label.getAttribute("template")+" ";
						 }
					 }
				 	activities.add(act);
				}
			}
		}

		// Provisioning steps: after the label, four rows are copied directly from attributes of
		// the activity element.
		elements = doc.getElementsByTagName("provision-activity");
		if (elements != null) {
			String[][] act;
			for (int j=0;j<elements.getLength();j++) {
				 Element element = (Element) elements.item(j);
				 if (element.getParentNode().getNodeName().equalsIgnoreCase("process") ) {
					 act= new String[6][3];
					 act[0][0]="Provisioning";
					 act[1][0]="";
					 act[2][0]="";
					 act[3][0]="";
					 act[4][0]="";
					 act[5][0]="";

					 act[0][1]="ID:";
					 act[1][1]="Name:";
					 act[2][1]="Category:";
					 act[3][1]="Type:";
					 act[4][1]="Operation:";
					 act[5][1]="Delete:";

					 act[0][2]=element.getAttribute("activity-id");
					 NodeList labels = element.getElementsByTagName("display-name");
					 if (labels!= null) {
						 for (int i=0;i<labels.getLength();i++) {
							 Element label = (Element) labels.item(i);
							 if (label.getAttribute("xml:lang").equalsIgnoreCase("en")) {
								 act[1][2]=label.getTextContent();
							 }
						 }
						 for (int i=0;i<labels.getLength();i++) {
							 Element label = (Element) labels.item(i);
							 if (label.getAttribute("xml:lang").equalsIgnoreCase("de")) {
							  	 act[1][2]=label.getTextContent();
							 }
						 }
					 }
					 // Each missing attribute yields an empty string, not null.
					 act[2][2]=element.getAttribute("category");
					 act[3][2]=element.getAttribute("entity-type");
					 act[4][2]=element.getAttribute("operation");
					 act[5][2]=element.getAttribute("deleteobject");
				 	activities.add(act);
				}
			}
		}

		// Role request steps: thirteen rows. The SOD Override row comes from an attribute, and
		// every other value row joins the text of matching descendant elements.
		elements = doc.getElementsByTagName("role-request-activity");
		if (elements != null) {
			String[][] act;
			for (int j=0;j<elements.getLength();j++) {
				 Element element = (Element) elements.item(j);
				 if (element.getParentNode().getNodeName().equalsIgnoreCase("process") ) {
					 act= new String[13][3];
					 act[0][0]="Role Request";
					 act[1][0]="";
					 act[2][0]="";
					 act[3][0]="";
					 act[4][0]="";
					 act[5][0]="";
					 act[6][0]="";
					 act[7][0]="";
					 act[8][0]="";
					 act[9][0]="";
					 act[10][0]="";
					 act[11][0]="";
					 act[12][0]="";

					 act[0][1]="ID:";
					 act[1][1]="Name:";
					 act[2][1]="Roles:";
					 act[3][1]="Targets:";
					 act[4][1]="Target-Type:";
					 act[5][1]="Action:";

					 act[6][1]="Start Date:";
					 act[7][1]="Stop Date:";
					 act[8][1]="Request:";
					 act[9][1]="Correlation:";
					 act[10][1]="SOD Override:";
					 act[11][1]="SOD Justification:";
					 act[12][1]="SOD Overrides:";

					 act[0][2]=element.getAttribute("activity-id");
					 // Unlike most activity types, the label is preset to an empty string, so it
					 // is never null even without an en or de display-name.
					 act[1][2]="";
					 NodeList labels = element.getElementsByTagName("display-name");
					 if (labels!= null) {
						 for (int i=0;i<labels.getLength();i++) {
							 Element label = (Element) labels.item(i);
							 if (label.getAttribute("xml:lang").equalsIgnoreCase("en")) {
								 act[1][2]=label.getTextContent();
							 }
						 }
						 for (int i=0;i<labels.getLength();i++) {
							 Element label = (Element) labels.item(i);
							 if (label.getAttribute("xml:lang").equalsIgnoreCase("de")) {
							  	 act[1][2]=label.getTextContent();
							 }
						 }
					 }
					 // The override flag is an attribute of the activity, while the justification
					 // and the override list further down are child elements.
					 act[10][2]=element.getAttribute("sod-override-request");
					 act[2][2]="";
					 // Several roles elements produce their texts in document order, each followed
					 // by a space.
					 labels = element.getElementsByTagName("roles");
					 if (labels!= null) {
						 for (int i=0;i<labels.getLength();i++) {
						  Element label = (Element) labels.item(i);
						  act[2][2]=act[2][2]+label.getTextContent()+" ";
						 }
					 }
					 act[3][2]="";
					 labels = element.getElementsByTagName("targets");
					 if (labels!= null) {
						 for (int i=0;i<labels.getLength();i++) {
						  Element label = (Element) labels.item(i);
						  act[3][2]=act[3][2]+label.getTextContent()+" ";
						 }
					 }
					 act[4][2]="";
					 labels = element.getElementsByTagName("target-type");
					 if (labels!= null) {
						 for (int i=0;i<labels.getLength();i++) {
						  Element label = (Element) labels.item(i);
						  act[4][2]=act[4][2]+label.getTextContent()+" ";
						 }
					 }
					 act[5][2]="";
					 labels = element.getElementsByTagName("action");
					 if (labels!= null) {
						 for (int i=0;i<labels.getLength();i++) {
						  Element label = (Element) labels.item(i);
						  act[5][2]=act[5][2]+label.getTextContent()+" ";
						 }
					 }

					 act[6][2]="";
					 labels = element.getElementsByTagName("effective-date");
					 if (labels!= null) {
						 for (int i=0;i<labels.getLength();i++) {
						  Element label = (Element) labels.item(i);
						  act[6][2]=act[6][2]+label.getTextContent()+" ";
						 }
					 }

					 act[7][2]="";
					 labels = element.getElementsByTagName("expiration-date");
					 if (labels!= null) {
						 for (int i=0;i<labels.getLength();i++) {
						  Element label = (Element) labels.item(i);
						  act[7][2]=act[7][2]+label.getTextContent()+" ";
						 }
					 }
					 act[8][2]="";
					 labels = element.getElementsByTagName("request-description");
					 if (labels!= null) {
						 for (int i=0;i<labels.getLength();i++) {
						  Element label = (Element) labels.item(i);
						  act[8][2]=act[8][2]+label.getTextContent()+" ";
						 }
					 }
					 act[9][2]="";
					 labels = element.getElementsByTagName("correlation-id");
					 if (labels!= null) {
						 for (int i=0;i<labels.getLength();i++) {
						  Element label = (Element) labels.item(i);
						  act[9][2]=act[9][2]+label.getTextContent()+" ";
						 }
					 }

					 act[11][2]="";
					 labels = element.getElementsByTagName("sod-override-justification");
					 if (labels!= null) {
						 for (int i=0;i<labels.getLength();i++) {
						  Element label = (Element) labels.item(i);
						  act[11][2]=act[11][2]+label.getTextContent()+" ";
						 }
					 }

					 act[12][2]="";
					 labels = element.getElementsByTagName("sod-overrides");
					 if (labels!= null) {
						 for (int i=0;i<labels.getLength();i++) {
						  Element label = (Element) labels.item(i);
						  act[12][2]=act[12][2]+label.getTextContent()+" ";
						 }
					 }
				 	activities.add(act);
				}
			}
		}

		// Resource bind steps: id, label and the action attribute.
		elements = doc.getElementsByTagName("bind-resource-status-activity");
		if (elements != null) {
			String[][] act;
			for (int j=0;j<elements.getLength();j++) {
				 Element element = (Element) elements.item(j);
				 if (element.getParentNode().getNodeName().equalsIgnoreCase("process") ) {
					 act= new String[3][3];
					 act[0][0]="Ressource Bind";
					 act[1][0]="";
					 act[2][0]="";
					 act[0][1]="ID:";
					 act[1][1]="Name:";
					 act[2][1]="Action:";

					 act[0][2]=element.getAttribute("activity-id");
					 // Preset to an empty string, like the role request label.
					 act[1][2]="";
					 NodeList labels = element.getElementsByTagName("display-name");
					 if (labels!= null) {
						 for (int i=0;i<labels.getLength();i++) {
							 Element label = (Element) labels.item(i);
							 if (label.getAttribute("xml:lang").equalsIgnoreCase("en")) {
								 act[1][2]=label.getTextContent();
							 }
						 }
						 for (int i=0;i<labels.getLength();i++) {
							 Element label = (Element) labels.item(i);
							 if (label.getAttribute("xml:lang").equalsIgnoreCase("de")) {
							  	 act[1][2]=label.getTextContent();
							 }
						 }
					 }
					 act[2][2]=element.getAttribute("action");
				 	activities.add(act);
				}
			}
		}

		// Role bind steps have the same three-row layout as resource bind steps.
		elements = doc.getElementsByTagName("bind-role-activity");
		if (elements != null) {
			String[][] act;
			for (int j=0;j<elements.getLength();j++) {
				 Element element = (Element) elements.item(j);
				 if (element.getParentNode().getNodeName().equalsIgnoreCase("process") ) {
					 act= new String[3][3];
					 act[0][0]="Role Bind";
					 act[1][0]="";
					 act[2][0]="";
					 act[0][1]="ID:";
					 act[1][1]="Name:";
					 act[2][1]="Action:";

					 act[0][2]=element.getAttribute("activity-id");
					 act[1][2]="";
					 NodeList labels = element.getElementsByTagName("display-name");
					 if (labels!= null) {
						 for (int i=0;i<labels.getLength();i++) {
							 Element label = (Element) labels.item(i);
							 if (label.getAttribute("xml:lang").equalsIgnoreCase("en")) {
								 act[1][2]=label.getTextContent();
							 }
						 }
						 for (int i=0;i<labels.getLength();i++) {
							 Element label = (Element) labels.item(i);
							 if (label.getAttribute("xml:lang").equalsIgnoreCase("de")) {
							  	 act[1][2]=label.getTextContent();
							 }
						 }
					 }
					 act[2][2]=element.getAttribute("action");
				 	activities.add(act);
				}
			}
		}

		// Finish steps: the Notify row is the setnotify attribute, and the Template row lists the
		// templates of all notify descendants.
		elements = doc.getElementsByTagName("finish-activity");
		if (elements != null) {
			String[][] act;
			for (int j=0;j<elements.getLength();j++) {
				 Element element = (Element) elements.item(j);
				 if (element.getParentNode().getNodeName().equalsIgnoreCase("process") ) {
					 act= new String[4][3];
					 act[0][0]="Finish";
					 act[1][0]="";
					 act[2][0]="";
					 act[3][0]="";

					 act[0][1]="ID:";
					 act[1][1]="Name:";
					 act[2][1]="Notify:";
					 act[3][1]="Template:";

					 act[0][2]=element.getAttribute("activity-id");

					 NodeList labels = element.getElementsByTagName("display-name");
					 if (labels!= null) {
						 for (int i=0;i<labels.getLength();i++) {
							 Element label = (Element) labels.item(i);
							 if (label.getAttribute("xml:lang").equalsIgnoreCase("en")) {
								 act[1][2]=label.getTextContent();
							 }
						 }
						 for (int i=0;i<labels.getLength();i++) {
							 Element label = (Element) labels.item(i);
							 if (label.getAttribute("xml:lang").equalsIgnoreCase("de")) {
							  	 act[1][2]=label.getTextContent();
							 }
						 }
					 }
					 act[2][2]=element.getAttribute("setnotify");

					 act[3][2]="";
					 labels = element.getElementsByTagName("notify");
					 if (labels!= null) {
						 for (int i=0;i<labels.getLength();i++) {
						  Element label = (Element) labels.item(i);
						  act[3][2]=act[3][2]+label.getAttribute("template")+" ";
						 }
					 }
				 	activities.add(act);
				}
			}
		}

		// Links: only link elements directly under process are kept; each yields source, target
		// and type, with empty strings for missing attributes.
		elements = doc.getElementsByTagName("link");
		if (elements != null) {
			String[] link;
			for (int j=0;j<elements.getLength();j++) {
				 // A new array is created for every link element, including ones skipped by the
				 // parent check, so no entry in links is ever shared.
				 link= new String[3];
				 Element element = (Element) elements.item(j);
				 if (element.getParentNode().getNodeName().equalsIgnoreCase("process") ) {
					 link[0]=element.getAttribute("source");
					 link[1]=element.getAttribute("target");
					 link[2]=element.getAttribute("type");
				 	links.add(link);
				}
			}
		}
	}

	/**
	 * Parses the Process XML and fills approvalFields and approvalDataItems; the steps mirror
	 * getRequest apart from the extra parent column in the data-item table.
	 */
	private void getProcess() {
		try {
		  parser = (DOMParser) Class.forName("org.apache.xerces.parsers.DOMParser").newInstance();
		  // no external entities or DTDs are resolved
		  parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		  parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		  parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		  // A parse failure ends construction with an IllegalArgumentException that wraps the
		  // parser exception.
		  parser.parse(new InputSource(new StringReader(this.Process)));
		  doc=parser.getDocument();
		} catch (Exception e)  {
		  System.err.println("error: Unable to parse the Document");
		  // the tables are not built from another document
		  throw new IllegalArgumentException("Unable to parse the Process XML", e);
		}

		// All field elements at any depth are counted for sizing, even though LineBreak controls
		// are skipped later.
		NodeList elements = doc.getElementsByTagName("field");
		// Rows are count plus 3: two header rows, one per field, and one spare. Example: five
		// fields, one a LineBreak, give eight rows, an offset of 4, filled data rows 2 to 5, and
		// null rows 6 and 7.
		this.approvalFields=new String[elements.getLength()+3][8];
		this.approvalFieldsOffset=0;

		// Row 0 only has column 0 set; its other seven cells stay null.
		this.approvalFields[0][0]="Approval Fields:";
		this.approvalFields[1][0]="Form";
		this.approvalFields[1][1]="Name";
		this.approvalFields[1][2]="Datatype";
		this.approvalFields[1][3]="Controltype";
		this.approvalFields[1][4]="Displayname Default";
		this.approvalFields[1][5]="Displayname De";
		this.approvalFields[1][6]="Displayname Fr";
		this.approvalFields[1][7]="Displayname It";

		if (elements != null) {
			for (int j=0;j<elements.getLength();j++) {
				 Element element = (Element) elements.item(j);
				 if (element != null) {
					 NodeList control = element.getElementsByTagName("control");
					 if (control != null) {
						 // Only the first control element inside the field decides its control
						 // type; each field is expected to contain one.
						 Element contr=(Element) control.item(0);
						 // LineBreak controls are layout only and get no row; the offset does not
						 // advance for them, so the next field takes that row.
						 if (!contr.getAttribute("control-type").equalsIgnoreCase("LineBreak")) {
							 this.approvalFields[this.approvalFieldsOffset+2][3]=contr.getAttribute("control-type");

							 this.approvalFields[this.approvalFieldsOffset+2][1]=element.getAttribute("name");
							 this.approvalFields[this.approvalFieldsOffset+2][2]=element.getAttribute("data-type");


							 // The form id comes from the field's grandparent, which must carry a
							 // form-id attribute.
							 this.approvalFields[this.approvalFieldsOffset+2][0]=element.getParentNode().getParentNode().
									 	getAttributes().getNamedItem("form-id").getNodeValue();

							 // Four passes fill the default (en), de, fr and it columns; each
							 // column is preset to an empty string, so a missing language leaves
							 // "" rather than null.
							 NodeList labels = element.getElementsByTagName("display-label");
							 if (labels!= null) {
							  this.approvalFields[this.approvalFieldsOffset+2][4]="";
								 for (int i=0;i<labels.getLength();i++) {
								  Element label = (Element) labels.item(i);
								  // Within one language the last matching display-label wins.
								  if (label.getAttribute("xml:lang").equalsIgnoreCase("en")) {
										 this.approvalFields[this.approvalFieldsOffset+2][4]=label.getTextContent();
									 }
								 }
							  this.approvalFields[this.approvalFieldsOffset+2][5]="";
								 for (int i=0;i<labels.getLength();i++) {
								  Element label = (Element) labels.item(i);
								  if (label.getAttribute("xml:lang").equalsIgnoreCase("de")) {
										 this.approvalFields[this.approvalFieldsOffset+2][5]=label.getTextContent();
									 }
								 }
							  this.approvalFields[this.approvalFieldsOffset+2][6]="";
								 for (int i=0;i<labels.getLength();i++) {
								  Element label = (Element) labels.item(i);
								  if (label.getAttribute("xml:lang").equalsIgnoreCase("fr")) {
										 this.approvalFields[this.approvalFieldsOffset+2][6]=label.getTextContent();
									 }
								 }
							  this.approvalFields[this.approvalFieldsOffset+2][7]="";
								 for (int i=0;i<labels.getLength();i++) {
								  Element label = (Element) labels.item(i);
								  if (label.getAttribute("xml:lang").equalsIgnoreCase("it")) {
										 this.approvalFields[this.approvalFieldsOffset+2][7]=label.getTextContent();
									 }
								 }
							 }

							 // Advances only for rows actually written, so rows from offset plus 2
							 // upward stay null and renderers should stop there.
							 this.approvalFieldsOffset++;
							}
						 }
					 }
				}
		}

		// Every data-item in the document gets a row; there is no filter like the LineBreak check.
		elements = doc.getElementsByTagName("data-item");
		// Six columns: parent activity id, name, data type, source, target and target type, sized
		// count plus 3 like the field table.
		this.approvalDataItems=new String[elements.getLength()+3][6];
		this.approvalDataItemsOffset=0;

		this.approvalDataItems[0][0]="Data Items:";
		this.approvalDataItems[1][0]="Parent";
		this.approvalDataItems[1][1]="Name";
		this.approvalDataItems[1][2]="Datatype";
		this.approvalDataItems[1][3]="Source";
		this.approvalDataItems[1][4]="Target";
		this.approvalDataItems[1][5]="Targettype";
		if (elements != null) {
			for (int j=0;j<elements.getLength();j++) {
				 Element element = (Element) elements.item(j);
				 if (element != null) {
					 this.approvalDataItems[this.approvalDataItemsOffset+2][1]=element.getAttribute("name");


					 // The parent of each data-item must carry an activity-id attribute.
					 this.approvalDataItems[this.approvalDataItemsOffset+2][0]=element.getParentNode().getAttributes()
							 	.getNamedItem("activity-id").getNodeValue();

					 this.approvalDataItems[this.approvalDataItemsOffset+2][2]=element.getAttribute("data-type");
					 this.approvalDataItems[this.approvalDataItemsOffset+2][3]=element.getAttribute("source");
					 this.approvalDataItems[this.approvalDataItemsOffset+2][4]=element.getAttribute("target");
					 this.approvalDataItems[this.approvalDataItemsOffset+2][5]=element.getAttribute("target-type");
					 // Equals the number of data-items, so the last row of the array stays null.
					 this.approvalDataItemsOffset++;
				 }
			}
		}
	}

	/**
	 * Parses the Request XML, gathers its scripts and fills requestFields and requestDataItems; it
	 * runs first, so its doc is replaced by getProcess.
	 */
	private void getRequest() {
		// Reset before parsing, so a failed parse leaves an empty string rather than null.
		this.Javascripts="";

		try {
		  parser = (DOMParser) Class.forName("org.apache.xerces.parsers.DOMParser").newInstance();
		  // no external entities or DTDs are resolved
		  parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		  parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		  parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		  parser.parse(new InputSource(new StringReader(this.Request)));
		  doc=parser.getDocument();
		} catch (Exception e)  {
		  System.err.println("error: Unable to parse the Document");
		  // the tables are not built from another document
		  throw new IllegalArgumentException("Unable to parse the Request XML", e);
		}

		// Script elements at any depth are appended in document order; with two scripts the result
		// is " \n\n " + first + " \n\n " + second.
		NodeList elements = doc.getElementsByTagName("script");
		if (elements != null) {
			for (int j=0;j<elements.getLength();j++) {
				 Element element = (Element) elements.item(j);
				 if (element != null) {
					 this.Javascripts=this.Javascripts+" \n\n "+ element.getTextContent();
				 }
			}
		}

		// Same build as approvalFields: size count plus 3, rows start at 2, LineBreak controls
		// skipped.
		elements = doc.getElementsByTagName("field");
		this.requestFields=new String[elements.getLength()+3][8];
		this.requestFieldsOffset=0;

		this.requestFields[0][0]="Request Fields:";
		this.requestFields[1][0]="Form";
		this.requestFields[1][1]="Name";
		this.requestFields[1][2]="Datatype";
		this.requestFields[1][3]="Controltype";
		this.requestFields[1][4]="Displayname Default";
		this.requestFields[1][5]="Displayname De";
		this.requestFields[1][6]="Displayname Fr";
		this.requestFields[1][7]="Displayname It";

		if (elements != null) {
			for (int j=0;j<elements.getLength();j++) {
				 Element element = (Element) elements.item(j);
				 if (element != null) {
					 NodeList control = element.getElementsByTagName("control");
					 if (control != null) {
						 Element contr=(Element) control.item(0);
						 // Skipped LineBreak fields leave the trailing rows null, as in
						 // getProcess.
						 if (!contr.getAttribute("control-type").equalsIgnoreCase("LineBreak")) {
							 this.requestFields[this.requestFieldsOffset+2][3]=contr.getAttribute("control-type");

							 this.requestFields[this.requestFieldsOffset+2][1]=element.getAttribute("name");
							 this.requestFields[this.requestFieldsOffset+2][2]=element.getAttribute("data-type");


							 // Form id read from the field's grandparent, which must carry a
							 // form-id attribute.
							 this.requestFields[this.requestFieldsOffset+2][0]=element.getParentNode().getParentNode().
									 	getAttributes().getNamedItem("form-id").getNodeValue();

							 NodeList labels = element.getElementsByTagName("display-label");
							 if (labels!= null) {
							  this.requestFields[this.requestFieldsOffset+2][4]="";
								 for (int i=0;i<labels.getLength();i++) {
								  Element label = (Element) labels.item(i);
								  if (label.getAttribute("xml:lang").equalsIgnoreCase("en")) {
										 this.requestFields[this.requestFieldsOffset+2][4]=label.getTextContent();
									 }
								 }
							  this.requestFields[this.requestFieldsOffset+2][5]="";
								 for (int i=0;i<labels.getLength();i++) {
								  Element label = (Element) labels.item(i);
								  if (label.getAttribute("xml:lang").equalsIgnoreCase("de")) {
										 this.requestFields[this.requestFieldsOffset+2][5]=label.getTextContent();
									 }
								 }
							  this.requestFields[this.requestFieldsOffset+2][6]="";
								 for (int i=0;i<labels.getLength();i++) {
								  Element label = (Element) labels.item(i);
								  if (label.getAttribute("xml:lang").equalsIgnoreCase("fr")) {
										 this.requestFields[this.requestFieldsOffset+2][6]=label.getTextContent();
									 }
								 }
							  this.requestFields[this.requestFieldsOffset+2][7]="";
								 for (int i=0;i<labels.getLength();i++) {
								  Element label = (Element) labels.item(i);
								  if (label.getAttribute("xml:lang").equalsIgnoreCase("it")) {
										 this.requestFields[this.requestFieldsOffset+2][7]=label.getTextContent();
									 }
								 }
							 }

							 // requestFieldsOffset ends as the number of non-LineBreak fields.
							 this.requestFieldsOffset++;
							}
						 }
					 }
				}
		}

		// Request data items have no parent column; the name starts at column 0.
		elements = doc.getElementsByTagName("data-item");
		// Five columns, count plus 3 rows; rows 0 and 1 hold the title and headers.
		this.requestDataItems=new String[elements.getLength()+3][5];
		this.requestDataItemsOffset=0;

		this.requestDataItems[0][0]="Request Data Items:";
		this.requestDataItems[1][0]="Name";
		this.requestDataItems[1][1]="Datatype";
		this.requestDataItems[1][2]="Source";
		this.requestDataItems[1][3]="Target";
		this.requestDataItems[1][4]="Targettype";
		if (elements != null) {
			for (int j=0;j<elements.getLength();j++) {
				 Element element = (Element) elements.item(j);
				 if (element != null) {
					 this.requestDataItems[this.requestDataItemsOffset+2][0]=element.getAttribute("name");
					 this.requestDataItems[this.requestDataItemsOffset+2][1]=element.getAttribute("data-type");
					 this.requestDataItems[this.requestDataItemsOffset+2][2]=element.getAttribute("source");
					 this.requestDataItems[this.requestDataItemsOffset+2][3]=element.getAttribute("target");
					 this.requestDataItems[this.requestDataItemsOffset+2][4]=element.getAttribute("target-type");
					 this.requestDataItemsOffset++;
				 }
			}
		}
	}


	/**
	 * Fills the six-row summary from values stored by the constructor; any null input value simply
	 * stays null in its cell.
	 */
	private void getInfos() {
		// Only row 0 has a heading in column 0; rows 1 to 5 are blank there so the heading is
		// printed once.
		this.infos[0][0]="Informationen:";

		this.infos[1][0]="";
		this.infos[2][0]="";
		this.infos[3][0]="";
		this.infos[4][0]="";
		this.infos[5][0]="";

		this.infos[0][1]="Description:";
		// The localized description, not the raw Description argument, is shown in the summary.
		this.infos[0][2]=this.LocalizedDescription;
		this.infos[1][1]="Kategorie:";
		this.infos[1][2]=this.Kategorie;
		this.infos[2][1]="Flowstrategie:";
		this.infos[2][2]=this.Flow;
		this.infos[3][1]="Grant:";
		this.infos[3][2]=this.Grant;
		this.infos[4][1]="Revoke:";
		this.infos[4][2]=this.Revoke;
		this.infos[5][1]="Status:";
		this.infos[5][2]=this.Status;
	}

	/**
	 * Picks one language from a pipe-separated list of lang~text parts, preferring German over
	 * English; the lang prefixes are matched with case. Example: "en~Hello|de~Hallo" returns
	 * "Hallo", "en~Hello" returns "Hello", and "Plain" with no known prefix comes back unchanged.
	 */
	public String getLocalized(String LocalizedString) {
		// The input is the fallback result when neither prefix is found.
		String result = LocalizedString;

		try {
			// The pipe is escaped because split takes a regular expression, where a bare pipe
			// means alternation. A null input throws here and is turned into "" by the catch
			// below.
			String[] Localized = LocalizedString.split("\\|");


			// Taking substring(3) removes the three-character prefix; of several en parts, the
			// last one wins.
			for (String local: Localized) {
				if (local.startsWith("en~")) {
					result = local.substring(3);
				}
			}

			// Runs after the en pass so a German part overrides the English one.
			for (String local: Localized) {
				if (local.startsWith("de~")) {
					  result = local.substring(3);
				 }
			}
		} catch (Exception e)  {
			  // Any failure, including a null input, yields an empty string rather than an
			  // exception.
			  result = "";
		}

		return result;
	}
}

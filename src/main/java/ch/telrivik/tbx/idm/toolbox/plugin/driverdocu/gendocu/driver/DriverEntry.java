/*
 * Builds a driver documentation model from XML strings held in a Properties object. Each step
 * parses one property with a fresh Xerces DOMParser that has external entities and external DTD
 * loading turned off. The results go into docinfos label/value rows, class lists carrying their
 * attributes, filter and mapping class lists, and events. The doc and parser fields are scratch
 * state that each step overwrites. Only the driver-infos step fails the whole build; a parse
 * failure in any other step adds nothing to its list.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.driverdocu.gendocu.driver;

import ch.telrivik.tbx.idm.toolbox.ToolBox;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DriverEntry {
	
	private Document doc;
	private DOMParser parser = null;
	/**
	 * Each row is {label, value}. getDocInfos labels rows 0 to 17, and row 18 is never set.
	 */
	public String[][] docinfos = new String[19][2];
	private Properties p;
	/**
	 * title, source and target repeat the values stored in docinfos rows 11, 2 and 3.
	 */
	public String title="";
	public String source="";
	public String target="";
	public ArrayList<Klasse> klassen=null;
	public ArrayList<Klasse> filter=null;
	public ArrayList<Klasse> mapping=null;
	public ArrayList<Events> events=null;
	
	
	/**
	 * The order matters: getAttributes attaches rows to the klassen list that getKlassen must
	 * already have built. An exception from getDocInfos leaves the object unconstructed.
	 */
	public DriverEntry(Properties p) throws Exception {
		
		this.p=p;
				
		getDocInfos();
		getKlassen();
		getAttributes();
		getFilter();
		getMapping();
		getEventsList();
		
		
	}

	
	/**
	 * Leaves every list null; it is meant to be followed by getFilter(Properties) or
	 * getMapping(Properties).
	 */
	public DriverEntry() {
	}

	// keep the parser from resolving external entities and DTDs
	private static void disableExternalEntities(DOMParser parser) throws Exception {
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}

	private void getDocInfos() throws Exception {

		// A missing or empty driver-infos property stops the build before any parsing is
		// attempted.
		if (p.getProperty("driver-infos","").equalsIgnoreCase("")) throw new Exception("This Driver has no Documentation files. Please fill at least one field at Driver General Information...");

		try {

			parser = (DOMParser) Class.forName("org.apache.xerces.parsers.DOMParser").newInstance();
			disableExternalEntities(parser);
			parser.parse(new InputSource(new StringReader(this.p.getProperty("driver-infos"))));

			doc = parser.getDocument();
		} catch (Exception e) {
			if (ToolBox.COMPILE_WITH_DEBUG) {
				e.printStackTrace();
			}
		}
		// A parse failure above only prints its trace in debug builds, so a null doc is the sole
		// sign of it here.
		if (doc == null) {
			throw new Exception ("nodriverinfos");
		}
		NodeList elements = doc.getElementsByTagName("infos");
		if (elements != null) {

			// If there are several infos elements, a later one overwrites the values set by an
			// earlier one.
			for (int j = 0; j < elements.getLength(); j++) {
				Element element = (Element) elements.item(j);
				NodeList items = element.getChildNodes();

				// Only direct children are checked, and node names are compared ignoring case. A
				// tag that does not appear leaves its value cell null.
				for (int i = 0; i < items.getLength(); i++) {

					if (items.item(i).getNodeName().equalsIgnoreCase("source")) {
						this.docinfos[2][1] = items.item(i).getTextContent();
						source=items.item(i).getTextContent();
					}
					if (items.item(i).getNodeName().equalsIgnoreCase("target")){
						this.docinfos[3][1]=items.item(i).getTextContent();
						target=items.item(i).getTextContent();
					}
					if (items.item(i).getNodeName().equalsIgnoreCase("name-or-ip")) this.docinfos[4][1]=items.item(i).getTextContent();
					if (items.item(i).getNodeName().equalsIgnoreCase("table")) this.docinfos[15][1]=items.item(i).getTextContent();
					if (items.item(i).getNodeName().equalsIgnoreCase("user")) this.docinfos[5][1]=items.item(i).getTextContent();
					if (items.item(i).getNodeName().equalsIgnoreCase("pwd")) this.docinfos[14][1]=items.item(i).getTextContent();
					if (items.item(i).getNodeName().equalsIgnoreCase("contact")) this.docinfos[6][1]=items.item(i).getTextContent();
					if (items.item(i).getNodeName().equalsIgnoreCase("titel")){
						this.docinfos[11][1]=items.item(i).getTextContent();
						this.title=items.item(i).getTextContent();
					}
					if (items.item(i).getNodeName().equalsIgnoreCase("drivername")) this.docinfos[10][1]=items.item(i).getTextContent();
					if (items.item(i).getNodeName().equalsIgnoreCase("system")) this.docinfos[9][1]=items.item(i).getTextContent();
					if (items.item(i).getNodeName().equalsIgnoreCase("drivertyp")) this.docinfos[1][1]=items.item(i).getTextContent();
					if (items.item(i).getNodeName().equalsIgnoreCase("version")) this.docinfos[17][1]=items.item(i).getTextContent();
					if (items.item(i).getNodeName().equalsIgnoreCase("lastchange")) this.docinfos[13][1]=items.item(i).getTextContent();
					if (items.item(i).getNodeName().equalsIgnoreCase("changedby")) this.docinfos[7][1]=items.item(i).getTextContent();
					if (items.item(i).getNodeName().equalsIgnoreCase("prodstat")) this.docinfos[16][1]=items.item(i).getTextContent();
					if (items.item(i).getNodeName().equalsIgnoreCase("umsystem-id")) this.docinfos[12][1]=items.item(i).getTextContent();
					if (items.item(i).getNodeName().equalsIgnoreCase("project")) this.docinfos[8][1]=items.item(i).getTextContent();

				}
		}//end outer for

		}

		// The labels are written after parsing whatever the XML held, and row 0 acts as a heading
		// with an empty value.
		this.docinfos[0][0]="Driver Information";
		this.docinfos[0][1]="";
		this.docinfos[1][0]="Driver Type";
		this.docinfos[2][0]="OS Driver System";
		this.docinfos[3][0]="OS Target System";
		this.docinfos[4][0]="DNS/Hostname/IP of the target";
		this.docinfos[5][0]="User";
		this.docinfos[6][0]="Contact Person";
		this.docinfos[7][0]="Creator";
		this.docinfos[8][0]="Project";
		this.docinfos[9][0]="Advanced Information";
		this.docinfos[10][0]="Driver Name";
		this.docinfos[11][0]="Title";
		this.docinfos[12][0]="Application ID";
		this.docinfos[13][0]="Changed By";
		this.docinfos[14][0]="Password";
		this.docinfos[15][0]="Table";
		this.docinfos[16][0]="Development State";
		this.docinfos[17][0]="Version";


	}

	/**
	 * Each row element becomes one class entry, built from its descendant col elements in document
	 * order.
	 */
	private void getKlassen() {

		klassen = new ArrayList <Klasse> ();

		// Parse errors are swallowed; doc is cleared first, so a table that does not parse gives
		// no rows rather than those of the previous document.
		doc = null;
		try {
			parser = (DOMParser) Class.forName("org.apache.xerces.parsers.DOMParser").newInstance();
			disableExternalEntities(parser);
			parser.parse(new InputSource(new StringReader(this.p.getProperty("driver-classes"))));
			doc = parser.getDocument();
		}catch(Exception e){
			if (ToolBox.COMPILE_WITH_DEBUG) {
				e.printStackTrace();
			}
		}

		NodeList elements = doc == null ? null : doc.getElementsByTagName("row");
		if (elements != null) {

			for(int j=0;j<elements.getLength();j++){

				Element element = (Element) elements.item(j);
				NodeList items = element.getElementsByTagName("col");
				// Passes col indexes 0, 1 and 3 to 7; col 2 is not used.
				this.klassen.add (new Klasse (items.item(0).getTextContent(),items.item(1).getTextContent(),items.item(3).getTextContent(),items.item(4).getTextContent(),items.item(5).getTextContent(),items.item(6).getTextContent(),items.item(7).getTextContent()));
			}
		}

	}

	/**
	 * Turns each row of driver-attrs into an Attribute and attaches it to the matching classes
	 * built by getKlassen.
	 */
	private void getAttributes () {

		doc = null;
		try {
			parser = (DOMParser) Class.forName("org.apache.xerces.parsers.DOMParser").newInstance();
			disableExternalEntities(parser);
			parser.parse(new InputSource(new StringReader(this.p.getProperty("driver-attrs"))));
			doc = parser.getDocument();
		}catch(Exception e){
			if (ToolBox.COMPILE_WITH_DEBUG) {
				e.printStackTrace();
			}
		}

		NodeList elements = doc == null ? null : doc.getElementsByTagName("row");
		if (elements != null) {

			for(int j=0;j<elements.getLength();j++){

				Element element = (Element) elements.item(j);
				NodeList items = element.getElementsByTagName("col");

				// The Attribute constructor reads cols 0 to 8. Cols 3 and 6 are parsed as
				// integers, and a non-numeric value leaves that field null.
				Attribute attr = new Attribute (items);

				// The same Attribute object is added to every class whose name matches ignoring
				// case. A row whose class matches none is dropped.
				for (Klasse l : this.klassen) {

					if (l.getKlasse().equalsIgnoreCase(attr.getKlasse())){

						l.getAttribute().add(attr);

					}
				}
			}
		}
	}

	/**
	 * Each row becomes one Events object, built from its col elements, and rows are kept in
	 * document order.
	 */
	private void getEventsList () {

		this.events = new ArrayList <Events> ();

		doc = null;
		try {
			parser = (DOMParser) Class.forName("org.apache.xerces.parsers.DOMParser").newInstance();
			disableExternalEntities(parser);
			parser.parse(new InputSource(new StringReader(this.p.getProperty("driver-events"))));
			doc = parser.getDocument();
		}catch(Exception e){
			if (ToolBox.COMPILE_WITH_DEBUG) {
				e.printStackTrace();
			}
		}

		NodeList elements = doc == null ? null : doc.getElementsByTagName("row");
		if (elements != null) {

			for(int j=0;j<elements.getLength();j++){

				Element element = (Element) elements.item(j);
				NodeList items = element.getElementsByTagName("col");

				Events event = new Events(items);
				this.events.add(event);

			}
		}

	}

	/**
	 * Reads the driver filter XML: every filter-class element anywhere in it becomes a class, and
	 * its filter-attr children become attributes.
	 */
	private void getFilter () {

		filter = new ArrayList <Klasse> ();

		doc = null;
		try {
			parser = (DOMParser) Class.forName("org.apache.xerces.parsers.DOMParser").newInstance();
			disableExternalEntities(parser);
			parser.parse(new InputSource(new StringReader(this.p.getProperty("DirXML-DriverFilter"))));
			doc = parser.getDocument();
		}catch(Exception e){
			if (ToolBox.COMPILE_WITH_DEBUG) {
				e.printStackTrace();
			}
		}

		NodeList elements = doc == null ? null : doc.getElementsByTagName("filter-class");
		if (elements != null) {

			for(int j=0;j<elements.getLength();j++){

				Element element = (Element) elements.item(j);

				// Only the class name is known here, so the other six fields are empty strings.
				Klasse k = new Klasse (element.getAttribute("class-name"),"","","","","","");

				NodeList items = element.getElementsByTagName("filter-attr");

				for (int o=0;o<items.getLength();o++){

					// An attribute is kept unless both directions say ignore. DOM getAttribute
					// returns "" for an absent attribute, so a missing direction counts as not
					// ignored.
					if (!((Element) items.item(o)).getAttribute("subscriber").equalsIgnoreCase("ignore") || !((Element) items.item(o)).getAttribute("publisher").equalsIgnoreCase("ignore")) {

						Attribute a=new Attribute ();
						a.setKlasse(k.getKlasse());
						a.setAttribute(((Element) items.item(o)).getAttribute("attr-name"));

						// Starting from the no-arg Attribute's 0 defaults, subscriber="sync" with
						// publisher="ignore" gives _2APP=1 and _2NDS=0.
						if (!((Element) items.item(o)).getAttribute("subscriber").equalsIgnoreCase("ignore")) a.set_2APP(1);
						if (!((Element) items.item(o)).getAttribute("publisher").equalsIgnoreCase("ignore")) a.set_2NDS(1);

						k.getAttribute().add(a);
					}

				}
				// A class is added even when all its attributes were ignored, giving an empty
				// attribute list.
				filter.add(k);
			}
		}
	}

    /**
     * Swaps in a new Properties and runs only the filter step; it needs just the
     * DirXML-DriverFilter key.
     */
    public ArrayList <Klasse> getFilter(Properties p) {
		this.p=p;
		getFilter();
		return filter;
	}



	/**
	 * Builds classes from mapping XML, pairing each class-name element's nds-name with the
	 * attr-name elements that name that class.
	 */
	private void getMapping () {

		mapping = new ArrayList <Klasse> ();

		// An empty mapping returns the fresh empty list without parsing.
		if(this.p.getProperty("mapping").equalsIgnoreCase("")) return;

		doc = null;
		try {
			parser = (DOMParser) Class.forName("org.apache.xerces.parsers.DOMParser").newInstance();
			disableExternalEntities(parser);
			parser.parse(new InputSource(new StringReader(this.p.getProperty("mapping"))));
			doc = parser.getDocument();
		}catch(Exception e){
			if (ToolBox.COMPILE_WITH_DEBUG) {
				e.printStackTrace();
			}
		}

		NodeList elements = doc == null ? null : doc.getElementsByTagName("class-name");
		if (elements != null)
		{
			for(int j=0;j<elements.getLength();j++)
			{
				// If the element has no nds-name child, the class is called "undefined". With
				// several nds-name children, the last one wins.
				String kname = "undefined";

				for (int h=0;h<elements.item(j).getChildNodes().getLength();h++)
				{
					if (elements.item(j).getChildNodes().item(h).getNodeName().equalsIgnoreCase("nds-name"))
					{
						kname=elements.item(j).getChildNodes().item(h).getTextContent();
					}
				}

				Klasse k = new Klasse (kname,"","","","","","");
				// Searches the whole document, not just under the current class-name element, so
				// the link is made only through the class-name attribute.
				NodeList items = doc.getElementsByTagName("attr-name");

				for (int o=0;o<items.getLength();o++)
				{
					// Compared ignoring case. An attr-name without a class-name attribute gives ""
					// and so matches no class.
					if (((Element) items.item(o)).getAttribute("class-name").equalsIgnoreCase(kname))
					{
						Attribute a=new Attribute ();
						a.setKlasse(kname);
						for (int h=0;h<items.item(o).getChildNodes().getLength();h++)
						{
							if (items.item(o).getChildNodes().item(h).getNodeName().equalsIgnoreCase("nds-name"))
							{
								// The last nds-name child wins. If there is none, the attribute
								// name stays "".
								a.setAttribute(items.item(o).getChildNodes().item(h).getTextContent());

							}
						}
						k.getAttribute().add(a);
					}
				}
				// The class is added even when no attr-name matched it.
				mapping.add(k);
			}
		}
	}

    /**
     * Replaces p and runs only the mapping step; the "mapping" key must be present.
     */
    public ArrayList <Klasse> getMapping(Properties p) {
		this.p=p;
		getMapping();
		return mapping;
	}
}

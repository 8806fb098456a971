/*
 * Keeps a driver's four documentation tables (infos, filter classes, attribute mappings and
 * events) as XML strings, and moves them between a JDO driver record, LDAP resource entries and
 * one JSON object used for editing. fromDriver loads the strings; for infos, classes or attributes
 * that are empty it builds default XML, taking class and attribute rows from the driver's filter
 * XML. toJSON parses each string with Xerces into in-memory lists and a map, then turns those into
 * JSON; fromJSON fills the same in-memory fields from JSON and rebuilds all four XML strings.
 * toDriver and toLDAP write the current strings out, so edits made through fromJSON reach storage
 * only if one of them is called afterwards. The parser and the parsed document are instance fields
 * that every parse overwrites.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.driverdocu;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.connections.LdapDAO;
import ch.telrivik.tbx.idm.toolbox.database.JDODriver;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPEntry;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.xerces.parsers.DOMParser;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Each instance holds one driver's tables; the s* strings are the stored form and the o*
 * collections are filled only while converting to or from JSON.
 */
public class DriverDocuObject {
    
    /**
     * Database object with attributes.
     */
    private String sAttrs = "";

    /**
     * Database object with filterclasses.
     */
    private String sClasses = "";

    /**
     * Database object with driver infos.
     */
    private String sInfos = "";

    /**
     * Database object with driver events.
     */
    private String sEvents = "";

    /**
     * Memory object with driver infos.
     */
    private LinkedHashMap<String, String> oInfos = null;

    /**
     * Memory object with driver filterclasses.
     */
    private ArrayList<ArrayList<String>> oClasses = null;

    /**
     * Memory object with driver attributes.
     */
    private ArrayList<ArrayList<String>> oAttrs = null;

    /**
     * Memory object with driver events.
     */
    private ArrayList<ArrayList<String>> oEvents = null;

    /**
     * Global XML parser.
     */
    private DOMParser parser = null;
    
    /**
     * Last parsed tree, shared by fromDriver and the import methods; each of them resets it to
     * null before parsing, so a parse that fails leaves null here.
     */
    private Document doc;

    /**
     * Structure of a filter class row.
     */
    private static final String[] CLASSES_ROW_DEF = { "Class", "Dest-Class", "SubClasses", "Filter", "Association", "Placement", "Dest-Placement", "Notes" };

    /**
     * Structure of an event row.
     */
    private static final String[] EVENTS_ROW_DEF = { "Class", "Meta Event Matching", 
            "Meta Event Create", "Meta Event Placement", "Meta Event Description Create", "Meta Event Description Modify", 
            "Meta Event Description Rename Move Delete", "Dest Event Matching", "Dest Event Create", 
            "Dest Event Placement", "Dest Event Description Create", "Dest Event Description Modify", "Dest Event Description Rename Move Delete" };
    
    /**
     * Structure of an attribute row.
     */
    private static final String[] ATTRS_ROW_DEF = { "Class", "Attribute", "Mapping", "NDS", "PubEvents", "SubEvents",
            "APP", "Example", "Note" };

    /**
     * orignal names and order of attribute row members. Note the inverse notation for published attributes.
     */
    private static final String[] ATTRS_ROW_DEF_ORIG = { "Class", "Attribute", "Mapping", "2NDS", "PubEvents",
            "SubEvents", "2APP", "Example", "Note" };

    /**
     * Structure of the driver infos table.
     */
    private static final String[] DOCU_INFOS = { "prodstat", "umsystem-id", "changedby", "table", "project", "contact",
            "lastchange", "version", "pwd", "system", "drivertyp", "source", "titel", "drivername", "target", "user",
            "name-or-ip" };

    /**
     * Switch off loading of external entities and DTDs.
     * 
     * @param oParser parser to configure.
     * @throws SAXException if a feature is not supported.
     */
    private static void disableExternalEntities(DOMParser oParser) throws SAXException {
        // Xerces rejects a feature it does not know with a SAXException; every caller makes this
        // call inside its try block, so such a failure ends that parse attempt in the catch and
        // leaves doc null.
        oParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        oParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        oParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }

    /**
     * Initialize the class with driver XML file data. If infos, filter classes or attributes were never documentated,
     * the driver object will be enhanced by voluminous default data.
     * 
     * @param oDriverObject driver JDO object.
     * @return true if default documentation was added.
     */
    public boolean fromDriver(JDODriver oDriverObject) {
        // Becomes true if at least one of infos, classes or attributes was empty and a default was
        // built, so the caller can tell the record now differs from what was stored.
        boolean bAddedDefaultDocu = false;
        /*
         * Get content of existing fields.
         */
        sAttrs = oDriverObject.getDriverAttrs();
        sClasses = oDriverObject.getDriverClasses();
        sInfos = oDriverObject.getDriverInfos();
        sEvents = oDriverObject.getDriverEvents();
        
        /*
         * Use the default infos template if no infos exist.
         */
        if (sInfos.equalsIgnoreCase("")) {
            bAddedDefaultDocu = true;
            sInfos = getDefaultDriverInfos();
        }
        
        /*
         * Get filterclasses for the class tab.
         */
        if (sClasses.equalsIgnoreCase("")) {
            bAddedDefaultDocu = true;
            // Collects the class-name attribute of every filter-class element in document order; a
            // class named twice in the filter gives two rows.
            ArrayList<String> asKlassen = new ArrayList<String>();
            
            doc = null;
            try {
                // Each parse uses a fresh parser created by reflection, so no state carries over
                // from an earlier parse.
                parser = (DOMParser) Class.forName("org.apache.xerces.parsers.DOMParser").newInstance();
                disableExternalEntities(parser);

                // The source here is the driver's filter XML, not sClasses, because sClasses is
                // empty in this branch.
                parser.parse(new InputSource(new StringReader(oDriverObject.getDriverFilter())));
                doc = parser.getDocument();
            } catch (Exception e) {
                if (ToolBox.COMPILE_WITH_DEBUG) {
                    e.printStackTrace();
                }
            }

            // A filter that does not parse leaves doc null, and no classes are read.
            NodeList elements = doc == null ? null : doc.getElementsByTagName("filter-class");
            if (elements != null) {
                for (int j = 0; j < elements.getLength(); j++) {
                    Element element = (Element) elements.item(j);
                    asKlassen.add(element.getAttribute("class-name"));
                }
            }
            // Example: a filter with classes User and Group gives two rows, each holding the class
            // name plus four placeholder columns, five in all, while the header names eight
            // columns.
            sClasses = getDefaultClasses(asKlassen.toArray(new String[0]));
        }

        /*
         * Get attributes for the attributes tab.
         */
        if (sAttrs.equalsIgnoreCase("")) {
            bAddedDefaultDocu = true;
            // Each map is keyed by names from ATTRS_ROW_DEF_ORIG; getDefaultAttrs fills every key
            // left unset with "undocumented".
            ArrayList<HashMap<String, String>> aoAttrs = new ArrayList<HashMap<String, String>>();
            
            // The filter is parsed again rather than reusing the tree from the classes step, so
            // this branch also works when classes were already documented and that step was
            // skipped.
            doc = null;
            try {
                parser = (DOMParser) Class.forName("org.apache.xerces.parsers.DOMParser").newInstance();
                disableExternalEntities(parser);

                parser.parse(new InputSource(new StringReader(oDriverObject.getDriverFilter())));
                doc = parser.getDocument();
            } catch (Exception e) {
                if (ToolBox.COMPILE_WITH_DEBUG) {
                    e.printStackTrace();
                }
            }
            NodeList elements = doc == null ? null : doc.getElementsByTagName("filter-class");

            if (elements != null) {
                for (int j = 0; j < elements.getLength(); j++) {
                    Element element = (Element) elements.item(j);
                    NodeList items = element.getElementsByTagName("filter-attr");
                    for (int o = 0; o < items.getLength(); o++) {
                        // An attribute is kept unless both subscriber and publisher are "ignore";
                        // DOM getAttribute returns an empty string for an absent attribute, so a
                        // missing setting counts as not ignored.
                        if (!((Element) items.item(o)).getAttribute("subscriber").equalsIgnoreCase("ignore")
                                || !((Element) items.item(o)).getAttribute("publisher").equalsIgnoreCase("ignore")) {
                            HashMap<String, String> oOneAttr = new HashMap<String, String>();
                            oOneAttr.put("Class", element.getAttribute("class-name"));
                            oOneAttr.put("Attribute", ((Element) items.item(o)).getAttribute("attr-name"));

                            // Example: subscriber="sync" and publisher="ignore" set 2APP to "1"
                            // and leave 2NDS unset, so that column is written as "undocumented".
                            if (!((Element) items.item(o)).getAttribute("subscriber").equalsIgnoreCase("ignore")) {
                                oOneAttr.put("2APP", "1");
                            }
                            if (!((Element) items.item(o)).getAttribute("publisher").equalsIgnoreCase("ignore")) {
                                oOneAttr.put("2NDS", "1");
                            }
                            aoAttrs.add(oOneAttr);
                        }
                    }
                }
            }
            // When the filter did not parse, aoAttrs is empty and the result is a header with no
            // rows.
            sAttrs = getDefaultAttrs(aoAttrs);
        }
        return (bAddedDefaultDocu);
    }

    /**
     * Generate attrs content (XML) from kernel data. All unspecified information is flagged with "undocumented".
     * 
     * @param aoAttrs list of attribute field maps.
     * @return template based on attrdefs and attributes.
     */
    private static String getDefaultAttrs(ArrayList<HashMap<String, String>> aoAttrs) {
        // Produces a mapping-table whose col-def names come from ATTRS_ROW_DEF_ORIG, then nine
        // columns per attribute in that same order; values are inserted without XML escaping.
        StringBuilder sbResult = new StringBuilder();
        /*
         * Assign header template and first attribute definitions.
         */
        sbResult.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + System.getProperty("line.separator"));
        sbResult.append("<mapping-table>" + System.getProperty("line.separator"));
        for (int iCountAttrDefs = 0; iCountAttrDefs < ATTRS_ROW_DEF_ORIG.length; iCountAttrDefs++) {
            sbResult.append("  <col-def name=\"" + ATTRS_ROW_DEF_ORIG[iCountAttrDefs] + "\" type=\"nocase\"/>"
                    + System.getProperty("line.separator"));
        }
        /*
         * Assign one row per attribute.
         */
        for (HashMap<String, String> oOneAttr : aoAttrs) {
            sbResult.append("  <row>" + System.getProperty("line.separator"));
            for (String sField : ATTRS_ROW_DEF_ORIG) {
                // The column order matters: importAttrs and toJSON read columns by position, so
                // position 3 ("2NDS") becomes JSON key "NDS" and position 6 ("2APP") becomes
                // "APP".
                sbResult.append("    <col>" + nullToFixme(oOneAttr.get(sField)) + "</col>" + System.getProperty("line.separator"));
            }
            sbResult.append("  </row>" + System.getProperty("line.separator"));
        }
        /*
         * End document.
         */
        sbResult.append("</mapping-table>" + System.getProperty("line.separator"));
        return sbResult.toString();
    }

    /**
     * Generate events content (XML) from kernel data. All unspecified information is flagged with "undocumented".
     * 
     * @param aoEvents list of event field maps.
     * @return template based on event definitions and events.
     */
    private static String getDefaultEvents(ArrayList<HashMap<String, String>> aoEvents) {
        // Same layout as getDefaultAttrs, with thirteen columns per row taken from EVENTS_ROW_DEF.
        StringBuilder sbResult = new StringBuilder();
        /*
         * Assign header template and first event definitions.
         */
        sbResult.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + System.getProperty("line.separator"));
        sbResult.append("<mapping-table>" + System.getProperty("line.separator"));
        for (int iCountAttrDefs = 0; iCountAttrDefs < EVENTS_ROW_DEF.length; iCountAttrDefs++) {
            sbResult.append("  <col-def name=\"" + EVENTS_ROW_DEF[iCountAttrDefs] + "\" type=\"nocase\"/>"
                    + System.getProperty("line.separator"));
        }
        /*
         * Assign one row per event.
         */
        for (HashMap<String, String> oOneEvent : aoEvents) {
            sbResult.append("  <row>" + System.getProperty("line.separator"));
            for (String sField : EVENTS_ROW_DEF) {
                sbResult.append("    <col>" + nullToFixme(oOneEvent.get(sField)) + "</col>" + System.getProperty("line.separator"));
            }
            sbResult.append("  </row>" + System.getProperty("line.separator"));
            
        }
        /*
         * End document.
         */
        sbResult.append("</mapping-table>" + System.getProperty("line.separator"));
        return sbResult.toString();
    }

    /**
     * Fix nuull strings
     * @param s old string
     * @return pure old string or "undocumented" if null
     */
    private static String nullToFixme(String s) {
        // Any absent map entry becomes the literal text "undocumented"; an empty string is
        // returned unchanged.
        if (s == null) {
            s = "undocumented";
        }
        return s;
    }

    /**
     * Generate filterclasses content (XML) from kernel data. All unspecified information is flagged with "undocumented".
     * 
     * @param saKlassen array of class names.
     * @return template based on class definitions and filterclasses.
     */
    private static String getDefaultClasses(String[] saKlassen) {
        // Builds the classes mapping-table with the eight CLASSES_ROW_DEF headers and one short
        // row per class name.
        StringBuilder sbResult = new StringBuilder();
        /*
         * Assign header template and first class definitions.
         */
        sbResult.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + System.getProperty("line.separator"));
        sbResult.append("<mapping-table>" + System.getProperty("line.separator"));
        for (int iCountClassDefs = 0; iCountClassDefs < CLASSES_ROW_DEF.length; iCountClassDefs++) {
            sbResult.append("  <col-def name=\"" + CLASSES_ROW_DEF[iCountClassDefs] + "\" type=\"nocase\"/>"
                    + System.getProperty("line.separator"));
        }
        /*
         * Assign row template based on class names.
         */
        for (String sOneClass : saKlassen) {
            sbResult.append("  <row>" + System.getProperty("line.separator"));
            // Class names go in as they are, without XML escaping, so one containing '<' or '&'
            // makes the table fail to parse in importClasses.
            sbResult.append("    <col>" + sOneClass + "</col>" + System.getProperty("line.separator"));
            /*
             * Add 4 placeholder entry items after the class name.
             */
            for (int iTempCounter = 0; iTempCounter < 4; iTempCounter++) {
                sbResult.append("    <col>undocumented</col>" + System.getProperty("line.separator"));
            }
            sbResult.append("  </row>" + System.getProperty("line.separator"));
        }
        /*
         * End document.
         */
        sbResult.append("</mapping-table>" + System.getProperty("line.separator"));
        return sbResult.toString();
    }

    /**
     * Generate driver infos content (XML) from kernel data. All unspecified information is flagged with "fixme".
     * 
     * @return template based on the driver info keys.
     */
    private static String getDefaultDriverInfos() {
        // Writes one element per DOCU_INFOS key in array order, each holding a placeholder;
        // importInfos later reads them back keyed by tag name.
        StringBuilder sbResult = new StringBuilder();
        
        sbResult.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + System.getProperty("line.separator"));
        sbResult.append("<infos>" + System.getProperty("line.separator"));

        for (String sInfoKey : DOCU_INFOS) {
            sbResult.append("  <" + sInfoKey + ">fixme</" + sInfoKey + ">" + System.getProperty("line.separator"));
        }
        sbResult.append("</infos>" + System.getProperty("line.separator"));
        return sbResult.toString();
    }

    /**
     * Save driver object to driver object in LDAP navigation tree.
     * 
     * @param oLDAPConnection LDAP connection.
     * @param sDn driver object DN.
     */
    public void toLDAP(LdapDAO oLDAPConnection, String sDn) {
        // Stores each table as its own resource entry under sDn, named by cn; for example, sDn
        // "cn=Drv,o=x" gives "cn=driver-attrs,cn=Drv,o=x".
        LDAPAttribute oAttr = new LDAPAttribute("DirXML-Data", sAttrs);
        LDAPAttributeSet oAttributes = new LDAPAttributeSet();
        LDAPEntry oModification;
        oAttributes.add(oAttr);
        oAttributes.add(new LDAPAttribute("objectClass", "DirXML-Resource"));
        oAttributes.add(new LDAPAttribute("cn", "driver-attrs"));
        oAttributes.add(new LDAPAttribute("DirXML-ContentType",
                "application/vnd.novell.dirxml.mapping-table+xml;charset=UTF-8"));
        oModification = new LDAPEntry("cn=driver-attrs," + sDn, oAttributes);
        // The entry is passed to LdapDAO.createOrUpdateLDAPEntry; the four tables are written by
        // four separate calls, in this order.
        oLDAPConnection.createOrUpdateLDAPEntry(oModification);

        oAttr = new LDAPAttribute("DirXML-Data", sClasses);
        oAttributes = new LDAPAttributeSet();
        oAttributes.add(oAttr);
        oAttributes.add(new LDAPAttribute("objectClass", "DirXML-Resource"));
        oAttributes.add(new LDAPAttribute("cn", "driver-classes"));
        oAttributes.add(new LDAPAttribute("DirXML-ContentType",
                "application/vnd.novell.dirxml.mapping-table+xml;charset=UTF-8"));
        oModification = new LDAPEntry("cn=driver-classes," + sDn, oAttributes);
        oLDAPConnection.createOrUpdateLDAPEntry(oModification);

        oAttr = new LDAPAttribute("DirXML-Data", sInfos);
        oAttributes = new LDAPAttributeSet();
        oAttributes.add(oAttr);
        oAttributes.add(new LDAPAttribute("objectClass", "DirXML-Resource"));
        oAttributes.add(new LDAPAttribute("cn", "driver-infos"));
        // Infos gets plain text/xml because its root is <infos>, not a mapping-table like the
        // other three.
        oAttributes.add(new LDAPAttribute("DirXML-ContentType", "text/xml"));
        oModification = new LDAPEntry("cn=driver-infos," + sDn, oAttributes);
        oLDAPConnection.createOrUpdateLDAPEntry(oModification);

        oAttr = new LDAPAttribute("DirXML-Data", sEvents);
        oAttributes = new LDAPAttributeSet();
        oAttributes.add(oAttr);
        oAttributes.add(new LDAPAttribute("objectClass", "DirXML-Resource"));
        oAttributes.add(new LDAPAttribute("cn", "driver-events"));
        oAttributes.add(new LDAPAttribute("DirXML-ContentType",
                "application/vnd.novell.dirxml.mapping-table+xml;charset=UTF-8"));
        oModification = new LDAPEntry("cn=driver-events," + sDn, oAttributes);
        // sEvents is written even when empty, as it is after fromDriver on a driver that never had
        // events documented.
        oLDAPConnection.createOrUpdateLDAPEntry(oModification);
    }

    /**
     * Save content to JDO driver object.
     * 
     * @param oDriverObject driver JDO object.
     */
    public void toDriver(JDODriver oDriverObject) {
        // Copies the strings as they stand; after toJSON they may be the escapeXML-rewritten form,
        // because the import methods replace the field when a first parse fails.
        oDriverObject.setDriverInfos(sInfos);
        oDriverObject.setDriverClasses(sClasses);
        oDriverObject.setDriverAttrs(sAttrs);
        oDriverObject.setDriverEvents(sEvents);

    }

    /**
     * Generate infos XML code from memory object.
     */
    private void exportInfos() {
        // Rebuilds sInfos from oInfos in the map's iteration order; values are escaped with
        // escapeXml10, while keys become tag names unchanged.
        StringBuilder sbResult = new StringBuilder();
        
        sbResult.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + System.getProperty("line.separator"));
        sbResult.append("<infos>" + System.getProperty("line.separator"));
        for (Map.Entry<String, String> oEntry : oInfos.entrySet()) {
            sbResult.append("  <" + oEntry.getKey() + ">" + StringEscapeUtils.escapeXml10(oEntry.getValue()) + "</" + oEntry.getKey() + ">"
                    + System.getProperty("line.separator"));
        }
        sbResult.append("</infos>" + System.getProperty("line.separator"));
        sInfos = sbResult.toString();
    }

    /**
     * Generate filterclasses XML code from memory object.
     */
    private void exportClasses() {
        // Rows are written with as many columns as each list holds; lists filled by fromJSON
        // always hold eight.
        StringBuilder sbResult = new StringBuilder();
        /*
         * Assign header template and first class definitions.
         */
        sbResult.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + System.getProperty("line.separator"));
        sbResult.append("<mapping-table>" + System.getProperty("line.separator"));
        for (int iCountClassDefs = 0; iCountClassDefs < CLASSES_ROW_DEF.length; iCountClassDefs++) {
            sbResult.append("  <col-def name=\"" + CLASSES_ROW_DEF[iCountClassDefs] + "\" type=\"nocase\"/>"
                    + System.getProperty("line.separator"));
        }
        /*
         * Assign one row per class.
         */
        for (ArrayList<String> oOneClass : oClasses) {
            sbResult.append("  <row>" + System.getProperty("line.separator"));
            for (String sField : oOneClass) {
                sbResult.append("    <col>" + StringEscapeUtils.escapeXml10(sField) + "</col>" + System.getProperty("line.separator"));
            }
            sbResult.append("  </row>" + System.getProperty("line.separator"));
        }
        /*
         * End document.
         */
        sbResult.append("</mapping-table>" + System.getProperty("line.separator"));
        sClasses = sbResult.toString();
    }

    /**
     * Generate attribute-mapping XML code from memory object.
     */
    private void exportAttrs() {
        StringBuilder sbResult = new StringBuilder();
        /*
         * Assign header template and first attribute definitions.
         */
        sbResult.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + System.getProperty("line.separator"));
        sbResult.append("<mapping-table>" + System.getProperty("line.separator"));
        // The header keeps the ATTRS_ROW_DEF_ORIG names ("2NDS", "2APP") although the JSON form
        // uses "NDS" and "APP"; columns are matched only by position.
        for (int iCountAttrDefs = 0; iCountAttrDefs < ATTRS_ROW_DEF_ORIG.length; iCountAttrDefs++) {
            sbResult.append("  <col-def name=\"" + ATTRS_ROW_DEF_ORIG[iCountAttrDefs] + "\" type=\"nocase\"/>"
                    + System.getProperty("line.separator"));
        }
        /*
         * Assign one row per attribute.
         */
        for (ArrayList<String> oOneAttr : oAttrs) {
            sbResult.append("  <row>" + System.getProperty("line.separator"));
            for (String sField : oOneAttr) {
                sbResult.append("    <col>" + StringEscapeUtils.escapeXml10(sField) + "</col>" + System.getProperty("line.separator"));
            }
            sbResult.append("  </row>" + System.getProperty("line.separator"));
        }
        /*
         * End document.
         */
        sbResult.append("</mapping-table>" + System.getProperty("line.separator"));
        sAttrs = sbResult.toString();
    }

    /**
     * Generate events XML code from memory object.
     */
    private void exportEvents() {
        // Always writes at least the header, so after fromJSON sEvents is never empty, even with
        // no events.
        StringBuilder sbResult = new StringBuilder();
        /*
         * Assign header template and first event definitions.
         */
        sbResult.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + System.getProperty("line.separator"));
        sbResult.append("<mapping-table>" + System.getProperty("line.separator"));
        for (int iCountAttrDefs = 0; iCountAttrDefs < EVENTS_ROW_DEF.length; iCountAttrDefs++) {
            sbResult.append("  <col-def name=\"" + EVENTS_ROW_DEF[iCountAttrDefs] + "\" type=\"nocase\"/>"
                    + System.getProperty("line.separator"));
        }
        /*
         * Assign one row per event.
         */
        for (ArrayList<String> oOneEvent : oEvents) {
            sbResult.append("  <row>" + System.getProperty("line.separator"));
            for (String sField : oOneEvent) {
                sbResult.append("    <col>" + StringEscapeUtils.escapeXml10(sField) + "</col>" + System.getProperty("line.separator"));
            }
            sbResult.append("  </row>" + System.getProperty("line.separator"));
        }
        /*
         * End document.
         */
        sbResult.append("</mapping-table>" + System.getProperty("line.separator"));
        sEvents = sbResult.toString();
    }

    /**
     * escape XML flow structures..evil...
     * 
     * @param dest string to escape.
     * @return escaped string.
     */
    private String escapeXML(String dest) {

        // Rewrites operator-like text that breaks XML parsing so the import methods can retry
        // once; here the '<' of "<-" is dropped, so "a<-b" becomes "a-b".
        while (dest.indexOf("<-") >= 0) {
            Integer ind = Integer.valueOf(dest.indexOf("<-"));
            String sf = dest.substring(0, ind.intValue());
            String sl = dest.substring(ind.intValue() + 1);
            dest = sf.concat(sl);
        }
        // "<=" turns into "&lt;=". The new text holds no "<=", so the loop ends.
        while (dest.indexOf("<=") >= 0) {
            Integer ind = Integer.valueOf(dest.indexOf("<="));
            String sf = dest.substring(0, ind.intValue());
            String sl = dest.substring(ind.intValue() + 1);
            String sm = "&lt;".concat(sl);
            dest = sf.concat(sm);
        }
        // Same step for ">=", which becomes "&gt;="; the result contains no ">=", so the loop
        // ends.
        while (dest.indexOf(">=") >= 0) {
            Integer ind = Integer.valueOf(dest.indexOf(">="));
            String sf = dest.substring(0, ind.intValue());
            String sl = dest.substring(ind.intValue() + 1);
            String sm = "&gt;".concat(sl);
            dest = sf.concat(sm);
        }
        // Only the pair is replaced: "a<>b" becomes "a&lt;&gt;b".
        while (dest.indexOf("<>") >= 0) {
            Integer ind = Integer.valueOf(dest.indexOf("<>"));
            String sf = dest.substring(0, ind.intValue());
            String sl = dest.substring(ind.intValue() + 2);
            String sm = "&lt;&gt;".concat(sl);
            dest = sf.concat(sm);
        }
        // A literal "<condition>" becomes escaped text; any other stray '<' is left alone, so the
        // retry can still fail and leave doc null.
        while (dest.indexOf("<condition>") >= 0) {
            Integer ind = Integer.valueOf(dest.indexOf("<condition>"));
            String sf = dest.substring(0, ind.intValue());
            String sl = dest.substring(ind.intValue() + "<condition>".length());
            String sm = "&lt;condition&gt;".concat(sl);
            dest = sf.concat(sm);
        }
        
        return dest;
    }

    /**
     * Load filterclasses XML code to memory object.
     */
    private void importClasses() {

        // The list is replaced before parsing, so a table that fails both parses gives an empty
        // list rather than stale rows.
        oClasses = new ArrayList<ArrayList<String>>();

        doc = null;
        try {
            parser = (DOMParser) Class.forName("org.apache.xerces.parsers.DOMParser").newInstance();
            disableExternalEntities(parser);

            parser.parse(new InputSource(new StringReader(sClasses)));
            doc = parser.getDocument();
        } catch (Exception e) {
            if (ToolBox.COMPILE_WITH_DEBUG) {
                e.printStackTrace();
            }
            // The rewritten text is stored back in sClasses even if the retry also fails, and
            // later output methods use that rewritten form.
            sClasses = escapeXML(sClasses);

            try {
                parser = (DOMParser) Class.forName("org.apache.xerces.parsers.DOMParser").newInstance();
                disableExternalEntities(parser);

                parser.parse(new InputSource(new StringReader(sClasses)));
                doc = parser.getDocument();
            } catch (Exception ein) {
                if (ToolBox.COMPILE_WITH_DEBUG) {
                    ein.printStackTrace();
                }
            }

        }
        
        // doc is a shared field, cleared before the parse, so a table that does not parse
        // yields no rows rather than those of another table.
        NodeList elements = doc == null ? null : doc.getElementsByTagName("row");
        // Every row element anywhere in the document is read, in document order.
        if (elements != null) {
            for (int j = 0; j < elements.getLength(); j++) {
                Element element = (Element) elements.item(j);
                NodeList items = element.getChildNodes();
                try {
                    ArrayList<String> oTempEntry = new ArrayList<String>();
                    for (int i = 0; i < items.getLength(); i++) {
                        // Skips whitespace text nodes between columns; for example, "<row>\n
                        // <col>User</col>\n</row>" yields the one-entry list ["User"].
                        if (!items.item(i).getNodeName().equalsIgnoreCase("#text")) {
                            oTempEntry.add(items.item(i).getTextContent());
                        }
                    }
                    // A row's length follows its XML, not CLASSES_ROW_DEF, so short rows such as
                    // those from getDefaultClasses stay short.
                    oClasses.add(oTempEntry);
                } catch (Exception e) {
                    if (ToolBox.COMPILE_WITH_DEBUG) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Load attribute XML code to memory object.
     */
    private void importAttrs() {

        // Same two-attempt parse and row reading as importClasses, applied to sAttrs and oAttrs.
        oAttrs = new ArrayList<ArrayList<String>>();

        doc = null;
        try {
            parser = (DOMParser) Class.forName("org.apache.xerces.parsers.DOMParser").newInstance();
            disableExternalEntities(parser);

            parser.parse(new InputSource(new StringReader(sAttrs)));
            doc = parser.getDocument();
        } catch (Exception e) {
            if (ToolBox.COMPILE_WITH_DEBUG) {
                e.printStackTrace();
            }
            sAttrs = escapeXML(sAttrs);

            try {
                parser = (DOMParser) Class.forName("org.apache.xerces.parsers.DOMParser").newInstance();
                disableExternalEntities(parser);

                parser.parse(new InputSource(new StringReader(sAttrs)));
                doc = parser.getDocument();
            } catch (Exception ein) {
                if (ToolBox.COMPILE_WITH_DEBUG) {
                    ein.printStackTrace();
                }
            }

        }

        NodeList elements = doc == null ? null : doc.getElementsByTagName("row");
        if (elements != null) {
            for (int j = 0; j < elements.getLength(); j++) {
                Element element = (Element) elements.item(j);
                NodeList items = element.getChildNodes();
                try {
                    ArrayList<String> oTempEntry = new ArrayList<String>();
                    for (int i = 0; i < items.getLength(); i++) {
                        if (!items.item(i).getNodeName().equalsIgnoreCase("#text")) {
                            oTempEntry.add(items.item(i).getTextContent());
                        }
                    }
                    oAttrs.add(oTempEntry);
                } catch (Exception e) {
                    if (ToolBox.COMPILE_WITH_DEBUG) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Load events XML code to memory object.
     */
    private void importEvents() {

        oEvents = new ArrayList<ArrayList<String>>();

        // An empty events string is not parsed at all, which leaves oEvents empty.
        if (sEvents.length() != 0) {
            doc = null;
            try {
                parser = (DOMParser) Class.forName("org.apache.xerces.parsers.DOMParser").newInstance();
                disableExternalEntities(parser);

                parser.parse(new InputSource(new StringReader(sEvents)));
                doc = parser.getDocument();
            } catch (Exception e) {
                if (ToolBox.COMPILE_WITH_DEBUG) {
                    e.printStackTrace();
                }
                sEvents = escapeXML(sEvents);

                try {
                    parser = (DOMParser) Class.forName("org.apache.xerces.parsers.DOMParser").newInstance();
                    disableExternalEntities(parser);

                    parser.parse(new InputSource(new StringReader(sEvents)));
                    doc = parser.getDocument();
                } catch (Exception ein) {
                    if (ToolBox.COMPILE_WITH_DEBUG) {
                        ein.printStackTrace();
                    }
                }

            }

            NodeList elements = doc == null ? null : doc.getElementsByTagName("row");
            if (elements != null) {
                for (int j = 0; j < elements.getLength(); j++) {
                    Element element = (Element) elements.item(j);
                    NodeList items = element.getChildNodes();
                    try {
                        ArrayList<String> oTempEntry = new ArrayList<String>();
                        for (int i = 0; i < items.getLength(); i++) {
                            if (!items.item(i).getNodeName().equalsIgnoreCase("#text")) {
                                oTempEntry.add(items.item(i).getTextContent());
                            }
                        }
                        oEvents.add(oTempEntry);
                    } catch (Exception e) {
                        if (ToolBox.COMPILE_WITH_DEBUG) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
    /**
     * Load infos XML code to memory object.
     */
    private void importInfos() {

        // A LinkedHashMap keeps the order in which the tags appear in the XML.
        oInfos = new LinkedHashMap<String, String>();
        
        doc = null;
        try {
            parser = (DOMParser) Class.forName("org.apache.xerces.parsers.DOMParser").newInstance();
            disableExternalEntities(parser);

            parser.parse(new InputSource(new StringReader(sInfos)));
            doc = parser.getDocument();
        } catch (Exception e) {
            if (ToolBox.COMPILE_WITH_DEBUG) {
                e.printStackTrace();
            }
            sInfos = escapeXML(sInfos);

            try {
                parser = (DOMParser) Class.forName("org.apache.xerces.parsers.DOMParser").newInstance();
                disableExternalEntities(parser);

                parser.parse(new InputSource(new StringReader(sInfos)));
                doc = parser.getDocument();
            } catch (Exception ein) {
                if (ToolBox.COMPILE_WITH_DEBUG) {
                    ein.printStackTrace();
                }
            }

        }
        // Children of every infos element are merged into one map.
        NodeList elements = doc == null ? null : doc.getElementsByTagName("infos");
        if (elements != null) {
            for (int j = 0; j < elements.getLength(); j++) {
                Element element = (Element) elements.item(j);
                NodeList items = element.getChildNodes();
                for (int i = 0; i < items.getLength(); i++) {
                    try {
                        if (!items.item(i).getNodeName().equalsIgnoreCase("#text")) {
                                // The key is the child's tag name; a repeated tag overwrites the
                                // earlier value but keeps the first one's position in the map.
                                oInfos.put(items.item(i).getNodeName(), items.item(i).getTextContent());
                            }
                    } catch (Exception e) {
                        if (ToolBox.COMPILE_WITH_DEBUG) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Export all memory entries into a JSON object string.
     * @return JSON string.
     */
    public String toJSON() {
        // Each import rebuilds its memory field from the current strings, so this method works on
        // whatever was last loaded by fromDriver or rebuilt by fromJSON.
        importInfos();
        importClasses();
        importAttrs();
        importEvents();
        JSONObject oJsonOneClass;
        /*
         * Get and save entries from infos.
         */
        JSONObject oJsonInfos = new JSONObject();
        // Infos become flat string properties of one JSON object.
        for (Map.Entry<String, String> oEntry: oInfos.entrySet()) {
            try {
                oJsonInfos.put(oEntry.getKey(), oEntry.getValue());
            } catch (JSONException e) {
                if (ToolBox.COMPILE_WITH_DEBUG) {
                    e.printStackTrace();
                }
            }
        }
        /*
         * Get and save attributes.
         */
        JSONArray oJsonAttrs = new JSONArray();
        JSONObject oJsonOneAttr;
        for (ArrayList<String> oOneAttr : oAttrs) {
            try {
                oJsonOneAttr = new JSONObject();
                // Columns are read by position and named by ATTRS_ROW_DEF, so the XML order must
                // match that array.
                for (int i=0;i<ATTRS_ROW_DEF.length;i++) {
                    oJsonOneAttr.put(ATTRS_ROW_DEF[i], oOneAttr.get(i));
                }
                oJsonAttrs.put(oJsonOneAttr);
            } catch (JSONException e) {
                if (ToolBox.COMPILE_WITH_DEBUG) {
                    e.printStackTrace();
                }
            }

        }
        /*
         * Get and save events.
         */
        JSONArray oJsonEvents = new JSONArray();
        JSONObject oJsonOneEvent;
        for (ArrayList<String> oOneEvent : oEvents) {
            try {
                oJsonOneEvent = new JSONObject();
                // Each event row is mapped the same way, position by position, to the thirteen
                // EVENTS_ROW_DEF names.
                for (int i=0;i<EVENTS_ROW_DEF.length;i++) {
                    oJsonOneEvent.put(EVENTS_ROW_DEF[i], oOneEvent.get(i));
                }
                oJsonEvents.put(oJsonOneEvent);
            } catch (JSONException e) {
                if (ToolBox.COMPILE_WITH_DEBUG) {
                    e.printStackTrace();
                }
            }

        }
        /*
         * Get and save filter classes.
         */
        JSONArray oJsonClasses = new JSONArray();
        for (ArrayList<String> oOneClass : oClasses) {
            try {
                oJsonOneClass = new JSONObject();
                // Class rows may be shorter than the definition; the inner catch skips the missing
                // positions, so a five-column row yields only five keys.
                for (int i=0;i<CLASSES_ROW_DEF.length;i++) {
                    try {
                        oJsonOneClass.put(CLASSES_ROW_DEF[i], oOneClass.get(i));
                    } catch (Exception e) {
                        /*
                         * Rows may have fewer columns than the definition; missing ones are skipped.
                         */
                    }
                }
                new JSONObject();
                oJsonClasses.put(oJsonOneClass);
            } catch (JSONException e) {
                if (ToolBox.COMPILE_WITH_DEBUG) {
                    e.printStackTrace();
                }
            }
        }
        // The result has four keys (infos, classes, attrs, events), which are the same names
        // fromJSON reads back.
        JSONObject oReturnObject = new JSONObject();
        try {
            oReturnObject.put("infos", oJsonInfos);
        } catch (JSONException e) {
            if (ToolBox.COMPILE_WITH_DEBUG) {
                e.printStackTrace();
            }
        }
        try {
            oReturnObject.put("classes", oJsonClasses);
        } catch (JSONException e) {
            if (ToolBox.COMPILE_WITH_DEBUG) {
                e.printStackTrace();
            }
        }
        try {
            oReturnObject.put("attrs", oJsonAttrs);
        } catch (JSONException e) {
            if (ToolBox.COMPILE_WITH_DEBUG) {
                e.printStackTrace();
            }
        }
        try {
            oReturnObject.put("events", oJsonEvents);
        } catch (JSONException e) {
            if (ToolBox.COMPILE_WITH_DEBUG) {
                e.printStackTrace();
            }
        }
        return oReturnObject.toString();
    }

    /**
     * re-create memory structures from a JSON object and 
     * export it to the database XML structures.
     * @param json JSONObject.
     */
    public void fromJSON(JSONObject json) {
        // Each of the four parts is fetched separately; a part missing from the input is caught
        // and leaves its variable null.
        JSONObject oJsonInfos = null;
        JSONArray oJsonClasses = null;
        JSONArray oJsonAttrs = null;
        JSONArray oJsonEvents = null;
        JSONObject oJsonOneClass;
        JSONObject oJsonOneAttr;
        JSONObject oJsonOneEvent;
        /*
         * Get parts of the JSON object into temporary objects.
         */
        try {
            oJsonInfos = json.getJSONObject("infos");
        } catch (JSONException e) {
            if (ToolBox.COMPILE_WITH_DEBUG) {
                e.printStackTrace();
            }
        }
        try {
            oJsonClasses = json.getJSONArray("classes");
        } catch (JSONException e) {
            if (ToolBox.COMPILE_WITH_DEBUG) {
                e.printStackTrace();
            }
        }
        try {
            oJsonAttrs = json.getJSONArray("attrs");
        } catch (JSONException e) {
            if (ToolBox.COMPILE_WITH_DEBUG) {
                e.printStackTrace();
            }
        }
        try {
            oJsonEvents = json.getJSONArray("events");
        } catch (JSONException e) {
            if (ToolBox.COMPILE_WITH_DEBUG) {
                e.printStackTrace();
            }
        }
        /*
         * Now get all infos from JSONObject into the memory object
         */
        oInfos = new LinkedHashMap<String, String>();

        // Every info key of the JSON object is copied, and its value is read as a string.
        for (String sKey: JSONObject.getNames(oJsonInfos)) {
            try {
                oInfos.put(sKey, oJsonInfos.getString(sKey));
            } catch (JSONException e) {
                if (ToolBox.COMPILE_WITH_DEBUG) {
                    e.printStackTrace();
                }
            }
        }
        /*
         * Now get all classes from JSONArray into the memory object,
         */
        oClasses = new ArrayList<ArrayList<String>>();
        // The class list is replaced, so classes left out of the JSON are gone from the rebuilt
        // table.
        for (int iClassCounter=0; iClassCounter<oJsonClasses.length();iClassCounter++) {
            try {
                ArrayList<String> oOneClass = new ArrayList<String>();
                oJsonOneClass = (JSONObject) oJsonClasses.get(iClassCounter);
                for (int i=0;i<CLASSES_ROW_DEF.length;i++) {
                    // All eight CLASSES_ROW_DEF keys are required; getString throws for a missing
                    // one, and the catch then drops that whole class.
                    oOneClass.add(oJsonOneClass.getString(CLASSES_ROW_DEF[i]));
                }
                oClasses.add(oOneClass);
            } catch (JSONException e) {
                if (ToolBox.COMPILE_WITH_DEBUG) {
                    e.printStackTrace();
                }
            }
        }
        /*
         * Now get all attributes from JSONArray into the memory object,
         */
        oAttrs = new ArrayList<ArrayList<String>>();
        for (int iAttrCounter=0; iAttrCounter<oJsonAttrs.length();iAttrCounter++) {
            try {
                ArrayList<String> oOneAttr = new ArrayList<String>();
                oJsonOneAttr = (JSONObject) oJsonAttrs.get(iAttrCounter);
                for (int i=0;i<ATTRS_ROW_DEF.length;i++) {
                    // All nine ATTRS_ROW_DEF keys are read by name, and their order here sets the
                    // column order written back by exportAttrs.
                    oOneAttr.add(oJsonOneAttr.getString(ATTRS_ROW_DEF[i]));
                }
                oAttrs.add(oOneAttr);
            } catch (JSONException e) {
                if (ToolBox.COMPILE_WITH_DEBUG) {
                    e.printStackTrace();
                }
            }
        }
        /*
         * Now get all events from JSONArray into the memory object,
         */
        oEvents = new ArrayList<ArrayList<String>>();
        for (int iEventCounter=0; iEventCounter<oJsonEvents.length();iEventCounter++) {
            try {
                ArrayList<String> oOneEvent = new ArrayList<String>();
                oJsonOneEvent = (JSONObject) oJsonEvents.get(iEventCounter);
                for (int i=0;i<EVENTS_ROW_DEF.length;i++) {
                    // Likewise all thirteen event keys are needed; an event lacking one is
                    // skipped.
                    oOneEvent.add(oJsonOneEvent.getString(EVENTS_ROW_DEF[i]));
                }
                oEvents.add(oOneEvent);
            } catch (JSONException e) {
                if (ToolBox.COMPILE_WITH_DEBUG) {
                    e.printStackTrace();
                }
            }
        }
        /*
         * finally export memory elements to XML text elements.
         */
        exportInfos();
        exportClasses();
        exportAttrs();
        exportEvents();
    }
}

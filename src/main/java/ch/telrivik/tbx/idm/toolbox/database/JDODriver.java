/*
 * Holds a DirXML driver as a flat list of LDAP entries and converts that list between LDAP, a
 * design definition, JSON, XML and HTML. fromLDAP reads every entry under a driver DN,
 * fromDefinition builds a fixed set of eight entries from a JDODriverDesign, and fromJSON restores
 * the state written by getJSON. toLDAP writes the list under another driver set, and getHTML and
 * getXML render it. The dn and driver fields are the only state, so one of the loaders must run
 * before most other methods; until then driver is null. The getters and setters find resource
 * entries by their cn value and read or replace the first value of DirXML-Data or XmlData.
 */
package ch.telrivik.tbx.idm.toolbox.database;

import ch.telrivik.tbx.idm.toolbox.connections.LdapDAO;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.util.Base64;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;

public class JDODriver implements
		Obj {

	/**
	 * DN of the driver object itself. toLDAP treats everything from its first ",cn" onward as the
	 * old driver-set suffix, so the value must contain ",cn".
	 */
	private String dn;
	
    /**
     * Every LDAP entry of the driver. getCN, getDriverFilter and getJavaClass read index 0 as the
     * driver object; fromDefinition puts it there, while fromLDAP keeps the order the search
     * returns.
     */
    private ArrayList<jdoLDAPEntry> driver;

	private static final long serialVersionUID = -5033790562953963907L;

	public String getJSON() {
		
		XStream xstream = new XStream(new JettisonMappedXmlDriver());
		// NO_REFERENCES writes repeated objects in full rather than as XStream reference paths, so
		// the JSON carries no paths that a reader must resolve.
		xstream.setMode(XStream.NO_REFERENCES);
		xstream.alias("Driver", JDODriver.class);
		
		return xstream.toXML( this );
	}
	
	public void fromJSON(JSONObject json) {
		XStream xstream = new XStream(new JettisonMappedXmlDriver());
		// Starts from deny-all and then allows only nulls, primitives, this class, the entry
		// class, String and java.util types, so the JSON cannot name any other class to
		// instantiate.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] { JDODriver.class, jdoLDAPEntry.class, String.class });
		xstream.allowTypesByWildcard(new String[] { "java.util.*" });
		// The alias must match the one used in getJSON, or the root element would not map back to
		// this class.
		xstream.alias("Driver", JDODriver.class);
		
		// The Jettison driver lets fromXML read the JSON text. The result is a separate instance
		// whose fields are copied into this one below.
		JDODriver parsed = (JDODriver) xstream.fromXML(json.toString());
		
		dn=parsed.dn;
		driver=parsed.driver;
	}
	
	public String getCN() {
		
		// Index 0 is taken as the driver entry; an empty list or an entry without cn raises an
		// exception here.
		return driver.get(0).getAttr("cn").get(0);
	}
	
	public String getDriverFilter() {
		
		return driver.get(0).getAttr("DirXML-DriverFilter").get(0);
	}
	
	/**
	 * Linear scan by case-insensitive cn. The first match wins, and an empty string means no entry
	 * matched. Each entry is expected to carry at least one cn value, because get(0) is called on
	 * every entry before the comparison.
	 */
	public String getDriverMapping() {
		for(jdoLDAPEntry je : driver) {
			if(je.getAttr("cn").get(0).equalsIgnoreCase("MappingRule")) {
				return je.getAttr("XmlData").get(0);
			}
		}
		return "";
	}
	
	public String getDriverInfos() {
		for(jdoLDAPEntry je : driver) {
			if(je.getAttr("cn").get(0).equalsIgnoreCase("driver-infos")) {
				return je.getAttr("DirXML-Data").get(0);
			}
		}
		return "";
	}
	
	public String getDriverClasses() {
		for(jdoLDAPEntry je : driver) {
			if(je.getAttr("cn").get(0).equalsIgnoreCase("driver-classes")) {
				return je.getAttr("DirXML-Data").get(0);
			}
		}
		return "";
	}
	
	public String getDriverAttrs() {
		for(jdoLDAPEntry je : driver) {
			if(je.getAttr("cn").get(0).equalsIgnoreCase("driver-attrs")) {
				return je.getAttr("DirXML-Data").get(0);
			}
		}
		return "";
	}
	
	public String getDriverEvents() {
		for(jdoLDAPEntry je : driver) {
			if(je.getAttr("cn").get(0).equalsIgnoreCase("driver-events")) {
				return je.getAttr("DirXML-Data").get(0);
			}
		}
		return "";
	}
	
	public ArrayList<jdoLDAPEntry> getEntries() {
		return driver;
	}
	
	/**
	 * Replaces only the first DirXML-Data value of an existing driver-infos entry. If none exists,
	 * it appends a new resource entry whose DN is built from dn, so dn must be set first.
	 */
	public void setDriverInfos(String sInfos) {
		for(jdoLDAPEntry je : driver) {
			if(je.getAttr("cn").get(0).equalsIgnoreCase("driver-infos")) {
				je.getAttr("DirXML-Data").set(0, sInfos);
				return;
			}
		}
		
		jdoLDAPEntry oLdapEntry = new jdoLDAPEntry();
		oLdapEntry.setDn("cn=driver-infos," + dn);
		oLdapEntry.addAttr("objectClass", "DirXML-Resource");
		oLdapEntry.addAttr("cn", "driver-infos");
		oLdapEntry.addAttr("DirXML-ContentType", "text/xml");
		oLdapEntry.addAttr("DirXML-Data", sInfos);
		driver.add(oLdapEntry);
	}
	
	/**
	 * Same update-or-append pattern as setDriverInfos, except that a new entry gets the
	 * mapping-table content type instead of text/xml.
	 */
	public void setDriverClasses(String sClasses) {
		for(jdoLDAPEntry je : driver) {
			if(je.getAttr("cn").get(0).equalsIgnoreCase("driver-classes")) {
				je.getAttr("DirXML-Data").set(0, sClasses);
				return;
			}
		}
		
		jdoLDAPEntry oLdapEntry = new jdoLDAPEntry();
		oLdapEntry.setDn("cn=driver-classes," + dn);
		oLdapEntry.addAttr("objectClass", "DirXML-Resource");
		oLdapEntry.addAttr("cn", "driver-classes");
		oLdapEntry.addAttr("DirXML-ContentType", "application/vnd.novell.dirxml.mapping-table+xml;charset=UTF-8");
		oLdapEntry.addAttr("DirXML-Data", sClasses);
		driver.add(oLdapEntry);
	}

	public void setDriverAttrs(String sAttrs) {
		for(jdoLDAPEntry je : driver) {
			if(je.getAttr("cn").get(0).equalsIgnoreCase("driver-attrs")) {
				je.getAttr("DirXML-Data").set(0, sAttrs);
				return;
			}
		}
		
		jdoLDAPEntry oLdapEntry = new jdoLDAPEntry();
		oLdapEntry.setDn("cn=driver-attrs," + dn);
		oLdapEntry.addAttr("objectClass", "DirXML-Resource");
		oLdapEntry.addAttr("cn", "driver-attrs");
		oLdapEntry.addAttr("DirXML-ContentType", "application/vnd.novell.dirxml.mapping-table+xml;charset=UTF-8");
		oLdapEntry.addAttr("DirXML-Data", sAttrs);
		driver.add(oLdapEntry);
	}
	
	public void setDriverEvents(String sEvents) {
		for(jdoLDAPEntry je : driver) {
			if(je.getAttr("cn").get(0).equalsIgnoreCase("driver-events")) {
				je.getAttr("DirXML-Data").set(0, sEvents);
				return;
			}
		}
		
		jdoLDAPEntry oLdapEntry = new jdoLDAPEntry();
		oLdapEntry.setDn("cn=driver-events," + dn);
		oLdapEntry.addAttr("objectClass", "DirXML-Resource");
		oLdapEntry.addAttr("cn", "driver-events");
		oLdapEntry.addAttr("DirXML-ContentType", "application/vnd.novell.dirxml.mapping-table+xml;charset=UTF-8");
		oLdapEntry.addAttr("DirXML-Data", sEvents);
		driver.add(oLdapEntry);
	}
	
	public String getHTML() {
		String result = "";
		
		result += "<div id='accordion' class='panel-group' role='tablist' aria-multiselectable='true'>";
		
		for(jdoLDAPEntry le : driver) {
			result += "<h3><a href=\"#\">";
			// String.valueOf renders the whole cn value list, so the header shows, for example,
			// "[Publisher]" rather than a bare name.
			result += "<b>" + StringEscapeUtils.escapeHtml4(String.valueOf(le.getAttr("cn"))) + "</b> - ";
			result += "DN: " + StringEscapeUtils.escapeHtml4(le.getDn());
			result += "</a></h3><div>";
			// One block per attribute, listing each value on its own line inside the pre element.
			for (String key : le.getEntry().keySet()) {
				result += "<b>Attributename: </b>" + key;
				result += "<br><b>Values:</b><pre>";
				
				for (String value : le.getAttr(key)) {
					if( key.equalsIgnoreCase("xmldata")) {
						result += StringEscapeUtils.escapeHtml4(value);
					}else{
						// The driver image is stored as Base64 text, so it is embedded directly as
						// a PNG data URI instead of being escaped; every other value is
						// HTML-escaped.
						if (key.equalsIgnoreCase("DirXML-DriverImage")) {
							result += "<img alt=\"driverimage\" src=\"data:image/png;base64," + value + "\"/>";
						} else {
							result += StringEscapeUtils.escapeHtml4(value);
						}
					}
					result += "\n";
					
				}
				result += "</pre>";
				
			}
			result += "</div>";
		}
		
		result += "</div>";
		// The script turns the outer div into a jQuery UI accordion, one collapsible panel per
		// entry, so the page that shows this HTML must load jQuery UI.
		result += "<script>";
		result += "$(function() {";
		result += "\t$( \"#accordion\" ).accordion({heightStyle: \"content\"});";
		result += "});";
		result += "</script>";
		
		return result;
	}

	/**
	 * Replaces the whole entry list. Each DN returned by the search becomes one entry, in search
	 * order, with all its attributes copied as strings.
	 */
	public void fromLDAP(LdapDAO ldapconn, String dn) {
		
		setDn(dn);
		
		driver = new ArrayList<jdoLDAPEntry>();
		
		ArrayList<String> dns = ldapconn.search("(objectClass=*)", dn);
		for (int x=0; x < dns.size(); x++) {
			
			// Workaround, we don't need cn=RoleConfig ...
			if (dns.get(x).contains("cn=RoleConfig")) {
				continue;
			}
			
			LDAPEntry le = ldapconn.getLDAPEntry(dns.get(x));

			if (le != null) {
				LDAPAttributeSet las = le.getAttributeSet();
				jdoLDAPEntry jle = new jdoLDAPEntry();
				jle.setDn(dns.get(x));
				
				Iterator allAttributes = las.iterator();
				while (allAttributes.hasNext()) {
					LDAPAttribute attribute = (LDAPAttribute) allAttributes.next();
					String attributeName = attribute.getName();
	             // the driver image is binary and is kept Base64 encoded
	             if( attributeName.equalsIgnoreCase("DirXML-DriverImage")) {
	            	 // getByteValue yields a single byte value, which is stored Base64-encoded so
	            	 // it fits the String lists; toLDAP decodes it again.
	            	 jle.addAttr(attributeName,  Base64.encode(attribute.getByteValue()));
	             }else{
	            	 jle.addAttr(attributeName, new ArrayList<String>(Arrays.asList(attribute.getStringValueArray())));
	             }              
				}
				
				driver.add(jle);
			}else {
				// An entry that could not be read is only reported and then skipped, so the list
				// can be shorter than the search result.
				System.out.println("NULL !!!! WTF!!!!");
			}
		}
	}

	/**
	 * Writes every entry under driversetdn by swapping the old driver-set suffix for the new one.
	 * This runs in two passes so that DirXML-Policies, whose values are DNs, are written only
	 * after all plain attributes and entries exist.
	 */
	public void toLDAP(LdapDAO ldapconn, String driversetdn) {
		// Example: dn "cn=HR,cn=DS,ou=dummy,o=dummy" gives oldds ",cn=DS,ou=dummy,o=dummy". A dn
		// without ",cn" makes indexOf return -1, and substring then throws.
		String oldds = getDn().substring(getDn().indexOf(",cn"));
		
		for(jdoLDAPEntry jle : driver) {
			LDAPAttributeSet las = new LDAPAttributeSet();
			for (String key : jle.getEntry().keySet()) {
				// Policies are held back for the second pass, where their DN values are rewritten.
				if( key.equalsIgnoreCase("DirXML-Policies") ) {
					continue;
				}
				
				LDAPAttribute attr = new LDAPAttribute(key);
				for(String value : jle.getAttr(key)) {
					if (key.equalsIgnoreCase("DirXML-DriverImage")) {
						// Base64 text from fromLDAP or fromJSON is turned back into the binary
						// value.
						attr.addValue(Base64.decode(value));
					} else {
						attr.addValue(value);
					}
					// Adding happens inside the value loop, so an attribute with an empty value
					// list is never added to the set.
					las.add(attr);
				}
			}
			
			// move the entry from the old driver set into the target driver set
			String newdn = jle.getDn().substring(0, jle.getDn().indexOf(oldds)) + "," + driversetdn;
			
			LDAPEntry entry = new LDAPEntry(newdn, las);
			ldapconn.createOrUpdateLDAPEntry(entry);
			
		}
		
		//2nd run, policies need to be converted...
		for(jdoLDAPEntry jle : driver) {
			// Only entries that actually carry DirXML-Policies are written again in this pass; for
			// them, the set holds nothing but the policy attribute.
			boolean haskeys = false;
			LDAPAttributeSet las = new LDAPAttributeSet();
			for (String key : jle.getEntry().keySet()) {
				if( key.equalsIgnoreCase("DirXML-Policies") ) {
					haskeys = true;
					LDAPAttribute attr = new LDAPAttribute(key);
					for(String value : jle.getAttr(key)) {
						// Each value is split around oldds and rebuilt with the new suffix,
						// keeping any tail. Example:
						// "cn=MappingRule,cn=HR,cn=DS,ou=dummy,o=dummy#0#0" becomes
						// "cn=MappingRule,cn=HR,cn=Prod,o=sys#0#0". A value without oldds throws
						// here.
						String name = value.substring(0, value.indexOf(oldds));
						String append = value.substring(value.indexOf(oldds) + oldds.length());
						attr.addValue(name + "," + driversetdn + append );
						las.add(attr);
					}
				}
			}
			if (haskeys) {
				String newdn = jle.getDn().substring(0, jle.getDn().indexOf(oldds)) + "," + driversetdn;
				LDAPEntry entry = new LDAPEntry(newdn, las);
				
				ldapconn.createOrUpdateLDAPEntry(entry);
			}
		}
	}

	public void fromDefinition(JDODriverDesign design) {
		// The suffix starts with ",cn", which is what toLDAP later splits on to move the entries
		// into a real driver set.
		setDn(createUsableCN(design.getName()) + ",cn=DS,ou=dummy,o=dummy");
		
		driver = new ArrayList<jdoLDAPEntry>();
		// The driver object must come first, because the index-0 getters read it there.
		driver.add( createDriver(design) );
		driver.add( createPublisher(design) );
		driver.add( createSubscriber(design) );
		// createSchema builds the MappingRule entry that the driver's DirXML-Policies value points
		// to and that getDriverMapping reads.
		driver.add(createSchema(design));
		driver.add(createDriverInfos(design));
		driver.add(createDriverClasses(design));
		driver.add(createDriverAttrs(design));
		driver.add(createDriverEvents(design));
		
	}

	public String getDn() {
		return dn;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}
	
	public String getJavaClass() {
		try {
			// Any failure, such as an empty list or a missing DirXML-JavaModule attribute, yields
			// "unknown" instead of an exception.
			return driver.get(0).getAttr("DirXML-JavaModule").get(0);
		}catch (Exception e) {
			return "unknown";
		}
	}
	
	/**
	 * Builds a mapping table with one row for each attribute of each class.
	 */
	private jdoLDAPEntry createDriverAttrs(JDODriverDesign design) {
		jdoLDAPEntry entry = new jdoLDAPEntry();
		entry.setDn("cn=driver-attrs," + createUsableCN(design.getName()) + ",cn=DS,ou=dummy,o=dummy");
		entry.addAttr("cn", "driver-attrs");
		entry.addAttr("DirXML-ContentType", "application/vnd.novell.dirxml.mapping-table+xml;charset=UTF-8");
		ArrayList<String> tal = new ArrayList<String>();
		tal.add("DirXML-Resource"); tal.add("Top");
		entry.addAttr("objectClass", tal);
		
		String data = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<mapping-table>\n<col-def name=\"Class\" type=\"nocase\"/>\n<col-def name=\"Attribute\" type=\"nocase\"/>\n<col-def name=\"Mapping\" type=\"nocase\"/>\n<col-def name=\"2NDS\" type=\"nocase\"/>\n<col-def name=\"Pub Events\" type=\"nocase\"/>\n<col-def name=\"Sub Events\" type=\"nocase\"/>\n<col-def name=\"2App\" type=\"nocase\"/>\n<col-def name=\"Example\" type=\"nocase\"/>\n<col-def name=\"Note\" type=\"nocase\"/>\n";
		
		for(jdoClass c : design.getClasses()) {
			for(jdoAttr a : c.getAttrs()) {
				data+= "<row>\n";
				data+= "  <col>" + StringEscapeUtils.escapeXml11(c.getMeta()) + "</col>\n";
				data+= "  <col>" + StringEscapeUtils.escapeXml11(a.getMetaattr()) + "</col>\n";
				data+= "  <col>" + StringEscapeUtils.escapeXml11(a.getDestattr()) + "</col>\n";
				data+= "  <col>";
				// The four sync columns come from two flags. Example: tometa true and frommeta
				// false give "1", "IUS", "X", "0" for 2NDS, Pub Events, Sub Events and 2App.
				if(a.isTometa()) {
					data+="1";
				}else{
					data+="0";
				}
				data+="</col>\n"; 
				data+= "  <col>";
				if(a.isTometa()) {
					data+="IUS";
				}else{
					data+="X";
				}
				data+="</col>\n"; 
				data+= "  <col>";
				if(a.isFrommeta()) {
					data+="IUS";
				}else{
					data+="X";
				}
				data+="</col>\n"; 
				data+= "  <col>";
				if(a.isFrommeta()) {
					data+="1";
				}else{
					data+="0";
				}
				data+="</col>\n"; 
				// The example column joins both sides with " | ", for example "jdoe | JDOE".
				data+= "  <col>" + StringEscapeUtils.escapeXml11(a.getMetaexample()) + " | " + StringEscapeUtils.escapeXml11(a.getDestexample()) + "</col>\n";
				data+= "  <col>" + StringEscapeUtils.escapeXml11(a.getNotes()) + "</col>\n";
				data+= "</row>\n";
			}
		}
		data+= "</mapping-table>\n";
		
		entry.addAttr("DirXML-Data", data);
		
		return entry;
	}
	
	/**
	 * One row per class, with thirteen columns: the class name, then six meta-side and six
	 * destination-side event texts, each XML-escaped.
	 */
	private jdoLDAPEntry createDriverEvents(JDODriverDesign design) {
		jdoLDAPEntry entry = new jdoLDAPEntry();
		entry.setDn("cn=driver-events," + createUsableCN(design.getName()) + ",cn=DS,ou=dummy,o=dummy");
		entry.addAttr("cn", "driver-events");
		entry.addAttr("DirXML-ContentType", "application/vnd.novell.dirxml.mapping-table+xml;charset=UTF-8");
		ArrayList<String> tal = new ArrayList<String>();
		tal.add("DirXML-Resource"); tal.add("Top");
		entry.addAttr("objectClass", tal);
		
		String data = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<mapping-table>\n<col-def name=\"Class\" type=\"nocase\"/>\n<col-def name=\"Meta Event Matching\" type=\"nocase\"/>\n<col-def name=\"Meta Event Create\" type=\"nocase\"/>\n<col-def name=\"Meta Event Placement\" type=\"nocase\"/>\n<col-def name=\"Meta Event Description Create\" type=\"nocase\"/>\n<col-def name=\"Meta Event Description Modify\" type=\"nocase\"/>\n<col-def name=\"Meta Event Description Rename Move Delete\" type=\"nocase\"/>\n<col-def name=\"Dest Event Matching\" type=\"nocase\"/>\n<col-def name=\"Dest Event Create\" type=\"nocase\"/>\n<col-def name=\"Dest Event Placement\" type=\"nocase\"/>\n<col-def name=\"Dest Event Description Create\" type=\"nocase\"/>\n<col-def name=\"Dest Event Description Modify\" type=\"nocase\"/>\n<col-def name=\"Dest Event Description Rename Move Delete\" type=\"nocase\"/>\n";
		
		for(jdoClass c : design.getClasses()) {
			data+= "<row>\n";
			data+= "  <col>" + StringEscapeUtils.escapeXml11(c.getMeta()) + "</col>\n";
			data+= "  <col>" + StringEscapeUtils.escapeXml11(c.getMeta_event_match()) + "</col>\n";
			data+= "  <col>" + StringEscapeUtils.escapeXml11(c.getMeta_event_create()) + "</col>\n";
			data+= "  <col>" + StringEscapeUtils.escapeXml11(c.getMeta_event_place()) + "</col>\n";
			data+= "  <col>" + StringEscapeUtils.escapeXml11(c.getMeta_event_descr_create()) + "</col>\n";
			data+= "  <col>" + StringEscapeUtils.escapeXml11(c.getMeta_event_descr_modify()) + "</col>\n";
			data+= "  <col>" + StringEscapeUtils.escapeXml11(c.getMeta_event_ren_mov_del()) + "</col>\n";
			data+= "  <col>" + StringEscapeUtils.escapeXml11(c.getDest_event_match()) + "</col>\n";
			data+= "  <col>" + StringEscapeUtils.escapeXml11(c.getDest_event_create()) + "</col>\n";
			data+= "  <col>" + StringEscapeUtils.escapeXml11(c.getDest_event_place()) + "</col>\n";
			data+= "  <col>" + StringEscapeUtils.escapeXml11(c.getDest_event_descr_create()) + "</col>\n";
			data+= "  <col>" + StringEscapeUtils.escapeXml11(c.getDest_event_descr_modify()) + "</col>\n";
			data+= "  <col>" + StringEscapeUtils.escapeXml11(c.getDest_event_ren_mov_del()) + "</col>\n";
			data+= "</row>\n";
		}	
		data+= "</mapping-table>\n";
		
		entry.addAttr("DirXML-Data", data);
		
		return entry;
	}
	
	/**
	 * One row per class. The SubClasses column is always written empty.
	 */
	private jdoLDAPEntry createDriverClasses(JDODriverDesign design) {
		jdoLDAPEntry entry = new jdoLDAPEntry();
		entry.setDn("cn=driver-classes," + createUsableCN(design.getName()) + ",cn=DS,ou=dummy,o=dummy");
		entry.addAttr("cn", "driver-classes");
		entry.addAttr("DirXML-ContentType", "application/vnd.novell.dirxml.mapping-table+xml;charset=UTF-8");
		ArrayList<String> tal = new ArrayList<String>();
		tal.add("DirXML-Resource"); tal.add("Top");
		entry.addAttr("objectClass", tal);
		
		String data = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<mapping-table>\n<col-def name=\"Class\" type=\"nocase\"/>\n<col-def name=\"Dest-Class\" type=\"nocase\"/>\n<col-def name=\"SubClasses\" type=\"nocase\"/>\n<col-def name=\"Filter\" type=\"nocase\"/>\n<col-def name=\"Associations\" type=\"nocase\"/>\n<col-def name=\"Placement\" type=\"nocase\"/>\n<col-def name=\"Dest-Placement\" type=\"nocase\"/>\n<col-def name=\"Notes\" type=\"nocase\"/>\n";
		
		for(jdoClass c : design.getClasses()) {
			data+= "<row>\n";
			data+= "  <col>" + StringEscapeUtils.escapeXml11(c.getMeta()) + "</col>\n";
			data+= "  <col>" + StringEscapeUtils.escapeXml11(c.getDest()) + "</col>\n";
			data+= "  <col></col>\n";
			data+= "  <col>" + StringEscapeUtils.escapeXml11(c.getFilter()) + "</col>\n";
			data+= "  <col>" + StringEscapeUtils.escapeXml11(c.getAssoc()) + "</col>\n";
			data+= "  <col>" + StringEscapeUtils.escapeXml11(c.getMetaplace()) + "</col>\n";
			data+= "  <col>" + StringEscapeUtils.escapeXml11(c.getDestplace()) + "</col>\n";
			data+= "  <col>" + StringEscapeUtils.escapeXml11(c.getNotes()) + "</col>\n";
			data+= "</row>\n";
		}	
		data+= "</mapping-table> ";
		
		entry.addAttr("DirXML-Data", data);
		
		
		return entry;
	}
	
	private jdoLDAPEntry createDriverInfos(JDODriverDesign design) {
		jdoLDAPEntry entry = new jdoLDAPEntry();
		entry.setDn("cn=driver-infos," + createUsableCN(design.getName()) + ",cn=DS,ou=dummy,o=dummy");
		entry.addAttr("cn", "driver-infos");
		entry.addAttr("DirXML-ContentType", "text/xml");
		ArrayList<String> tal = new ArrayList<String>();
		tal.add("DirXML-Resource"); tal.add("Top");
		entry.addAttr("objectClass", tal);
		
		String data = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<infos>\n";
		data += "  <source>"+ StringEscapeUtils.escapeXml11(design.getDriveros()) + "</source>\n";
		data += "  <target>"+ StringEscapeUtils.escapeXml11(design.getTargetos()) + "</target>\n";
		data += "  <name-or-ip>"+ StringEscapeUtils.escapeXml11(design.getTargetip()) + "</name-or-ip>\n";
        data += "  <table></table>\n";
        data += "  <project>"+ StringEscapeUtils.escapeXml11(design.getProject()) + "</project>\n";
        data += "  <user>"+ StringEscapeUtils.escapeXml11(design.getUser()) + "</user>\n";
        // The password is never taken from the design; only a fixed mask is written.
        data += "  <pwd>******</pwd>\n";
        data += "  <contact>"+ StringEscapeUtils.escapeXml11(design.getContact()) + "</contact>\n";
        data += "  <titel>"+ StringEscapeUtils.escapeXml11(design.getName()) + "</titel>\n";
        // substring(3) drops the "cn=" prefix, leaving the sanitized name. No escaping is needed
        // because createUsableCN keeps only letters, digits, space, hyphen and underscore.
        data += "  <drivername>"+ createUsableCN(design.getName()).substring(3) + "</drivername>\n";
        data += "  <system>"+ StringEscapeUtils.escapeXml11(design.getMoreinfos()) + "</system>\n";
        data += "  <drivertyp>"+ StringEscapeUtils.escapeXml11(design.getType()) + "</drivertyp>\n";
        data += "  <version>0.1</version>\n";
        data += "  <lastchange>"+ StringEscapeUtils.escapeXml11(design.getCreator()) + "</lastchange>\n";
        data += "  <changedby>"+ StringEscapeUtils.escapeXml11(design.getCreator()) + "</changedby>\n";
        data += "  <prodstat>DEVELOPMENT</prodstat>\n";
        data += "  <umsystem-id></umsystem-id>\n";
        data += "</infos>\n";
        
        entry.addAttr("DirXML-Data", data);
		
		return entry;
	}
	
	/**
	 * Builds the driver object on the loopback shim with minimal configuration XML and the filter
	 * generated from the design.
	 */
	private jdoLDAPEntry createDriver(JDODriverDesign design) {
		jdoLDAPEntry entry = new jdoLDAPEntry();
		entry.setDn(createUsableCN(design.getName()) + ",cn=DS,ou=dummy,o=dummy");
		entry.addAttr("DirXML-JavaModule", "com.novell.nds.dirxml.driver.loopback.LoopbackDriverShim");
		entry.addAttr("DirXML-ConfigManifest", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><manifest name=\"Generic Loopback\"></manifest>");
		
		ArrayList<String> tal = new ArrayList<String>();
		tal.add("DirXML-Driver");
		tal.add("Top");
		entry.addAttr("objectClass", tal);
		
		entry.addAttr("DirXML-ConfigValues", 	"<?xml version=\"1.0\" encoding=\"UTF-8\"?><configuration-values><definitions/></configuration-values>");
		entry.addAttr("DirXML-ShimConfigInfo", 	"<?xml version=\"1.0\" encoding=\"UTF-8\"?><driver-config name=\"Loopback Driver\"></driver-config>");
		entry.addAttr("DirXML-TraceLevel", "0");
		
		ArrayList<String> pol = new ArrayList<String>();
		// The policy value is the MappingRule entry's DN followed by "#0#0"; toLDAP keeps that
		// tail when it rewrites the DN.
		pol.add("cn=MappingRule," + createUsableCN(design.getName()) + ",cn=DS,ou=dummy,o=dummy#0#0");
		entry.addAttr("DirXML-Policies", pol);
		
		// The cn attribute holds the bare name, so getCN returns it without the "cn=" prefix.
		entry.addAttr("cn", createUsableCN(design.getName()).substring(3));
		entry.addAttr("DirXML-DriverFilter", createDriverFilter(design));
		entry.addAttr("DirXML-ApplicationSchema", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><schema-def/>");
		
		return entry;
	}
	
	private jdoLDAPEntry createSubscriber(JDODriverDesign design) {
		jdoLDAPEntry entry = new jdoLDAPEntry();
		entry.setDn("cn=Subscriber," + createUsableCN(design.getName()) + ",cn=DS,ou=dummy,o=dummy");
		entry.addAttr("cn", "Subscriber");
		ArrayList<String> tal = new ArrayList<String>();
		tal.add("DirXML-Subscriber"); tal.add("Top");
		entry.addAttr("objectClass", tal);
		
		return entry;
	}
	
	private jdoLDAPEntry createPublisher(JDODriverDesign design) {
		jdoLDAPEntry entry = new jdoLDAPEntry();
		entry.setDn("cn=Publisher," + createUsableCN(design.getName()) + ",cn=DS,ou=dummy,o=dummy");
		entry.addAttr("cn", "Publisher");
		ArrayList<String> tal = new ArrayList<String>();
		tal.add("DirXML-Publisher"); tal.add("Top");
		entry.addAttr("objectClass", tal);

		return entry;
	}
	
	private String createDriverFilter(JDODriverDesign design) {
		String result = "";
		result+="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<filter>\n";
		
		for(jdoClass c : design.getClasses()) {
			// A class syncs on a channel as soon as one of its attributes does (see getClassSync).
			// Names are inserted unescaped.
			result += "<filter-class class-name=\"" + c.getMeta() + "\" publisher=\"" + getClassSync(c, "pub") + "\" subscriber=\"" + getClassSync(c, "sub") + "\">\n";
			for(jdoAttr a : c.getAttrs()) {
				result += "  <filter-attr attr-name=\"" + a.getMetaattr() + "\" merge-authority=\"default\" publisher=\"" + getAttrSync(a, "pub") + "\" publisher-optimize-modify=\"false\" subscriber=\"" + getAttrSync(a, "sub") + "\"/>\n";
			}
			result += "</filter-class>\n";
		}
		
		result+="</filter>";
		return result;
	}

	private jdoLDAPEntry createSchema(JDODriverDesign design) {
		jdoLDAPEntry entry = new jdoLDAPEntry();
		entry.setDn("cn=MappingRule," + createUsableCN(design.getName()) + ",cn=DS,ou=dummy,o=dummy");
		entry.addAttr("cn", "MappingRule");
		
		// Pairs each meta-side class and attribute name with its destination name. Attributes are
		// scoped by class-name, so the same attribute name can map differently per class.
		String schema = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<attr-name-map>\n";
		for(jdoClass c : design.getClasses()) {
			schema+= "  <class-name>\n    <nds-name>" + c.getMeta() + "</nds-name>\n    <app-name>" + c.getDest() + "</app-name>\n  </class-name>\n";
			for(jdoAttr a : c.getAttrs()) {
				schema+= "  <attr-name class-name=\"" + c.getMeta() + "\">\n    <nds-name>" + a.getMetaattr() + "</nds-name>\n    <app-name>" + a.getDestattr() + "</app-name>\n  </attr-name>\n";
			}
		}
		schema+="</attr-name-map>";
		
		entry.addAttr("XmlData", schema);
		
		ArrayList<String> tal = new ArrayList<String>();
		tal.add("DirXML-Rule");
		tal.add("Top");
		entry.addAttr("objectClass", tal);

		return entry;
	}
	
	private String getAttrSync(jdoAttr a, String channel) {
		// The publisher channel follows tometa and the subscriber channel follows frommeta; any
		// other channel string yields "ignore".
		if(channel.equalsIgnoreCase("pub") && a.isTometa()) {
			return "sync";
		}
		if(channel.equalsIgnoreCase("sub") && a.isFrommeta()) {
			return "sync";
		}
		return "ignore";
	}
	
	private String getClassSync(jdoClass c, String channel) {
		// Returns "sync" on the first qualifying attribute, so a class with no attributes is
		// always "ignore" on both channels.
		for(jdoAttr a : c.getAttrs()) {
			if(channel.equalsIgnoreCase("pub") && a.isTometa()) {
				return "sync";
			}
			if(channel.equalsIgnoreCase("sub") && a.isFrommeta()) {
				return "sync";
			}
		}
		return "ignore";
	}

	// strips every character that is not allowed in the driver's cn
	private String createUsableCN(String cn) {
		// Example: "HR/Sync v2.0" becomes "cn=HRSync v20". An empty name gives just "cn=".
		return "cn=" + cn.replaceAll("[^A-Za-z0-9 \\-_]", "");
	}

	public String getXML() {
		// Unlike getJSON, this uses the default XML driver and reference mode and also aliases the
		// entry class as LDAPObject.
		XStream xstream = new XStream();
		xstream.alias("Driver", JDODriver.class);
		xstream.alias("LDAPObject", jdoLDAPEntry.class);
		return xstream.toXML(this);
	}

}

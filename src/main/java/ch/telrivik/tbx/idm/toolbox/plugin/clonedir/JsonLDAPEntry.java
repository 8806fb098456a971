/*
 * Collects LDAP attribute values by attribute name and serialises the whole entry to JSON through
 * XStream's Jettison driver, with "LDAPObject" as the root element name.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.clonedir;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class JsonLDAPEntry implements Serializable {

	private static final long serialVersionUID = 1449853134602490962L;

	private Map<String, ArrayList<String>> attributes = new HashMap<String, ArrayList<String>>();

	/**
	 * Wraps one value in a one-element list, so any values already stored under the same name are
	 * replaced, not added to.
	 */
	public void addAttr(String attrname, String attrvalue){
		ArrayList<String> values = new ArrayList<String>();
		values.add(attrvalue);
		addAttr(attrname, values);
	}

	public void addAttr(String attrname, ArrayList<String> attrvalues){
		attributes.put(attrname, attrvalues);
	}

	public String getJSON() {
		XStream xstream = new XStream(new JettisonMappedXmlDriver());
		// Without references, objects that appear more than once are written out in full rather
		// than as XStream reference paths.
		xstream.setMode(XStream.NO_REFERENCES);
		xstream.alias("LDAPObject", JsonLDAPEntry.class);
		return xstream.toXML(this);
	}
}

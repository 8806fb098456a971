/*
 * Holds LDAP attributes as name-to-value-list pairs and renders the object as JSON through
 * XStream's Jettison driver; callers fill it with addAttr, then call getJSON.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.objectmodify;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class JsonLDAPEntry implements Serializable {

	private static final long serialVersionUID = 1449853134602490962L;
	
	private Map<String,ArrayList<String>> attributes = new HashMap<String,ArrayList<String>>();
	
	public void addAttr(String attrname, String attrvalue){
		ArrayList<String> values = new ArrayList<String>();
		values.add(attrvalue);
		addAttr(attrname, values);
	}

	/**
	 * Overwrites any list already held under that name, so repeated calls for one attribute keep
	 * only the last values.
	 */
	public void addAttr(String attrname, ArrayList<String> attrvalues){
		attributes.put(attrname, attrvalues);
	}
	
	public String getJSON(){
		final XStream xstream = new XStream(new JettisonMappedXmlDriver());
        xstream.setMode(XStream.NO_REFERENCES);
        xstream.alias("LDAPObject", JsonLDAPEntry.class);
		return xstream.toXML(this);
	}
}

/*
 * Holds one directory entry as a distinguished name plus a map from attribute name to its list of
 * values, and is serializable so the whole entry can be stored or passed on. Attributes are
 * written by name, as one value or a ready list, and read back by name, with objectClass given its
 * own getter.
 */
package ch.telrivik.tbx.idm.toolbox.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class jdoLDAPEntry implements Serializable{
	private static final long serialVersionUID = 1449853134602490962L;
	private String dn;
	private Map<String, ArrayList<String>> attributes = new HashMap<String,ArrayList<String>>();
	/**
	 * @return the dn
	 */
	public String getDn() {
		return dn;
	}
	/**
	 * @param dn the dn to set
	 */
	public void setDn(String dn) {
		this.dn = dn;
	}
	/**
	 * @return the entry
	 */
	public Map<String,ArrayList<String>> getEntry() {
		// Returns the live map, so changes made by the caller show up in this entry.
		return attributes;
	}
	/**
	 * @param entry the entry to set
	 */
	public void setEntry(Map<String,ArrayList<String>> entry) {
		this.attributes = entry;
	}
	
	/**
	 * Wraps the value in a new one-element list, so a second call for the same name replaces the
	 * earlier values rather than appending.
	 */
	public void addAttr(String attrname, String attrvalue) {
		ArrayList<String> values = new ArrayList<String>();
		values.add(attrvalue);
		
		addAttr(attrname,values);
	}
	
	public void addAttr(String attrname,ArrayList<String> attrvalues){

		this.attributes.put(attrname,attrvalues);
		
	}
	
	/**
	 * Returns null when no attribute of that exact, case-sensitive name was added.
	 */
	public ArrayList<String> getAttr(String attrname){
		return this.attributes.get(attrname);
	}
	
	public ArrayList<String> getObjectClasses(){
		return this.attributes.get("objectClass");
	}
		
	
}

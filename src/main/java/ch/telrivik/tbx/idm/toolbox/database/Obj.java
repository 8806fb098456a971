/*
 * Common contract for stored objects: JSON output and input, HTML view, XML output and Java
 * serialization.
 */
package ch.telrivik.tbx.idm.toolbox.database;

import java.io.Serializable;

import org.json.JSONObject;

public interface Obj extends Serializable {

	public abstract String getJSON();

	public abstract void fromJSON(JSONObject json);

	public abstract String getHTML();

	public abstract String getXML();

}

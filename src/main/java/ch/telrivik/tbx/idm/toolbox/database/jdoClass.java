/*
 * Holds one class mapping entry: meta and dest names, filter, association, placements, notes,
 * twelve event strings and a list of jdoAttr attribute entries. Like jdoAttr, it converts itself
 * to JSON, to a labelled consolidated JSON and to HTML. In each case it writes its own fields
 * first and then delegates every attribute to the matching jdoAttr method, so the attribute output
 * sits nested inside the class output. fromJSON reads the getJSON layout back, building new
 * jdoAttr objects from the attrs array, and JSON errors are printed, not thrown.
 */
package ch.telrivik.tbx.idm.toolbox.database;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class jdoClass implements Serializable {

	private static final long serialVersionUID = 5278425585423969419L;

	private String meta;
	private String dest;
	private String filter;
	private String assoc;
	private String metaplace;
	private String destplace;
	private String notes;
	/**
	 * Twelve event strings, six for the meta side and six for the dest side. getJSON,
	 * getConsolidatedJSON and getHTML each write them in the same meta-then-dest order.
	 */
	private String meta_event_match;
	private String meta_event_create;
	private String meta_event_place;
	private String meta_event_descr_create;
	private String meta_event_descr_modify;
	private String meta_event_ren_mov_del;
	private String dest_event_match;
	private String dest_event_create;
	private String dest_event_place;
	private String dest_event_descr_create;
	private String dest_event_descr_modify;
	private String dest_event_ren_mov_del;

	public String getMeta() {
		return meta;
	}

	public void setMeta(String meta) {
		this.meta = meta;
	}

	public String getDest() {
		return dest;
	}

	public void setDest(String dest) {
		this.dest = dest;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public String getAssoc() {
		return assoc;
	}

	public void setAssoc(String assoc) {
		this.assoc = assoc;
	}

	public String getMetaplace() {
		return metaplace;
	}

	public void setMetaplace(String metaplace) {
		this.metaplace = metaplace;
	}

	public String getDestplace() {
		return destplace;
	}

	public void setDestplace(String destplace) {
		this.destplace = destplace;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getMeta_event_match() {
		return meta_event_match;
	}

	public void setMeta_event_match(String meta_event_match) {
		this.meta_event_match = meta_event_match;
	}

	public String getMeta_event_create() {
		return meta_event_create;
	}

	public void setMeta_event_create(String meta_event_create) {
		this.meta_event_create = meta_event_create;
	}

	public String getMeta_event_place() {
		return meta_event_place;
	}

	public void setMeta_event_place(String meta_event_place) {
		this.meta_event_place = meta_event_place;
	}

	public String getMeta_event_ren_mov_del() {
		return meta_event_ren_mov_del;
	}

	public void setMeta_event_ren_mov_del(String meta_event_ren_mov_del) {
		this.meta_event_ren_mov_del = meta_event_ren_mov_del;
	}

	public String getDest_event_match() {
		return dest_event_match;
	}

	public void setDest_event_match(String dest_event_match) {
		this.dest_event_match = dest_event_match;
	}

	public String getDest_event_create() {
		return dest_event_create;
	}

	public void setDest_event_create(String dest_event_create) {
		this.dest_event_create = dest_event_create;
	}

	public String getDest_event_place() {
		return dest_event_place;
	}

	public void setDest_event_place(String dest_event_place) {
		this.dest_event_place = dest_event_place;
	}

	public String getDest_event_ren_mov_del() {
		return dest_event_ren_mov_del;
	}

	public void setDest_event_ren_mov_del(String dest_event_ren_mov_del) {
		this.dest_event_ren_mov_del = dest_event_ren_mov_del;
	}

	public String getMeta_event_descr_create() {
		return meta_event_descr_create;
	}

	public void setMeta_event_descr_create(String meta_event_descr_create) {
		this.meta_event_descr_create = meta_event_descr_create;
	}

	public String getMeta_event_descr_modify() {
		return meta_event_descr_modify;
	}

	public void setMeta_event_descr_modify(String meta_event_descr_modify) {
		this.meta_event_descr_modify = meta_event_descr_modify;
	}

	public String getDest_event_descr_create() {
		return dest_event_descr_create;
	}

	public void setDest_event_descr_create(String dest_event_descr_create) {
		this.dest_event_descr_create = dest_event_descr_create;
	}

	public String getDest_event_descr_modify() {
		return dest_event_descr_modify;
	}

	public void setDest_event_descr_modify(String dest_event_descr_modify) {
		this.dest_event_descr_modify = dest_event_descr_modify;
	}

	/**
	 * Returns the live list, not a copy, so changes made by the caller show up in later JSON and
	 * HTML output.
	 */
	public ArrayList<jdoAttr> getAttrs() {
		return attrs;
	}

	/**
	 * Replaces the list. After a null is passed, getJSON and getConsolidatedJSON fail inside their
	 * try blocks and return null, and getHTML throws.
	 */
	public void setAttrs(ArrayList<jdoAttr> attrs) {
		this.attrs = attrs;
	}

	public JSONObject getJSON() {
		JSONObject jo;
		try {
			jo = new JSONObject();
			// Keys match the field names, and fromJSON reads the same keys back. Null fields are
			// left out because org.json removes a key when its value is null.
			jo.put("assoc", getAssoc());
			jo.put("meta", getMeta());
			jo.put("dest", getDest());
			jo.put("filter", getFilter());
			jo.put("metaplace", getMetaplace());
			jo.put("destplace", getDestplace());
			jo.put("notes", getNotes());
			jo.put("meta_event_match", getMeta_event_match());
			jo.put("meta_event_create", getMeta_event_create());
			jo.put("meta_event_place", getMeta_event_place());
			jo.put("meta_event_descr_create", getMeta_event_descr_create());
			jo.put("meta_event_descr_modify", getMeta_event_descr_modify());
			jo.put("meta_event_ren_mov_del", getMeta_event_ren_mov_del());
			jo.put("dest_event_match", getDest_event_match());
			jo.put("dest_event_create", getDest_event_create());
			jo.put("dest_event_place", getDest_event_place());
			jo.put("dest_event_descr_create", getDest_event_descr_create());
			jo.put("dest_event_descr_modify", getDest_event_descr_modify());
			jo.put("dest_event_ren_mov_del", getDest_event_ren_mov_del());

			// The array keeps the list order, so fromJSON rebuilds the attributes in the same
			// order.
			JSONArray ja = new JSONArray();
			for (jdoAttr attr : getAttrs()) {
				ja.put(attr.getJSON());
			}
			jo.put("attrs", ja);
			return jo;
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return null;
	}

	/**
	 * Groups the output in three parts, under class, events and attrs, each using display labels
	 * instead of field names.
	 */
	public JSONObject getConsolidatedJSON() {
		JSONObject jo;
		try {
			jo = new JSONObject();
			JSONObject jc = new JSONObject();
			jc.put("Association", getAssoc());
			jc.put("Class", getMeta());
			jc.put("Dest-Class", getDest());
			jc.put("Filter", getFilter());
			jc.put("Placement", getMetaplace());
			jc.put("Dest-Placement", getDestplace());
			jc.put("Notes", getNotes());
			jo.put("class", jc);

			JSONObject jm = new JSONObject();
			jm.put("Meta Event Matching", getMeta_event_match());
			jm.put("Meta Event Create", getMeta_event_create());
			jm.put("Meta Event Placement", getMeta_event_place());
			jm.put("Meta Event Description Create",
					getMeta_event_descr_create());
			jm.put("Meta Event Description Modify",
					getMeta_event_descr_modify());
			jm.put("Meta Event Description Rename Move Delete",
					getMeta_event_ren_mov_del());
			jm.put("Dest Event Matching", getDest_event_match());
			jm.put("Dest Event Create", getDest_event_create());
			jm.put("Dest Event Placement", getDest_event_place());
			jm.put("Dest Event Description Create",
					getDest_event_descr_create());
			jm.put("Dest Event Description Modify",
					getDest_event_descr_modify());
			jm.put("Dest Event Description Rename Move Delete",
					getDest_event_ren_mov_del());
			// The events part and every attribute row also carry Class with the meta value, so
			// each part can still be matched to its class once the parts are taken apart.
			jm.put("Class", getMeta());
			jo.put("events", jm);

			JSONArray ja = new JSONArray();
			for (jdoAttr attr : getAttrs()) {
				// If an attribute's consolidated JSON fails and returns null, the put on the next
				// line throws, and the catch below makes the whole method return null.
				JSONObject jattr = attr.getConsolidatedJSON();
				jattr.put("Class", getMeta());
				ja.put(jattr);
			}
			jo.put("attrs", ja);
			return jo;
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return null;
	}

	/**
	 * String fields default to empty for missing keys. The attrs key is required: getJSONArray
	 * throws when it is missing, and that is caught after every string field is already set,
	 * leaving the list unchanged.
	 */
	public void fromJSON(JSONObject json) {
		try {
			// Strings
			setAssoc(json.optString("assoc"));
			setDest(json.optString("dest"));
			setFilter(json.optString("filter"));
			setMeta(json.optString("meta"));
			setMetaplace(json.optString("metaplace"));
			setDestplace(json.optString("destplace"));
			setNotes(json.optString("notes"));
			setDest_event_create(json.optString("dest_event_create"));
			setDest_event_descr_create(json
					.optString("dest_event_descr_create"));
			setDest_event_descr_modify(json
					.optString("dest_event_descr_modify"));
			setDest_event_match(json.optString("dest_event_match"));
			setDest_event_place(json.optString("dest_event_place"));
			setDest_event_ren_mov_del(json.optString("dest_event_ren_mov_del"));
			setMeta_event_create(json.optString("meta_event_create"));
			setMeta_event_descr_create(json
					.optString("meta_event_descr_create"));
			setMeta_event_descr_modify(json
					.optString("meta_event_descr_modify"));
			setMeta_event_match(json.optString("meta_event_match"));
			setMeta_event_place(json.optString("meta_event_place"));
			setMeta_event_ren_mov_del(json
					.optString("meta_event_ren_mov_del"));

			// Entries are appended to the existing list rather than swapped in, so calling
			// fromJSON twice on one object doubles the attributes: two attrs read twice gives
			// four. An entry whose own fromJSON failed part way is still added with whatever it
			// had read.
			JSONArray ja = json.getJSONArray("attrs");
			for (int i = 0; i < ja.length(); i++) {
				jdoAttr jda = new jdoAttr();
				jda.fromJSON(ja.getJSONObject(i));
				attrs.add(jda);
			}
		} catch (JSONException e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Although declared after the methods, it is initialised at construction like any field
	 * initialiser, so a new object starts with an empty list and the field is only null if
	 * setAttrs passes null.
	 */
	private ArrayList<jdoAttr> attrs = new ArrayList<jdoAttr>();

	/**
	 * The twelve event strings are escaped and run together in one cell with no separator: match
	 * "a" and create "b" show as ab, and unset ones appear as the text null.
	 */
	public String getHTML() {
		String result = "";
		result += "<tr><td>";
		result += escapeHtml(getMeta());
		result += "</td><td>";
		result += escapeHtml(getDest());
		result += "</td></tr><tr><td> Filter: ";
		result += escapeHtml(getFilter());
		result += "</td><td>Assoc: ";
		result += escapeHtml(getAssoc());
		result += "</td></tr><tr><td>Placements: ";
		result += escapeHtml(getMetaplace());
		result += "</td><td>";
		result += escapeHtml(getDestplace());
		result += "</td></tr><tr><td colspan=\"2\">Notes: ";
		result += escapeHtml(getNotes());
		result += "</td></tr><tr><td colspan=\"2\">";
		result += escapeHtml(getMeta_event_match());
		result += escapeHtml(getMeta_event_create());
		result += escapeHtml(getMeta_event_place());
		result += escapeHtml(getMeta_event_descr_create());
		result += escapeHtml(getMeta_event_descr_modify());
		result += escapeHtml(getMeta_event_ren_mov_del());
		result += escapeHtml(getDest_event_match());
		result += escapeHtml(getDest_event_create());
		result += escapeHtml(getDest_event_place());
		result += escapeHtml(getDest_event_descr_create());
		result += escapeHtml(getDest_event_descr_modify());
		result += escapeHtml(getDest_event_ren_mov_del());
		result += "</td></tr><tr><td colspan=\"2\" align=\"right\">";
		// A nested table whose header row is literal markup with its angle brackets already
		// escaped, followed by the rows that jdoAttr.getHTML returns for each attribute.
		result += "<table width=\"100%\" class=\"attrtable\"><tr><td>Meta</td><td>&lt;&lt;</td><td>&gt;&gt;</td><td>Umsystem</td></tr>";
		for (jdoAttr ja : getAttrs()) {
			result += ja.getHTML();
		}
		result += "</table></td></tr>";
		return result;
	}

	/**
	 * Works the same as in jdoAttr: null becomes the text null and the five HTML special
	 * characters become entities, so "x" becomes &quot;x&quot;.
	 */
	private static String escapeHtml(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

}

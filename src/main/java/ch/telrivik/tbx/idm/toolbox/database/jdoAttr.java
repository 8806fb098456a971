/*
 * Holds one attribute mapping entry as plain bean fields and converts it to and from JSON and into
 * HTML table rows. getJSON and fromJSON use the same lower-case keys, with length stored under
 * fieldlength, so an object written by one can be read by the other. getConsolidatedJSON uses
 * display labels and merges the two example strings, and nothing here reads it back. Errors in the
 * JSON methods are printed rather than thrown, and getHTML passes every string through escapeHtml
 * before it goes into the markup.
 */
package ch.telrivik.tbx.idm.toolbox.database;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class jdoAttr implements Serializable {

	private static final long serialVersionUID = -3963347654725287838L;

	private String metaattr;
	private String destattr;
	private String metaexample;
	private String destexample;
	private String notes;
	private String length;
	private boolean tometa;
	private boolean frommeta;
	private boolean match;
	private boolean must;

	public String getMetaattr() {
		return metaattr;
	}

	public void setMetaattr(String metaattr) {
		this.metaattr = metaattr;
	}

	public String getDestattr() {
		return destattr;
	}

	public void setDestattr(String destattr) {
		this.destattr = destattr;
	}

	public String getMetaexample() {
		return metaexample;
	}

	public void setMetaexample(String metaexample) {
		this.metaexample = metaexample;
	}

	public String getDestexample() {
		return destexample;
	}

	public void setDestexample(String destexample) {
		this.destexample = destexample;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getLength() {
		return length;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public boolean isTometa() {
		return tometa;
	}

	public void setTometa(boolean tometa) {
		this.tometa = tometa;
	}

	public boolean isFrommeta() {
		return frommeta;
	}

	public void setFrommeta(boolean frommeta) {
		this.frommeta = frommeta;
	}

	public boolean isMatch() {
		return match;
	}

	public void setMatch(boolean match) {
		this.match = match;
	}

	public boolean isMust() {
		return must;
	}

	public void setMust(boolean must) {
		this.must = must;
	}

	/**
	 * In org.json, putting a null value removes the key, so unset string fields are absent from
	 * the result rather than written as null.
	 */
	public JSONObject getJSON() {
		JSONObject jo;
		try {
			jo = new JSONObject();
			jo.put("metaattr", getMetaattr());
			jo.put("destattr", getDestattr());
			jo.put("metaexample", getMetaexample());
			jo.put("destexample", getDestexample());
			jo.put("notes", getNotes());
			jo.put("fieldlength", getLength());
			jo.put("tometa", isTometa());
			jo.put("frommeta", isFrommeta());
			jo.put("match", isMatch());
			jo.put("must", isMust());
			return jo;
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return null;
	}

	public JSONObject getConsolidatedJSON() {
		JSONObject jo;
		try {
			jo = new JSONObject();
			// Built by string concatenation, so an unset side shows as the text null: metaexample
			// "a" with no destexample gives "a | null".
			String examples = getMetaexample() + " | " + getDestexample();

			jo.put("Attribute", getMetaattr());
			jo.put("Mapping", getDestattr());
			jo.put("Examples", examples);
			jo.put("Notes", getNotes());
			jo.put("Field length", getLength());
			jo.put("To meta", isTometa());
			jo.put("From meta", isFrommeta());
			jo.put("Match", isMatch());
			jo.put("Must", isMust());

			return jo;
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return null;
	}

	/**
	 * optString yields an empty string for a missing key, so absent strings become "" rather than
	 * null. getBoolean instead throws JSONException when a flag is missing or is neither a boolean
	 * nor the text true or false. Because the setters run in order, fields set before the failing
	 * key keep their new values and the rest keep their old ones.
	 */
	public void fromJSON(JSONObject json) {
		try {
			setMetaattr(json.optString("metaattr"));
			setDestattr(json.optString("destattr"));
			setMetaexample(json.optString("metaexample"));
			setDestexample(json.optString("destexample"));
			setNotes(json.optString("notes"));
			setLength(json.optString("fieldlength"));
			setTometa(json.getBoolean("tometa"));
			setFrommeta(json.getBoolean("frommeta"));
			setMatch(json.getBoolean("match"));
			setMust(json.getBoolean("must"));

		} catch (JSONException e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Builds four table rows: the name with both direction flags and the mapping, the two examples
	 * in the outer columns, the notes across four columns, then length, match and must. Boolean
	 * flags are appended as the text true or false.
	 */
	public String getHTML() {
		String result = "";
		result += "<tr><td>";
		result += escapeHtml(getMetaattr());
		result += "</td><td>";
		result += isTometa();
		result += "</td><td>";
		result += isFrommeta();
		result += "</td><td>";
		result += escapeHtml(getDestattr());
		result += "</td><tr><tr><td>";
		result += escapeHtml(getMetaexample());
		result += "</td><td>";
		result += "</td><td>";
		result += "</td><td>";
		result += escapeHtml(getDestexample());
		result += "</td><tr><tr><td colspan=\"4\">";
		result += escapeHtml(getNotes());
		result += "</td><tr><tr><td>Length:";
		result += escapeHtml(getLength());
		result += "</td><td>Match: ";
		result += isMatch();
		result += "</td><td>Must: ";
		result += isMust();
		result += "</td></tr>";
		return result;
	}

	/**
	 * String.valueOf turns a null field into the text null before escaping. Five characters are
	 * replaced and all others are copied unchanged, so a<b&c becomes a&lt;b&amp;c.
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

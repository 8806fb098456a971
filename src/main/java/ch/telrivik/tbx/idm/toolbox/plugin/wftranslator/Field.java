package ch.telrivik.tbx.idm.toolbox.plugin.wftranslator;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A field or action of a form with its display labels by language.
 */
public class Field {

	private String fieldname;

	/**
	 * Final and returned live by getLabels; a second put for the same language replaces the label
	 * and keeps its place.
	 */
	private final Map<String, String> labels = new LinkedHashMap<String, String>();

	public String getFieldname() {
		return fieldname;
	}

	public void setFieldname(String fieldname) {
		this.fieldname = fieldname;
	}

	public Map<String, String> getLabels() {
		return labels;
	}
}

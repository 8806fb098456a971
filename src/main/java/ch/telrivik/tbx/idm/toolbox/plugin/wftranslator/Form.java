package ch.telrivik.tbx.idm.toolbox.plugin.wftranslator;

import java.util.ArrayList;
import java.util.List;

/**
 * One form of a workflow: its form-id, its type (Request, Process or Data) and its fields.
 */
public class Form {

	private String formname;

	/**
	 * Not checked against Request, Process or Data.
	 */
	private String type;

	/**
	 * Final and returned live by getFields; callers add to it directly, in order.
	 */
	private final List<Field> fields = new ArrayList<Field>();

	public String getFormname() {
		return formname;
	}

	public void setFormname(String formname) {
		this.formname = formname;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<Field> getFields() {
		return fields;
	}
}

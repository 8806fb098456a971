package ch.telrivik.tbx.idm.toolbox.plugin.wftranslator;

import java.util.ArrayList;
import java.util.List;

/**
 * A workflow (srvprvRequest entry) by its DN, with its request, approval and data forms.
 */
public class Workflow {

	private String dn;

	/**
	 * Returned live by getForms; dn is not checked and may stay null.
	 */
	private final List<Form> forms = new ArrayList<Form>();

	public String getDn() {
		return dn;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

	public List<Form> getForms() {
		return forms;
	}
}

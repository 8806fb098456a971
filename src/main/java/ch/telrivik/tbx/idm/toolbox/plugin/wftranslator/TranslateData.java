package ch.telrivik.tbx.idm.toolbox.plugin.wftranslator;

import java.util.ArrayList;
import java.util.List;

/**
 * The workflows read from the directory or from a translation table.
 */
public class TranslateData {

	/**
	 * Returned live by getWorkflows; callers add to it directly.
	 */
	private final List<Workflow> workflows = new ArrayList<Workflow>();

	public List<Workflow> getWorkflows() {
		return workflows;
	}
}

/*
 * Holds analysis results for one driver: a success count, a warning count, and four lists of
 * DriverError entries (error, fatal, warnings, others). Values are filled in only through the
 * setters or through the lists that the getters return.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.loganalyze.analyze;

import java.util.ArrayList;

public class Driver {

	private int success;
	
	private int warning;
	
	private ArrayList<DriverError> error;
	
	private ArrayList<DriverError> fatal;
	
	private ArrayList<DriverError> warnings;
	
	private ArrayList<DriverError> others;

	/**
	 * The warning field is not set here but starts at 0 as an int field. The four lists start
	 * empty, so their getters return non-null lists unless a setter stores null.
	 */
	public Driver() {
		success = 0;
		error = new ArrayList<>();
		fatal = new ArrayList<>();
		warnings = new ArrayList<>();
		others = new ArrayList<>();
	}

	public int getSuccess() {
		return success;
	}

	public void setSuccess(int success) {
		this.success = success;
	}

	public int getWarning() {
		return warning;
	}

	public void setWarning(int warning) {
		this.warning = warning;
	}

	/**
	 * This returns the stored list itself, so adding to it changes this object's state.
	 */
	public ArrayList<DriverError> getError() {
		return error;
	}

	public void setError(ArrayList<DriverError> error) {
		this.error = error;
	}

	public ArrayList<DriverError> getFatal() {
		return fatal;
	}

	public void setFatal(ArrayList<DriverError> fatal) {
		this.fatal = fatal;
	}

	public ArrayList<DriverError> getWarnings() {
		return warnings;
	}

	public void setWarnings(ArrayList<DriverError> warnings) {
		this.warnings = warnings;
	}

	public ArrayList<DriverError> getOthers() {
		return others;
	}

	public void setOthers(ArrayList<DriverError> others) {
		this.others = others;
	}

}

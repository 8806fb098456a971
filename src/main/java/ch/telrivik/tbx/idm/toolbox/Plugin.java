package ch.telrivik.tbx.idm.toolbox;

/**
 * The plug-in interface
 *
 */
public interface Plugin
{
	/**
	 * Load method for the plug-in
	 */
	public void onStart(Object oInstance);

	/**
	 * Override this method to add some stop code to the plug-in
	 */
	public void onStop();

	/**
	 * This event handler is used to process events
	 */
	public void onEvent(Object oEvent);

	/**
	 * Create an unique ID for the Plugin
	 */
	public String getID();

	/**
	 * @return the Name of the class
	 */
	public String getName();

	/**
	 * @return - TRUE if the plug-in is free
	 */
	public boolean isFree();

	/**
	 * TODO - what to do here
	 *
	 * @return TRUE is the license is valid
	 */
	public boolean checkLicense();

	/**
	 * @return - the days for the trial period
	 */
	public int canTrial();

	/**
	 * @return TRUE if the instance is active on trial
	 */
	public boolean isTrial();

}

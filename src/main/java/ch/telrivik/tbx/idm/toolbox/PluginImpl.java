package ch.telrivik.tbx.idm.toolbox;

/**
 * A simple implementation of the Plugin interface
 *
 */
public class PluginImpl implements Plugin
{
	/**
	 * Must be set before checkLicense is called, which dereferences it.
	 */
	protected MenuEntry oMenuEntry;			// The MenuEntry for the plug-in
	protected Object oInstance;				// The instance of the plug-in

	protected String sPluginID = "REPLACE THIS";	// Some ID for the plug-in, REPLACE THIS
	protected String sName = "REPLACE THIS";	// Some Name or title for the plug-in, REPLACE THIS

	protected boolean bIsFree = false;			// TRUE if the plug-in is free ot use
	/**
	 * 0 means no trial; canTrial returns this value unchanged.
	 */
	protected int  iTrialPeriod = 0;		// If this is > 0, then the instance will be started in trial period

	/**
	 * Load method for the plug-in
	 */
	public void onStart(Object oInstance)
	{

	}

	/**
	 * Override this method to add some stop code to the plug-in
	 */
	public void onStop()
	{

	}

	/**
	 * This event handler is used to process events
	 */
	public void onEvent(Object oEvent)
	{

	}

	/**
	 * Check the plug-in's license for validity
	 */
	public boolean checkLicense()
	{
		// Dummy: Don't use a licence so far
		oMenuEntry.setValid(false);

		// Always false here because the line above just set it, so every plug-in shows as disabled
		// in the menu.
		return oMenuEntry.isValid();
	}

	/**
	 * Create an unique ID for the Plugin
	 * REPLACE THIS - add an unique ID
	 */
	public String getID()
	{
		return sPluginID;
	}

	/**
	 * Add the Name of the plug-in here, REPLACE THIS
	 */
	public String getName()
	{
		return sName;
	}

	/**
	 * @return - TRUE if the plug-in is free
	 */
	public boolean isFree()
	{
		return bIsFree;
	}

	/**
	 * @return - the days for the trial period
	 */
	public int canTrial()
	{
		return iTrialPeriod;
	}

	/**
	 * @return TRUE if the instance is active on trial
	 */
	public boolean isTrial()
	{
		return false;
	}

}

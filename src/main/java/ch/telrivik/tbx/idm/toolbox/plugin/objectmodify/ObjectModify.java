/*
 * Plugs the object-modifier feature into the ToolBox host. onStart keeps the host and adds a data
 * object type. It attaches restlet routes, extracts bundled images, scripts and default settings,
 * and reads the YAML settings for the plugin ID, name, route and menu fields. It then builds the
 * menu entry, checks the license and stores the trial flag. onStop detaches routes and removes the
 * menu entry by plugin ID. The license methods rely on oInstance and sPluginID set in onStart.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.objectmodify;

import ch.telrivik.tbx.idm.toolbox.MenuEntry;
import ch.telrivik.tbx.idm.toolbox.PluginImpl;
import ch.telrivik.tbx.idm.toolbox.Settings;
import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;
import ch.telrivik.tbx.idm.toolbox.general.ServerResourceExtract;
import ch.telrivik.tbx.idm.toolbox.license.License;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class ObjectModify extends PluginImpl {

	private ToolBox oInstance;
	/**
	 * Static, so isRunningAsTrial() reports the flag from whichever instance last ran onStart.
	 */
	private static boolean isRunningAsTrial = false;
	private Settings settings = new Settings();
	private Properties config;
	

	/**
	 * Marks the plugin as not free and sets the inherited trial period value to 30.
	 */
	public ObjectModify(){
		bIsFree = false;
		iTrialPeriod = 30;		
	}
	
	@Override
	public void onStart(Object oInstance) {
		this.oInstance = (ToolBox)oInstance;
//Add Database Object Types for plugin
		DataAccessObject.getInstance().addDataObjectType(21, "OBJECT_MODIFY_SETTINGS", "Object Modifier Settings");
//Attach ObjectModify restlet	
		this.oInstance.getRouter().attach("/ObjectModify", ObjectModifyRestlet.class);
		this.oInstance.getRouter().attach("/ObjectModifySettings", ObjectModifySettingsRestlet.class);
		this.oInstance.getRouter().attach("/ObjectModifySettings/{objid}", ObjectModifySettingsRestlet.class);
//Extract Images
		ServerResourceExtract.Extract(ObjectModify.class, "resources/images/check_all_18.png");
		ServerResourceExtract.Extract(ObjectModify.class, "resources/images/check_all_11.png");
		ServerResourceExtract.Extract(ObjectModify.class, "resources/images/refresh.png");
//Extract necessary FEScripts
		ServerResourceExtract.Extract(ObjectModify.class, "scripts/om_default.js");
		ServerResourceExtract.Extract(ObjectModify.class, "resources/objectmodify.js");
		ServerResourceExtract.Extract(ObjectModify.class, "resources/css/temp/objectmodify.css");
//Extract default settings
		ServerResourceExtract.Extract(ObjectModify.class, "resources/objectmodifier_settings.yml");

//Settings YAML file configuration		
		config = settings.getSettings("resources/objectmodifier_settings.yml");
		// sPluginID must be set here before checkLicense, isTrial and onStop use it for license
		// lookup and menu removal.
		sPluginID = config.getProperty("moduleID");
		sName = config.getProperty(("title"));
		
//Extract Plugin Image
		ServerResourceExtract.Extract(ObjectModify.class, "resources/images/" + config.getProperty("img"));
		
//Sets mapping for the newly integrated plugin
		this.oInstance.getRouter().attach("/" + config.getProperty("url"), ResObjectModify.class);
		
//Plugin Menu		
		oMenuEntry = new MenuEntry();
		oMenuEntry.setModuleID(sPluginID);
		oMenuEntry.setTitle(sName);
		oMenuEntry.setUrl(config.getProperty("url"));
		oMenuEntry.setImage(config.getProperty("img"));
		oMenuEntry.setShortDesc(config.getProperty("shortDesc"));
		oMenuEntry.setLongDesc(config.getProperty("longDesc"));
		// Runs only after oMenuEntry is built, because checkLicense writes its valid flag onto
		// that entry.
		checkLicense();
		this.oInstance.getMenu().AddEntry(oMenuEntry);
		this.oInstance.getMenu().AddEntry(oMenuEntry);
		isRunningAsTrial = isTrial();
	}

	@Override
	public void onStop() {
//Detach ObjectModify restlet
		oInstance.getRouter().detach(ObjectModifyRestlet.class);
//Detach custom executed restlet
		oInstance.getRouter().detach(ResObjectModify.class);
//Remove Menu Entry		
		oInstance.getMenu().DelEntry(sPluginID);
	}

	@Override
	public boolean checkLicense(){
		// Starts invalid, so a lookup exception, null license, unparsable date or past expiry all
		// leave the entry invalid.
		oMenuEntry.setValid(false);
		if (bIsFree) {
			// Override license check
			oMenuEntry.setValid(true);
		} else {
			try {
				License oLicense = oInstance.getLicenseManager().getLicense(sPluginID);
				if (oLicense != null) {
					String sValidTo = oLicense.sValidTo;
					DateFormat df = new SimpleDateFormat("yyyyMMdd");
					try {
						Date oDate = df.parse(sValidTo);
						// The yyyyMMdd string parses to midnight of that day, so a license dated
						// today is not after now and counts as expired.
						if (oDate.after(new Date())) {
							oMenuEntry.setValid(true);
						}
					} catch (ParseException e) {
						if (ToolBox.COMPILE_WITH_DEBUG)
							e.printStackTrace();
					}
				}
			} catch (Exception e) {

			}
		}
		return oMenuEntry.isValid();
	}
	
	@Override
	public boolean isTrial() {
		boolean bIsTrial = false;
		try {
			// A null license from the manager throws here and is caught, leaving the result false.
			bIsTrial = oInstance.getLicenseManager().getLicense(sPluginID).bTrial;
		} catch (Exception e) {

		}
		return bIsTrial;
	}
	
	public static boolean isRunningAsTrial() {
		return isRunningAsTrial;
	}
}

package ch.telrivik.tbx.idm.toolbox.plugin.accepts;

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

public class Accepts extends PluginImpl {

	// Instance
	private ToolBox oInstance;

	// Config Stuff
	private Properties config;
	private Settings settings = new Settings();

	/**
	 * A paid plugin; checkLicense grants access only with a valid license.
	 */
	public Accepts() {
		bIsFree = false;
		iTrialPeriod = 30;
	}

	@Override
	public void onStart(Object oInstance) {
		
		this.oInstance = (ToolBox)oInstance;
		
		// Add here the Data Objects to the System during startup since typically
        // plugins will need to handle data objects
        	DataAccessObject.getInstance().addDataObjectType(3, "TYPE_SOURCE_DRIVER", "Driver");
        	DataAccessObject.getInstance().addDataObjectType(12, "TYPE_DESIGN_FORM", "Form Design");

		// Now just Attach the Restlets so that the Plugin Tools can use them
		((ToolBox) oInstance).getRouter().attach("/Accept",
				AcceptsRestlet.class);
		// Now extract some files for startup of the Plugin
		ServerResourceExtract.Extract(Accepts.class,
				"templates/accept/Driver_Default.xlsx");
		ServerResourceExtract.Extract(Accepts.class,
				"templates/accept/Project_Default.xlsx");
		ServerResourceExtract.Extract(Accepts.class,
				"templates/accept/Workflow_Default.xlsx");
		ServerResourceExtract.Extract(Accepts.class,
				"resources/accepts_settings.yml");
		ServerResourceExtract.Extract(Accepts.class, "resources/accepts.js");
		// Now read the accepts_settings.yml to get the Property for the
		// Module
		config = settings.getSettings("resources/accepts_settings.yml");
		// sPluginID must be set before the menu entry and checkLicense, which looks the license up
		// by it.
		sPluginID = config.getProperty("moduleID");
		sName = config.getProperty("title");

		// Now extract the switching picture
		ServerResourceExtract.Extract(Accepts.class,
				"resources/images/" + config.getProperty("img"));

		// Now create the Application Entry in the Main Menu;
		// Add also the Page that should be loaded from the ressources
		// DONT REMOVE THE / BEFORE THE URL
		this.oInstance.getRouter().attach("/" + config.getProperty("url"),
				MainResource.class);

		oMenuEntry = new MenuEntry();
		oMenuEntry.setlValidTill(11L);
		oMenuEntry.setModuleID(sPluginID);
		oMenuEntry.setTitle(sName);
		oMenuEntry.setUrl(config.getProperty("url"));
		oMenuEntry.setImage(config.getProperty("img"));
		oMenuEntry.setShortDesc(config.getProperty("shortDesc"));
		oMenuEntry.setLongDesc(config.getProperty("longDesc"));
		oMenuEntry.setsKeyCrypt(config.getProperty("keyCrypt"));

		// Must come after oMenuEntry is created, since checkLicense sets its validity.
		checkLicense();

		// And this is now the Menu Entry
		((ToolBox) oInstance).getMenu().AddEntry(oMenuEntry);

	}

	@Override
	public void onStop() {
		// * remove the restlets here
		oInstance.getRouter().detach(AcceptsRestlet.class);
		oInstance.getRouter().detach(MainResource.class);

		// * and last:delete all menu entries from this plugin!!
		oInstance.getMenu().DelEntry(sPluginID);
	}

	/**
	 * Sets the MenuEntry valid if the plugin is free or has a license that
	 * has not expired yet
	 * 
	 */
	@Override
	public boolean checkLicense() {

		// first set the Menu Entry InValid
		oMenuEntry.setValid(false);

		// Now if the build in license is true then set the Entry
		// to enabbled
		if (bIsFree)
			oMenuEntry.setValid(true);
		else {
			// check the licenses here for the license == sPluginID
			try {
				License oLicense = oInstance.getLicenseManager().getLicense(
						sPluginID);
				if (oLicense != null) {
					// now check if the date is not too old !
					String sValidTo = oLicense.sValidTo;
					// The license end date is expected as yyyyMMdd, e.g. "20250131"; an unparsable
					// value leaves the entry invalid.
					DateFormat df = new SimpleDateFormat("yyyyMMdd");
					try {

						Date oDate = df.parse(sValidTo);
						if (oDate.after(new Date()))
							oMenuEntry.setValid(true);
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
		// check the licenses here for the license == sPluginID
		boolean bIsTrial = false;
		try {
			// A missing license throws a NullPointerException here, which is caught and reported
			// as not trial.
			bIsTrial = oInstance.getLicenseManager().getLicense(sPluginID).bTrial;
		} catch (Exception e) {

		}

		return bIsTrial;
	}
}

/*
 * Registers the clone-directory plugin with the toolbox host: on start it registers a
 * stored-object type for saved settings, attaches its REST resources to the router, copies
 * templates, images, help pages and scripts out of the jar, and builds a menu entry from the
 * extracted YAML settings. The menu entry's validity comes from checkLicense, which needs a
 * license for the plugin ID whose end date is still ahead. onStop detaches the same resource
 * classes and removes the menu entry by plugin ID, so onStart must have run first.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.clonedir;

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

/**
 * The license manager is asked for a license under sPluginID, so onStart must set that ID before
 * checkLicense or isTrial is called.
 */
public class CloneDir extends PluginImpl{
	private ToolBox oInstance;
	/**
	 * Static, so the last plugin instance to start decides the value every caller of
	 * isRunningAsTrial sees.
	 */
	private static boolean isRunningAsTrial = false;
    private Settings settings = new Settings();
	private Properties config;

	/**
	 * Marking the plugin as not free makes checkLicense require a license rather than approving
	 * the menu entry outright.
	 */
	public CloneDir() {
		bIsFree = false;
		iTrialPeriod = 30;
	}

	@Override
	public void onStart(Object oInstance) {
		// Save the instance
		this.oInstance = (ToolBox) oInstance;
		
		// Some setup for the database
		DataAccessObject.getInstance().addDataObjectType(20, "CLONE_DIR_SETTINGS", "Clone Settings");
		
		// Add this plugin to the router
		this.oInstance.getRouter().attach("/CloneDir", CloneDirRestlet.class);
		this.oInstance.getRouter().attach("/CloneDirSettings", CloneDirSettingsRestlet.class);
		this.oInstance.getRouter().attach("/CloneDirSettings/{objid}", CloneDirSettingsRestlet.class);
		this.oInstance.getRouter().attach("/getDirSchemas", DirSchemasRestlet.class);
		this.oInstance.getRouter().attach("/toLDIF", SchemaDifferenceRestlet.class);
		this.oInstance.getRouter().attach("/LDIFUpload", LDIFUploadRestlet.class);
		
		// Install some ressources for the server
		ServerResourceExtract.Extract(CloneDir.class, "templates/clonedir/Default-eDir2AD.json");
		ServerResourceExtract.Extract(CloneDir.class, "templates/clonedir/Default-AD2eDir.json");

		ServerResourceExtract.Extract(CloneDir.class, "resources/images/check_all_18.png");
		ServerResourceExtract.Extract(CloneDir.class, "resources/images/check_all_11.png");

		ServerResourceExtract.Extract(CloneDir.class, "resources/images/collapse.png");
		ServerResourceExtract.Extract(CloneDir.class, "resources/images/load.png");
		ServerResourceExtract.Extract(CloneDir.class, "resources/images/save.png");
		ServerResourceExtract.Extract(CloneDir.class, "resources/images/error.png");
		ServerResourceExtract.Extract(CloneDir.class, "resources/images/refresh.png");
		ServerResourceExtract.Extract(CloneDir.class, "resources/images/run.png");
		ServerResourceExtract.Extract(CloneDir.class, "resources/images/test.png");
		
		ServerResourceExtract.Extract(CloneDir.class, "resources/helps/copy.html");
		ServerResourceExtract.Extract(CloneDir.class, "resources/helps/datamod.html");
		ServerResourceExtract.Extract(CloneDir.class, "resources/helps/dns.html");
		ServerResourceExtract.Extract(CloneDir.class, "resources/helps/mandatory.html");
		ServerResourceExtract.Extract(CloneDir.class, "resources/helps/pass1.html");
		ServerResourceExtract.Extract(CloneDir.class, "resources/helps/pass2.html");
		ServerResourceExtract.Extract(CloneDir.class, "resources/helps/scripts.html");
		ServerResourceExtract.Extract(CloneDir.class, "resources/helps/sort.html");
		ServerResourceExtract.Extract(CloneDir.class, "resources/helps/suppress.html");
		ServerResourceExtract.Extract(CloneDir.class, "resources/helps/trim.html");

		ServerResourceExtract.Extract(CloneDir.class, "scripts/cd_default.js");
		ServerResourceExtract.Extract(CloneDir.class, "scripts/password.js");
		ServerResourceExtract.Extract(CloneDir.class, "resources/clonedir.js");

	    // The YAML settings are extracted just before they are read, because the plugin ID, title,
	    // URL and image name all come from that file.
	    ServerResourceExtract.Extract(CloneDir.class, "resources/clonedir_settings.yml");

	    config = settings.getSettings("resources/clonedir_settings.yml");
	    sPluginID = config.getProperty("moduleID");
	    sName = config.getProperty("title");

	    ServerResourceExtract.Extract(CloneDir.class, "resources/images/" + config.getProperty("img"));
	    this.oInstance.getRouter().attach("/" + config.getProperty("url"), MainResource.class);
	    oMenuEntry = new MenuEntry();
	    oMenuEntry.setlValidTill(11);
	    oMenuEntry.setModuleID(sPluginID);
	    oMenuEntry.setTitle(sName);
	    oMenuEntry.setUrl(config.getProperty("url"));
	    oMenuEntry.setImage(config.getProperty("img"));
	    oMenuEntry.setShortDesc(config.getProperty("shortDesc"));
	    oMenuEntry.setLongDesc(config.getProperty("longDesc"));
	    oMenuEntry.setsKeyCrypt(config.getProperty("keyCrypt"));

	    // This runs after the menu entry is filled in, because checkLicense writes its validity
	    // flag onto oMenuEntry.
	    checkLicense();

	    // Add it to the menu
		this.oInstance.getMenu().AddEntry(oMenuEntry);
		
		// If the license manager throws, for instance because no license exists for this plugin,
		// isTrial catches it and the flag stays false.
		isRunningAsTrial = this.isTrial();
	}
	
    public static boolean isRunningAsTrial() {
    	return isRunningAsTrial;
    }

	@Override
	public void onStop() {
		// Remove the resource 
		oInstance.getRouter().detach(CloneDirRestlet.class);
		oInstance.getRouter().detach(CloneDirSettingsRestlet.class);
		oInstance.getRouter().detach(LDIFUploadRestlet.class);
		oInstance.getRouter().detach(DirSchemasRestlet.class);
		oInstance.getRouter().detach(SchemaDifferenceRestlet.class);
		oInstance.getRouter().detach(MainResource.class);

		// Remove menu entry
		oInstance.getMenu().DelEntry(sPluginID);
	}

	@Override
	public boolean checkLicense() {
		// License Check 
		oMenuEntry.setValid(false);
		if(bIsFree)
		{
			// The basic rule is: free means free
			oMenuEntry.setValid(true);
		}else
		{
			// Valid only with a license whose end date lies in the future
			try{
				License oLicense = oInstance.getLicenseManager().getLicense(sPluginID);
				if(oLicense != null)
				{
		            String sValidTo = oLicense.sValidTo;
	
		            // Parse the date string
		            DateFormat df = new SimpleDateFormat("yyyyMMdd");
		            try {
	
		                // The end date must be eight digits in year-month-day order; if it parses
		                // and lies after the current time, the entry becomes valid, and an end
		                // date already in the past leaves it invalid.
		                Date oDate = df.parse(sValidTo);
		                if (oDate.after(new Date())) {
		                	oMenuEntry.setValid(true);
		                }
	
		            } catch (ParseException e) {
		            	if(ToolBox.COMPILE_WITH_DEBUG)
		            	{
		            		e.printStackTrace();
		            	}
		            }
				}
			}catch(Exception e)
			{
				// Screw the exceopiton: Just return a invalid menu entry
			}
		}
		
		return oMenuEntry.isValid();
	}

	@Override
	public boolean isTrial() {
		boolean bIsTrial = false;
		
		try{
			// A null license leads to an exception that the catch absorbs, so a missing license
			// counts as not trial.
			bIsTrial = oInstance.getLicenseManager().getLicense(sPluginID).bTrial;
		}catch(Exception e){
			// Do not care for the exception - must not kill the entry data
		}
		
		return bIsTrial;
	}
	
}

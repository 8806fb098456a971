/*
 * Registers the driver-design plugin with the host ToolBox: onStart registers two data object
 * types and the REST routes, extracts bundled images, scripts and report templates, then reads the
 * extracted settings file to build and register a menu entry. Settings values drive the plugin ID,
 * title, page route and menu icon, so the settings file must be extracted before it is read.
 * checkLicense and isTrial use the host's license manager and the menu entry, so both depend on
 * onStart having run. onStop removes the routes and the menu entry that onStart added.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.driverdesign;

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

@SuppressWarnings("unused")
public class DriverDesign extends PluginImpl {
    /**
     * Host instance received in onStart; onStop, checkLicense and isTrial all dereference it.
     */
    private ToolBox oInstance;
    private Settings      settings = new Settings();
    /**
     * Filled from the settings file in onStart and read for the module ID, title, url, image,
     * descriptions and key.
     */
    private Properties config ;

    /**
     * With bIsFree set, checkLicense takes the free branch and marks the entry valid without any
     * license lookup.
     */
    public DriverDesign(){
        bIsFree = true;
        iTrialPeriod= 0;
    }

    @Override
    public void onStart(Object oInstance) {
        this.oInstance = (ToolBox) oInstance;

        // The type names registered here are what DriverDesignRestlet later resolves back to
        // numbers when it saves drivers and designs.
        DataAccessObject.getInstance().addDataObjectType(3, "TYPE_SOURCE_DRIVER", "Driver");
        DataAccessObject.getInstance().addDataObjectType(9, "TYPE_DESIGN_DRIVER", "Driver Design");
        // Both routes lead to the same resource; only the {defnr} form gives doInit a design
        // number, and the bare form leaves it 0.
        this.oInstance.getRouter().attach("/DriverDesign/{defnr}", DriverDesignRestlet.class);
        this.oInstance.getRouter().attach("/DriverDesign", DriverDesignRestlet.class);

        // The templates/driverdesign/consolidated files extracted below are the ones
        // GetConsolidated later copies by the same relative paths.
        ServerResourceExtract.Extract(DriverDesign.class, "resources/images/add.png");
        ServerResourceExtract.Extract(DriverDesign.class, "resources/images/copy2.png");
        ServerResourceExtract.Extract(DriverDesign.class, "resources/images/del.png");
        ServerResourceExtract.Extract(DriverDesign.class, "resources/images/edit.png");
        ServerResourceExtract.Extract(DriverDesign.class, "resources/images/export.png");
        ServerResourceExtract.Extract(DriverDesign.class, "resources/images/gen.png");
        ServerResourceExtract.Extract(DriverDesign.class, "resources/images/help.png");
        ServerResourceExtract.Extract(DriverDesign.class, "resources/images/show.png");

        // Extracted here, ahead of the getSettings call that reads it further down.
        ServerResourceExtract.Extract(DriverDesign.class, "resources/driverdesign_settings.yml");

        ServerResourceExtract.Extract(DriverDesign.class, "resources/driverdesigneditor.js");

        ServerResourceExtract.Extract(DriverDesign.class, "resources/easy-autocomplete/jquery.easy-autocomplete.min.js");
        ServerResourceExtract.Extract(DriverDesign.class, "resources/easy-autocomplete/easy-autocomplete.min.css");

        ServerResourceExtract.Extract(DriverDesign.class, "templates/driverdesign/consolidated/index.html");
        ServerResourceExtract.Extract(DriverDesign.class, "templates/driverdesign/consolidated/SkyDocu.json");
        ServerResourceExtract.Extract(DriverDesign.class, "templates/driverdesign/consolidated/css/fontawesome.min.css");
        ServerResourceExtract.Extract(DriverDesign.class, "templates/driverdesign/consolidated/fonts/KFOlCnqEu92Fr1MmSU5fBBc4AMP6lQ.woff2");
        ServerResourceExtract.Extract(DriverDesign.class, "templates/driverdesign/consolidated/fonts/KFOmCnqEu92Fr1Mu4mxKKTU1Kg.woff2");
        ServerResourceExtract.Extract(DriverDesign.class, "templates/driverdesign/consolidated/fonts/fa-brands-400.woff2");
        ServerResourceExtract.Extract(DriverDesign.class, "templates/driverdesign/consolidated/fonts/fa-regular-400.woff2");
        ServerResourceExtract.Extract(DriverDesign.class, "templates/driverdesign/consolidated/fonts/fa-solid-900.woff2");
        ServerResourceExtract.Extract(DriverDesign.class, "templates/driverdesign/consolidated/http-server-linux");
        ServerResourceExtract.Extract(DriverDesign.class, "templates/driverdesign/consolidated/http-server-macos");
        ServerResourceExtract.Extract(DriverDesign.class, "templates/driverdesign/consolidated/http-server-win.exe");
        ServerResourceExtract.Extract(DriverDesign.class, "templates/driverdesign/consolidated/http-server.txt");
        ServerResourceExtract.Extract(DriverDesign.class, "templates/driverdesign/consolidated/img/background-overlay-final.png");
        ServerResourceExtract.Extract(DriverDesign.class, "templates/driverdesign/consolidated/js/jquery.min.js");
        
        // The "url" value is used both as MainResource's route and as the menu link, and "img"
        // both as the extracted image name and as the menu icon.
        config = settings.getSettings("resources/driverdesign_settings.yml");
        sPluginID = config.getProperty("moduleID");
        sName = config.getProperty("title");
        ServerResourceExtract.Extract(DriverDesign.class, "resources/images/" + config.getProperty("img"));
        this.oInstance.getRouter().attach("/" + config.getProperty("url"), MainResource.class);

        // The entry must exist before checkLicense, which sets its validity flag, and it is added
        // to the menu only after that check.
        oMenuEntry = new MenuEntry();
        oMenuEntry.setlValidTill(11L);
        oMenuEntry.setModuleID(sPluginID);
        oMenuEntry.setTitle(sName);
        oMenuEntry.setUrl(config.getProperty("url"));
        oMenuEntry.setImage(config.getProperty("img"));
        oMenuEntry.setShortDesc(config.getProperty("shortDesc"));
        oMenuEntry.setLongDesc(config.getProperty("longDesc"));
        oMenuEntry.setsKeyCrypt(config.getProperty("keyCrypt"));

        checkLicense();

        this.oInstance.getMenu().AddEntry(oMenuEntry);
    }

    @Override
    public void onStop() {
        // Undoes the routes and menu entry from onStart; the entry is removed by the same plugin
        // ID it was registered with.
        oInstance.getRouter().detach(DriverDesignRestlet.class);
        oInstance.getRouter().detach(MainResource.class);
        oInstance.getMenu().DelEntry(sPluginID);
    }

    @Override
    public boolean checkLicense()
    {
        // Starting invalid means every path that neither is free nor finds a future expiry date
        // returns false.
        oMenuEntry.setValid(false);
        if (bIsFree) {
            oMenuEntry.setValid(true);
        }
        else
        {
            try {
                // A null license, an unparsable date or any exception from the lookup all leave
                // the entry invalid.
                License oLicense = oInstance.getLicenseManager().getLicense(sPluginID);
                if (oLicense != null)
                {
                    String sValidTo = oLicense.sValidTo;
                    // sValidTo is read as year, month and day digits, parsed to midnight local
                    // time, so the entry counts as valid only before that midnight and is already
                    // invalid during the expiry day itself.
                    DateFormat df = new SimpleDateFormat("yyyyMMdd");
                    try
                    {
                        Date oDate = df.parse(sValidTo);
                        if (oDate.after(new Date()))
                        {
                            oMenuEntry.setValid(true);
                        }
                    }
                    catch (ParseException e) { if (ToolBox.COMPILE_WITH_DEBUG) e.printStackTrace(); }
                }
            } catch (Exception ignore){}
        }
        return oMenuEntry.isValid();
    }

    @Override
    public boolean isTrial() {
        // A null license makes the field access throw, and the catch turns that, like any other
        // lookup failure, into false.
        boolean bIsTrial = false;
        try {
            bIsTrial = this.oInstance.getLicenseManager().getLicense(sPluginID).bTrial;
        } catch (Exception ignore) {}
        return bIsTrial;
    }

}

/*
 * Paid plugin for driver documentation. On start it registers the driver data type, routes
 * /DriverDocu calls to DriverDocuRestlet and its page URL to MainResource, and unpacks scripts,
 * images, a documentation template set and its settings. It then adds a license-checked menu entry
 * and records the trial state in a static flag. onStart sets oInstance, sPluginID and oMenuEntry,
 * which onStop, checkLicense and isTrial rely on.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.driverdocu;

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
 * This Module Documents Drivers ...
 * 
 */

public class DriverDocu extends PluginImpl {

    private ToolBox    oInstance;
    private Settings   settings = new Settings();
    private Properties config;
    /**
     * Shared by all instances; it stays false until an onStart completes, and onStop does not
     * reset it.
     */
    private static boolean isRunningAsTrial = false;

    public DriverDocu() {

        // Not free, so checkLicense asks the license manager; the inherited trial period is set to
        // 30.
        bIsFree = false;
        iTrialPeriod = 30;
    }

    @Override
    public void onStart(Object oInstance) {

        this.oInstance = (ToolBox) oInstance;

        // Passes the same number and names as Driver.onStart, so both plugins name driver records
        // identically.
        DataAccessObject.getInstance().addDataObjectType(3, "TYPE_SOURCE_DRIVER", "Driver");

        // The templates take an operation with a connection and DN, an operation with a stored
        // driver number, or no variables at all.
        this.oInstance.getRouter().attach("/DriverDocu/{operation}/{connnr}/{driverdn}", DriverDocuRestlet.class);
        this.oInstance.getRouter().attach("/DriverDocu/{operation}/{drivernr}", DriverDocuRestlet.class);
        this.oInstance.getRouter().attach("/DriverDocu", DriverDocuRestlet.class);

        ServerResourceExtract.Extract(DriverDocu.class, "resources/driverdocu.js");
        ServerResourceExtract.Extract(DriverDocu.class, "resources/images/add.png");
        ServerResourceExtract.Extract(DriverDocu.class, "resources/images/ajax-loader.gif");
        ServerResourceExtract.Extract(DriverDocu.class, "resources/images/books.png");
        ServerResourceExtract.Extract(DriverDocu.class, "resources/images/run_green.png");
        ServerResourceExtract.Extract(DriverDocu.class, "resources/images/edit.png");
        ServerResourceExtract.Extract(DriverDocu.class, "resources/images/help.png");
        ServerResourceExtract.Extract(DriverDocu.class, "resources/images/error.png");

        // Besides the page assets, this unpacks a template definition and a consolidated
        // documentation site. The site holds its page, JSON data, styles, fonts, background image,
        // jQuery and small HTTP server executables for Linux, macOS and Windows.
        ServerResourceExtract.Extract(DriverDocu.class, "template.yml");

        ServerResourceExtract.Extract(DriverDocu.class, "resources/driverdocu_settings.yml");

        ServerResourceExtract.Extract(DriverDocu.class, "templates/driverdocu/consolidated/index.html");
        ServerResourceExtract.Extract(DriverDocu.class, "templates/driverdocu/consolidated/SkyDocu.json");

        ServerResourceExtract.Extract(DriverDocu.class, "templates/driverdocu/consolidated/css/fontawesome.min.css");

        ServerResourceExtract.Extract(DriverDocu.class, "templates/driverdocu/consolidated/fonts/KFOlCnqEu92Fr1MmSU5fBBc4AMP6lQ.woff2");
        ServerResourceExtract.Extract(DriverDocu.class, "templates/driverdocu/consolidated/fonts/KFOmCnqEu92Fr1Mu4mxKKTU1Kg.woff2");
        ServerResourceExtract.Extract(DriverDocu.class, "templates/driverdocu/consolidated/fonts/fa-brands-400.woff2");
        ServerResourceExtract.Extract(DriverDocu.class, "templates/driverdocu/consolidated/fonts/fa-regular-400.woff2");
        ServerResourceExtract.Extract(DriverDocu.class, "templates/driverdocu/consolidated/fonts/fa-solid-900.woff2");
        ServerResourceExtract.Extract(DriverDocu.class, "templates/driverdocu/consolidated/http-server-linux");
        ServerResourceExtract.Extract(DriverDocu.class, "templates/driverdocu/consolidated/http-server-macos");
        ServerResourceExtract.Extract(DriverDocu.class, "templates/driverdocu/consolidated/http-server-win.exe");
        ServerResourceExtract.Extract(DriverDocu.class, "templates/driverdocu/consolidated/http-server.txt");
        ServerResourceExtract.Extract(DriverDocu.class, "templates/driverdocu/consolidated/img/background-overlay-final.png");

        ServerResourceExtract.Extract(DriverDocu.class, "templates/driverdocu/consolidated/js/jquery.min.js");

        // The plugin ID, title, image, URL and menu texts used below come from this file, so it is
        // read before those steps; missing keys come back as null.
        this.config = settings.getSettings("resources/driverdocu_settings.yml");

        sPluginID = this.config.getProperty("moduleID");

        sName = this.config.getProperty("title");
        
        System.out.println(sName);

        ServerResourceExtract.Extract(DriverDocu.class, "resources/images/" + this.config.getProperty("img"));

        // Binds the configured URL to this package's MainResource, which onStop detaches by class.
        this.oInstance.getRouter().attach("/" + this.config.getProperty("url"), MainResource.class);

        // Built in full before checkLicense writes its valid flag, and added to the menu only
        // after that flag is set.
        oMenuEntry = new MenuEntry();
        oMenuEntry.setlValidTill(11);
        oMenuEntry.setModuleID(sPluginID);
        oMenuEntry.setTitle(sName);
        oMenuEntry.setUrl(this.config.getProperty("url"));
        oMenuEntry.setImage(this.config.getProperty("img"));
        oMenuEntry.setShortDesc(this.config.getProperty("shortDesc"));
        oMenuEntry.setLongDesc(this.config.getProperty("longDesc"));
        oMenuEntry.setsKeyCrypt(this.config.getProperty("keyCrypt"));

        checkLicense();

        this.oInstance.getMenu().AddEntry(oMenuEntry);
        
        // Evaluated after the entry is added; when there is no license, isTrial returns false, so
        // the flag stays false.
        isRunningAsTrial = isTrial();

    }
    
    /**
     * Static accessor: returns the trial state recorded by the latest onStart, or false if none
     * has run.
     */
    public static boolean isRunningAsTrial() {
    	return isRunningAsTrial;
    }
    

    @Override
    public void onStop() {

        // Routes are removed by class and the menu entry by plugin ID; the static trial flag keeps
        // its value.
        oInstance.getRouter().detach(DriverDocuRestlet.class);
        oInstance.getRouter().detach(MainResource.class);
        oInstance.getMenu().DelEntry(sPluginID);

    }

    @Override
    public boolean checkLicense() {

        // This call sits outside any try, so it throws if onStart has not built the entry. The
        // entry stays invalid unless the plugin is free or a license's yyyyMMdd expiry parses to a
        // moment after now. The date parses to midnight at its start, so an expiry on the current
        // day already counts as lapsed.
        this.oMenuEntry.setValid(false);

        if (this.bIsFree) {
            this.oMenuEntry.setValid(true);
        }
        else {

            try {

                // Any exception from the license manager falls to the outer catch and leaves the
                // entry invalid.
                License oLicense = oInstance.getLicenseManager().getLicense(this.sPluginID);

                if (oLicense != null) {

                    String sValidTo = oLicense.sValidTo;

                    DateFormat df = new SimpleDateFormat("yyyyMMdd");

                    try {
                        // SimpleDateFormat is lenient by default, so an out-of-range part such as
                        // month 13 rolls into the next year instead of failing. Only text that
                        // does not fit the pattern reaches the ParseException branch.
                        Date oDate = df.parse(sValidTo);

                        if (oDate.after(new Date())) {

                            oMenuEntry.setValid(true);
                        }
                    }
                    catch (ParseException e) {

                        if (ToolBox.COMPILE_WITH_DEBUG) {
                            e.printStackTrace();
                        }
                    }

                }
            }
            catch (Exception e) {

            }
        }
        return oMenuEntry.isValid();
    }

    @Override
    public boolean isTrial() {

        boolean bIsTrial = false;

        try {

            // If getLicense returns null or throws, reading bTrial fails and the catch leaves the
            // result false.
            bIsTrial = oInstance.getLicenseManager().getLicense(this.sPluginID).bTrial;

        }
        catch (Exception e) {

        }

        return bIsTrial;
    }

}

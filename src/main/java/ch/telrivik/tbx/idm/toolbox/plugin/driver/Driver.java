/*
 * Paid plugin that, when the host starts it, registers the driver data type, routes the driver
 * REST paths and its page URL, unpacks its web assets and settings, and adds a license-checked
 * menu entry. onStart fills oInstance, sPluginID and oMenuEntry, which onStop, checkLicense and
 * isTrial all read, so those three work only after onStart has run. DriverRestlet serves the
 * import, export, fetch and delete calls, and MainResource serves the page.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.driver;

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
 * Das ist die Driver Plugin Klasse
 * 
 */
public class Driver extends PluginImpl {

    private ToolBox    oInstance;
    private Settings   settings = new Settings();
    private Properties config;

    /**
     * Not free, so checkLicense asks the license manager; the inherited trial period is set to 30.
     */
    public Driver() {

        bIsFree = false;
        iTrialPeriod = 30;
    }

    @Override
    public void onStart(Object oInstance) {

        this.oInstance = (ToolBox) oInstance;

        // DriverRestlet later looks this type up by the name TYPE_SOURCE_DRIVER;
        // DriverDocu.onStart passes the same values.
        DataAccessObject.getInstance().addDataObjectType(3, "TYPE_SOURCE_DRIVER", "Driver");

        // The three-variable template carries an import (connection and DN), the four-variable one
        // an export (connection, stored driver, target DN), /Driver/{drivernr} a fetch or delete,
        // and bare /Driver sets no variables at all.
        this.oInstance.getRouter().attach("/DriverOPs/{operation}/{connnr}/{driverdn}", DriverRestlet.class);
        this.oInstance.getRouter().attach("/DriverOPs/{operation}/{connnr}/{drivernr}/{driversetdn}", DriverRestlet.class);
        this.oInstance.getRouter().attach("/Driver/{drivernr}", DriverRestlet.class);
        this.oInstance.getRouter().attach("/Driver", DriverRestlet.class);

        ServerResourceExtract.Extract(Driver.class, "resources/viewer.css");
        ServerResourceExtract.Extract(Driver.class, "resources/drivers.js");
        ServerResourceExtract.Extract(Driver.class, "resources/images/add.png");
        ServerResourceExtract.Extract(Driver.class, "resources/images/ajax-loader.gif");
        ServerResourceExtract.Extract(Driver.class, "resources/images/del.png");
        ServerResourceExtract.Extract(Driver.class, "resources/images/export.png");
        ServerResourceExtract.Extract(Driver.class, "resources/images/help.png");
        ServerResourceExtract.Extract(Driver.class, "resources/images/show.png");
        ServerResourceExtract.Extract(Driver.class, "resources/images/upload.png");
        ServerResourceExtract.Extract(Driver.class, "resources/images/success.png");
        ServerResourceExtract.Extract(Driver.class, "resources/images/error.png");

        ServerResourceExtract.Extract(Driver.class, "resources/driver_settings.yml");

        // The plugin ID, title, image name, page URL and menu texts below all come from this file,
        // so it is loaded before them; a missing key yields null.
        this.config = settings.getSettings("resources/driver_settings.yml");

        sPluginID = this.config.getProperty("moduleID");

        sName = this.config.getProperty("title");

        ServerResourceExtract.Extract(Driver.class, "resources/images/" + this.config.getProperty("img"));

        this.oInstance.getRouter().attach("/" + this.config.getProperty("url"), MainResource.class);

        // The entry is built in full before checkLicense writes its valid flag, and it is added to
        // the menu only after that flag is settled.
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

    }

    @Override
    public void onStop() {

        // Detaching by class removes every route aimed at that resource, and the menu entry goes
        // by the same plugin ID it was added under.
        oInstance.getRouter().detach(DriverRestlet.class);
        oInstance.getRouter().detach(MainResource.class);
        oInstance.getMenu().DelEntry(sPluginID);

    }

    @Override
    public boolean checkLicense() {

        // This first call is outside any try, so it throws if onStart has not built the entry. The
        // entry then stays invalid unless the plugin is free or a license's yyyyMMdd expiry parses
        // to a moment after now. The date parses to midnight at the start of that day, so on the
        // expiry day itself the check already fails.
        this.oMenuEntry.setValid(false);

        if (this.bIsFree) {
            this.oMenuEntry.setValid(true);
        }
        else {

            try {

                License oLicense = oInstance.getLicenseManager().getLicense(this.sPluginID);

                if (oLicense != null) {

                    String sValidTo = oLicense.sValidTo;

                    DateFormat df = new SimpleDateFormat("yyyyMMdd");

                    try {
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

        // If getLicense returns null or throws, reading bTrial fails and the catch leaves the
        // result false.
        boolean bIsTrial = false;

        try {

            bIsTrial = oInstance.getLicenseManager().getLicense(this.sPluginID).bTrial;

        }
        catch (Exception e) {

        }

        return bIsTrial;
    }

}

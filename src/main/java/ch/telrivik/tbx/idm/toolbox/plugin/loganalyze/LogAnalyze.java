/*
 * Registers the log analyzer plugin with the toolbox. onStart attaches the upload, analyze and
 * main page routes, extracts the bundled resources and loads the YAML settings, which supply the
 * module id, title, URL and menu texts. It then builds the menu entry, checks the license and
 * caches the trial flag. onStop needs onStart to have set oInstance and sPluginID, because it
 * removes the same routes and removes the menu entry by that id.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.loganalyze;

import ch.telrivik.tbx.idm.toolbox.MenuEntry;
import ch.telrivik.tbx.idm.toolbox.PluginImpl;
import ch.telrivik.tbx.idm.toolbox.Settings;
import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.general.ServerResourceExtract;
import ch.telrivik.tbx.idm.toolbox.license.License;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Main Entry for Module Log Analyzer
 *
 *
 */
public class LogAnalyze extends PluginImpl {

    /**
     * Instanz der Toolbox
     */
    private ToolBox oInstance;


    private Settings settings = new Settings();

    /**
     * Einstellungen
     */
    private Properties config;
    /**
     * Static, so every instance shares the flag cached by the most recent onStart, and callers can
     * read it through isRunningAsTrial without holding the plugin.
     */
    private static boolean isRunningAsTrial = false;

    public LogAnalyze() {
        // Marking the plugin as not free makes checkLicense look the license up in the license
        // manager instead of accepting it without a check.
        bIsFree = false;
        iTrialPeriod = 30;
    }

    /**
     * Module started
     *
     * @param oInstance
     */
    @Override
    public void onStart(Object oInstance) {
        this.oInstance = (ToolBox) oInstance;

        // Restlets Registrieren
        this.oInstance.getRouter().attach("/LogUpload", LogUploadRestlet.class);
        this.oInstance.getRouter().attach("/Analyze", LogAnalyzeRestlet.class);

        // Resourcen extrahieren
        ServerResourceExtract.Extract(LogAnalyze.class, "resources/images/help.png");
        ServerResourceExtract.Extract(LogAnalyze.class, "resources/images/success.png");
        ServerResourceExtract.Extract(LogAnalyze.class, "resources/images/error.png");
        ServerResourceExtract.Extract(LogAnalyze.class, "resources/loganalyze.js");
        ServerResourceExtract.Extract(LogAnalyze.class, "templates/analyzer/default.xlsx");
        ServerResourceExtract.Extract(LogAnalyze.class, "resources/loganalyze_settings.yml");

        // The settings file is extracted just above before it is read by the same path. The module
        // id, title, image name and URL used below all come from config, so this load must come
        // first.
        config = settings.getSettings("resources/loganalyze_settings.yml");

        sPluginID = config.getProperty("moduleID");
        sName = config.getProperty("title");

        // The image file name is only known once config is loaded, so this extraction cannot join
        // the fixed list above.
        ServerResourceExtract.Extract(LogAnalyze.class, "resources/images/" + config.getProperty("img"));

        // Module main ressource
        this.oInstance.getRouter().attach("/" + config.getProperty("url"), MainResource.class);

        // Menu anlegen
        oMenuEntry = new MenuEntry();
        oMenuEntry.setlValidTill(11L);
        oMenuEntry.setModuleID(sPluginID);
        oMenuEntry.setTitle(sName);
        oMenuEntry.setUrl(config.getProperty("url"));
        oMenuEntry.setImage(config.getProperty("img"));
        oMenuEntry.setShortDesc(config.getProperty("shortDesc"));
        oMenuEntry.setLongDesc(config.getProperty("longDesc"));
        oMenuEntry.setsKeyCrypt(config.getProperty("keyCrypt"));

        // checkLicense dereferences oMenuEntry and uses sPluginID, so it must run after both are
        // set. Its result only marks the entry valid or invalid; the entry is added to the menu
        // either way.
        checkLicense();
        this.oInstance.getMenu().AddEntry(oMenuEntry);
        // Runs after the license lookup so the static flag reflects the license of this start.
        isRunningAsTrial = isTrial();
    }

    /**
     * Check if is running in trial mode
     * @return true if the license is a trial
     */
    public static boolean isRunningAsTrial() {
        return isRunningAsTrial;
    }

    /**
     * Modul ist deinstalliert worden
     */
    @Override
    public void onStop() {
        // Detaches the same three resource classes that onStart attached.
        oInstance.getRouter().detach(LogAnalyzeRestlet.class);
        oInstance.getRouter().detach(LogUploadRestlet.class);
        oInstance.getRouter().detach(MainResource.class);

        oInstance.getMenu().DelEntry(sPluginID);
    }

    /**
     * Check if valid License.
     */
    @Override
    public boolean checkLicense() {
        // Starts from invalid, so a valid state left over from an earlier call never persists.
        // Only a free plugin or an unexpired license sets it back to true.
        oMenuEntry.setValid(false);
        if (bIsFree) {
            oMenuEntry.setValid(true);
        } else {
            try {
                License oLicense = oInstance.getLicenseManager().getLicense(sPluginID);
                if (oLicense != null) {
                    String sValidTo = oLicense.sValidTo;
                    // sValidTo is read as four-digit year, month and day. It parses to midnight at
                    // the start of that day, so a license whose date is today already fails the
                    // after(now) test.
                    DateFormat df = new SimpleDateFormat("yyyyMMdd");
                    Date oDate;
                    try {
                        oDate = df.parse(sValidTo);
                        if (oDate.after(new Date())) {
                            oMenuEntry.setValid(true);
                        }
                    } catch (ParseException e) {
                        if (ToolBox.COMPILE_WITH_DEBUG) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
            }

        }
        return oMenuEntry.isValid();
    }

    /**
     * Get the License State
     */
    @Override
    public boolean isTrial() {
        boolean bIsTrial = false;
        try {
            // If getLicense returns null, reading bTrial throws a NullPointerException; the catch
            // turns that, like any lookup failure, into false.
            bIsTrial = this.oInstance.getLicenseManager().getLicense(sPluginID).bTrial;
        } catch (Exception e) {
        }
        return bIsTrial;
    }
}

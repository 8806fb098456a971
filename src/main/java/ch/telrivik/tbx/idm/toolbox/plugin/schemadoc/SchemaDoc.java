/*
 * Registers the schema documentation plugin with the ToolBox host. onStart attaches the upload and
 * documentation routes, extracts bundled images, the template, settings and script, and then reads
 * the settings file. The settings supply the plugin ID, title, image and URL used for the main
 * page route and the menu entry. Licence validity is checked before the entry is added to the
 * menu, and the trial state is cached in a static field that isRunningAsTrial reads. onStop
 * detaches the routes and removes the menu entry by plugin ID.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.schemadoc;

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

public class SchemaDoc extends PluginImpl {

    private ToolBox oInstance;
    private Settings settings = new Settings();
    private Properties config;
    /**
     * Static so that code without the plugin instance can query it; it holds the value from the
     * last onStart, or false before that.
     */
    private static boolean isRunningAsTrial = false;

    public SchemaDoc() {
        bIsFree = false;
        iTrialPeriod = 30;
    }

    @Override
    public void onStart(Object instance) {
        oInstance = (ToolBox) instance;

        oInstance.getRouter().attach("/SchemaUpload", SchemaUploadRestlet.class);
        oInstance.getRouter().attach("/SchemaDocu", SchemaDocRestlet.class);

        ServerResourceExtract.Extract(SchemaDoc.class, "resources/images/help.png");
        ServerResourceExtract.Extract(SchemaDoc.class, "resources/images/success.png");
        ServerResourceExtract.Extract(SchemaDoc.class, "resources/images/error.png");
        ServerResourceExtract.Extract(SchemaDoc.class, "templates/schema/default.xlsx");
        
        ServerResourceExtract.Extract(SchemaDoc.class, "resources/schemadocu_settings.yml");
        ServerResourceExtract.Extract(SchemaDoc.class, "resources/schemadocu.js");

        //Set plugin title and config
        config = settings.getSettings("resources/schemadocu_settings.yml");
        sPluginID = config.getProperty("moduleID");
        sName = config.getProperty("title");
        
        ServerResourceExtract.Extract(SchemaDoc.class, "resources/images/" + config.getProperty("img"));
        
        oInstance.getRouter().attach("/" + config.getProperty("url"), MainResource.class);

        oMenuEntry = new MenuEntry();
        oMenuEntry.setlValidTill(11L);

        oMenuEntry.setModuleID(sPluginID);
        oMenuEntry.setTitle(sName);
        oMenuEntry.setUrl(config.getProperty("url"));
        oMenuEntry.setImage(config.getProperty("img"));
        oMenuEntry.setShortDesc(config.getProperty("shortDesc"));
        oMenuEntry.setLongDesc(config.getProperty("longDesc"));
        oMenuEntry.setsKeyCrypt(config.getProperty("keyCrypt"));

        // Runs after sPluginID and oMenuEntry are set, since it looks up the licence by ID and
        // writes the validity flag into the menu entry.
        checkLicense();
        oInstance.getMenu().AddEntry(oMenuEntry);
        isRunningAsTrial = isTrial();
    }
    
    public static boolean isRunningAsTrial(){
        return isRunningAsTrial;
    }
    
    @Override
    public void onStop() {
        oInstance.getRouter().detach(SchemaDocRestlet.class);
        oInstance.getRouter().detach(SchemaUploadRestlet.class);
        oInstance.getRouter().detach(MainResource.class);
        // Removes the menu entry by sPluginID, so this needs onStart to have set it.
        oInstance.getMenu().DelEntry(sPluginID);
    }

    @Override
    public boolean checkLicense() {

        // The entry starts invalid, so any path that fails to confirm a licence leaves it invalid.
        oMenuEntry.setValid(false);
        if (bIsFree) {
            oMenuEntry.setValid(true);
        } else {
            try {
                License oLicense = oInstance.getLicenseManager().getLicense(sPluginID);
                if (oLicense != null) {
                    String sValidTo = oLicense.sValidTo;

                    DateFormat df = new SimpleDateFormat("yyyyMMdd");
                    Date oDate;
                    try {
                        // yyyyMMdd parses to midnight at the start of that day, so the licence
                        // stops counting as valid once that day begins.
                        oDate = df.parse(sValidTo);
                        if (oDate.after(new Date())) {
                            this.oMenuEntry.setValid(true);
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

    @Override
    public boolean isTrial() {
        boolean bIsTrial = false;
        try {
            // A missing licence throws here and is caught, so the result is false unless a licence
            // with bTrial set exists.
            bIsTrial = oInstance.getLicenseManager().getLicense(sPluginID).bTrial;
        } catch (Exception e) {
        }
        return bIsTrial;
    }
}

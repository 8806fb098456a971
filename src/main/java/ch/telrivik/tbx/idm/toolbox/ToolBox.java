/*
 * Starts the application. main reads settings.yml to set the debug flag and loads logging.config,
 * then builds a ToolBox. The constructor creates every subsystem, applies stored licenses, loads
 * plugins, and then blocks until a newline arrives on standard input; its finally block shuts
 * everything down, so construction lasts for the whole life of the process. The instance is stored
 * as the static singleton before the subsystems are created, which lets getInstance return it to
 * code that runs during start-up. On a first start with no KEYS setting, trial licenses are
 * generated and the run ends at once so that a restart picks them up. The remaining methods are
 * accessors and a synchronized layer over the shared static jobsStore.
 */
package ch.telrivik.tbx.idm.toolbox;

import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;
import ch.telrivik.tbx.idm.toolbox.event.EventManager;
import ch.telrivik.tbx.idm.toolbox.general.ServerResourceExtract;
import ch.telrivik.tbx.idm.toolbox.license.LicenseManager;
import ch.telrivik.tbx.idm.toolbox.resources.ConnectionResource;
import ch.telrivik.tbx.idm.toolbox.resources.ExchangeResource;
import ch.telrivik.tbx.idm.toolbox.resources.MainResource;
import ch.telrivik.tbx.idm.toolbox.resources.MenuResource;
import ch.telrivik.tbx.idm.toolbox.resources.SettingsResource;
import ch.telrivik.tbx.idm.toolbox.resources.VersionResource;
import ch.telrivik.tbx.idm.toolbox.restlet.Server;
import ch.telrivik.tbx.idm.toolbox.restlet.WebSocketServer;
import ch.telrivik.tbx.idm.toolbox.restlet.auth.service.AccountService;
import ch.telrivik.tbx.idm.toolbox.restlet.auth.service.AccountServiceImpl;
import ch.telrivik.tbx.idm.toolbox.restlet.auth.service.AuthManager;
import ch.telrivik.tbx.idm.toolbox.restlet.auth.service.AuthManagerImpl;
import ch.telrivik.tbx.idm.toolbox.restlet.status.JobsStore;
import ch.telrivik.tbx.idm.toolbox.restlet.status.JobsStoreImpl;
import ch.telrivik.tbx.idm.toolbox.tasks.Tasks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.restlet.routing.Router;

/**
 * Main class
 */
public class ToolBox {

    //
    // Static vars

    /** Debug mode flag, read from settings */
    public static boolean COMPILE_WITH_DEBUG;

    /** Should ToolBox be compiled with licensing */
    public static final boolean COMPILE_WITH_LICENCE = true;

    /** Should ToolBox be compiled as demo version */
    public static final boolean COMPILE_DEMO_VERSION = false;

    /** Access point for Singleton call */
    private static ToolBox instance = null;

    /** List of loaded plugins */
    private static ArrayList<Plugin> oaPlugins;

    /** Simple jobs collection */
    public static final Map<Long,String> oJobs = new HashMap<Long,String>();

    /**
     * Because this field is static, every ToolBox instance shares it. The job methods below lock
     * on this object, so it is the common monitor that orders job bookkeeping across threads.
     */
    public static final JobsStore jobsStore = new JobsStoreImpl();

    /** Current build version */
    public static final Integer VERSION = 1;

    /** List of known plugins */
    private static String[] saPlugins = new String[0];

    //
    // Instance vars

    /** EventManager for get ability to use events and fire it. */
    private EventManager oEventManager;

    /** DAO object for communication with DB */
    private DataAccessObject oDataAccessObject;

    /** Main menu represented as object */
    private Menu oMenu;

    /** Embedded web server */
    private Server oRestletServer;

    /** WebSocket server */
    private org.eclipse.jetty.server.Server wsServer;

    /** Router for page resources */
    private Router oRouter;

    /** Need we show the debug messages */
    public Integer debugLevel = 0;

    /** Root logger */
    public Logger log = Logger.getLogger("");

    //
    // Private section

    private LicenseManager oLicenseManager = null;

    /** Authentication manager. */
    private AuthManager authManager = null;

    /** Account service. */
    private AccountService accountService = null;

    /** Class loader to load and instantiate plugins */
    private JarFileLoader oClassLoader = null;

    /**
     * Collecting all the sources resources into one place :)
     */
    private void addDefaultResources() {
        //
        // Add resources

        oRouter.attach("/", MainResource.class);
        // Each page path is bound to its resource class, and both the root path and /index.html go
        // to MainResource. oRouter must already have been set through setRouter, or these calls
        // throw a NullPointerException. In the constructor this method runs after
        // Server.getInstance().
        oRouter.attach("/index.html", MainResource.class);
        oRouter.attach("/connections.html", ConnectionResource.class);
        oRouter.attach("/exchange.html", ExchangeResource.class);
        oRouter.attach("/menu.html", MenuResource.class);
        oRouter.attach("/admin/settings.html", SettingsResource.class);
        oRouter.attach("/versions.html", VersionResource.class);

        // Each bundled asset is passed to ServerResourceExtract by a relative path, with
        // ToolBox.class as the anchor for the lookup. logging.config appears here again even
        // though main and the constructor have already opened it.
        ServerResourceExtract.Extract(ToolBox.class, "logging.config");
        ServerResourceExtract.Extract(ToolBox.class, "resources/admin/admin_panel.js");
        ServerResourceExtract.Extract(ToolBox.class, "resources/bowser.js");
        ServerResourceExtract.Extract(ToolBox.class, "resources/fortunes");
        ServerResourceExtract.Extract(ToolBox.class, "resources/json2.js");
        ServerResourceExtract.Extract(ToolBox.class, "resources/message.js");
        ServerResourceExtract.Extract(ToolBox.class, "resources/jobs.js");
        ServerResourceExtract.Extract(ToolBox.class, "resources/autocomplete.js");
        ServerResourceExtract.Extract(ToolBox.class, "resources/helpers.js");
        ServerResourceExtract.Extract(ToolBox.class, "resources/jquery.js");
        ServerResourceExtract.Extract(ToolBox.class, "resources/jquery.ui.min.js");
        ServerResourceExtract.Extract(ToolBox.class, "resources/jquery.dataTables.min.js");
        ServerResourceExtract.Extract(ToolBox.class, "resources/jquery.validate.js");
        ServerResourceExtract.Extract(ToolBox.class, "resources/jquery.ui.touch-punch.min.js");
        ServerResourceExtract.Extract(ToolBox.class, "resources/datatable.css");
        ServerResourceExtract.Extract(ToolBox.class, "resources/jqueryui.css");
        ServerResourceExtract.Extract(ToolBox.class, "resources/tabs.css");
        ServerResourceExtract.Extract(ToolBox.class, "resources/global-settings.js");
        ServerResourceExtract.Extract(ToolBox.class, "resources/connections.js");
        ServerResourceExtract.Extract(ToolBox.class, "resources/js/fileinput.js");
        ServerResourceExtract.Extract(ToolBox.class, "resources/js/fileinput.min.js");
        ServerResourceExtract.Extract(ToolBox.class, "resources/js/helpers.js");
        ServerResourceExtract.Extract(ToolBox.class, "resources/js/home.js");
        ServerResourceExtract.Extract(ToolBox.class, "resources/js/menu.js");
        ServerResourceExtract.Extract(ToolBox.class, "resources/js/menudata.js");
        ServerResourceExtract.Extract(ToolBox.class, "resources/js/pagination.js");
        ServerResourceExtract.Extract(ToolBox.class, "resources/js/ui.js");
        ServerResourceExtract.Extract(ToolBox.class, "resources/js/gsap.min.js");
        ServerResourceExtract.Extract(ToolBox.class, "resources/js/datatables.js");
        ServerResourceExtract.Extract(ToolBox.class, "resources/js/popper.min.js");
        ServerResourceExtract.Extract(ToolBox.class, "resources/js/tippy-bundle.umd.min.js");
        ServerResourceExtract.Extract(ToolBox.class, "resources/js/diff.min.js");

        ServerResourceExtract.Extract(ToolBox.class, "resources/treeview.js");

        ServerResourceExtract.Extract(ToolBox.class, "resources/settings.js");
        ServerResourceExtract.Extract(ToolBox.class, "resources/versions.js");
        ServerResourceExtract.Extract(ToolBox.class, "resources/exchange.js");

        ServerResourceExtract.Extract(ToolBox.class, "resources/fonts/FuturaBookRegular.otf");
        ServerResourceExtract.Extract(ToolBox.class, "resources/fonts/HelveticaCEBold.ttf");
        ServerResourceExtract.Extract(ToolBox.class, "resources/fonts/HelveticaCERegular.ttf");

        ServerResourceExtract.Extract(ToolBox.class, "resources/css/checkbox.css");
        ServerResourceExtract.Extract(ToolBox.class, "resources/css/fileinput.css");
        ServerResourceExtract.Extract(ToolBox.class, "resources/css/fileinput.min.css");
        ServerResourceExtract.Extract(ToolBox.class, "resources/css/forms.css");
        ServerResourceExtract.Extract(ToolBox.class, "resources/css/home_mobile.css");
        ServerResourceExtract.Extract(ToolBox.class, "resources/css/home.css");
        ServerResourceExtract.Extract(ToolBox.class, "resources/css/main_mobile.css");
        ServerResourceExtract.Extract(ToolBox.class, "resources/css/main.css");
        ServerResourceExtract.Extract(ToolBox.class, "resources/css/modal.css");
        ServerResourceExtract.Extract(ToolBox.class, "resources/css/menu_mobile.css");
        ServerResourceExtract.Extract(ToolBox.class, "resources/css/menu.css");
        ServerResourceExtract.Extract(ToolBox.class, "resources/css/style.css");
        ServerResourceExtract.Extract(ToolBox.class, "resources/css/toxanimate.css");
        ServerResourceExtract.Extract(ToolBox.class, "resources/css/dn_view.css");
        ServerResourceExtract.Extract(ToolBox.class, "resources/css/table_view.css");
        ServerResourceExtract.Extract(ToolBox.class, "resources/css/datatables.css");

        ServerResourceExtract.Extract(ToolBox.class, "resources/bootstrap/css/bootstrap-theme.css");
        ServerResourceExtract.Extract(ToolBox.class, "resources/bootstrap/css/bootstrap-theme.min.css");
        ServerResourceExtract.Extract(ToolBox.class, "resources/bootstrap/css/bootstrap.css");
        ServerResourceExtract.Extract(ToolBox.class, "resources/bootstrap/css/bootstrap.min.css");
        ServerResourceExtract.Extract(ToolBox.class, "resources/bootstrap/fonts/glyphicons-halflings-regular.eot");
        ServerResourceExtract.Extract(ToolBox.class, "resources/bootstrap/fonts/glyphicons-halflings-regular.svg");
        ServerResourceExtract.Extract(ToolBox.class, "resources/bootstrap/fonts/glyphicons-halflings-regular.ttf");
        ServerResourceExtract.Extract(ToolBox.class, "resources/bootstrap/fonts/glyphicons-halflings-regular.woff");
        ServerResourceExtract.Extract(ToolBox.class, "resources/bootstrap/fonts/glyphicons-halflings-regular.woff2");
        ServerResourceExtract.Extract(ToolBox.class, "resources/bootstrap/js/bootstrap.js");
        ServerResourceExtract.Extract(ToolBox.class, "resources/bootstrap/js/bootstrap.min.js");
        ServerResourceExtract.Extract(ToolBox.class, "resources/bootstrap/js/npm.js");

        ServerResourceExtract.Extract(ToolBox.class, "resources/img/arrow2.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/img/loading-sm.gif");

        ServerResourceExtract.Extract(ToolBox.class, "resources/images/file.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/export_green.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/export_white.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/background.jpg");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/cert.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/collapse.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/connections.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/default2.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/del.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/img/fav96.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/img/messages.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/img/help.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/home_page.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/img/info.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/img/plus.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/img/minus.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/load.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/add.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/ldap.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/ldif.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/delete_conn.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/edit_conn.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/edit_white.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/delete_green.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/search_green.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/search_white.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/update_green.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/export_green.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/driver_designer_blue.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/logo.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/process.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/knot2.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/refresh.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/save.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/info2.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/success.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/warning.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/error_msg.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/messages_blue.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/messages_read.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/settings.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/show.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/arrow_small.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/arrow_down_small.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/refresh_small.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/button_check.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/button_not_check.png");

        ServerResourceExtract.Extract(ToolBox.class, "resources/img/loading.gif");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/loader.gif");
        ServerResourceExtract.Extract(ToolBox.class, "resources/img/speedometer-arrow.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/img/speedometer.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/team_exchange.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/update.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/versioning.png");

        ServerResourceExtract.Extract(ToolBox.class, "resources/images/design-icon.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/driver-icon.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/connection-icon.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/settings-icon.png");

        ServerResourceExtract.Extract(ToolBox.class, "resources/images/copy_green.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/refresh_conn.png");
        ServerResourceExtract.Extract(ToolBox.class, "resources/images/save_green.png");
        ServerResourceExtract.Extract(ToolBox.class,"resources/images/Logout.png");
        ServerResourceExtract.Extract(ToolBox.class,"resources/images/collapse_page.png");

        ServerResourceExtract.Extract(ToolBox.class,"resources/upload/fileuploader.css");
        ServerResourceExtract.Extract(ToolBox.class,"resources/upload/fileuploader.js");
        ServerResourceExtract.Extract(ToolBox.class,"resources/upload/fileuploader.min.js");
        ServerResourceExtract.Extract(ToolBox.class,"resources/upload/loading.gif");

        ServerResourceExtract.Extract(ToolBox.class,"resources/highlight/default.css");
        ServerResourceExtract.Extract(ToolBox.class,"resources/highlight/highlight.pack.js");
        ServerResourceExtract.Extract(ToolBox.class,"resources/highlight/sunburst.css");
        ServerResourceExtract.Extract(ToolBox.class,"resources/highlight/vs.css");
        ServerResourceExtract.Extract(ToolBox.class,"resources/highlight/xcode.css");


        ServerResourceExtract.Extract(ToolBox.class, "resources/helps/conntype.html");
        ServerResourceExtract.Extract(ToolBox.class, "resources/helps/password.html");
        ServerResourceExtract.Extract(ToolBox.class, "resources/helps/readonly.html");
        ServerResourceExtract.Extract(ToolBox.class, "resources/helps/servername.html");
        ServerResourceExtract.Extract(ToolBox.class, "resources/helps/serverport.html");

        ServerResourceExtract.Extract(ToolBox.class, "resources/admin/settings.html");
        ServerResourceExtract.Extract(ToolBox.class, "resources/connections.html");
        ServerResourceExtract.Extract(ToolBox.class, "resources/helps/ssl.html");
        ServerResourceExtract.Extract(ToolBox.class, "resources/helps/username.html");

        ServerResourceExtract.Extract(ToolBox.class, "resources/helps/obj_modifier/base_dn.html");
        ServerResourceExtract.Extract(ToolBox.class, "resources/helps/obj_modifier/directory.html");
        ServerResourceExtract.Extract(ToolBox.class, "resources/helps/obj_modifier/dn_tab.html");
        ServerResourceExtract.Extract(ToolBox.class, "resources/helps/obj_modifier/filter.html");
        ServerResourceExtract.Extract(ToolBox.class, "resources/helps/obj_modifier/select_settings.html");
        ServerResourceExtract.Extract(ToolBox.class, "resources/helps/obj_modifier/option.html");


        ServerResourceExtract.Extract(ToolBox.class, "resources/helps/clone_dir/copy_ldif.html");
        ServerResourceExtract.Extract(ToolBox.class, "resources/helps/clone_dir/create_ldif.html");

        ServerResourceExtract.Extract(ToolBox.class, "resources/helps/exchange/which.html");
        ServerResourceExtract.Extract(ToolBox.class, "resources/html/template.html");

        //
        // Additional resources

        ServerResourceExtract.Extract(ToolBox.class, "plugins.properties");
        // plugins.properties, handled just above, is later opened by the same relative name from
        // the working directory by loadPluginsFromConfig. This method runs before the plugin step
        // of the constructor.
        ServerResourceExtract.Extract(ToolBox.class, "cacerts");

    }

    /**
     * Add default menu items.
     */
    private void addDefaultMenu() {
        // These default entries are added only after all plugins have run onStart, so anything a
        // plugin adds to the menu reaches AddEntry first. Each entry carries a fixed identifier
        // string, and the trailing 0L and true are the same for all four entries.
        oMenu.AddEntry(new MenuEntry("Connections", "connections.html", "connections.png", "", "", "fa0bc0c0-e995-11e3-ac10-0800200c9a66", "", 0L, true));
        oMenu.AddEntry(new MenuEntry("Versions", "versions.html", "versioning.png", "", "", "371f4810-e996-11e3-ac10-0800200c9a66", "", 0L, true));
        oMenu.AddEntry(new MenuEntry("Exchange", "exchange.html", "team_exchange.png", "", "", "3d746010-e996-11e3-ac10-0800200c9a66", "", 0L, true));
        oMenu.AddEntry(new MenuEntry("Settings", "admin/settings.html", "settings.png", "", "", "439ee5a0-e996-11e3-ac10-0800200c9a66", "", 0L, true));
    }

    /**
     * Reads settings.yml through Settings to set COMPILE_WITH_DEBUG. The flag is true only when
     * the debug property is exactly the lowercase string true; a missing property or any other
     * casing leaves it false. main then loads logging.config into the global LogManager and builds
     * the ToolBox. Because the constructor does not return until shutdown, the log-level line
     * after it prints only at exit. Any exception from construction prints its stack trace and
     * ends the process with status 1.
     */
    public static void main(String[] args) {

        Settings settings = new Settings();
        ServerResourceExtract.Extract(ToolBox.class, "settings.yml");
        Properties config = settings.getSettings("settings.yml");
        COMPILE_WITH_DEBUG = "true".equals(config.getProperty("debug"));
        if (COMPILE_WITH_DEBUG) {
            System.out.println("Application running in DEBUG mode!!!!");
        }

        //Load log configuration
        ServerResourceExtract.Extract(ToolBox.class, "logging.config");

        LogManager logManager = LogManager.getLogManager();
        // Try-with-resources closes the stream even when readConfiguration throws. A missing file
        // or a SecurityException is logged as SEVERE, and start-up continues with whatever
        // configuration LogManager already had.
        try (FileInputStream in = new FileInputStream(new File("logging.config"))) {
            logManager.readConfiguration(in);
        } catch (IOException ex) {
            Logger.getLogger(ToolBox.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SecurityException ex) {
            Logger.getLogger(ToolBox.class.getName()).log(Level.SEVERE, null, ex);
        }

        ToolBox tb = null;
        try {
            tb = new ToolBox(args);
            System.out.println("Log Level: " + tb.log.getLevel());
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
    }


    /**
     * Returns null until a constructor reaches its singleton assignment. Each later construction
     * replaces the stored instance.
     */
    public static ToolBox getInstance() {
        return instance;
    }

    /**
     * Load props from plugins.properties file to get list of pluginds to load.
     *
     * @return Array with plugins list
     */
    private String[] loadPluginsFromConfig() {
        // Every line that does not start with # and is longer than one character is taken,
        // untrimmed, as a fully qualified class name. Blank and single-character lines are
        // therefore skipped, and surrounding spaces stay part of the name. File order becomes load
        // order. If the file cannot be opened, a warning is logged and an empty array is returned.
        // A read error partway through returns the lines gathered so far.
        ArrayList<String> result = new ArrayList<String>();

        try {
            BufferedReader br = new BufferedReader(new FileReader("plugins.properties"));
            String line;
            while ((line = br.readLine()) != null) {
                if (!line.startsWith("#") && line.length() > 1)
                    result.add(line);
            }
            br.close();

        } catch (IOException ex) {
            log.warning("Error reading plugins.properties.");
            log.log(Level.INFO, "Exception info: ", ex);
        }

        return result.toArray(new String[0]);
    }

    /**
     * Get string like yyyyMMdd modified in iTrialDays of current day
     *
     * @param iTrialDays Days for trial
     * @return Delta data in string format    yyyyMMdd
     */
    private String getTrialExpires(int iTrialDays) {
        // Adds iTrialDays to the current date with Calendar.add, which rolls over month and year
        // ends; for example, adding 1 on the last day of a month gives the first day of the next.
        // Zero gives today, and a negative count gives a past date. The result is eight digits,
        // year then month then day, formatted in the default time zone.
        SimpleDateFormat oSdf = new SimpleDateFormat("yyyyMMdd");
        Calendar oCal = Calendar.getInstance();
        oCal.setTime(new Date());
        oCal.add(Calendar.DATE, iTrialDays);

        return oSdf.format(oCal.getTime());
    }

    /**
     * Contructor.
     * Create and store singleton of class.
     * Create all local variables, load licenses and plugins, create trial keys if none are stored.
     */
    public ToolBox(String[] args) {

        // The constructor reads logging.config on its own, so a ToolBox built without main still
        // gets that configuration. Failures are logged and ignored, as in main.
        LogManager logManager = LogManager.getLogManager();
        try (FileInputStream in = new FileInputStream(new File("logging.config"))) {
            logManager.readConfiguration(in);
        } catch (IOException ex) {
            Logger.getLogger(ToolBox.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SecurityException ex) {
            Logger.getLogger(ToolBox.class.getName()).log(Level.SEVERE, null, ex);
        }

        System.out.println("Log Level: " + log.getLevel());
        // Set only when trial licenses are created below. It skips the wait for input, so the
        // finally block shuts everything down straight away.
        boolean bShutdown = false;

        //
        // Singleton assign

        instance = this;

        //
        // Create systems instances

        oaPlugins = new ArrayList<Plugin>();

        // The singleton has already been assigned at this point, so subsystems and plugins created
        // during construction can reach this object through getInstance.
        oEventManager = EventManager.getInstance();

        // The command-line arguments go only to the DAO. The account service is built on the DAO's
        // user DAO and the auth manager on the account service, so this order must be kept.
        oDataAccessObject = DataAccessObject.getInstance(args);

        accountService = new AccountServiceImpl(oDataAccessObject.getUserDao());
        authManager = new AuthManagerImpl(accountService);
        oMenu = new Menu();

        // Both servers are obtained as singletons here. They are stopped and closed in the finally
        // block at the end of this constructor.
        wsServer = WebSocketServer.getInstance();

        oRestletServer = Server.getInstance();

        // Requires oRouter to be set already; see addDefaultResources.
        addDefaultResources();

        //
        // Loading licenses
        oLicenseManager = new LicenseManager();
        // KEYS holds one license per line in the form pluginId:key. Licenses are applied before
        // plugins load, so after the restart that follows trial creation, each key is already in
        // place when its plugin starts. A line without a colon makes lic[1] throw inside the try;
        // that line is logged and skipped while the others still load. Only the text between the
        // first and second colon becomes the key, so id:ab:cd yields ab. split drops trailing
        // empty strings, so the newline after the last entry adds no extra line.
        if (oDataAccessObject.getSetting("KEYS") != null) {
            for (String s : oDataAccessObject.getSetting("KEYS").split("\n")) {
                String lic[] = s.split(":");
                try { oLicenseManager.addLicense(lic[0], lic[1]);} catch(Exception eIgnored) {
                    log.warning("Error on license apply: " + lic);
                    log.log(Level.INFO, "Exception info: ", eIgnored);
                }
            }
        }

        //
        // Loading plugins
        try {
            // The loader starts with no URLs. Every entry in plugins/, not only jar files, is
            // added by URL before any plugin class is requested. The directory is created when
            // absent, so a fresh install loads no plugins. If plugins/ exists as a plain file,
            // listFiles returns null, the loop throws, and the outer catch skips all plugin
            // loading.
            URL[] urls = {};
            oClassLoader = new JarFileLoader(urls);

            File oDirectory = new File("plugins/");

            if (!oDirectory.exists()) {
                oDirectory.mkdir();
            }

            // add all files from the plugins directory to the class loader
            for (File oFile : oDirectory.listFiles()) {
                oClassLoader.addFile(oFile.toURI().toURL().toString());
            }

            //
            // Reading what plugins will be load

            saPlugins = loadPluginsFromConfig();

            // Plugins load in the order given by the config. Each class is created through its
            // no-argument constructor and cast to Plugin, and onStart receives this object before
            // the plugin is added to oaPlugins. A plugin whose class lookup, cast, constructor or
            // onStart fails is therefore logged and left out, while the others still load. A
            // ClassNotFoundException is logged without its stack trace.
            for (String sPluginName : saPlugins) {
                System.out.println("Loading plugin: " + sPluginName);
                try {
                    Class<?> oClass = oClassLoader.loadClass(sPluginName);
                    Plugin oPlugin = (Plugin) oClass.newInstance();
                    // location is computed only to be printed. It shows where the class file was
                    // found.
                    URL location = oClass.getResource('/' + sPluginName.replace('.', '/') + ".class");
                    System.out.println(location);

                    oPlugin.onStart(this);
                    oaPlugins.add(oPlugin);
                } catch (ClassNotFoundException e) {
                    log.warning("Can't load plugin: " + sPluginName);
                } catch (IllegalAccessException e) {
                    log.warning("Can't load plugin: " + sPluginName);
                    log.log(Level.INFO, "Exception info: ", e);
                } catch (InstantiationException e) {
                    log.warning("Can't load plugin: " + sPluginName);
                    log.log(Level.INFO, "Exception info: ", e);
                } catch (Exception e) {
                    log.warning("Can't load plugin: " + sPluginName);
                    log.log(Level.INFO, "Exception info: ", e);
                }

            }

        } catch (Exception e) {
            // Reached by failures outside the per-plugin try, such as a null listFiles result or a
            // bad file URL. All plugin loading stops, and construction goes on with whatever
            // plugins already started.
            e.printStackTrace();
            System.out.println("\nSome problems on loding PLUGINS!");
        }

        //
        // Create main menu object

        addDefaultMenu();

        //
        // Try to store globals trial licenses

        if (oDataAccessObject.getSetting("KEYS") == null) {

            // Runs only when no KEYS setting exists. For each loaded plugin whose canTrial() is
            // above zero, one line pluginId:key plus a newline is appended. The key is created by
            // the license manager as TRIAL and expires canTrial() days from today; two such
            // plugins, for example, give two lines. The setting is written even when no plugin
            // qualifies. bShutdown then ends this run so that the next start applies the keys.
            String sResult = "";

            for (Plugin oPlugin : oaPlugins)
                if (oPlugin.canTrial() > 0) {
                    sResult += oPlugin.getID() + ":" + oLicenseManager.createLicense(oPlugin.getID(), "TRIAL", getTrialExpires(oPlugin.canTrial()), true) + "\n";
                }

            oDataAccessObject.setSetting("KEYS", sResult);
            System.out.println("TRIAL LICENSES CREATED.. RESTART PLEASE!!!");
            bShutdown = true;
        }

        // The task manager registers itself as a job under its own id, so it appears in the job
        // list. delJob in the finally block removes it.
        Tasks oTasks = Tasks.getInstance();
        addJob(oTasks.getId(), "Taskmanager");

        try {

            // mkdirs also creates any missing parents. A failure only logs a warning and start-up
            // continues.
            File fTempDir = new File("download/");
            if (!fTempDir.exists()) {
                if (!fTempDir.mkdirs()) {
                    log.warning("Unable to create directory download");
                }
            }

            System.out.println("\nPress Ctrl+C to exit");

            if (!bShutdown) {
                // Wait for Enter key
                int inputChar = 0;
                // Each pass sleeps for one second and then blocks in System.in.read until a byte
                // arrives. The loop ends on the first newline byte, and everything typed before it
                // is consumed and dropped. At end of input, read returns -1, which never equals
                // '\n', so the loop keeps polling with its one-second sleep. An interrupted sleep
                // is ignored.
                while (inputChar != '\n') {
                    try {
                        // Here we show that we are getting out of wait state each second
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }


                    // Читаем нажатый символ
                    inputChar = System.in.read();
                }
            }
        } catch (Exception ex) {
            // Reached by an IOException from reading standard input as well as by directory
            // errors. In both cases execution falls through to the finally shutdown.
            log.warning("Can't created temporary folder.");
            log.log(Level.INFO, "Exception info: ", ex);

        } finally {
            // Runs on every exit from the wait, including the trial-creation path and input
            // errors. The job entry and task manager go first, then the WebSocket server, then the
            // Restlet server, DAO, event manager and class loader. A failure while stopping the
            // WebSocket server is only logged, so the later closes still run.
            delJob(oTasks.getId());
            oTasks.shutdown();
            try {
                // Jetty only destroys a stopped server
                wsServer.stop();
                wsServer.destroy();
            } catch(Exception e) {
                log.warning("Error on stopping WSServer: " + e.getMessage());
            }
            oRestletServer.close();
            oDataAccessObject.close();
            oEventManager.close();
            try {
                oClassLoader.close();
            } catch(IOException e) {
                log.warning("Error on close ClassLoader: " + oClassLoader);
                log.log(Level.INFO, "Exception info: ", e);
            }
        }
    }

    /**
     * Get license manager instance in usefull case.
     * @return License Manager
     */
    public LicenseManager getLicenseManager() { return oLicenseManager; }

    /**
     * Getter for router
     *
     * @return Router
     */
    public Router getRouter() {
        // Returns null until setRouter has been called; nothing else in this class assigns the
        // field.
        return oRouter;
    }

    /**
     * Set current router
     *
     * @param oRouter - current router
     */
    public void setRouter(Router oRouter) {
        // Must be called before the constructor reaches addDefaultResources, which attaches every
        // page route to this router.
        this.oRouter = oRouter;
    }

    /**
     * Returns the Menu created in the constructor. Its default entries exist only once the
     * constructor has passed the plugin step.
     */
    public Menu getMenu() {
        return oMenu;
    }

    /**
     * Returns the static list itself, not a copy. It holds only plugins whose onStart completed
     * and is replaced by a new list on each construction.
     */
    public ArrayList<Plugin> getPlugins() {
        return oaPlugins;
    }


    /**
     * Every job method locks the shared static jobsStore, and these also lock this instance.
     * Because jobsStore is shared by all instances, its monitor is what orders access from all
     * callers; setJobDetails and updateJobDetails take only that monitor.
     */
    public synchronized void addJob(Long l, String s) {
        synchronized (jobsStore) {
            jobsStore.addJob(l,s);
        }
    }

    /**
     * Same as the two-argument form, but also passes the client string to the store.
     */
    public synchronized void addJob(Long l, String s, String client) {
        synchronized (jobsStore) {
            jobsStore.addJob(l,s,client);
        }
    }

    /**
     * Removes the job by key. The constructor uses this to drop the task manager's entry at
     * shutdown.
     */
    public synchronized void delJob(Long l) {
        synchronized (jobsStore) {
            jobsStore.delJob(l);
        }
    }

    /**
     * Treats the job key as a thread id. Each live thread reported by getAllStackTraces whose id
     * matches is stopped with Thread.stop. The job is then removed from the store whether or not
     * any thread matched.
     */
    public synchronized void killJob(Long l) {
        Set<Thread> setOfThread = Thread.getAllStackTraces().keySet();
        for (Thread thread : setOfThread) {
            if (thread.getId() == l) {
                System.out.println("Terminate Thread id : " + l);
                thread.stop();
            }
        }
        synchronized (jobsStore) {
            jobsStore.delJob(l);
        }
    }

    /**
     * Locks both this instance and jobsStore, and returns whatever array the store builds.
     */
    public synchronized String[] getJobs() {
        synchronized (jobsStore) {
            return jobsStore.getJobs();
        }
    }

    /**
     * getJob(id) is dereferenced immediately, so id must name a job that is still in the store,
     * for example one not yet removed by delJob or killJob.
     */
    public void setJobDetails(Long id, int maxScale) {
        synchronized (jobsStore) {
            jobsStore.getJob(id).setMaxScale(maxScale);
        }
    }

    /**
     * Same as the two-argument form called with progress 1, and with the same precondition on id.
     */
    public void updateJobDetails(Long id) {
        synchronized (jobsStore) {
            jobsStore.getJob(id).updateJobDetails(1);
        }
    }

    /**
     * Passes progress to the job's updateJobDetails under the jobsStore monitor. The id must still
     * be present in the store.
     */
    public void updateJobDetails(Long id, int progress) {
        synchronized (jobsStore) {
            jobsStore.getJob(id).updateJobDetails(progress);
        }
    }

    /**
     * Builds the JSON form of the job list under both monitors, like getJobs.
     */
    public synchronized JSONArray getJobsJson() {
        synchronized (jobsStore) {
            return jobsStore.getJobsJson();
        }
    }

    /**
     * Returns the plugin class loader. It is null before the constructor creates it.
     */
    public ClassLoader getClassLoader() {
        return oClassLoader;
    }

    /**
     * Get authentication manager instance.
     * @return Authentication manager.
     */
    public AuthManager getAuthManager() {
        // Returns the auth manager built in the constructor on top of the account service; null
        // before that point.
        return authManager;
    }

    /**
     * Returns the account service built on the DAO's user DAO in the constructor; null before that
     * point.
     */
    public AccountService getAccountService() { return accountService; }


}

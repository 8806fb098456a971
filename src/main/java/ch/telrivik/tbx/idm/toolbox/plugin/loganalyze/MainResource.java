/*
 * Serves the module's main HTML page, built from the bundled loganalyze.html resource.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.loganalyze;

import ch.telrivik.tbx.idm.toolbox.general.ServerResourceImpl;

/**
 * Load the Main Resource
 *
 *
 */
public class MainResource extends ServerResourceImpl {
    /**
     * Constructor
     */
    public MainResource() {
        String result = buildHtml("resources/loganalyze.html", "loganalyze.html",
                MainResource.class.getClassLoader().getResourceAsStream("resources/loganalyze.html"));
        // When buildHtml returns null, sModuleResource keeps the value it already had.
        if (result != null) {
            sModuleResource = result;
        }
        sResource = "resources/loganalyze.html";
        instance = MainResource.class;

    }
}

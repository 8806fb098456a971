/*
 * Page resource for the driver plugin: the constructor renders resources/drivers.html through the
 * inherited buildHtml and leaves sModuleResource unchanged when that returns null.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.driver;

import ch.telrivik.tbx.idm.toolbox.general.ServerResourceImpl;

/**
 * Main Resource of the Driver Module - Renders HTML for Gui
 * 
 */ 
public class MainResource extends ServerResourceImpl {

    public MainResource() {

        String result = this.buildHtml("resources/drivers.html", "drivers.html", MainResource.class.getClassLoader().getResourceAsStream("resources/drivers.html"));

        if (result != null) {

            this.sModuleResource = result;
        }

        this.sResource ="resources/drivers.html";

        this.instance = MainResource.class;

    }

}

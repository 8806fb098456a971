/*
 * Builds the plugin's main HTML page from the bundled schemadocu.html and records the resource
 * path and class, keeping the inherited module resource unless buildHtml returned a result.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.schemadoc;

import ch.telrivik.tbx.idm.toolbox.general.ServerResourceImpl;

public class MainResource extends ServerResourceImpl {

    public MainResource() {
        String result = buildHtml("resources/schemadocu.html", "schemadocu.html", MainResource.class.getClassLoader().getResourceAsStream("resources/schemadocu.html"));
        if (result != null) {
            sModuleResource = result;
        }
        sResource = "resources/schemadocu.html";
        instance = MainResource.class;
    }

}

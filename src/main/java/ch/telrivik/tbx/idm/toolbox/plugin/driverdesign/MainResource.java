/*
 * Serves the plugin's main page. The constructor builds HTML from the bundled driverdesign.html
 * and uses it as the module resource only when buildHtml returns non-null.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.driverdesign;

import ch.telrivik.tbx.idm.toolbox.general.ServerResourceImpl;

public class MainResource extends ServerResourceImpl {
	public MainResource() {
		String result = buildHtml("resources/driverdesign.html","driverdesign.html",MainResource.class.getClassLoader().getResourceAsStream("resources/driverdesign.html"));
		if (result != null) sModuleResource = result;
		sResource = "resources/driverdesign.html";
		instance = MainResource.class;
	}
}

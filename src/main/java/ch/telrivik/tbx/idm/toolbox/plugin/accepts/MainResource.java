package ch.telrivik.tbx.idm.toolbox.plugin.accepts;

import ch.telrivik.tbx.idm.toolbox.general.ServerResourceImpl;

/**
 * This Class will just try to open the local resources of the plugin jar
 */

public class MainResource extends ServerResourceImpl {
	/**
	 * Loads accepts.html from the plugin jar and keeps the previous module resource if building
	 * fails.
	 */
	public MainResource() {
		// This is the Magic of the Plugin to deliver
		// the Webpage a s a template to the WebServer
		String result = buildHtml("resources/accepts.html", "accepts.html",
				MainResource.class.getClassLoader().getResourceAsStream(
						"resources/accepts.html"));
		// Now check the result and if we have some usable string so use it
		if (result != null)
			sModuleResource = result;

		sResource = "resources/accepts.html";
		instance = MainResource.class;
	}

}

/*
 * Loads the clone-directory page from resources/clonedir.html on the classpath. When buildHtml
 * returns null, the module resource already present is kept.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.clonedir;

import ch.telrivik.tbx.idm.toolbox.general.ServerResourceImpl;

public class MainResource extends ServerResourceImpl {
	
	public MainResource() {
		String result = buildHtml("resources/clonedir.html", "clonedir.html", MainResource.class.getClassLoader().getResourceAsStream("resources/clonedir.html"));
		if (result != null) {
			this.sModuleResource = result;
		}
		this.sResource = "resources/clonedir.html";
		instance = MainResource.class;
	}
}

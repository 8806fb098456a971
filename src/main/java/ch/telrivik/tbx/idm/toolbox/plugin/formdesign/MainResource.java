/*
 * Serves the plugin's main page from the bundled formdesign.html, using the built HTML as the
 * module resource when buildHtml returns a non-null result.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.formdesign;

import ch.telrivik.tbx.idm.toolbox.general.ServerResourceImpl;

public class MainResource extends ServerResourceImpl {

	public MainResource() {

		String result= buildHtml("resources/formdesign.html", "formdesign.html",
				MainResource.class.getClassLoader().getResourceAsStream("resources/formdesign.html")
		);
		if(result != null)
			this.sModuleResource = result;

		this.sResource = "resources/formdesign.html";
		this.instance = MainResource.class;
	}

}

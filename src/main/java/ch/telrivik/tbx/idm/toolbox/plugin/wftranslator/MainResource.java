/*
 * Builds the module page from the classpath resource resources/wftranslator.html and keeps it only
 * when building succeeds; the resource path and class are always recorded.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.wftranslator;

import ch.telrivik.tbx.idm.toolbox.general.ServerResourceImpl;

public class MainResource extends ServerResourceImpl{
	
	public MainResource(){
		String result = buildHtml("resources/wftranslator.html", 
				"wftranslator.html", MainResource.class.getClassLoader().getResourceAsStream("resources/wftranslator.html"));
		if(result != null)
			sModuleResource = result;
		sResource = "resources/wftranslator.html";
		instance = MainResource.class;
		
	}
	
}

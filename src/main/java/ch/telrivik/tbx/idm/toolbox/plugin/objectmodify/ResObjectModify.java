/*
 * Builds the object-modify plugin page from the bundled objectmodify.html and keeps the result as
 * the module resource only when building returns non-null; it also sets objectmodify_old.html as
 * the plain resource.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.objectmodify;

import ch.telrivik.tbx.idm.toolbox.general.ServerResourceImpl;

public class ResObjectModify extends ServerResourceImpl {
	
	public ResObjectModify() {
		String result = buildHtml("resources/objectmodify.html",
				"objectmodify.html",
				ResObjectModify.class.getClassLoader().getResourceAsStream("resources/objectmodify.html"));
		if (result != null) 
			sModuleResource = result;
		sResource = "resources/objectmodify_old.html";
		instance = ResObjectModify.class;
	}	
}

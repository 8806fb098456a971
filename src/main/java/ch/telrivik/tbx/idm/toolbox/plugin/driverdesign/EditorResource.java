/*
 * Serves the bundled script resources/driverdesigneditor.js through ServerResourceImpl.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.driverdesign;

import ch.telrivik.tbx.idm.toolbox.general.ServerResourceImpl;

public class EditorResource extends ServerResourceImpl {
	public EditorResource() {
		sResource = "resources/driverdesigneditor.js";
		instance = EditorResource.class;
	}

}

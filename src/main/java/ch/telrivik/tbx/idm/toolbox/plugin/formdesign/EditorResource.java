/*
 * Points the shared resource base at the bundled editor script served on the editor route.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.formdesign;

import ch.telrivik.tbx.idm.toolbox.general.ServerResourceImpl;

public class EditorResource extends ServerResourceImpl {

	public EditorResource() {
		sResource = "resources/formdesigneditor.js";
		instance = EditorResource.class;
	}

	
}

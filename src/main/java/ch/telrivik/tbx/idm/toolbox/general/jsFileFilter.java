package ch.telrivik.tbx.idm.toolbox.general;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the script libraries (*.js, any case) of the scripts folder.
 */
public class jsFileFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		// Compares in lower case, so "Lib.JS" passes and "lib.json" does not.
		return name.toLowerCase().endsWith(".js");
	}
}

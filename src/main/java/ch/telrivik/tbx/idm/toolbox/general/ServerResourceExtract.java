package ch.telrivik.tbx.idm.toolbox.general;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Logger;

/**
 * Copies a resource from a class's class loader to the same relative path under the working
 * directory, where the program reads and serves it. A file already there is kept, so a user's
 * edits stay.
 */
public class ServerResourceExtract {

	private static final Logger log = Logger.getLogger(ServerResourceExtract.class.getName());

	public static void Extract(Class<?> cls, String sPath) {
		File oTarget = new File(sPath);
		if (oTarget.exists()) {
			return;
		}
		// sPath is both a class-path resource name and a path under the working directory, so it
		// uses '/' separators.
		try (InputStream in = cls.getClassLoader().getResourceAsStream(sPath)) {
			if (in == null) {
				log.fine("Resource not shipped: " + sPath);
				return;
			}
			File oParent = oTarget.getAbsoluteFile().getParentFile();
			if (oParent != null) {
				// The result of mkdirs is not checked; if creation fails, the copy throws an
				// IOException, which is logged.
				oParent.mkdirs();
			}
			Files.copy(in, oTarget.toPath());
		} catch (IOException e) {
			log.warning("Unable to extract " + sPath + ": " + e.getMessage());
		}
	}
}

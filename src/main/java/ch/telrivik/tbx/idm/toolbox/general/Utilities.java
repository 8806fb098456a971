/*
 * Helpers that format the current time and unpack zip archives found in a folder. extractAll looks
 * one directory level deep and passes each writable regular file to unZipIt. unZipIt writes every
 * non-hidden file entry flat into the given folder and deletes the archive only if at least one
 * entry was found.
 */
package ch.telrivik.tbx.idm.toolbox.general;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utilities {
	/**
	 * The pattern follows SimpleDateFormat, and the time is taken in the default time zone.
	 */
	public static String now(String DATE_FORMAT_NOW) {

		Calendar oCalendar = Calendar.getInstance();
		SimpleDateFormat oSimpleDateFormat = new SimpleDateFormat(DATE_FORMAT_NOW);

		return oSimpleDateFormat.format(oCalendar.getTime());
	}

	public static void extractAll(String sDirectory) {
		// read all files from source folder
		File oDirectory = new File(sDirectory);
		File[] oaFilesExtract = oDirectory.listFiles();

		// if source folder not exist doing nothing
		if (oaFilesExtract == null || oaFilesExtract.length <= 0) {
			return;
		}
		for (File oFile : oaFilesExtract) {
			// skip entries that are no regular file or cannot be written
			if (!oFile.isFile() || !oFile.canWrite()) {
				continue;
			}
			// unzip the file
			Utilities.unZipIt(oFile, sDirectory);
		}

	}

	public static void unZipIt(File oZipFile, String sOutputFolder) {
		// One 1024-byte buffer is reused for all entries.
		byte[] oBuffer = new byte[1024];
		try {

			ZipInputStream oZipInputStream = new ZipInputStream(new FileInputStream(oZipFile));
			ZipEntry oZipEntry = oZipInputStream.getNextEntry();
			boolean bIsZip = false;
			while (oZipEntry != null) {
				bIsZip = true;

				// directories and hidden files are skipped
				if (!oZipEntry.isDirectory() && !new File(oZipEntry.getName()).getName().startsWith(".")) {

					String sFileName = oZipEntry.getName();
					// Only the final name part is kept, so folders in the archive are flattened
					// and same-named files from different folders overwrite each other.
					File oNewFile = new File(sOutputFolder + File.separator + new File(sFileName).getName());
					FileOutputStream oFileOutputStream = new FileOutputStream(oNewFile);

					int iLength;
					// read returns -1 at the end of the current entry, so this loop copies exactly
					// one entry.
					while ((iLength = oZipInputStream.read(oBuffer)) > 0) {
						oFileOutputStream.write(oBuffer, 0, iLength);
					}

					oFileOutputStream.close();
				}
				oZipEntry = oZipInputStream.getNextEntry();
			}

			oZipInputStream.closeEntry();
			oZipInputStream.close();
			// The archive is deleted even when every entry was skipped, as long as it had at least
			// one.
			if (bIsZip)
				oZipFile.delete();

		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
	}

}

/*
 * Gives a Restlet resource a plain text log file: GET returns its contents, DELETE removes the
 * file, and addLog appends timestamped lines. The file name is a static field shared by every
 * instance and subclass. doInit, which Restlet runs before handling a request, sets it to
 * initme.log, so whichever doInit ran last decides the file for all of them.
 */
package ch.telrivik.tbx.idm.toolbox.general;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

public class ServerResourceWithLog extends ServerResource {

	protected static String sLogfile = "";

	public enum LogLevel {
		WARNING, INFO, ERROR
	}

	@Delete
	public void DeleteLog() {
		delLog();
	}

	public void delLog() {

		File oFile = new File(sLogfile);
		// The result of delete is ignored, so a missing file causes no error.
		oFile.delete();
	}

	@Get
	public Representation GetLog() {
		return new StringRepresentation(getLog(), MediaType.TEXT_HTML);
	}

	public String getLog() {

		String sEverything;
		try {

			// A missing or unreadable file ends in the catch and yields an empty string.
			BufferedReader oBufferedReader = new BufferedReader(new FileReader(sLogfile));

			try {
				StringBuilder sbConcatLog = new StringBuilder();
				String sline = oBufferedReader.readLine();

				while (sline != null) {
					sbConcatLog.append(sline);
					// Every line, the last included, ends with a single newline, whatever line
					// endings the file used.
					sbConcatLog.append("\n");
					sline = oBufferedReader.readLine();
				}
				sEverything = sbConcatLog.toString();
			} finally {
				oBufferedReader.close();
			}

			return sEverything;

		} catch (Exception e) {
			return "";
		}
	}

	public void addLog(String sLine) {

		try {

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String sTimestamp = sdf.format(new Date());

			// The file is opened in append mode and closed after each line, and it is created on
			// the first write.
			FileWriter oFileWriter = new FileWriter(sLogfile, true);
			oFileWriter.write(sTimestamp + " " + sLine + "\n");
			oFileWriter.close();

		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

	}

	public void addLog(String sLine, LogLevel level) {

		try {

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String sTimestamp = sdf.format(new Date());

			FileWriter oFileWriter = new FileWriter(sLogfile, true);
			// The level comes first, giving lines such as "ERROR : <timestamp> text".
			oFileWriter.write(level + " : " + sTimestamp + " " + sLine + "\n");
			oFileWriter.close();

		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

	}

	@Override
	public void doInit() {
		sLogfile = "initme.log";
	}
}

package ch.telrivik.tbx.idm.toolbox.plugin.accepts;

import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;
import ch.telrivik.tbx.idm.toolbox.general.ServerResourceWithLog;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.data.Cookie;
import org.restlet.data.MediaType;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Options;
import org.restlet.resource.Put;

/**
 * AcceptsRestlet is the class that creates the accepts Files. This will work
 * only with Excel Forms so, everything will be build thrue the Excel Form
 * Interface!
 * 
 */
public class AcceptsRestlet extends ServerResourceWithLog {
	private String client = null;

	/**
	 * Lists every readable file in the template folder as a JSON object mapping name to name.
	 */
	@Options
	public Representation getTemplates() throws JSONException {
		JSONObject jo = new JSONObject();

		File directory = new File("templates/accept"); // <-- Specify path here
		File[] files = directory.listFiles();

		if ((files != null) && (files.length > 0)) {
			for (File file : files) {
				if (file.isFile() && file.canRead())
					jo.put(file.getName(), file.getName());
			}
			return new StringRepresentation(jo.toString(), MediaType.TEXT_HTML);
		} else
			return new StringRepresentation("{}", MediaType.TEXT_HTML);
	}

	@Put
	public Representation Translate(JsonRepresentation jsondata)
			throws JSONException, IOException {

		JSONObject jo;

		jo = jsondata.getJsonObject();

		DataAccessObject dao = DataAccessObject.getInstance();
		String data = "";

		// "getform" returns the template's tag/question pairs; any operation starting with
		// "generate" builds a workbook.
		if (jo.getString("operation").equalsIgnoreCase("getform")) {
			// Create the Accept object
			Accept a = new Accept();
			addLog(a.formFromExcel(jo.getString("form")));
			data = a.jsonFromData().toString();
		} else if (jo.getString("operation").startsWith("generate")) {
			try {
				// A random UUID names the output so concurrent requests do not overwrite each
				// other's downloads.
				String outfile = UUID.randomUUID().toString();
				Accept a = new Accept();
				// The form is loaded first because createAccept reads ad.
				a.formFromExcel(jo.getString("form"));

				if (jo.getString("operation")
						.equalsIgnoreCase("generatedriver"))
					a.addDataFromDriver(jo.getInt("selection"));

				if (jo.getString("operation").equalsIgnoreCase(
						"generateworkflow"))
					a.addWorkflows(jo.getJSONArray("selection"));

				// A failed write comes back as an ERROR status and ends in the error message below.
				String status = a.createAccept("download/" + outfile + ".xlsx", jo);
				if (status.startsWith("ERROR"))
					throw new Exception(status);

				// The numbers passed to createMessage select the message kind shown to the client.
				dao.createMessage(client,
						"Finished Accept: the Accept has been created.", 6);
				dao.createMessage(client,
						"#download/" + outfile + ".xlsx"
								+ "#Download Accept File: "
								+ "You can Download the Accept now...", 7);

			} catch (Exception e) {
				addLog("Error Accept:There was an unknown Error");
				addLog(e.getMessage());

				dao.createMessage(client,
						"Error Accept: There was an unknown Error - "
								+ e.getMessage(), 5);

			}

		} else {
			System.out.println("This Operations is too funny to execute!!");
			dao.createMessage(client,
					"Error Accept: There was an unknown Operation choosed ", 5);
		}

		return new StringRepresentation(data, MediaType.TEXT_HTML);
	}

	/**
	 * Sets the Logfile and reads the client from the Cookie
	 */
	@Override
	public void doInit() {

		sLogfile = "download/accept.txt";// Set the Logfile

		// Get the Clients Cookie so that messages can be attached to the
		// client and the system can notify him about errors

		Cookie cookie = getRequest().getCookies().getFirst(
				"ToolboxClient");
		if (cookie != null)
			client = cookie.getValue();
		else
			System.out.println("No Cookie!!! We are doomed !!!");

	}

}

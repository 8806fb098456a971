package ch.telrivik.tbx.idm.toolbox.restlet;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.restlet.data.Cookie;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

/**
 * Return a list of objects to fill the table, as json.
 */
public class GetTableTOX extends ServerResource {

	/**
	 * type of table which got requested.
	 */
	private int tabletype = -1;

	private String client = "";

	@Override
	@Get("json")
	public Representation get() {
		try {

			DataAccessObject dao = DataAccessObject.getInstance();

			final ArrayList<ArrayList<String>> objects;
			// The branching matches GetTable: -1 lists all objects of the client, type 11 goes
			// through getDataObjectsForType and all other types through getObjectsForType.
			if (tabletype == -1) { // return Complete Objectlist
				objects = dao.getAllObjects(client);
			} else if (tabletype == 11) {
				objects = dao.getDataObjectsForType(tabletype, client);
			} else {
				objects = dao.getObjectsForType(tabletype, client);
			}

			/* creating and returning the json object */
			final JSONObject jo = new JSONObject();
			jo.put("sEcho", 1);
			jo.put("iTotalRecords", String.valueOf(objects.size()));
			// Both counts are the row count as a string, since no filtering is done here.
			jo.put("iTotalDisplayRecords", String.valueOf(objects.size()));

			/* adding all records to a JsonObject */
			for (final ArrayList ass : objects) {
				jo.append("aaData", new JSONArray(ass));
			}
			if (objects.size() == 0) {
				// Placeholder row with "0" in the id column, so the table never renders empty.
				jo.append("aaData", new JSONArray("[\"\",\"0\",\"No Definitions Defined..\",\"\",\"\",\"\",\"\"]"));
			}
			return new StringRepresentation(jo.toString(), MediaType.APPLICATION_JSON);
		} catch (final Exception e) {
			if (ToolBox.COMPILE_WITH_DEBUG) {
				e.printStackTrace();
			}
		}
		// The error is wrapped in a JSON object so that clients parsing the reply as JSON still
		// get valid JSON.
		return new StringRepresentation(new JSONObject().put("error", "ERROR IN GETTABLE").toString(),
				MediaType.APPLICATION_JSON);
	}

	@Override
	public void doInit() {
		// checking Cookie for client info
		final Cookie cookie = getRequest().getCookies().getFirst("ToolboxClient");
		if (cookie != null) {
			client = cookie.getValue();
		}
		/* if we have got a tabletype we save it in tabletype */
		if (getRequest().getAttributes().containsKey("tabletype")) {
			// A non-numeric tabletype throws here in doInit, before get runs.
			tabletype = Integer.parseInt((String) getRequest().getAttributes().get("tabletype"));
		} else {
			tabletype = -1;
		}
	}
}

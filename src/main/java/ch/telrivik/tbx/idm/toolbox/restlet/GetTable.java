package ch.telrivik.tbx.idm.toolbox.restlet;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.restlet.data.Cookie;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

/**
 * Return a list of objects to fill the table.
 */
public class GetTable extends ServerResource {

	private int tabletype = -1;

	private String client = "";

	@Override
	@Get
	public String toString() {
		try {
			/* Get the connection list from the Database */
			DataAccessObject dao = DataAccessObject.getInstance();

			ArrayList<ArrayList<String>> connections;
			// -1 means no tabletype was in the route. Type 11 is read through
			// getDataObjectsForType and every other type through getObjectsForType.
			if (tabletype == -1) { // return Complete Objectlist
				connections = dao.getAllObjects(client);
			} else if (tabletype == 11) {
				connections = dao.getDataObjectsForType(tabletype, client);
			} else {
				connections = dao.getObjectsForType(tabletype, client);
			}

			/* create the object */
			final JSONObject jo = new JSONObject();
			jo.put("sEcho", 1);
			// The counts are sent as strings. Both are the same because nothing is filtered on the
			// server.
			jo.put("iTotalRecords", String.valueOf(connections.size()));
			jo.put("iTotalDisplayRecords", String.valueOf(connections.size()));

			/* adding all records to a JsonObject */
			for (final ArrayList ass : connections) {
				jo.append("aaData", new JSONArray(ass));
			}
			if (connections.size() == 0) {
				// The placeholder row keeps aaData present, while the counts still say 0.
				jo.append("aaData", new JSONArray("[\"\",\"0\",\"No Definitions Defined..\",\"\",\"\",\"\",\"\"]"));
			}
			return jo.toString();
		} catch (final Exception e) {
			if (ToolBox.COMPILE_WITH_DEBUG) {
				e.printStackTrace();
			}
		}
		// The error text is not JSON, unlike the successful reply.
		return "ERROR IN GETTABLE";
	}

	@Override
	public void doInit() {
		/* checking Cookie for client info ! */
		final Cookie cookie = getRequest().getCookies().getFirst("ToolboxClient");
		if (cookie != null) {
			client = cookie.getValue();
		}
		/* check if there is an tabletype submitted, if not take ALL */
		if (getRequest().getAttributes().containsKey("tabletype")) {
			// A non-numeric tabletype throws here in doInit, outside the try in toString.
			tabletype = Integer.parseInt((String) getRequest().getAttributes().get("tabletype"));
		} else {
			tabletype = -1;
		}
	}
}

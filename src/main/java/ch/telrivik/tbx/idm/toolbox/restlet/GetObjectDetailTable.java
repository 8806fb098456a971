package ch.telrivik.tbx.idm.toolbox.restlet;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

/**
 * Return the Object for the detailed table.
 */
public class GetObjectDetailTable extends ServerResource {

	/**
	 * objid of detailed object
	 */
	private String objid = "";

	@Override
	@Get
	public String toString() {
		try {
			/* get the connection list */
			DataAccessObject dao = DataAccessObject.getInstance();
			// objid is passed on as a string and is "" when the route has none.
			final ArrayList<ArrayList<String>> connections = dao.getAllOfObject(objid);
			/* create json object */
			final JSONObject jo = new JSONObject();
			jo.put("sEcho", 1);
			jo.put("iTotalRecords", String.valueOf(connections.size()));
			jo.put("iTotalDisplayRecords", String.valueOf(connections.size()));

			/* adding all records to a JsonObject */
			for (final ArrayList ass : connections) {
				jo.append("aaData", new JSONArray(ass));
			}
			if (connections.size() == 0) {
				// This placeholder row has seven columns with "0" in the id column, so the table
				// always shows one row.
				jo.append("aaData", new JSONArray("[\"\",\"0\",\"No Object Selected..\",\"\",\"\",\"\",\"\"]"));
			}
			return jo.toString();
		} catch (final Exception e) {
			if (ToolBox.COMPILE_WITH_DEBUG) {
				e.printStackTrace();
			}
			// Errors come back as plain text, not JSON.
			return "ERROR IN GETDEFTABLE";

		}
	}

	@Override
	public void doInit() {
		/* get the objid of the details table */
		if (getRequest().getAttributes().containsKey("objid")) {
			objid = (String) getRequest().getAttributes().get("objid");
		} else {
			objid = "";
		}
	}
}

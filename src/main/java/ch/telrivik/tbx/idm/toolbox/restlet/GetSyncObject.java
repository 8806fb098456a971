package ch.telrivik.tbx.idm.toolbox.restlet;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;

import java.util.Map;

import org.json.JSONObject;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

/**
 * Return the object information for the details table.
 */
public class GetSyncObject extends ServerResource {

	/**
	 * id of the sync object which got requested.
	 */
	private int id = 0;

	@Get
	@Override
	public String toString() {
		try {
			/* Get the sync object from the Database */
			DataAccessObject dao = DataAccessObject.getInstance();
			final Map<String, String> infos = dao.getSyncObject(id);
			/* creating object */
			final JSONObject jo = new JSONObject();
			for (String key : infos.keySet()) {
				// append wraps each value in a JSON array, so a pair comes out as
				// {"key":["value"]} rather than {"key":"value"}.
				jo.append(key, infos.get(key));
			}
			return jo.toString();
		} catch (final Exception e) {
			if (ToolBox.COMPILE_WITH_DEBUG) {
				e.printStackTrace();
			}
		}
		// Reached only when the lookup or the JSON building throws.
		return "ERROR IN GETCONNTABLE";
	}

	@Override
	public void doInit() {
		if (getRequest().getAttributes().containsKey("id")) {
			id = Integer.parseInt((String) getRequest().getAttributes().get("id"));
		} else {
			id = 0;
		}
	}
}

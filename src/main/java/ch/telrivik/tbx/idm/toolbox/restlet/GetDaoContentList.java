package ch.telrivik.tbx.idm.toolbox.restlet;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

/**
 * Return the complete list of all dao objects with no dependencies to the type
 * of object.
 *
 */
public class GetDaoContentList extends ServerResource {

	@Override
	public void doInit() {
	}

	/**
	 * Get the complete object list
	 *
	 * @return list of all dao objects
	 */
	@Get
	public Representation getDaoContentList() {
		try {
			/* Get the definition type and name list */
			DataAccessObject dao = DataAccessObject.getInstance();
			HashMap<Integer, String> oDisplayNames = dao.getAllDataObjectDisplayNames();
			HashMap<Integer, String> oTypeNames = dao.getAllDataObjectTypes();
			/* creating and returning the json object */
			JSONArray ja = new JSONArray();
			// Only ids present in the type map are listed, so an id with a display name but no
			// type is left out.
			for (Map.Entry<Integer, String> oEntry : oTypeNames.entrySet()) {
				JSONObject jo = new JSONObject();
				jo.put("id", oEntry.getKey());
				jo.put("type", oEntry.getValue());
				// An id with a type but no display name gets a null here, and org.json drops the
				// "name" key for it.
				jo.put("name", oDisplayNames.get(oEntry.getKey()));
				ja.put(jo);
			}
			return new StringRepresentation(ja.toString(), MediaType.TEXT_HTML);
		} catch (final Exception e) {
			if (ToolBox.COMPILE_WITH_DEBUG) {
				e.printStackTrace();
			}
			// On any failure the client gets an empty JSON object, not the empty array a
			// successful call returns.
			return new StringRepresentation("{}", MediaType.TEXT_HTML);
		}
	}
}

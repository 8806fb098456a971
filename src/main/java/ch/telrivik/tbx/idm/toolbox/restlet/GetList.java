package ch.telrivik.tbx.idm.toolbox.restlet;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;
import ch.telrivik.tbx.idm.toolbox.database.JDOConnection;

import java.util.ArrayList;

import org.json.JSONObject;
import org.restlet.data.Cookie;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

/**
 * Return the complete list of objects (depending on the type of object)
 */
public class GetList extends ServerResource {

	/**
	 * type of object which got requested.
	 */
	private int objtype = -1;
	/**
	 * subtype of definition
	 */
	private String subtype = "ALL";

	private String client = "";

	@Override
	public void doInit() { // checking Cookie for client info
		// Without the cookie client stays "" and is passed to the dao as it is.
		final Cookie cookie = getRequest().getCookies().getFirst("ToolboxClient");
		if (cookie != null) {
			client = cookie.getValue();
		}
		/* try to get the subtype from the url */
		if (getRequest().getAttributes().containsKey("subtype")) {
			subtype = (String) getRequest().getAttributes().get("subtype");
		} else {
			subtype = "ALL";
		}
		/* try to get the objecttype from the url.. note: default is -1 */
		if (getRequest().getAttributes().containsKey("objtype")) {
			objtype = Integer.parseInt((String) getRequest().getAttributes().get("objtype"));
		} else {
			objtype = -1;
		}
	}

	/**
	 * Get the complete object list
	 *
	 * @return list of all objects
	 */
	@Get
	public Representation getConnectionList() {
		try {
			/* Get the object list */
			DataAccessObject dao = DataAccessObject.getInstance();

			final ArrayList<ArrayList<String>> listobjects;
			// The default of -1 means no type was given in the route, so all objects of the client
			// are listed.
			if (objtype > -1) {
				listobjects = dao.getObjectsForType(objtype, this.client);
			} else {
				listobjects = dao.getAllObjects(this.client);
			}
			/* creating and returning the json object */

			final JSONObject jo = new JSONObject();

			// Each row holds the id at index 1 and the name at index 2. A repeated id overwrites
			// the earlier name.
			if (subtype.equalsIgnoreCase("ALL")) {
				for (final ArrayList ass : listobjects) {
					jo.put((String) ass.get(1), (String) ass.get(2));
				}
			} else {
				// For any other subtype each row is loaded as a JDOConnection and kept only when
				// its type matches, ignoring case.
				for (final ArrayList ass : listobjects) {
					try {
						JDOConnection jco = (JDOConnection) dao.getObject(Integer.parseInt((String) ass.get(1)));
						if ((jco.getType() != null) && jco.getType().equalsIgnoreCase(subtype)) {
							jo.put((String) ass.get(1), (String) ass.get(2));
						}
					} catch (final Exception e) {
					}
				}
			}
			return new StringRepresentation(jo.toString(), MediaType.TEXT_HTML);
		} catch (final Exception e) {
			if (ToolBox.COMPILE_WITH_DEBUG) {
				e.printStackTrace();
			}
			return new StringRepresentation("{}", MediaType.TEXT_HTML);
		}
	}
}

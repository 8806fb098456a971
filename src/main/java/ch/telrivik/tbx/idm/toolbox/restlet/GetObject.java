package ch.telrivik.tbx.idm.toolbox.restlet;

import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;
import ch.telrivik.tbx.idm.toolbox.database.Obj;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

/**
 * Return a single object as HTML, JSON or XML.
 */
public class GetObject extends ServerResource {

	/**
	 * id of object which got requested.
	 */
	private int defnr = 0;

	/**
	 * type of object which got requested.
	 */
	private String objtype = null;

	@Override
	public void doInit() {

		/* We get the id from the get query, if not we set it to 0 */
		if (getRequest().getAttributes().containsKey("id")) {
			// A non-numeric id throws here in doInit, before getThisObject runs.
			defnr = Integer.parseInt((String) getRequest().getAttributes().get("id"));
		} else {
			defnr = 0;
		}

		/* checking for objecttype, this sais us what kind of object we return */
		if (getRequest().getAttributes().containsKey("objtype")) {
			objtype = (String) getRequest().getAttributes().get("objtype");
		} else {
			objtype = null;
		}
	}

	/**
	 * Get the requested object in the requested format.<br>
	 *
	 * @return object data as HTML, JSON or XML
	 */
	@Get
	public Representation getThisObject() {
		// Both a positive id and a format from the route are needed. Otherwise the fixed text
		// below is returned.
		if ((defnr > 0) && (objtype != null)) {
			/* Get the object from the dao database */
			final DataAccessObject dao = DataAccessObject.getInstance();

			StringRepresentation sr = null;

			/* fill the stringrepresenation */

			/* handle the different objecttypes */
			if (objtype.equalsIgnoreCase("HTML")) {
				// The HTML and XML branches have no fallback, so an exception there leaves the
				// method.
				sr = new StringRepresentation(((Obj) dao.getObject(defnr)).getHTML(), MediaType.TEXT_HTML);
			}
			if (objtype.equalsIgnoreCase("JSON")) {
				try {
					// Every format is sent as text/html, including JSON and XML.
					sr = new StringRepresentation(((Obj) dao.getObject(defnr)).getJSON(), MediaType.TEXT_HTML);
				} catch (Exception e) {
					// If JSON rendering throws, the HTML rendering is tried. If that throws too,
					// sr stays null and the "Unknown Objecttype" text is returned.
					try {
						sr = new StringRepresentation(((Obj) dao.getObject(defnr)).getHTML(), MediaType.TEXT_HTML);
					} catch (Exception e2) {
						// Nothing to do here
					}
				}
			}
			if (objtype.equalsIgnoreCase("XML")) {
				sr = new StringRepresentation(((Obj) dao.getObject(defnr)).getXML(), MediaType.TEXT_HTML);
			}

			if (sr != null) {
				return sr;
			} else {
				return new StringRepresentation("Unknown Objecttype requested!!", MediaType.TEXT_HTML);
			}
		}
		return new StringRepresentation("You should not call this Directly!!", MediaType.TEXT_HTML);
	}
}

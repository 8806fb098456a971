package ch.telrivik.tbx.idm.toolbox.restlet;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.connections.LdapDAO;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;
import ch.telrivik.tbx.idm.toolbox.database.JDOConnection;

import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.data.Cookie;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

/**
 * Return a list of drivers (dn, cn and type) of a connection.
 *
 */
public class GetDriverTable extends ServerResource {

	private String client = null;
	/* in this var is the id of the connection */
	private int connnr = 0;

	@Get
	@Override
	public String toString() {
		try {
			// connnr stays 0 when the route carries no id, and that case returns "{}" without
			// touching the dao.
			if (connnr > 0) {
				/*
				 * To Create a list of all drivers we need a connection to one
				 * edir server. We get it from the dao
				 */
				DataAccessObject dao = DataAccessObject.getInstance();
				JDOConnection jdo = (JDOConnection) dao.getObject(connnr);
				String result = "";
				/*
				 * Create a new LDAPDAO object with the connection we got from
				 * the Dao Database
				 */
				try {
					if (ToolBox.COMPILE_WITH_DEBUG) {
						System.out.println(jdo.getType());
					}
					LdapDAO conn = new LdapDAO(jdo);
					/*
					 * get the driver list of the to object and print out the
					 * properties
					 */
					ArrayList<Properties> d = new ArrayList<Properties>();
					// A NullPointerException from the driver lookup leaves d as the empty list, so
					// the reply still carries zero counts and the placeholder row.
					try {
						d = conn.getDriverlist();
					} catch (final NullPointerException e) {
						if (ToolBox.COMPILE_WITH_DEBUG) {
							e.printStackTrace();
						}
					}
					JSONObject jo = new JSONObject();
					// sEcho, iTotalRecords, iTotalDisplayRecords and aaData are the keys a
					// DataTables table reads.
					jo.put("sEcho", 1);
					jo.put("iTotalRecords", String.valueOf(d.size()));
					jo.put("iTotalDisplayRecords", String.valueOf(d.size()));

					/* adding all records to JsonObject */
					Boolean isCn = false;
					for (final Properties dd : d) {
						final JSONArray ja = new JSONArray();
						ja.put(dd.getProperty("dn"));
						ja.put(dd.getProperty("cn"));
						ja.put(dd.getProperty("type"));
						jo.append("aaData", ja);
						// Only the last driver decides isCn. With no drivers it stays false, so
						// the rights message below is also created for an empty list.
						if (dd.getProperty("cn") == null) {
							isCn = false;
						} else {
							isCn = true;
						}
					}
					if (!isCn) {
						dao.createMessage(client, "Driver List:An Error occured: Probably you have no needed rights",
								5);
					}
					if (d.size() == 0) {
						// The placeholder row keeps aaData present while both counts still say 0.
						jo.append("aaData", new JSONArray("[\"\",\"\",\"No Drivers Found..\",\"\",\"\",\"\"]"));
					}

					/* Close the connection */
					conn.close();

					result = jo.toString();
				} catch (final JSONException e) {
					if (ToolBox.COMPILE_WITH_DEBUG) {
						e.printStackTrace();
					}
				}
				// A JSONException leaves result as the empty string, so the reply is "" rather
				// than "{}".
				return result;
			}
			return "{}";
		} catch (final Exception e) {
			if (ToolBox.COMPILE_WITH_DEBUG) {
				e.printStackTrace();
			}
			return "{}";
		}
	}

	@Override
	public void doInit() {
		final Cookie cookie = getRequest().getCookies().getFirst("ToolboxClient");
		if (cookie != null) {
			client = cookie.getValue();
		} else {
			System.out.println("No Cookie!!! We are doomed !!!");
		}
		/* check if there is an id for an connection */
		if (getRequest().getAttributes().containsKey("connnr")) {
			// A non-numeric id throws here in doInit, outside the try blocks of toString.
			connnr = Integer.parseInt((String) getRequest().getAttributes().get("connnr"));
		} else {
			connnr = 0;
		}
	}
}

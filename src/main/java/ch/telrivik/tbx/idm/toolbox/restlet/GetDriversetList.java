package ch.telrivik.tbx.idm.toolbox.restlet;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.connections.LdapDAO;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;
import ch.telrivik.tbx.idm.toolbox.database.JDOConnection;

import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONObject;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

/**
 * returns all driversets of a connection as json object (dn to cn).
 *
 */
public class GetDriversetList extends ServerResource {

	/* id of the connection to an edir server */
	private int connnr = 0;

	@Get
	public Representation driverSetList() {
		try {
			// Without a positive id the method falls through to the "{}" reply at the end.
			if (connnr > 0) {
				/*
				 * To Create a list of all driversets we need a connection to
				 * one edir server. We get it from the dao
				 */
				DataAccessObject dao = DataAccessObject.getInstance();
				JDOConnection jdo = (JDOConnection) dao.getObject(connnr);
				if (ToolBox.COMPILE_WITH_DEBUG) {
					System.out.println(jdo.getType());
				}
				/*
				 * Create a new LDAPDAO object with the connection we got from
				 * the Dao Database
				 */
				LdapDAO conn = new LdapDAO(jdo);
				/*
				 * get a list of all driversets on the given connection
				 */
				ArrayList<Properties> d = conn.getDriversetlist();
				JSONObject jo = new JSONObject();
				/*
				 * adding all records to JsonObject
				 */
				for (Properties ss : d) {
					// The driverset dn is the key, so entries sharing a dn keep only the last cn.
					jo.put(ss.getProperty("dn"), ss.getProperty("cn"));
				}
				/*
				 * Close the connection
				 */
				conn.close();
				return new StringRepresentation(jo.toString(), MediaType.TEXT_HTML);
			}
		} catch (final Exception e) {
			if (ToolBox.COMPILE_WITH_DEBUG) {
				e.printStackTrace();
			}
		}
		// Reached when connnr is not positive or when any step above throws.
		return new StringRepresentation("{}", MediaType.TEXT_HTML);
	}

	@Override
	public void doInit() {
		/* if we have got an id we save it in connnr */
		if (getRequest().getAttributes().containsKey("connnr")) {
			connnr = Integer.parseInt((String) getRequest().getAttributes().get("connnr"));
		} else {
			connnr = 0;
		}
	}
}

/*
 * Exposes one stored connection definition over REST: GET returns its JSON, PUT saves a definition
 * from a JSON body, DELETE removes it, and OPTIONS runs a live connectivity test. doInit runs
 * before each handler, taking the connection number from the route and the client id from the
 * ToolboxClient cookie. The test outcome is not returned in the response body; it reaches the
 * client as a message created through DataAccessObject under that client id.
 */
package ch.telrivik.tbx.idm.toolbox.restlet;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO;
import ch.telrivik.tbx.idm.toolbox.connections.JdbcDAO;
import ch.telrivik.tbx.idm.toolbox.connections.LdapDAO;
import ch.telrivik.tbx.idm.toolbox.connections.LdifDAO;
import ch.telrivik.tbx.idm.toolbox.connections.MailDAO;
import ch.telrivik.tbx.idm.toolbox.connections.ManualDAO;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;
import ch.telrivik.tbx.idm.toolbox.database.JDOConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.data.Cookie;
import org.restlet.data.MediaType;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Options;
import org.restlet.resource.Put;
import org.restlet.resource.ServerResource;

public class Connection extends ServerResource {

    /**
     * Route value parsed in doInit; 0 stands for no number given, and GET and DELETE then do
     * nothing with storage.
     */
    private int connnr = 0;
    private String client = "";

    @Get
    public Representation GetObject() {
        if (connnr > 0) {
            DataAccessObject dao = DataAccessObject.getInstance();
            JDOConnection conn = (JDOConnection) dao.getObject(connnr);
            return new StringRepresentation(conn.getJSON(), MediaType.TEXT_HTML);
        }
        return new StringRepresentation("You should not call this Directly!!", MediaType.TEXT_HTML);
    }

    @Override
    @Options
    public String toString() {
        DataAccessObject dao = DataAccessObject.getInstance();
        JDOConnection data = (JDOConnection) dao.getObject(connnr);

        boolean result = false;
        // The test is registered as a job keyed by this thread's id; exceptions are caught below
        // so the matching delJob is still reached.
        ToolBox.getInstance().addJob(Thread.currentThread().getId(), "ConnTest", client);
        try {
            String type = data.getType();
            if (ToolBox.COMPILE_WITH_DEBUG) System.out.println("Connection-Type: "+type);
            InterfaceDAO conn = null;
            if (type.equalsIgnoreCase("LDAP"))conn = new LdapDAO(data);
            if (type.equalsIgnoreCase("JDBC"))conn = new JdbcDAO(data);
            if (type.equalsIgnoreCase("MANUAL"))conn = new ManualDAO(data);
            if (type.equalsIgnoreCase("EMAIL"))conn = new MailDAO(data);
            // Only the LDIF DAO is given the client id.
            if (type.equalsIgnoreCase("LDIF")) {
                conn = new LdifDAO(data);
                conn.setClientID(client);
            }
            if (conn.checkConnection()) result = true;
            conn.close();
            if (result) {
                dao.createMessage(client, "Connection Test:Connection successfully tested!!<br><br>Connection: "+data.getName(), 6);
            }
            else {
                dao.createMessage(client, "Connection Test:CONNECTION INVALID / USER OR PASSWORD ERROR CHECK THE CONSOLELOG !!<br><br>Connection: "+data.getName(), 5);
            }

        } catch (Exception e) {
            if (ToolBox.COMPILE_WITH_DEBUG) e.printStackTrace();
            dao.createMessage(client, "ERROR: Connection is NOT VALID !! <br>"+e.getMessage(), 5);
        }
        ToolBox.getInstance().delJob(Thread.currentThread().getId());
        return "";
    }

    @Put
    public void SaveObject(JsonRepresentation jsondata) throws JSONException {
        JSONObject json = jsondata.getJsonObject();
        JDOConnection jdo = new JDOConnection();
        String objectid = null;
        if (ToolBox.COMPILE_WITH_DEBUG) System.out.println(json);
        if (ToolBox.COMPILE_WITH_DEBUG) System.out.println("Name: "+json.getString("name"));
        // An absent or empty objectid leaves objectid null when it is handed to saveObject; a
        // non-empty one is passed through with the new data.
        if (json.has("objectid") && json.getString("objectid").length() > 0) {
            if (ToolBox.COMPILE_WITH_DEBUG) System.out.println("ObjectID: "+json.getString("objectid"));
            objectid = json.getString("objectid");
        }

        if (ToolBox.COMPILE_WITH_DEBUG) System.out.println("Data: "+json.getJSONObject("data"));
        // Only the nested data object fills the JDOConnection; name and objectid go to saveObject
        // separately, together with the client id.
        jdo.fromJSON(json.getJSONObject("data"));
        DataAccessObject dao = DataAccessObject.getInstance();
        dao.saveObject(dao.getDataObjectTypeNrForName("TYPE_CONNECTION"), json.getString("name"), objectid, jdo, this.client);
    }

    @Delete
    public void DeleteObject(){
        if (connnr > 0) {
            DataAccessObject dao = DataAccessObject.getInstance();
            dao.deleteObject(connnr);
        }
    }

    @Override
    public void doInit() {
        // Without the cookie, client stays the empty string.
        Cookie cookie = getRequest().getCookies().getFirst("ToolboxClient");
        if (cookie != null)
            this.client = cookie.getValue();
        // A non-numeric connnr makes parseInt throw here, before any handler runs.
        if (getRequest().getAttributes().containsKey("connnr"))
            connnr = Integer.parseInt((String)getRequest().getAttributes().get("connnr"));
        else
            connnr = 0;
    }

}

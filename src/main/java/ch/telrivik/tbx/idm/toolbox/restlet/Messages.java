/*
 * Serves the message queue of the current browser client and records answers to question messages.
 * doInit first decides the client name from the ToolboxClient cookie and the authenticated user,
 * setting or replacing the cookie as needed. GET returns that client's unanswered messages,
 * sometimes adding a random fortune first when the FORTUNEMSG setting is on. PUT stores an answer
 * only when the message belongs to the same client.
 */
package ch.telrivik.tbx.idm.toolbox.restlet;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.auth.model.AuthUser;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Scanner;

import org.codehaus.jettison.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.data.Cookie;
import org.restlet.data.CookieSetting;
import org.restlet.data.MediaType;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.Put;
import org.restlet.resource.ServerResource;

/**
 * Java class <b>Messages</b> is a class to handle Messages requests.
 */
public class Messages extends ServerResource {
    /**
     * Client name decided in doInit: the user name, or "anonymous" when no user is found.
     */
    private String client = null;
    private static final String COOKIE_NAME = "ToolboxClient";
    private static final boolean welcome = true;
    /**
     * Static, so it is shared by all requests; when the setting is missing or not a boolean, it
     * keeps the value from an earlier request.
     */
    private static boolean fun = false;
    private Random r = new Random(System.currentTimeMillis());

    /**
     * Creates a message with some fun fact
     */
    private void funMessages(){
        try {
            if (client != null) {
                // nextInt(1000) yields 0 to 999, so only 999 passes, giving a chance of one in a
                // thousand per GET.
                if (r.nextInt(1000) > 998) {                    
                	ArrayList<String> fortunes = new ArrayList<String>();
                    String msg;
                    String thetext = "";
                    String NL = System.getProperty("line.separator");
                    
                    Scanner scanner =  new Scanner(new FileInputStream("resources/fortunes"));
                    try {
                      // Lines are collected until a line reading "%", which closes one fortune.
                      // Each fortune starts with a line separator, and text after the last "%" is
                      // dropped.
                      while (scanner.hasNextLine()){
                        String text = scanner.nextLine();
                        if(text.equalsIgnoreCase("%")){
                        	fortunes.add(thetext);
                        	thetext = "";
                        }else{
                        	thetext = thetext+NL+text;
                        }
                      }    
                    }
                    finally{
                      scanner.close();
                    }

                    // With no "%" line, the list is empty and nextInt(0) throws; that exception,
                    // like a missing file, is swallowed by the catch below.
                    msg = fortunes.get(r.nextInt(fortunes.size()));
                    
                    DataAccessObject.getInstance().createMessage(client, "Did you know?:" + msg, 1);
                }
            }
        }catch(Exception e){

        }
    }

    //GET
    @Get
    public Representation GetMessage() {

        DataAccessObject dao = DataAccessObject.getInstance();

        // check settings if we should have fun with messages
        Map<String,String> settings =  dao.getSettings();
        JSONObject jo = new JSONObject(settings);
        try {
            // getBoolean accepts true or false, including the strings "true" and "false", in any
            // letter case.
            fun = jo.getBoolean("FORTUNEMSG");
        }catch(Exception e){}

        // if we allow fun messages we get one for this client
        if(fun){
            funMessages();
        }
        // Maps each message ID to the client name the message belongs to.
        Map<Integer,String> nm = dao.getMessages();

        Iterator<Map.Entry<Integer,String>> it = nm.entrySet().iterator();
        ArrayList<Properties> msgs = new ArrayList<Properties>();
        while (it.hasNext()) {
            Map.Entry<Integer,String> entry = it.next();
            // Owner names are compared case-insensitively with this request's client.
            if (entry.getValue().equalsIgnoreCase(client)){
                Properties p = dao.getMessage(entry.getKey());

                // Filter questions with answers
                if(p.getProperty("answer","").length()==0) {
                    // A question that already has a non-empty answer is left out; messages with no
                    // answer property are kept.
                    msgs.add(p);
                }
            }
        }

        // This JSONArray comes from the Jettison library, unlike the org.json types used elsewhere
        // in this class.
        JSONArray jsonArray = new JSONArray(msgs);

        return new StringRepresentation(jsonArray.toString(),MediaType.APPLICATION_JSON);
    }

    //PUT
    @Put
    public void addAnswer(JsonRepresentation jsondata) throws JSONException {

        JSONObject json = jsondata.getJsonObject();
        String  objectid = null;
        String answer = null;

        // Requests without a non-empty objectid are ignored without any reply content.
        if (json.has("objectid") && json.getString("objectid").length() > 0) {
            if(ToolBox.COMPILE_WITH_DEBUG) System.out.println("ObjectID: " + json.getString("objectid"));
            objectid = json.getString("objectid");
            // Throws JSONException when answer is absent, so the message is left unanswered.
            answer = json.getString("answer");

            DataAccessObject dao = DataAccessObject.getInstance();
            // Only the client that a message belongs to answers it
            Properties message = dao.getMessage(objectid);
            // Stops a client from answering a message addressed to another client; a message that
            // cannot be found is ignored.
            if (message != null && client.equalsIgnoreCase(message.getProperty("client"))) {
                dao.addAnswer(objectid, answer);
            }
        }
    }

    @Override
    public void doInit() {
        Cookie cookie= getRequest().getCookies().getFirst(COOKIE_NAME);

        // identifier is the username
        String identifier = getRequest().getChallengeResponse().getIdentifier();

        AuthUser user = ToolBox.getInstance().getAuthManager().getUser(identifier);

        if (cookie != null) {
            // With a cookie present, clientInit checks its value against the user name.
            clientInit(user,cookie);
        } else {
            if (ToolBox.COMPILE_WITH_DEBUG) System.out.println("No ToolboxClient Cookie - Add ToolboxClient Cookie");

            if( user != null ){
                client = user.getUserName();
            }else{
                client = "anonymous";
            }
            if (ToolBox.COMPILE_WITH_DEBUG) System.out.println(client);

            // add toolbox cookie
            CookieSetting cs = new CookieSetting(COOKIE_NAME, client);
            // The cookie sets the client name that later requests to this and the other resources
            // read back.
            getResponse().getCookieSettings().add(cs);
            
            //Internet Explorer Warning
            try {
            	// The agent name may be null, in which case the exception is swallowed and no
            	// warning is sent.
            	if(getRequest().getClientInfo().getAgentName().equalsIgnoreCase("MSIE")) {            		
            		DataAccessObject.getInstance().createMessage(client,"Toolbox Info: <b>Be Warned!!</b><br>You are using a Browser which lacks alot of Features " +
            				"and has a lot of Bugs.. <br>I Recommend you get a better Browser!! <br>Large Logs wont be viewable. Also Upload of Files is a pain.",8);
            	}
            }catch(Exception e){}            
        }
    }

    /**
     * Keeps the cookie value only when it equals the user name exactly (case-sensitive); otherwise
     * the user name wins and the cookie is overwritten. A null user gives "anonymous" and leaves
     * the cookie as it is.
     */
    private void clientInit(AuthUser user, Cookie cookie){
        if( user != null ) {
            String clientName = cookie.getValue();

            if (user.getUserName().equals(clientName)) {
                client = clientName;
            } else {
                client = user.getUserName();

                getResponse().getCookieSettings().add(COOKIE_NAME, client );
            }
        }else{
            client = "anonymous";
        }
    }
}

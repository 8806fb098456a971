/*
 * Reads and stores the toolbox settings. GET returns every stored setting as one JSON object, or
 * {} when reading fails. PUT accepts {"settings":[{"option":..., "value":...}, ...]} from admin
 * users only and answers any other user with 403. After a save it posts a confirmation message to
 * the client named in the ToolboxClient cookie.
 */
package ch.telrivik.tbx.idm.toolbox.restlet;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.auth.model.AuthUser;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.data.Cookie;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.Put;
import org.restlet.resource.ServerResource;

/**
 * Java class <b>Settings</b> is a class to handle the settings requests.
 */
public class Settings extends ServerResource {
	private String client = null;

    //GET
    @Get
    public Representation GetSettings() {
        try {
        	DataAccessObject dao = DataAccessObject.getInstance();
        	 
        	Map<String,String> settings =  dao.getSettings();
        	            	
        	// Each setting becomes a key with a string value.
        	JSONObject jo = new JSONObject(settings);
        	        	
        	return new StringRepresentation(jo.toString(),MediaType.TEXT_HTML);
        } catch (Exception e) {
        	if (ToolBox.COMPILE_WITH_DEBUG) e.printStackTrace();
        }
        return new StringRepresentation("{}",MediaType.TEXT_HTML);
    }
    
    //PUT
    @Put
    public void SaveSettings(JsonRepresentation jsondata) throws JSONException {
    	DataAccessObject dao = DataAccessObject.getInstance();

        // get user
        String requestIdentifier = new String(getRequest().getChallengeResponse().getIdentifier().getBytes(StandardCharsets.ISO_8859_1));
        // The identifier bytes are read as ISO-8859-1 before the lookup, as in the menu resource.
        AuthUser authUser = ToolBox.getInstance().getAuthManager().getUser(requestIdentifier);

        // only admins may save settings
        if( authUser.getRole().equalsIgnoreCase("admin") ) {
            JSONObject json = jsondata.getJsonObject();
            JSONArray settings = json.getJSONArray("settings");
            for (int i = 0; i < settings.length(); i++) {
                JSONObject tmp = settings.getJSONObject(i);
                // Throws JSONException when an entry has no value, which ends the loop; entries
                // already saved stay saved.
                tmp.get("value");
                try {
                    dao.setSetting(tmp.getString("option"), tmp.getString("value"));
                } catch (Exception e) {
                    // Reached when the value cannot be read as a string; a JSON boolean is then
                    // stored as "true" or "false".
                    dao.setSetting(tmp.getString("option"), Boolean.toString(tmp.getBoolean("value")));
                }
            }
            // Level 6 message. client is null when the request had no cookie.
            dao.createMessage(client, "Your Settings have been Saved", 6);
        }else{
            getResponse().setStatus( Status.CLIENT_ERROR_FORBIDDEN );
        }
    }

    @Override
    public void doInit() {
        Cookie cookie= getRequest().getCookies().getFirst("ToolboxClient");
        if (cookie != null) {
            client = cookie.getValue();
        } else {
        	// client then stays null for the save message.
        	System.out.println("No Cookie!!! We are doomed !!!");
		}
    }
}

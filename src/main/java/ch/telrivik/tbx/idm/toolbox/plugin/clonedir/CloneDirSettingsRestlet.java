/*
 * Stores, lists, replaces and deletes saved clone settings as stored objects of the
 * CLONE_DIR_SETTINGS type, separated by the client ID from the ToolboxClient cookie. doInit reads
 * the numeric object ID from the {objid} route segment, or sets it to 0 when the route has none,
 * and the PUT, OPTIONS and DELETE handlers only act on one object when that ID is positive. GET
 * lists every saved setting of the client, and POST saves a new one under a name stamped with the
 * current time.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.clonedir;

import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;
import ch.telrivik.tbx.idm.toolbox.database.JDOJSON;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.data.Cookie;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Options;
import org.restlet.resource.Post;
import org.restlet.resource.Put;
import org.restlet.resource.ServerResource;

public class CloneDirSettingsRestlet extends ServerResource {
	
	// The object ID
	private int objid = 0;
	/**
	 * Empty until the ToolboxClient cookie sets it; every read and write of stored objects is
	 * scoped by this value.
	 */
	private String client = "";
	
	@Get
	public Representation getSettings() {
	    DataAccessObject dao = DataAccessObject.getInstance();
	    ArrayList<ArrayList<String>> oObjects = dao.getObjectsForType(dao.getDataObjectTypeNrForName("CLONE_DIR_SETTINGS"),client);
	    JSONArray ja = new JSONArray();
	    for(ArrayList<String> oEntry : oObjects) {
	        // Each stored object comes back as a list of strings and is sent on as a JSON array,
	        // so the reply is an array of arrays.
	        JSONArray entry = new JSONArray(oEntry);
	        ja.put(entry);
	    }
	    
	    return new JsonRepresentation(ja);
	}
	
	@Post
	public void setSettings( JsonRepresentation jsondata ) throws JSONException, IOException {
	    DataAccessObject dao = DataAccessObject.getInstance();
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    String sSaveName = sdf.format(new Date());
	    
	    // Honor an existing savename as prefix
	    JSONObject jo = jsondata.getJsonObject();
	    // A given name becomes a prefix of the timestamp: "prod" is saved as "prod-" followed by
	    // the time in yyyy-MM-dd HH:mm:ss, and without a name only the timestamp is used.
	    if(jo.has("savename") && jo.getString("savename").length() > 0) {
	    	sSaveName = jo.getString("savename") + "-" + sSaveName;
	    }	    
	    // The final name is also written into the stored JSON, which is where PUT reads it back
	    // later.
	    jo.put("savename", sSaveName);
	    	    
	    JDOJSON oJsonData = new JDOJSON();
	    oJsonData.fromJSON(jo);
	    
	    // And save it including the additional information
	    dao.saveObject(dao.getDataObjectTypeNrForName("CLONE_DIR_SETTINGS"), sSaveName, null, oJsonData,client);

	}
	
	@Put
	public void updateSettings(JsonRepresentation jsondata) throws JSONException, IOException {
	    
	    if(objid > 0)
	    {
		    
		    DataAccessObject dao = DataAccessObject.getInstance();	
		    
		    JDOJSON oJsonDataDel = (JDOJSON) dao.getObject(objid);
	
			// Get the name 
		    String savename = new JSONObject(oJsonDataDel.getJSON()).getString("savename");

		    JSONObject jo = jsondata.getJsonObject();
		    
            System.out.println(savename + " - " + objid);
            String sSaveName = savename;
            // the stored settings keep the name they are saved under
            jo.put("savename", sSaveName);
            
            JDOJSON  oJsonData = new JDOJSON();
            oJsonData.fromJSON(jo);
            
            // And save it including the additional information
            dao.saveObject(dao.getDataObjectTypeNrForName("CLONE_DIR_SETTINGS"), sSaveName, null, oJsonData,client);

			// Delete the old object once the new one is saved
			dao.deleteObject(objid);
	    }
	}
		
	   
	@Options
	public Representation getOption() {
	    
	    if(objid > 0)
	    {
		    DataAccessObject dao = DataAccessObject.getInstance();	
		    
		    JDOJSON oJsonData = (JDOJSON) dao.getObject(objid); 
		    
		    // OPTIONS returns the full stored JSON of a single setting, while GET returns only the
		    // listing.
		    return new JsonRepresentation(oJsonData.getJSON());
	    }
	    
	    return new JsonRepresentation(new JSONObject());
	    
	}
	
	@Delete
	public void delSetting() {
	    
	    if(objid > 0)
	    {
		    DataAccessObject dao = DataAccessObject.getInstance();	
		    dao.deleteObject(objid);
	    }
	}
	
	@Override
	public void doInit() {
		Cookie cookie = getRequest().getCookies().getFirst("ToolboxClient");
		if(cookie != null)
			client = cookie.getValue();
		
		if(getRequest().getAttributes().containsKey("objid"))
		{
			// A path segment that is not a number makes parseInt throw a NumberFormatException
			// here, before any handler runs.
			objid = Integer.parseInt((String) getRequest().getAttributes().get("objid"));
		}else
		{
			objid = 0;
		}
	}
}

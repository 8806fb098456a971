/*
 * Builds a JSON array with one entry per installed plugin, sorted by name. Each entry holds
 * whether the plugin is free (under the key "type"), its name, whether it is a trial, and its
 * license expiry in both raw and dashed form.
 */
package ch.telrivik.tbx.idm.toolbox.restlet;

import ch.telrivik.tbx.idm.toolbox.Plugin;
import ch.telrivik.tbx.idm.toolbox.ToolBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;

/**
 * Java class <b>License</b> is a class to handle Toolbox license requests.
 */
public class License extends ServerResource {
	@Override
    public void doInit() {}
    
    @Get
    public Representation toHtml() throws ResourceException {
    	String result = "";
    	
    	// The list is sorted in place by name before it is turned into JSON.
    	ArrayList<Plugin> alPlugin = ToolBox.getInstance().getPlugins();
    	
    	Collections.sort(alPlugin, new CustomComparator());
    	
    	JSONArray ja = new JSONArray();
    	    	
    	for (Plugin p : alPlugin) {
    		JSONObject jo = new JSONObject();
    		try {
				// Each field is put inside its own try, so a failure on one field still leaves the
				// others in the entry.
				jo.put("type", p.isFree());
			} catch (Exception e1) {}
    		try {
				jo.put("name", p.getName());
			} catch (Exception e1) {}
    		try {
				jo.put("trial", p.isTrial());
			} catch (Exception e1) {}
    		try {
    			// sValidTo is expected as eight digits; for example "12345678" becomes validto
    			// "1234-56-78".
    			String date = ToolBox.getInstance().getLicenseManager().getLicense(p.getID()).sValidTo;
				jo.put("validtonumber", date);
				jo.put("validto", date.substring(0, 4)+"-"+date.substring(4,6)+"-"+date.substring(6,8));
			} catch (Exception eIgnored) {
				// Reached when no license exists for the plugin or the string is shorter than
				// eight characters. validtonumber is then the number 0, whereas a found license
				// stores it as a string.
				try {
					jo.put("validto", "Not Found");
					jo.put("validtonumber", 0);
				} catch (JSONException e) {}
			}		

    		ja.put(jo);
    	}    	
    	  
        result = ja.toString();
        
        return new StringRepresentation(result, MediaType.TEXT_HTML);
    }
    
    /**
     * Java class <b>CustomComparator</b> is a class to return the Compare of 2
     * Plugins alphabetically.
     */
    public class CustomComparator implements Comparator<Plugin> {
        @Override
        public int compare(Plugin o1, Plugin o2) {
            // String.compareTo is case-sensitive, so names starting with uppercase letters sort
            // before lowercase ones.
            return o1.getName().compareTo(o2.getName());
        }
    }

}

/*
 * Handles REST calls for stored form designs. Restlet runs doInit before each handler, which reads
 * the ToolboxClient cookie and the optional defnr route variable into fields. GET returns a stored
 * design's JSON, PUT builds a design from the request body and saves it under the registered form
 * design type, and DELETE removes a design by number.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.formdesign;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;
import ch.telrivik.tbx.idm.toolbox.database.JDOFormDesign;

import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.data.Cookie;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Options;
import org.restlet.resource.Put;
import org.restlet.resource.ServerResource;

public class FormDesignRestlet extends ServerResource {
	
  /**
   * Zero means the route carried no number; GET and DELETE act only on positive values.
   */
  private int			  	defnr = 0;
  /**
   * Stays empty without a ToolboxClient cookie; saveObject receives it as the client.
   */
  private String		  client = "";
	
	@Get
	public Representation GetObject() {
		if( defnr > 0){
      DataAccessObject	dao = DataAccessObject.getInstance();
      Object o = dao.getObject(defnr);
      // The instanceof test also fails for null, so both a missing object and an object of another
      // type give 404.
      if (!(o instanceof JDOFormDesign)) {
        setStatus(Status.CLIENT_ERROR_NOT_FOUND);
        return new StringRepresentation("Form design not found", MediaType.TEXT_HTML);
      }
      JDOFormDesign jdo = (JDOFormDesign)o;
  		return new StringRepresentation(jdo.getJSON(), MediaType.TEXT_HTML);
		}
		else{
			// Returned with the default status, not an error code.
			return new StringRepresentation("You should not call this Directly!!", MediaType.TEXT_HTML);
		}
	}
	
	@Options
	public Representation getOptions() {
		return new StringRepresentation("Not yet implemented", MediaType.TEXT_HTML);	
	}	
	
	@Put
	public void SaveObject(JsonRepresentation jsondata) throws JSONException {

		// The body needs "name" and a "data" object; getString and getJSONObject throw
		// JSONException if either is absent.
		JSONObject json = jsondata.getJsonObject();
		JDOFormDesign jdo = new JDOFormDesign();
		String objectid = null;
		
		if( ToolBox.COMPILE_WITH_DEBUG ) System.out.println(json);
		if( ToolBox.COMPILE_WITH_DEBUG ) System.out.println("Name: " + json.getString("name"));
		if( json.has("objectid")) {
			// An empty objectid is treated like an absent one, so saveObject receives null.
			if( json.getString("objectid").length() > 0 ) {
				if( ToolBox.COMPILE_WITH_DEBUG ) System.out.println("ObjectID: " + json.getString("objectid") );
				objectid = json.getString("objectid");
			}
		}
		if( ToolBox.COMPILE_WITH_DEBUG ) System.out.println("Data: " + json.getJSONObject("data"));
		
		jdo.fromJSON( json.getJSONObject("data"));
		DataAccessObject dao = DataAccessObject.getInstance();
		// Looks up the type number that FormDesign.onStart registered under this name.
		dao.saveObject( dao.getDataObjectTypeNrForName("TYPE_DESIGN_FORM"), json.getString("name"), objectid, jdo, client );
		
	}
	
	@Delete
	public void DeleteObject() {
  	if( defnr > 0){
      DataAccessObject	dao = DataAccessObject.getInstance();
      dao.deleteObject(defnr);          
  	}
	}
	
	@Override
	public void doInit(){
		
		//Reading Client-Cookie
    Cookie cookie = getRequest().getCookies().getFirst("ToolboxClient");
    
    if (cookie!=null)
    	client = cookie.getValue();

    //Set up ID
    if(getRequest().getAttributes().containsKey("defnr"))
    	defnr = Integer.parseInt((String)getRequest().getAttributes().get("defnr"));
    else{
    	defnr = 0;
    }
	}
}

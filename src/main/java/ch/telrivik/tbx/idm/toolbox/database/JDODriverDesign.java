/*
 * Describes a driver design: ten descriptive text fields plus an ordered list of jdoClass entries,
 * and each entry supplies its own JSON, consolidated JSON and HTML. getJSON nests each class's
 * JSON inside a classes array, and fromJSON reads that array back by building one new jdoClass per
 * element. getConsolidatedJSON instead gathers the text fields under infos and merges the class,
 * attrs and events of every class into three top-level arrays. getHTML builds a table page whose
 * inner table holds one block per class, and getXML serializes the whole object graph with short
 * element names.
 */
package ch.telrivik.tbx.idm.toolbox.database;

import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JDODriverDesign implements Obj {
	private static final long serialVersionUID = 1909673991448039320L;
	private String name;
	private String type;
	private String driveros;
	private String targetos;
	private String targetip;
	private String user;
	private String contact;
	private String creator;
	private String project;
	private String moreinfos;
	/**
	 * Starts as an empty list rather than null, so getJSON, getHTML and fromJSON can iterate over
	 * it and append to it without a null check.
	 */
	private ArrayList<jdoClass> classes = new ArrayList<jdoClass>();
	
	/* (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.database.Obj#getJSON()
	 */
	@Override
	public String getJSON(){
		try {
			JSONObject jo = new JSONObject();			
			jo.put("name",this.getName());
			jo.put("type",this.getType());
			jo.put("driveros",this.getDriveros());
			jo.put("targetos",this.getTargetos());
			jo.put("targetip",this.getTargetip());
			jo.put("user",this.getUser());
			jo.put("contact",this.getContact());
			jo.put("creator",this.getCreator());
			jo.put("project",this.getProject());
			jo.put("moreinfos",this.getMoreinfos());
			JSONArray ja = new JSONArray();
			// Each class adds whatever its own getJSON returns, as one array element per class, in
			// list order.
			for ( jdoClass jdc : this.getClasses()){
				ja.put(jdc.getJSON());
			}						
			jo.put("classes",ja);
			return jo.toString();
		}
		catch(Exception e){
		    System.out.println(e.getMessage());
		    return null;
		}	
	}
	
	/**
	 * Returns null after printing the message on any exception, including a class result that
	 * getJSONObject cannot read or one that lacks the attrs key.
	 */
	public String getConsolidatedJSON(){
		try {
			JSONObject jo = new JSONObject();			
			JSONObject ji = new JSONObject();
			ji.put("name",this.getName());
			ji.put("type",this.getType());
			ji.put("driveros",this.getDriveros());
			ji.put("targetos",this.getTargetos());
			ji.put("targetip",this.getTargetip());
			ji.put("user",this.getUser());
			ji.put("contact",this.getContact());
			ji.put("creator",this.getCreator());
			ji.put("project",this.getProject());
			ji.put("moreinfos",this.getMoreinfos());
			jo.put("infos",ji);
			JSONArray ja = new JSONArray();
			JSONArray jac = new JSONArray();
			JSONArray jaatr = new JSONArray();
			JSONArray jaev = new JSONArray();
			for ( jdoClass jdc : this.getClasses()){
				ja.put(jdc.getConsolidatedJSON());
			}
			
			// merge the class, attrs and events of every class into flat arrays
			for (int i=0 ; i<ja.length() ; i++){
				JSONObject json = ja.getJSONObject(i);
				JSONArray jsonAttrs = (JSONArray) json.get("attrs");
				// Worked case: two classes with 2 and 3 attrs give classes of length 2, attrs of
				// length 5 and events of length 2. Attrs are flattened element by element, while
				// each class's events value is added as a single element.
				jac.put(json.get("class"));
				for (int k = 0; k<jsonAttrs.length() ; k++){
					jaatr.put(jsonAttrs.get(k));
				}
				jaev.put(json.get("events"));
			}
												
			// The result has four top-level keys: infos, classes, attrs and events.
			jo.put("classes",jac);
			
			jo.put("attrs",jaatr);
			
			jo.put("events",jaev);
			
			return jo.toString();
		}
		catch(Exception e){
		    System.out.println(e.getMessage());
		    return null;
		}	
	}
	
	@Override
	public void fromJSON(JSONObject json){
	     try {
	    	 
	    	   // The text keys are required and read in this order; a missing one stops the read,
	    	   // leaving earlier fields replaced and later fields and the classes unchanged.
	    	   this.setName(json.getString("name"));
	    	   this.setType(json.getString("type"));
	    	   this.setDriveros(json.getString("driveros"));
	    	   this.setTargetos(json.getString("targetos"));
	    	   this.setTargetip(json.getString("targetip"));
	    	   this.setUser(json.getString("user"));
	    	   this.setContact(json.getString("contact"));
	    	   this.setCreator(json.getString("creator"));
	    	   this.setProject(json.getString("project"));
	    	   this.setMoreinfos(json.getString("moreinfos"));

	    	   // New classes are appended to the current list, which is not cleared first, so
	    	   // reading into an object that already has classes keeps the old entries ahead of
	    	   // the new ones.
	    	   JSONArray ja = json.getJSONArray("classes");	    	   	    	   
	    	   for (int i=0 ; i<ja.length() ; i++){
	    		   jdoClass jdc = new jdoClass();
	    		   jdc.fromJSON(ja.getJSONObject(i));
	    		   this.classes.add(jdc);
	    	   }
	     
	     } catch (JSONException e) {
	    	 // The exception is printed and not passed on, so the method returns normally even
	    	 // when the read stopped partway.
	    	 System.out.println(e.getMessage());
	    	 
		}
		
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDriveros() {
		return driveros;
	}

	public void setDriveros(String driveros) {
		this.driveros = driveros;
	}

	public String getTargetos() {
		return targetos;
	}

	public void setTargetos(String targetos) {
		this.targetos = targetos;
	}

	public String getTargetip() {
		return targetip;
	}

	public void setTargetip(String targetip) {
		this.targetip = targetip;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public String getMoreinfos() {
		return moreinfos;
	}

	public void setMoreinfos(String moreinfos) {
		this.moreinfos = moreinfos;
	}

	public ArrayList<jdoClass> getClasses() {
		return classes;
	}

	public void setClasses(ArrayList<jdoClass> classes) {
		this.classes = classes;
	}

	/* (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.database.Obj#getHTML()
	 */
	@Override
	public String getHTML() {
		// Built by string concatenation. Every text field is escaped, and a null field prints as
		// the text null.
		String result = "<style>@import \"viewer.css\";</style>";
		result = result + "<h2>Driver Definition</h2>";
		result = result + "<table width=\"600px\">";
		result = result + "<tr><td>Name:</td><td>";
		result = result + escapeHtml(this.getName());
		result = result + "</td></tr>";
		result = result + "<tr><td>Type:</td><td>";
		result = result + escapeHtml(this.getType());
		result = result + "</td></tr>";
		result = result + "<tr><td>Driver OS:</td><td>";
		result = result + escapeHtml(this.getDriveros());
		result = result + "</td></tr>";
		result = result + "<tr><td>Target OS:</td><td>";
		result = result + escapeHtml(this.getTargetos());
		result = result + "</td></tr>";
		result = result + "<tr><td>Target IP:</td><td>";
		result = result + escapeHtml(this.getTargetip());
		result = result + "</td></tr>";
		result = result + "<tr><td>User:</td><td>";
		result = result + escapeHtml(this.getUser());
		result = result + "</td></tr>";
		result = result + "<tr><td>Contact:</td><td>";
		result = result + escapeHtml(this.getContact());
		result = result + "</td></tr>";
		result = result + "<tr><td>Creator:</td><td>";
		result = result + escapeHtml(this.getCreator());
		result = result + "</td></tr>";
		result = result + "<tr><td>Project:</td><td>";
		result = result + escapeHtml(this.getProject());
		result = result + "</td></tr>";
		result = result + "<tr><td>More Infos:</td><td>";
		result = result + escapeHtml(this.getMoreinfos());
		result = result + "</td></tr>";
		result = result + "<tr><td colspan=\"2\">";
		// The header row labels two columns, and each class's getHTML output is appended after it,
		// in list order and exactly as returned.
		result = result + "<table width=\"100%\" class=\"classtable\"><tr><td>Klasse Meta</td><td>Klasse Umsystem</td></tr>";
		for (jdoClass jc : this.getClasses()){
			result = result + jc.getHTML();
		}
		result = result + "</table>";
		result = result + "</td></tr></table>";
		return result;
	}

	/* (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.database.Obj#getXML()
	 */
	@Override
	public String getXML() {
		  // The aliases give short element names to the design and to every jdoClass and jdoAttr
		  // found in the object graph; without them XStream writes fully qualified class names.
		  XStream xstream = new XStream();
		  xstream.alias("DriverDesign", JDODriverDesign.class);
		  xstream.alias("Class", jdoClass.class);
		  xstream.alias("Attr",jdoAttr.class);
		  return xstream.toXML(this);
	}

	/**
	 * Replaces <, >, &, double quote and single quote with entity references and leaves other
	 * characters as they are; null in gives null out.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	


}

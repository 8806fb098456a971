/*
 * Holds the settings of one connection (name, type, server, port, SSL flag, credentials, extras,
 * read-only flag) and converts them to and from JSON through the Obj contract. getJSON and
 * fromJSON use the same key names, so a getJSON string parsed into a JSONObject can be read back
 * by fromJSON. The HTML view escapes each text field it shows and leaves out both passwords and
 * both flags, while the JSON and XML forms carry every field.
 */
package ch.telrivik.tbx.idm.toolbox.database;

import com.thoughtworks.xstream.XStream;

import org.json.JSONException;
import org.json.JSONObject;

public class JDOConnection implements Obj{	
	private static final long serialVersionUID = -2245060947252329713L;
	private String sName;
	private String sType;
	private String sServer;
	private int iPort;
	private boolean bSsl;
	private String sUsername;
	private String sPassword;
	private String sSslPassword;
	private String sExtras;
	private boolean bReadOnly;
	
	/* (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.database.Obj#getJSON()
	 */
	@Override
	public String getJSON()
	{
		  // Any exception while building the object is printed to standard output and becomes a
		  // null result, so callers must check for null rather than catch.
		  try {
			  	  JSONObject oJsonObject = new JSONObject();
				  oJsonObject.put("name",this.getName());
				  oJsonObject.put("type",this.getType());
				  oJsonObject.put("servername",this.getServer());
				  // The port goes out as a JSON number and the two flags as JSON booleans, which
				  // fromJSON reads back with getInt and getBoolean.
				  oJsonObject.put("serverport",this.getPort());
				  oJsonObject.put("usessl",this.isSsl());
				  oJsonObject.put("username",this.getUsername());
				  oJsonObject.put("password",this.getPassword());
				  oJsonObject.put("sslpassw",this.getSslPassword());
				  oJsonObject.put("extras",this.getExtras());
				  oJsonObject.put("readonly",this.isReadOnly());

				  return oJsonObject.toString();
				}
				catch(Exception e){
				    System.out.println(e.getMessage());
				    return null;
				}	
	}
	
	@Override
	public void fromJSON(JSONObject oJsonObject){
	     try {
	    	 
	    	   // Keys are read in this order; if a required key is missing, the setters that ran
	    	   // before it have already changed this object.
	    	   this.setName(oJsonObject.getString("name"));	    	   
	    	   this.setExtras(oJsonObject.getString("extras"));	    	   
	    	   this.setPassword(oJsonObject.getString("password"));
	    	   
	    	   // sslpassw is optional: when getString throws, a fixed literal is stored instead
	    	   // and the rest of the read goes on.
	    	   try{
	    	       this.setSslPassword(oJsonObject.getString("sslpassw"));
	    	   }catch(JSONException e){
	    		   this.setSslPassword("password");
	    	   }
	    	   
	    	   // serverport is optional too: when getInt throws, the port becomes 0.
	    	   try{
		    	   this.setPort(oJsonObject.getInt("serverport"));
		       }catch(JSONException e){
		    	   this.setPort(0);
		       }

	    	   this.setServer(oJsonObject.getString("servername"));	    	   
	    	   // usessl and readonly are required booleans; a missing or non-boolean value throws,
	    	   // and the catch below passes it on.
	    	   this.setSsl(oJsonObject.getBoolean("usessl"));
	    	   this.setType(oJsonObject.getString("type"));
	    	   this.setUsername(oJsonObject.getString("username"));	
	    	   this.setReadOnly(oJsonObject.getBoolean("readonly"));	
	     
	     } catch (JSONException e) {
	    	 System.out.println(e.getMessage());
	    	 // a connection that lacks a field is not saved half filled
	    	 throw e;
		}
		
	}

	public String getName() {
		return sName;
	}

	public void setName(String sName) {
		this.sName = sName;
	}	
	
	public boolean isReadOnly() {
		return bReadOnly;
	}

	public void setReadOnly(boolean bReadOnly) {
		this.bReadOnly = bReadOnly;
	}
	
	public String getType() {
		return sType;
	}

	public void setType(String sType) {
		this.sType = sType;
	}

	public String getServer() {
		return sServer;
	}

	public void setServer(String sServer) {
		this.sServer = sServer;
	}

	public int getPort() {
		return iPort;
	}

	public void setPort(int iPort) {
		this.iPort = iPort;
	}

	public boolean isSsl() {
		return bSsl;
	}

	public void setSsl(boolean bSsl) {
		this.bSsl = bSsl;
	}

	public String getUsername() {
		return sUsername;
	}

	public void setUsername(String sUsername) {
		this.sUsername = sUsername;
	}

	public String getPassword() {
		return sPassword;
	}

	public void setPassword(String sPassword) {
		this.sPassword = sPassword;
	}

	public String getSslPassword() {
		return sSslPassword;
	}

	public void setSslPassword(String sSslPassword) {
		this.sSslPassword = sSslPassword;
	}

	public String getExtras() {
		return sExtras;
	}

	public void setExtras(String sExtras) {
		this.sExtras = sExtras;
	}
	
	/* (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.database.Obj#getHTML()
	 */
	@Override
	public String getHTML(){
		StringBuilder result = new StringBuilder();
		
		result.append("<h2>Connection</h2>");
		// Each text field goes through escapeHtml, so a name such as a<b shows as a&lt;b; a null
		// field appears as the text null, because string concatenation renders null that way.
		result.append("Name: "+escapeHtml(this.getName())+"<br>");
		result.append("Server:"+escapeHtml(this.getServer())+" Port:"+this.getPort()+"<br>");
		result.append("Connection Type: "+escapeHtml(this.getType())+"<br>Username: "+escapeHtml(this.getUsername())+"<br>Extras: "+escapeHtml(this.getExtras()));		
		
		return result.toString();
	}
	
	/* (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.database.Obj#getXML()
	 */
	@Override
	public String getXML(){
		  // A new XStream is built on each call. The alias makes the root element Connection
		  // instead of the fully qualified class name. Every field, the two passwords among them,
		  // becomes a child element.
		  XStream oXstream = new XStream();
		  oXstream.alias("Connection", JDOConnection.class);
		  return oXstream.toXML(this);
	}

	/**
	 * Replaces the five characters that have special meaning in HTML text and attributes with
	 * entity references and copies every other character; null in gives null out. Example: Tom &
	 * "Jo" becomes Tom &amp; &quot;Jo&quot;.
	 */
	private static String escapeHtml(String sText) {
		if (sText == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(sText.length());
		for (char c : sText.toCharArray()) {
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

/*
 * Holds a mail template: name, HTML flag, subject, token text and body. getJSON writes five keys
 * that fromJSON reads back under the same names, with the flag as a JSON boolean. getHTML
 * summarizes the template and shows the body either as markup or as escaped text depending on the
 * flag, and getXML serializes all five fields.
 */
package ch.telrivik.tbx.idm.toolbox.database;

import com.thoughtworks.xstream.XStream;

import org.json.JSONException;
import org.json.JSONObject;

public class JDOMailDesign  implements Obj{		
	private static final long serialVersionUID = 246331123477591592L;
	private String name;	
	private boolean usehtml;
	private String subject;		
	private String tokens;
	private String maildata;
	
	/* (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.database.Obj#getJSON()
	 */
	@Override
	public String getJSON(){
		// Any exception is printed and turns into a null result.
		try {
			JSONObject jo = new JSONObject();			
			jo.put("name",this.getName());
			jo.put("usehtml",this.isUsehtml());
			jo.put("subject",this.getSubject());				
			jo.put("tokens",this.getTokens());
			jo.put("maildata",this.getMaildata());
			return jo.toString();
		}
		catch(Exception e){
		    System.out.println(e.getMessage());
		    return null;
		}	
	}
	
	/* (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.database.Obj#fromJSON(org.json.JSONObject)
	 */
	@Override
	public void fromJSON(JSONObject json){
	     try {
	    	   // All five keys are required and read in this order. A missing key stops the read
	    	   // with earlier fields replaced and later ones unchanged, and the exception is only
	    	   // printed. So usehtml, which is read last, keeps its old value whenever any key is
	    	   // missing.
	    	   this.setName(json.getString("name"));				
	    	   this.setMaildata(json.getString("maildata"));
	    	   this.setSubject(json.getString("subject"));
	    	   this.setTokens(json.getString("tokens"));
	    	   this.setUsehtml(json.getBoolean("usehtml"));
		      } 
		    catch (JSONException e) 
		      {
	    	    System.out.println(e.getMessage());	    	 
		      }		
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public boolean isUsehtml() {
		return usehtml;
	}

	public void setUsehtml(boolean usehtml) {
		this.usehtml = usehtml;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getTokens() {
		return tokens;
	}

	public void setTokens(String tokens) {
		this.tokens = tokens;
	}

	public String getMaildata() {
		return maildata;
	}
	
	public void setMaildata(String maildata) {
		this.maildata = maildata;
	}

	/**
	 * Replaces <, >, &, double quote and single quote with entity references; null in gives null
	 * out.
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
	
	/* (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.database.Obj#getHTML()
	 */
	@Override
	public String getHTML(){
		String result="";		
		
		result = result + "<h2>Mail Template</h2>";
		result = result + "Name: "+escapeHtml(this.getName())+"<br>";
		// The flag picks one of two fixed labels, and below it also decides how the body is shown.
		if (this.isUsehtml()){
		result = result + "Send Mail as HTML <br>";
		} else {
		result = result + "Send Mail as Plain Text<br>";	
		}
		result = result + "Tokens used: "+escapeHtml(this.getTokens())+"<br>";
		result = result + "Subject: "+escapeHtml(this.getSubject())+"<br>";				
		// With usehtml true the body goes in unescaped and renders as markup. With false it is
		// escaped, so <b>Hi</b> shows literally as text. A null body shows as null either way.
		result = result + "<br>Mail Body:<br>"+(this.isUsehtml() ? this.getMaildata() : escapeHtml(this.getMaildata()));			
		
		return result;		
	}
	
	/* (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.database.Obj#getXML()
	 */
	@Override
	public String getXML(){
		  // The root element is MailDesign, and the five fields become child elements.
		  XStream xstream = new XStream();
		  xstream.alias("MailDesign", JDOMailDesign.class);			  
		  return xstream.toXML(this);
	}	
}

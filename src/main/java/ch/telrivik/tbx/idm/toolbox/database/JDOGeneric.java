/*
 * Holds a named block of data text. It has a JSON round trip on the keys name and data, an HTML
 * view that inserts the data as markup, and XStream XML output.
 */
package ch.telrivik.tbx.idm.toolbox.database;

import com.thoughtworks.xstream.XStream;

import org.json.JSONException;
import org.json.JSONObject;

public class JDOGeneric implements Obj{
	private static final long serialVersionUID = -2542523333092914760L;
	private String name;	
	private String data;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}		
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
	/* (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.database.Obj#getJSON()
	 */
	@Override
	public String getJSON() {
		// Any exception is printed and turns into a null result.
		try {
			JSONObject jo = new JSONObject();			
			jo.put("name",this.getName());				
			jo.put("data",this.getData());				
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
	public void fromJSON(JSONObject json) {
		// Both keys are required. If data is missing, the name is already replaced, the data is
		// not, and the exception is only printed.
		try {
				this.setName(json.getString("name"));				
				this.setData(json.getString("data"));
			} catch (JSONException e) {
				System.out.println(e.getMessage());
			}
	}
	/* (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.database.Obj#getHTML()
	 */
	@Override
	public String getHTML() {
		String result="<h2>Generic</h2>";		
		// The name is escaped, but the data string on the next line is placed unchanged inside the
		// formsort list, so it renders as markup; null data appears as the text null.
		result = result + "Name: "+escapeHtml(this.getName())+"<br><div id=\"forms\"><ul name=\"formsort\" id=\"formsort\" class=\"formsort\">";
		return result+this.getData()+"</ul></div>";		
	}
	/* (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.database.Obj#getXML()
	 */
	@Override
	public String getXML() {
		 // The root element is Generic, and the fields name and data become child elements.
		 XStream xstream = new XStream();
		  xstream.alias("Generic", JDOGeneric.class);			    
		  return xstream.toXML(this);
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
	

}

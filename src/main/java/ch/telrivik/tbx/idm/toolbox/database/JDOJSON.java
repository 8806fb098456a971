/*
 * Wraps any JSON object by keeping it as serialized text. fromJSON stores the text, getJSON
 * returns it unchanged, getHTML shows it escaped inside a pre block, and getXML writes it as one
 * field.
 */
package ch.telrivik.tbx.idm.toolbox.database;

import com.thoughtworks.xstream.XStream;

import org.json.JSONObject;

public class JDOJSON implements Obj{
	private static final long serialVersionUID = -8882475135095398519L;
	private String json;
	
	/* (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.database.Obj#getJSON()
	 */
	@Override
	public String getJSON() {
		// Returns null until fromJSON has stored a value.
		try {							
				return this.json;				
							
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
		// Stores the compact text that toString produces, without indentation; a null argument
		// throws NullPointerException.
		this.json=json.toString();				
	}

	/* (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.database.Obj#getHTML()
	 */
	@Override
	public String getHTML() {
		// Escaping keeps the quotes and angle brackets of the JSON visible as text. Before
		// fromJSON has run, the block reads null.
		return "<h2>JSON Data</h2><br><div id=\"jsondata\"><pre>"+escapeHtml(json)+"</pre></div>";		
	}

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
	 * @see ch.telrivik.tbx.idm.toolbox.database.Obj#getXML()
	 */
	@Override
	public String getXML() {
		 // The root element is JSON, with the stored text as its single child element.
		 XStream xstream = new XStream();
		  xstream.alias("JSON", JDOJSON.class);			  
		  return xstream.toXML(this);		
	}


}

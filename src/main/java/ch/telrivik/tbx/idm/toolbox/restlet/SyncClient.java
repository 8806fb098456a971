/*
 * Acts as the calling side of object synchronisation with a partner toolbox reached over HTTP at
 * /SyncServer. A POST asks the partner whether a login exists and relays its plain true/false
 * answer as JSON. A PUT exports each listed object id as an XML document built by getSyncData and
 * sends it with PUT, expecting the text Synced back. Both send the shared secret as HTTP Basic
 * username and password, as SyncApp's verifier holds it. The client field is filled from a cookie
 * in doInit and keys the job entries and messages written during an exchange.
 */
package ch.telrivik.tbx.idm.toolbox.restlet;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;
import ch.telrivik.tbx.idm.toolbox.general.ServerResourceWithLog;

import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.Client;
import org.restlet.Context;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Cookie;
import org.restlet.data.MediaType;
import org.restlet.data.Protocol;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.ClientResource;
import org.restlet.resource.Post;
import org.restlet.resource.Put;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SyncClient extends ServerResourceWithLog {
	
	/**
	 * Session key taken from the ToolboxClient cookie; it keeps its initial value when no such
	 * cookie is sent.
	 */
	private String client = "";
	
	@SuppressWarnings("deprecation")
	@Post
    public Representation userChecking(JsonRepresentation jsondata) {

		addLog("Checking if user exist... ");
		
		JSONObject json = jsondata.getJsonObject();
		
		// These reads sit outside the try, so a missing key throws JSONException out of the method
		// instead of becoming a status value.
		String partner = json.getString("server");
		Integer port = json.getInt("port");
		String secret = json.getString("secret");
		String userName = json.getString("user");


		JSONObject jsonStatus = new JSONObject();

		// Set up client resource
		Client httpclient = new Client(new Context(), Protocol.HTTP);
		ClientResource clientResource = new ClientResource( "http://" + partner + ":" + port + "/SyncServer");
		clientResource.setNext(httpclient);
		
		// Set the authentication
		ChallengeScheme scheme = ChallengeScheme.HTTP_BASIC;
		// The same secret is given as username and password, because the guard in SyncApp
		// registers the SECRET setting under both.
		ChallengeResponse authentication = new ChallengeResponse(scheme, secret , secret);
		clientResource.setChallengeResponse(authentication);

		try {
			Representation response = clientResource.post(new StringRepresentation(userName, MediaType.TEXT_HTML));
			String status = response.getText();

			// SyncServer.userChecking answers true or false; any other reply text matches neither
			// branch, leaving jsonStatus empty so the caller receives {}.
			if (status.equalsIgnoreCase("true") ) {
				jsonStatus.put("status", "true");
			}
			
			if (status.equalsIgnoreCase("false") ) {
				jsonStatus.put("status", "false");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			addLog("Connection Problem: " + e.toString());

			// Connection failures are reported inside the status field rather than as an HTTP
			// error, so the status value then starts with Error.
			jsonStatus.put("status", "Error: Connection problem: " + e.toString() );

		} finally {
			try { httpclient.stop(); } catch (Exception e) {}
		}

		// Result:
		return new JsonRepresentation(jsonStatus.toString());
	}

	@SuppressWarnings("deprecation")
	@Put
    public void ExchangeObject(JsonRepresentation jsondata) throws JSONException {
		// run(jsondata) is called directly, not through a Thread, so the whole export runs on the
		// request thread and the PUT returns only after every id is processed.
		MyThread t = new MyThread();
		t.run(jsondata);
		
	}
	
	public class MyThread implements Runnable
	{
		/**
		 * Does nothing; the export work lives in the run(JsonRepresentation) overload below.
		 */
		@Override
		public void run() {
			
		}
		
		public void run(JsonRepresentation jsondata) {
			
		    // Jobs are keyed by the current thread id, here the request thread; delJob at the end
		    // removes the same key.
		    ToolBox.getInstance().addJob(Thread.currentThread().getId() , "Exchanger" , client);

	    	DataAccessObject dao = DataAccessObject.getInstance();
	    	
	    	dao.createMessage(client, "Exchange Objects:Started the Export and Exchange of Objects.", 1);
	    	addLog("Started Export / Sync... ");
	    	try { 
				
				JSONObject json = jsondata.getJsonObject();
				
				String partner = json.getString("server");
				Integer port = json.getInt("port");
				String secret = json.getString("secret");
				String userName = json.getString("user");
				// ids is a comma-separated list, e.g. "3,7" exports objects 3 and 7 in that order.
				String ids = json.getString("ids");
				
				String idss[] = ids.split(",");
				
	       	    for( String id : idss ) {
	       	    
				    // Registers the job again under the same thread id, now with the current
				    // object id in its name.
				    ToolBox.getInstance().addJob(Thread.currentThread().getId() , "Exchanger-" + id , client);
	    				addLog("Exporting ID: " + id);
	    				
	    				// Integer.parseInt runs outside the inner try, so a non-numeric entry such
	    				// as " 7" skips all remaining ids via the outer catch.
	    				String data = getSyncData(dao.getSyncObject(Integer.parseInt(id)) , dao.getObjectId(Integer.parseInt(id)) , dao.getSetting("SERVERNAME"), userName);
	    		
	    				// Set up client resource
	    				Client httpclient = new Client(new Context(), Protocol.HTTP);
	    				ClientResource clientResource = new ClientResource( "http://" + partner + ":" + port + "/SyncServer");
	    				clientResource.setNext(httpclient);
	    				
	    				// Set the authentication
	    				ChallengeScheme scheme = ChallengeScheme.HTTP_BASIC;
	    				ChallengeResponse authentication = new ChallengeResponse(scheme, secret , secret);
	    				clientResource.setChallengeResponse(authentication);
	    				
	    				try {
	    					addLog("Sending Object to Server: " + partner);
	    					Representation response = clientResource.put(new StringRepresentation(data, MediaType.TEXT_HTML));
	    					addLog("Object sent: " + clientResource.getResponse());
	    			
	    					// SyncServer.SyncObject replies Synced only after importObject
	    					// returns; any other text is turned into an exception, so the inner
	    					// catch records an error message and the loop goes on with the next
	    					// id.
	    					if(!response.getText().equalsIgnoreCase("Synced")) {
	    						addLog("Server-Response: " + response.getText());
	    						throw new Exception("Error while try to Sync");
	    					}
	    					
	    				} catch (Exception e) {
	    					addLog("Problem sending Object: " + clientResource.getResponse() + " - " + e.getMessage());
	    					dao.createMessage(client, "Exchange Objects:An Error occured: " + e.getMessage(), 5);
	    				} finally {
	    					try { httpclient.stop(); } catch (Exception e) {}
	    				}
	    			
	    			}
	    			addLog("Exchange Objects:Finished the Exchange of the Objects");
	    			dao.createMessage(client, "Exchange Objects:Finished the Exchange of the Objects.", 6);
		        
				} catch (Exception e) {
					addLog("Problem sending Object: " + e.getMessage());
					dao.createMessage(client, "Exchange Objects:An Error occured: " + e.getMessage(), 5);
				};

			// Placed after the outer catch, so the job entry is removed whether the exchange
			// finished or failed.
			ToolBox.getInstance().delJob(Thread.currentThread().getId());
			

		}
	}

	
	/**
	 * Serialises one object into an idmtoolbox XML document with type, objid, sourceid, version,
	 * name, user, data and creator children; SyncServer reads all of them except version and
	 * creator. On failure it returns an empty string, which the caller still sends, and the
	 * partner then answers with its error text.
	 */
	private String getSyncData(Map<String, String> objinfos, String tobjid , String servername , String userName) {

		if(servername == null) {
			servername = "unknown";
		}
		
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		
		try {

			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			// root elements
			Document doc = docBuilder.newDocument();
			Element rootElement = doc.createElement("idmtoolbox");
			doc.appendChild(rootElement);

			// child elements
			Element type = doc.createElement("type");
			type.appendChild(doc.createTextNode(objinfos.get("type")));
			rootElement.appendChild(type);
			
			Element objid = doc.createElement("objid");
			objid.appendChild(doc.createTextNode(tobjid));
			rootElement.appendChild(objid);

			Element sourceid = doc.createElement("sourceid");
			sourceid.appendChild(doc.createTextNode(objinfos.get("sourceid")));
			rootElement.appendChild(sourceid);

			Element version = doc.createElement("version");
			version.appendChild(doc.createTextNode(objinfos.get("version")));
			rootElement.appendChild(version);
			
			Element name = doc.createElement("name");
			name.appendChild(doc.createTextNode(objinfos.get("name")));
			rootElement.appendChild(name);

			Element user = doc.createElement("user");
			user.appendChild(doc.createTextNode(userName));
			rootElement.appendChild(user);
			
			Element data = doc.createElement("data");
			data.appendChild(doc.createTextNode(objinfos.get("data")));
			rootElement.appendChild(data);

			Element creator = doc.createElement("creator");
			creator.appendChild(doc.createTextNode(servername));
			rootElement.appendChild(creator);
			
			// write the content
		    TransformerFactory transformerFactory = TransformerFactory.newInstance();
		    Transformer transformer = transformerFactory.newTransformer();
		    DOMSource source = new DOMSource(doc);
		    Writer writer = new StringWriter();
		    StreamResult result = new StreamResult(writer);
		    transformer.transform(source, result);
		    
		    StringWriter sw = (StringWriter)result.getWriter();
		    StringBuffer sb = sw.getBuffer();
		    
		    //Log
		    addLog("Exporting - " + objinfos.get("name"));
		
		    return sb.toString();
		    
			} catch (Exception e) {
				if(ToolBox.COMPILE_WITH_DEBUG ) {
					e.printStackTrace();
				}
				addLog("Error while try to Export " + objinfos.get("name"));
			    return "";
			}

	}
	
	
	
	@Override
	public void doInit() {
		// Same log file as SyncServer, so both sides of an exchange running on one host write to
		// one log.
		sLogfile="download/exchangelog.txt"; 
		
		// Get cookie in order to set the status in the right session
		Cookie cookie = getRequest().getCookies().getFirst("ToolboxClient");
		if(cookie != null) {
			this.client = cookie.getValue();
		}

	}

}

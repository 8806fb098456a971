/*
 * Answers the requests sent by SyncClient, behind SyncApp's HTTP Basic guard. A POST body holding
 * a login name gets plain text true or false depending on whether the user DAO finds that login. A
 * PUT body holding the idmtoolbox XML is parsed field by field and handed to importObject.
 * SyncClient compares the replies literally: Synced on success, a fixed error sentence on any
 * failure.
 */
package ch.telrivik.tbx.idm.toolbox.restlet;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.auth.model.AuthUser;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;
import ch.telrivik.tbx.idm.toolbox.general.ServerResourceWithLog;

import java.io.StringReader;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.restlet.data.MediaType;
import org.restlet.representation.InputRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Post;
import org.restlet.resource.Put;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class SyncServer extends ServerResourceWithLog {
	
	
	@Post
	public Representation userChecking(StringRepresentation jsondata) {
		
		DataAccessObject dao = DataAccessObject.getInstance();
		String userName = jsondata.getText();
		
		Optional<AuthUser> user = dao.getUserDao().getUserByLogin(userName);
		if (user.isPresent()) {
			return new StringRepresentation("true", MediaType.TEXT_HTML);
		} else {
			return new StringRepresentation("false", MediaType.TEXT_HTML);
		}
	}
	
	@Put
	public Representation SyncObject(Representation r)  {

		// A body of another representation class throws ClassCastException here, which the outer
		// catch turns into the error reply.
		InputRepresentation jr = (InputRepresentation) r;
		
		try{

			addLog("SyncServer: Received Object");
			
			Integer type;
			String name;
			String sourceid;
			String data;
			String objid;
			String user;

			DataAccessObject dao = DataAccessObject.getInstance();

		    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		    try {

				// no DOCTYPE declarations, which prevents external entity resolution
				docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

				DocumentBuilder docBuilder;
				docBuilder = docFactory.newDocumentBuilder();
				
				// Postdata:
	            InputSource is = new InputSource(new StringReader(jr.getText()));

				// Document
				Document doc = docBuilder.parse(is);
		 
				// normalize text representation
				doc.getDocumentElement().normalize();
				if(ToolBox.COMPILE_WITH_DEBUG) {
					System.out.println("Root element of the doc is " + doc.getDocumentElement().getNodeName());
				}
				
				// getElementsByTagName searches the whole document in order and item(0) takes the
				// first match; when a tag is missing item(0) is null and getTextContent throws,
				// giving the error reply. Only user may be absent.
				Node typelement = doc.getElementsByTagName("type").item(0);
				if(ToolBox.COMPILE_WITH_DEBUG) {
					System.out.println(typelement.getTextContent());
				}
				// The type text must be a decimal integer; anything else throws
				// NumberFormatException and the object is not imported.
				type = Integer.parseInt(typelement.getTextContent());

				Node objidelement = doc.getElementsByTagName("objid").item(0);
				if(ToolBox.COMPILE_WITH_DEBUG) {
					System.out.println(objidelement.getTextContent());
				}
				objid = objidelement.getTextContent();

				Node sourceidelement = doc.getElementsByTagName("sourceid").item(0);
				if(ToolBox.COMPILE_WITH_DEBUG) {
					System.out.println(sourceidelement.getTextContent());
				}
				sourceid = sourceidelement.getTextContent();

				Node nameelement = doc.getElementsByTagName("name").item(0);
				if(ToolBox.COMPILE_WITH_DEBUG) {
					System.out.println(nameelement.getTextContent());
				}
				name = nameelement.getTextContent();

				addLog("SyncServer: Object Name is " + name);
				
				// Objects sent without a user element are imported under admin.
				user = "admin";
				if(doc.getElementsByTagName("user").item(0) != null) {
					Node userElement = doc.getElementsByTagName("user").item(0);
					if(ToolBox.COMPILE_WITH_DEBUG) {
						System.out.println(userElement.getTextContent());
					}
					user = userElement.getTextContent();
				}
				addLog("SyncServer: User is " + user);
				
				Node dataelement = doc.getElementsByTagName("data").item(0);
				if(ToolBox.COMPILE_WITH_DEBUG) {
					System.out.println(dataelement.getTextContent());
				}
				data = dataelement.getTextContent();
				
				
				// Reached only when every required element was read; the Synced reply below
				// follows only a normal return from here.
				dao.importObject(type, name, objid, data,sourceid , user);
			    
		    } catch (Exception e) {
				addLog("Error receiveing Object: " + e.getMessage());
		    	if(ToolBox.COMPILE_WITH_DEBUG ) {
					e.printStackTrace();
				}
		        // Returning here skips the Synced return after the try blocks.
		        return new StringRepresentation("Error while receive the Object..", MediaType.TEXT_HTML);
		    }

		} catch (Exception e) {
			addLog("Error receiveing Object: " + e.getMessage());
			if(ToolBox.COMPILE_WITH_DEBUG ) {
				e.printStackTrace();
			}
			return new StringRepresentation("Error while receive the Object..", MediaType.TEXT_HTML);
		}

		return new StringRepresentation("Synced", MediaType.TEXT_HTML);
		
	}
	@Override
	public void doInit() {
		// Shares exchangelog.txt with SyncClient.
		sLogfile="download/exchangelog.txt";
	}
}

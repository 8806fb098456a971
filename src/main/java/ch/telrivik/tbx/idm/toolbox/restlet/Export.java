/*
 * Exports one stored sync object as an XML file for download. doInit reads the numeric id from the
 * route and the client id from the ToolboxClient cookie; GET then loads the object's fields from
 * DataAccessObject, builds a document with an idmtoolbox root and six child elements, writes it to
 * download/<objectId>.itb, and tells the client through a DataAccessObject message where to fetch
 * it. The HTTP body only says Success or is empty.
 */
package ch.telrivik.tbx.idm.toolbox.restlet;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;

import java.io.FileOutputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.restlet.data.Cookie;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Export extends ServerResource {

    private int objnr = 0;
    private String client = "";

    @Get
    public Representation GetObject() {
        if (objnr > 0) {
            DataAccessObject dao = DataAccessObject.getInstance();
            // Map read with the keys type, sourceid, version, name and data; the object id comes
            // from getObjectId instead.
            Map<String,String> objinfos = dao.getSyncObject(objnr);

            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder;
            try {
                docBuilder = docFactory.newDocumentBuilder();
                Document doc = docBuilder.newDocument();
                Element rootElement = doc.createElement("idmtoolbox");
                doc.appendChild(rootElement);

                Element type = doc.createElement("type");
                type.appendChild(doc.createTextNode(objinfos.get("type")));
                rootElement.appendChild(type);

                Element objid = doc.createElement("objid");
                objid.appendChild(doc.createTextNode(dao.getObjectId(objnr)));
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

                // The stored data goes in as a text node, so any markup in it is escaped by the
                // serializer rather than becoming child elements.
                Element data = doc.createElement("data");
                data.appendChild(doc.createTextNode(objinfos.get("data")));
                rootElement.appendChild(data);

                // write the content into xml file
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                // A default Transformer copies the DOM unchanged to the stream.
                Transformer transformer = transformerFactory.newTransformer();
                DOMSource source = new DOMSource(doc);
                // File name is the object id, e.g. id abc123 gives download/abc123.itb, and an
                // existing file of that name is overwritten. The stream is closed when this block
                // ends, before the message below announces the file.
                try (FileOutputStream fos = new FileOutputStream("download/"+dao.getObjectId(objnr)+".itb")) {
                    StreamResult result = new StreamResult(fos);
                    transformer.transform(source, result);
                }

                if (ToolBox.COMPILE_WITH_DEBUG) System.out.println("File saved!");
                // The #download/...# prefix carries the file path inside the message text, ahead
                // of the readable notice.
                dao.createMessage(client, "#download/"+dao.getObjectId(objnr)+".itb#Download Message: Your Export has Finished and is ready to Download..", 7);
                return new StringRepresentation("Success", MediaType.TEXT_HTML);
            } catch (Exception e) {
                if (ToolBox.COMPILE_WITH_DEBUG) e.printStackTrace();
                dao.createMessage(client, "Download Message: Your Export coulnd not be created.. <br> Sorry..", 5);
            }
        }
        return new StringRepresentation("", MediaType.TEXT_HTML);
    }

    @Override
    public void doInit() {
        Cookie cookie = getRequest().getCookies().getFirst("ToolboxClient");
        if (cookie != null)
            this.client = cookie.getValue();

        if (getRequest().getAttributes().containsKey("id"))
            objnr = Integer.parseInt((String)getRequest().getAttributes().get("id"));
        else
            objnr = 0;
    }
}

/*
 * Runs an import of uploaded XML files as a background job. A GET starts a worker thread and
 * replies at once, while the worker parses every readable file in the caller's import folder and
 * passes five fields from each file to the data access object. doInit fills the client name and
 * the upload folder before the GET handler runs, and the worker reads both fields from the
 * enclosing resource. The worker adds itself to the toolbox job list under its thread ID when it
 * starts, removes that entry when it ends, and posts start, error and finish messages to the
 * client along the way.
 */
package ch.telrivik.tbx.idm.toolbox.restlet;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.auth.model.AuthUser;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;
import ch.telrivik.tbx.idm.toolbox.general.ServerResourceWithLog;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.restlet.data.Cookie;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Java class <b>Import</b> is a class to handle import requests.
 */
public class Import extends ServerResourceWithLog {

	/**
	 * Client name taken from the ToolboxClient cookie; it stays empty when the cookie is absent,
	 * and the worker uses it to tag its job and its messages.
	 */
	private String client = "";
    /**
     * Per-user folder that holds the uploaded files, in the form users/<name>/import/, set in
     * doInit.
     */
    private String uploaddir = "";

    //GET
    @Get
    public Representation GetObject() {
        
    	// The worker is an inner instance, so it reads client and uploaddir from this resource
    	// after the request has already been answered.
    	MyThread t = new MyThread();
        new Thread(t).start();
        
        return new StringRepresentation("Importprocess Started",MediaType.TEXT_HTML);
    }

    /**
     * Java class <b>MyThread</b> is a class which does the work
     * for the import.
     */
    public class MyThread implements Runnable {
		@Override
		public void run() {
			//Register the Job
			long tID = Thread.currentThread().getId();				
			// The job is keyed by this thread's ID, and delJob at the end of run removes it with
			// the same ID.
			ToolBox.getInstance().addJob(tID, "Importer", client);			
			
			DataAccessObject dao = DataAccessObject.getInstance();
						
			addLog("Import: Importing Objects");
            // The third argument is a message level: 1 for the start, 5 for errors and 6 for the
            // finish in this method.
            dao.createMessage(client,"Import Objects:Started the Import of the Files / Objects.",1);
			
			try {
				File directory = new File(uploaddir);
				
				// listFiles returns null when the folder does not exist or is not a directory,
				// which the check below covers.
				File[] files = directory.listFiles();				
												
				DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
				//Do not resolve external entities of uploaded files
				try {
					// If the parser rejects one of these features, the exception is swallowed and
					// the features after it in this block are not set.
					docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				} catch (Exception ignored) {}
				docFactory.setXIncludeAware(false);
				docFactory.setExpandEntityReferences(false);
						
				// An empty or missing folder skips straight to the finish message.
				if(files!=null && files.length > 0) {
					for (File file : files) {
						// Subfolders and unreadable entries are skipped, and they are not deleted.
						if (file.isFile() && file.canRead()) {							
							// Each file has its own try, so a bad file is logged and the loop
							// moves on to the next one.
							try {
								addLog("Import File: "+file.getName());
								//Create a Document
								DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
								// A parse error, such as malformed XML, lands in the per-file
								// catch below.
								Document doc = docBuilder.parse(file);
						 
								//Normalize the XML Structure; It's just too important !!
								doc.getDocumentElement().normalize();
						 
								//Here comes the root node
								if (ToolBox.COMPILE_WITH_DEBUG) 
									System.out.println("Root element of the doc is " + doc.getDocumentElement().getNodeName());
						 
								// Walks the whole tree only when debugging is on; the walk itself
								// produces no output.
								if (ToolBox.COMPILE_WITH_DEBUG) visit (doc, 0);
								
								Node data;
								
								// Only the first element with each tag name is used. A missing tag
								// gives a null node and a NullPointerException, which the per-file
								// catch handles.
								data = doc.getElementsByTagName("type").item(0);
								if (ToolBox.COMPILE_WITH_DEBUG) System.out.println(data.getTextContent());
								// A type that is not an integer, for example "abc", throws
								// NumberFormatException and the object is not imported.
								Integer type = Integer.parseInt(data.getTextContent());
								
								data = doc.getElementsByTagName("objid").item(0);
								if (ToolBox.COMPILE_WITH_DEBUG) System.out.println(data.getTextContent());
								String objid = data.getTextContent();
								
								data = doc.getElementsByTagName("sourceid").item(0);
								if (ToolBox.COMPILE_WITH_DEBUG) System.out.println(data.getTextContent());
								String sourceid = data.getTextContent();
								
								data = doc.getElementsByTagName("name").item(0);
								if (ToolBox.COMPILE_WITH_DEBUG) System.out.println(data.getTextContent());
								String name = data.getTextContent();
								
								addLog("Import Object Name: "+name);
								
								data = doc.getElementsByTagName("data").item(0);
								if (ToolBox.COMPILE_WITH_DEBUG) System.out.println(data.getTextContent());
								String d = data.getTextContent();
								
								dao.importObject(type, name, objid, d, sourceid, client);																		
							} catch(Exception e) {
								if (ToolBox.COMPILE_WITH_DEBUG) e.printStackTrace();
								addLog("Import ERROR: "+e.getMessage());
								addLog("Import Failed for this Object");
                                dao.createMessage(client,"Import Objects:An Error occured: "+e.getMessage(),5);
							}
							addLog("Import: Deleted File "+file.getName());
							// The file is deleted whether or not its import succeeded, so a failed
							// file is not retried on the next run.
							file.delete();
						}						
					}
				}
			} catch (Exception e) {
				if (ToolBox.COMPILE_WITH_DEBUG) e.printStackTrace();				
				addLog("Import: Error while importing an Object");
				addLog("Import Error: "+e.getMessage());
                dao.createMessage(client,"Import Objects:An Error occured: "+e.getMessage(),5);
			}					
			addLog("Import: Importing Objects finished");
			dao.createMessage(client,"Import Objects:Finished the Import of the Files / Objects.",6);
			
			//Unregister the Job
			ToolBox.getInstance().delJob(Thread.currentThread().getId());
		}
    	
    }
    
    /**
     * Recursive depth-first walk over every child node, with level counting the depth; recursion
     * depth equals the depth of the document tree.
     */
    public void visit(Node node, int level) {        		        		 
        NodeList nl = node.getChildNodes();
        int cnt = nl.getLength();
        
        for(int i=0; i < cnt; i++) {
            visit(nl.item(i), level+1);
        }
    }
    
    @Override
	public void doInit() {
		// Resolves the authenticated identifier to a toolbox user, whose name selects the import
		// folder.
		String currentUser = getRequest().getChallengeResponse().getIdentifier();
		
		AuthUser authUser;
		
		authUser = ToolBox.getInstance().getAuthManager().getUser(currentUser);

        uploaddir = "users/"+authUser.getUserName()+"/import/";
        sLogfile = "download/exchangelog.txt";
        
		// When the cookie is missing, client keeps its empty default.
		Cookie cookie = getRequest().getCookies().getFirst("ToolboxClient");
		if(cookie!=null) client = cookie.getValue();
	}
}

package ch.telrivik.tbx.idm.toolbox.restlet;

import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.restlet.Application;
import org.restlet.Component;
import org.restlet.data.Protocol;

/**
 * Java class <b>Server</b> is a class to handle the HTTP Server.
 */
public class Server {
	//Singleton
	private static Server instance = null;
	
	private static Component component = null;
	
	/**
	 * Protected constructor for the server
	 */
	protected Server() {		
	}
	
	/**
	 * The <b>getInstance</b> method gets an instance of the server
	 * 
	 * @return server
	 */
	public static Server getInstance() {
		//Get the Logger
		Logger log = Logger.getLogger("");
		
		//make the instance 
		if(instance == null) {
			try {			
				DataAccessObject dao = DataAccessObject.getInstance();
						
				//Create our Component
				instance = new Server();
				// instance is assigned before startup, so if anything below fails it stays set,
				// and later calls return it without trying to start again.
				component = new Component();
				
				// 3190 is used when SERVERPORT is missing or not a number.
				int port = 3190;
				
				//get port number
                try {
                    port = Integer.parseInt( dao.getSetting("SERVERPORT") );
                } catch(Exception ignore) {
                    log.info("Server port number is undefined, default 3190 will be used");
                }
				
				//Add HTTP Server
				component.getServers().add(Protocol.HTTP, port);
				// The CLAP client lets the applications read resources from the classpath.
				component.getClients().add(Protocol.CLAP);
				// Set on the servers' shared context, so the limit applies to every server of this
				// component.
				component.getServers().getContext().getParameters().add("maxTotalConnections", "100");
				
				//Create a new Application				
				Application app = new ToolBoxApp();				
				
				//Attach the Application to the component hosts
				component.getDefaultHost().attach(app);
				
				//Is the Sync Server enabled ?
				try {
					// The sync application is mounted only when ALLOWSYNC equals "true" ignoring
					// case; any exception here leaves it unmounted.
					if(dao.getSetting("ALLOWSYNC").equalsIgnoreCase("true")) {
						//Create a new Application for the SyncServer				
						Application syncapp = new SyncApp();
						component.getDefaultHost().attach("/SyncServer", syncapp);
					}
				}catch(Exception e) {}
				
				//Start the Component
				component.start();
			} catch (Exception e) {
				//Make sure we print warnings and above
				log.setLevel(Level.WARNING);
				System.out.println("Level: "+log.getLevel());
				
				//log the error
				log.warning("Unable to start Restlet HTTP Service: " + e.getMessage());
				log.log(Level.INFO, "Exception info: ", e);				
			}
		}
		return instance;
	}
	
	/**
	 * The <b>close</b> method stops the server.
	 */
	public void close() {
		try {
			// Called before a component was created, this throws on null and the catch logs it.
			component.stop();
		} catch (Exception e) {
			Logger log = Logger.getLogger("");
			
			//log the error
			log.warning("Unable to stop Restlet HTTP Service: " + e.getMessage());
			log.log(Level.INFO, "Exception info: ", e);
		}
	}
}

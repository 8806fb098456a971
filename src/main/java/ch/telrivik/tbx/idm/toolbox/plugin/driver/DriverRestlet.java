/*
 * REST resource for the driver plugin's routes. It returns a stored driver as JSON, imports a
 * driver from LDAP into the database, exports a stored driver to LDAP, or deletes one. doInit
 * copies the client cookie and the path variables into fields before the GET or DELETE handler
 * runs. The handler then picks its action only from which of those fields are set. Import and
 * export register a job keyed by the current thread ID, remove it on both success and failure, and
 * post a status message for the client.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.driver;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.connections.LdapDAO;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;
import ch.telrivik.tbx.idm.toolbox.database.JDOConnection;
import ch.telrivik.tbx.idm.toolbox.database.JDODriver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.restlet.data.Cookie;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

public class DriverRestlet extends ServerResource {

    /**
     * doInit reassigns every field on each request, using 0, an empty string or "default" when an
     * attribute is missing; client stays null without the cookie.
     */
    private int    connnr    = 0;
    private int    drivernr  = 0;
    private String driverdn  = "";
    private String driversetdn  = "";
    private String operation = "";
    private String client    = null;

    @Get
    public Representation GetObject() {

        // Only /Driver/{drivernr} gets here, because doInit sets operation to "default" just when
        // the path has no operation variable; the JSON is sent with the text/html media type.
        if (drivernr > 0 && operation == "default") {
            // Return Existing Object

            DataAccessObject dao = DataAccessObject.getInstance();
            JDODriver driver =(JDODriver) dao.getObject(drivernr);
            return new StringRepresentation(driver.getJSON(), MediaType.TEXT_HTML);
        }
        else {
            // An import needs a connection number, a decoded DN and the operation import in any
            // letter case. The connection object stored under connnr is wrapped in LdapDAO, and
            // the driver read from that DN fills a new JDODriver.
            if (connnr > 0 && driverdn.length()>0 && operation.equalsIgnoreCase("import")) {

            	ToolBox.getInstance().addJob(Thread.currentThread().getId(),"DriverImport", client);
            	
            	DataAccessObject dao = DataAccessObject.getInstance();
            	
                try {
                	JDODriver driver = new JDODriver();
                    LdapDAO con = new LdapDAO( (JDOConnection) DataAccessObject.getInstance().getObject(connnr));
                    
                    driver.fromLDAP(con, driverdn);
                    // Now add to Database
                    
                    String objid=null;
					// Looks among this client's driver records for the same DN, comparing column 2
					// of each row case-insensitively and taking column 0 as its ID. The last
					// matching row wins, and objid stays null when none matches, so saveObject
					// gets either that ID or null.
					for (ArrayList<String> al: dao.getObjectsForType(dao.getDataObjectTypeNrForName("TYPE_SOURCE_DRIVER"), client)) {

						if(al.get(2).equalsIgnoreCase(driverdn)) {
							objid=al.get(0);
						}
					}
                    
                    
                    
                    dao.saveObject(dao.getDataObjectTypeNrForName("TYPE_SOURCE_DRIVER"), driverdn, objid, driver, client);
                    
                    // The job is cleared here and again first thing in the catch, so a failure
                    // while loading, reading LDAP or saving still removes it. The caller sees only
                    // OK or ERROR, and the details go into the message.
                    ToolBox.getInstance().delJob(Thread.currentThread().getId());
                    dao.createMessage(client, "Driver Import:Driver import was successful", 6);
                    return new StringRepresentation("OK", MediaType.TEXT_HTML);
                }
                catch (Exception e) {
                	ToolBox.getInstance().delJob(Thread.currentThread().getId());
                	
                    if (ToolBox.COMPILE_WITH_DEBUG) {
                        e.printStackTrace();
                    }

                    dao.createMessage(client, "Driver Import:An Error occured:"+e.getMessage(), 5);

                    return new StringRepresentation("ERROR", MediaType.TEXT_HTML);
                }

            }
            else {
                // Only the four-variable /DriverOPs route supplies a target DN, so only it can
                // reach an export. The stored driver is written to LDAP under driversetdn through
                // the connection stored under connnr.
                if (connnr > 0 && drivernr>0 && operation.equalsIgnoreCase("export") && this.driversetdn.length()>0) {

                   	ToolBox.getInstance().addJob(Thread.currentThread().getId(),"DriverExport", client);
                	
                	DataAccessObject dao = DataAccessObject.getInstance();
                   	
                    try {
                    	JDODriver driver =(JDODriver) dao.getObject(drivernr);
                    	LdapDAO con = new LdapDAO( (JDOConnection) dao.getObject(connnr));
                    	driver.toLDAP(con, driversetdn);
                     
                     ToolBox.getInstance().delJob(Thread.currentThread().getId());
                     dao.createMessage(client, "Driver Export:The Driver export was successful", 6);

                     return new StringRepresentation("OK", MediaType.TEXT_HTML);
                    }
                   	catch (Exception e) {
                    	ToolBox.getInstance().delJob(Thread.currentThread().getId());

                   		if (ToolBox.COMPILE_WITH_DEBUG) {
                            e.printStackTrace();
                        }
                   		
                        dao.createMessage(client, "Driver Export:An Error occured: "+e.getMessage(), 5);

                        
                        return new StringRepresentation("ERROR", MediaType.TEXT_HTML);
                    }

                }
                else {
                    // Reached by bare /Driver, or by a path whose variables fit no case above,
                    // such as an operation other than import or export.
                    return new StringRepresentation("You should not call this Directly!!", MediaType.TEXT_HTML);
                }

            }
        }

    }

    @Delete
    public void DeleteObject() {

        // Without a positive drivernr, for example on bare /Driver, nothing is deleted and the
        // call still returns normally.
        if (drivernr > 0) {
            // Delete Existing driver

            DataAccessObject dao = DataAccessObject.getInstance();
            dao.deleteObject(drivernr);

        }

    }

    @Override
    public void doInit() {

        // The client ID from this cookie scopes the lookups, saves, jobs and messages, and the
        // request goes on even without it.
        Cookie cookie = getRequest().getCookies().getFirst("ToolboxClient");

        if(cookie!=null) {

            this.client = cookie.getValue();
        }
        else {
            System.out.println("No Cookie!!! We are doomed !!!");
        }


        if (getRequest().getAttributes().containsKey("drivernr")) {
            // Integer.parseInt throws NumberFormatException on a non-numeric segment, so such a
            // request fails here before any handler runs.
            this.drivernr = Integer.parseInt((String) getRequest().getAttributes().get("drivernr"));

        }
        else {
            this.drivernr = 0;
        }

        if (getRequest().getAttributes().containsKey("connnr")) {
            this.connnr = Integer.parseInt((String) getRequest().getAttributes().get("connnr"));
        }
        else {
            this.connnr = 0;
        }

        if (getRequest().getAttributes().containsKey("driverdn")) {
            try {
            	// Path segments arrive percent-encoded, so cn%3DDrv%2Co%3Dsys becomes
            	// cn=Drv,o=sys; URLDecoder also turns + into a space. The empty fallback makes the
            	// import check fail.
            	this.driverdn = URLDecoder.decode((String) getRequest().getAttributes().get("driverdn"), "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                // Fall back to the default String
                if (ToolBox.COMPILE_WITH_DEBUG) {
                    e.printStackTrace();
                }
                this.driverdn = "";
            }
        }
        else {
        	this.driverdn = "";
        }

        if (getRequest().getAttributes().containsKey("driversetdn")) {
            try {
            	// Decoded the same way; an empty value keeps the export branch from running.
            	this.driversetdn = URLDecoder.decode((String) getRequest().getAttributes().get("driversetdn"), "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                // Fall back to the default String
                if (ToolBox.COMPILE_WITH_DEBUG) {
                    e.printStackTrace();
                }
                this.driversetdn = "";
            }
        }
        else {
        	this.driversetdn = "";
        }

        if (getRequest().getAttributes().containsKey("operation")) {
            // Kept as sent; GetObject matches import and export regardless of letter case.
            this.operation = (String) getRequest().getAttributes().get("operation");
        }
        else {
            this.operation = "default";
        }

    }

}

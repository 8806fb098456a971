/*
 * Serves driver documentation over HTTP. doInit copies the client cookie and route attributes into
 * fields that every handler reads. GET loads one driver's documentation as JSON from LDAP or the
 * database, PUT writes edited JSON back, and OPTIONS renders an XLSX, or a zip for Composer
 * drivers, into download/. POST writes a static site folder of per-driver JSON files plus template
 * assets, zips it, and returns its browse URL. Results reach the user through dao.createMessage
 * addressed to the cookie's client, and long runs are tracked with ToolBox addJob/delJob keyed by
 * thread id.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.driverdocu;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.connections.LdapDAO;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;
import ch.telrivik.tbx.idm.toolbox.database.JDOConnection;
import ch.telrivik.tbx.idm.toolbox.database.JDODriver;
import ch.telrivik.tbx.idm.toolbox.plugin.driverdocu.gendocu.driver.DriverDoku;
import ch.telrivik.tbx.idm.toolbox.plugin.driverdocu.gendocu.workflow.WorkflowDoku;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.restlet.data.Cookie;
import org.restlet.data.MediaType;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.Options;
import org.restlet.resource.Post;
import org.restlet.resource.Put;
import org.restlet.resource.ServerResource;

public class DriverDocuRestlet extends ServerResource 
{
	/**
	 * Set from the "connnr" route attribute, 0 when absent; a value above zero selects the LDAP
	 * path in GET and OPTIONS.
	 */
	private int iConnNr = 0;
	private int iDriverNr = 0;
	/**
	 * URL-decoded "driverdn" attribute; empty when absent or when decoding fails.
	 */
	private String sDriverDn = "";
	/**
	 * "default" when absent; GET acts only on "load" and OPTIONS only on "gen".
	 */
	private String sOperation = "";
	/**
	 * Value of the ToolboxClient cookie, used as the recipient of every message; stays null
	 * without the cookie.
	 */
	private String client=null;
	private String selected = null;
	private List<String> fileList = new ArrayList<String>();
	
	/**
	 * Expects JSON with "selected", a comma-separated list of driver numbers, and a boolean
	 * "server". The output folder and zip both carry the same millisecond timestamp, so each call
	 * gets its own paths.
	 */
	@Post
	public Representation GetConsolidated(JsonRepresentation jsondata) 
	{		
		JSONObject oData = jsondata.getJsonObject();
		// "3,7" yields ["3","7"]; each entry goes through Integer.parseInt, so a non-numeric entry
		// throws out of the method before anything is written.
		String[] sDriversId = oData.getString("selected").split(",");
		Boolean isServerIncluded = oData.getBoolean("server");
		String osName = System.getProperty("os.name");
		// Only used to build the target folder path; File also accepts "/" on Windows, so
		// the choice mainly affects how paths print.
		String delim = osName.toLowerCase().contains("windows") ? "\\" : "/";		
		Date date= new Date();
		Long timestamp = date.getTime();
		// With timestamp T on Linux this is "resources/driverDoc/driverDocT/"; the trailing
		// separator lets file names be appended directly.
		String target = "resources"+ delim +"driverDoc"+ delim + "driverDoc" + timestamp + delim ;
		// The archive lies outside the target folder, so compressDirectory does not pick up the
		// file it is writing.
		String zipfolder = "download/driverDoc" + timestamp + ".zip";
		String config_filename = target + "config.json";
	/****************** generating config.json entries and driver json files *****************************/	
		JSONArray config = new JSONArray();
		
		// Column list pairing each property key with its display label; the same list is attached
		// to every driver's config entry.
		String json = "[{\"name\" : \"drivername\" , \"displayName\" : \"Driver Name\"},"
				+ "{\"name\" : \"umsystem-id\" , \"displayName\" : \"Driver ID\"},"
				+ "{\"name\" : \"prodstat\" , \"displayName\" : \"prodstat\"},"
				+ "      {\"name\" : \"name-or-ip\" , \"displayName\" : \"name-or-ip\"},"
				+ "      {\"name\" : \"project\" , \"displayName\" : \"project\"},"
				+ "      {\"name\" : \"source\" , \"displayName\" : \"source\"},"
				+ "      {\"name\" : \"version\" , \"displayName\" : \"version\"},"
				+ "      {\"name\" : \"target\" , \"displayName\" : \"target\"},"
				+ "      {\"name\" : \"titel\" , \"displayName\" : \"titel\"},"
				+ "      {\"name\" : \"system\" , \"displayName\" : \"system\"},"
				+ "      {\"name\" : \"drivertyp\" , \"displayName\" : \"drivertyp\"},"
				+ "      {\"name\" : \"changedby\" , \"displayName\" : \"changedby\"},"
				+ "      {\"name\" : \"contact\" , \"displayName\" : \"contact\"},"
				+ "      {\"name\" : \"lastchange\" , \"displayName\" : \"lastchange\"},"
				+ "      {\"name\" : \"user\" , \"displayName\" : \"user\"},"
				+ "      {\"name\" : \"table\" , \"displayName\" : \"table\"}]";
		// Parsed once, outside the loop, so every config entry shares this one JSONArray.
		JSONArray infoShow = (JSONArray) new JSONTokener(json).nextValue();	
	    for( String defnr : sDriversId )
	    {
			DataAccessObject dao = DataAccessObject.getInstance();
			JDODriver oDriverData = (JDODriver)dao.getObject(Integer.parseInt(defnr));
			String sDriverName = oDriverData.getCN();		
			// The driver's CN becomes the file name. A CN of "../x" gives target +
			// "input/../x.json", which resolves to target/x.json and fails the check below.
			String filename = target + "input/" + sDriverName +".json";
			try {
				// A driver that fails the check, or whose path cannot be canonicalised, is skipped
				// entirely: no config entry and no JSON file.
				if (!isInsideFolder(new File(target + "input/"), new File(filename))) {
					dao = null;
					continue;
				}
			} catch (IOException e) {
				e.printStackTrace();
				dao = null;
				continue;
			}
		    DriverDocuObject oDriverDocuObject = new DriverDocuObject();
			// The boolean result, which GET uses to report a created default, is not used here.
			oDriverDocuObject.fromDriver(oDriverData);
			JSONObject cfg = new JSONObject();
			cfg.put("file", sDriverName + ".json");
			cfg.put("name", sDriverName);
			cfg.put("infoShown", infoShow);
			config.put(cfg);			
			StringRepresentation sr = new StringRepresentation(oDriverDocuObject.toJSON(), MediaType.TEXT_HTML);
			try {
				File f = new File(filename);
				// mkdirs creates target/input/ on the first driver written; later steps rely on
				// that folder existing.
				f.getParentFile().mkdirs();
				f.createNewFile();
				FileOutputStream file;
				file = new FileOutputStream(filename);
				// getBytes() encodes with the platform default charset.
				file.write(sr.toString().getBytes());
				file.flush();
				file.close();
			} catch (Exception e) {
				// A write failure is printed and the loop moves on to the next driver.
				e.printStackTrace();
			}
			dao = null;
		}
/********************* end generating config.json entries and driver json files *****************************/	
/**************************writing config.json *************************************************/	
		
		try {
			// Written after the loop, so config.json lists only the drivers that passed the folder
			// check.
			File f = new File(config_filename);
			f.getParentFile().mkdirs();
			f.createNewFile();
			FileOutputStream file = new FileOutputStream(config_filename);
			file.write(config.toString().getBytes());
			file.flush();
			file.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
/******************************writing all static html,js,css etc Files**********************************/
		try {
			// All copies share one try block, so the first failure skips every remaining copy.
			// Files.copy without options throws if the target exists, which the fresh timestamped
			// folder normally prevents.
			String source = "templates/driverdocu/consolidated/index.html";			
			Files.copy(new File(source).toPath(),
					new File(target + "index.html").toPath());
			source = "templates/driverdocu/consolidated/SkyDocu.json";			
			// target already ends with a separator, so this path contains a doubled one, which
			// File collapses. If no driver file was written, input/ does not exist and this copy
			// throws, skipping all static files.
			Files.copy(new File(source).toPath(),
					new File(target + "/input/SkyDocu.json").toPath());
			List<String> aStaticFiles = new ArrayList<String>();
			aStaticFiles.add("css/fontawesome.min.css");
			aStaticFiles.add("fonts/KFOlCnqEu92Fr1MmSU5fBBc4AMP6lQ.woff2");
			aStaticFiles.add("fonts/KFOmCnqEu92Fr1Mu4mxKKTU1Kg.woff2");
			aStaticFiles.add("fonts/fa-brands-400.woff2");
			aStaticFiles.add("fonts/fa-regular-400.woff2");
			aStaticFiles.add("fonts/fa-solid-900.woff2");
			aStaticFiles.add("img/background-overlay-final.png");
			aStaticFiles.add("js/jquery.min.js");
			// The server binaries and their text file are copied only when "server" is true.
			if(isServerIncluded) {
				aStaticFiles.add("http-server-linux");
				aStaticFiles.add("http-server-macos");
				aStaticFiles.add("http-server-win.exe");
				aStaticFiles.add("http-server.txt");
			}
			for (String file : aStaticFiles) {
				String dest = target + file;	
				source = "templates/driverdocu/consolidated/" + file;
				File f = new File(dest);
				// Creates the css/, fonts/, img/ and js/ subfolders as they are first needed.
				f.getParentFile().mkdirs();
				Files.copy(new File(source).toPath(),
						new File(dest).toPath());
			}
			
			
		} catch(Exception e) {
			e.printStackTrace();
		}

/******************************compressing the complete folder*************************************************/		
		try {		
			File f = new File (zipfolder);
			f.getParentFile().mkdirs();
			f.createNewFile();
			ZipOutputStream zipFile = new ZipOutputStream(new FileOutputStream(zipfolder));
			Path srcPath = Paths.get(target);
			// Paths.get drops the trailing separator: the parent is "resources/driverDoc" and the
			// name "driverDocT", so entries are named like "driverDocT/index.html".
			compressDirectory(srcPath.getParent().toString(), srcPath.getFileName().toString(), zipFile);
			// Closing writes the zip's central directory; errors on close are not reported.
			IOUtils.closeQuietly(zipFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
	

/*****************************Display the Message in the Message bar*************************************/	
		
		DataAccessObject dao = DataAccessObject.getInstance();
		String serv = this.getRequest().getHostRef().toString();
		// The returned text is the request's host reference followed by
		// /consolidated-docu/driverDocT.
		StringRepresentation sr = new StringRepresentation(serv +"/consolidated-docu/"+"driverDoc"+timestamp, MediaType.TEXT_HTML);
		// The message embeds HTML with a download button pointing at the zip and a link to the
		// browse URL.
		dao.createMessage(client, "Documenation Generation:Completed Creating the Documentation. You can now <button class=\"btn btn-primary driver_docu__gen_btn_download\" type=\"button\" onclick=\"downloadAlt(this)\" data-download=\""+zipfolder+"\">Download the File</button> or <a class=\"driver_docu__gen_download btn btn-primary\" href="+sr.toString()+" target=\"_blank\">Open in a browser Tab</a>", 7);
		
		return sr;
	    
	}
	
	@Get
	public Representation GetObject() 
	{
		/*
		 * Beim Daten auslesen gibt es zwei Optionen:
		 * - aus dem LDAP
		 * - aus der Datenbank
		 * iConnNr > 0 bedeutet LDAP, ansonsten DB, es muss jedoch sDriverDn oder iDriverNr angegeben worden sein
		 */
		if ((iConnNr > 0) && (sDriverDn.length() > 0) && sOperation.equalsIgnoreCase("load"))
		{
			// Only the LDAP branch registers a job; delJob is called on both its success and error
			// paths.
			ToolBox.getInstance().addJob(Thread.currentThread().getId(),"DriverLoad", client);
			DataAccessObject dao = DataAccessObject.getInstance();
			try
			{
				JDODriver driver = new JDODriver();
				LdapDAO con = new LdapDAO((JDOConnection)DataAccessObject.getInstance().getObject(iConnNr));
				driver.fromLDAP(con, sDriverDn);
				DriverDocuObject oDriverDocuObject = new DriverDocuObject();
				// A true result means no documentation was stored and a default was built; the
				// default is still returned.
				if (oDriverDocuObject.fromDriver(driver))
					dao.createMessage(client, "No Documentation:There was no Documentation. Default Created", 1);
				ToolBox.getInstance().delJob(Thread.currentThread().getId());
				return new StringRepresentation(oDriverDocuObject.toJSON(), MediaType.TEXT_HTML);
			}
			catch(Exception e)
			{
				ToolBox.getInstance().delJob(Thread.currentThread().getId());
				if (ToolBox.COMPILE_WITH_DEBUG)
					e.printStackTrace();
				dao.createMessage(client, "Load Driver Documentation:An Error occured:" + e.getMessage(), 5);
				// Any failure, including a missing connection or DN lookup error, yields the text
				// "ERROR" and a message with the exception text.
				return new StringRepresentation("ERROR", MediaType.TEXT_HTML);
			}
		}
		else if ((iDriverNr > 0) && sOperation.equalsIgnoreCase("load"))
		{
			DataAccessObject dao = DataAccessObject.getInstance();
			try
			{
				JDODriver driver = (JDODriver) dao.getObject(iDriverNr);
				DriverDocuObject oDriverDocuObject = new DriverDocuObject();
				if (oDriverDocuObject.fromDriver(driver))
					dao.createMessage(client, "No Documentation:There was no Documentation. Default Created", 1);
				return new StringRepresentation(oDriverDocuObject.toJSON(), MediaType.TEXT_HTML);
			}
			catch(Exception e)
			{
				if (ToolBox.COMPILE_WITH_DEBUG)
					e.printStackTrace();
				dao.createMessage(client, "Load Driver Documentation:An Error occured:" + e.getMessage(), 5);
				return new StringRepresentation("ERROR", MediaType.TEXT_HTML);
			}
		}
		else
			return new StringRepresentation("You should not call this Directly!!", MediaType.TEXT_HTML);
	}
	
	/**
	 * Save - Speichert das JSON Objekt wieder in den Driver
	 * * Die Option (DB oder LDAP) wird dabei im JSON mitgegeben
	 * * Die ID muss dafür im JSON mit dem Key selected mitgegeben werden
	 * @throws JSONException 
	 */
	@Put
	public void SaveDocumentation(JsonRepresentation jsondata) throws JSONException
	{
		DataAccessObject dao = DataAccessObject.getInstance();
		try
		{
			JSONObject oData = jsondata.getJsonObject();
			if (oData.getString("option").equalsIgnoreCase("db"))
			{
				// In "db" mode "selected" is read as an int driver number; in LDAP mode it is read
				// as the DN string.
				JDODriver driver = (JDODriver) dao.getObject(oData.getInt("selected"));
				String objid = dao.getObjectId(oData.getInt("selected"));
				
				DriverDocuObject oDriverDocu = new DriverDocuObject();
				// Order matters: the request JSON fills the object, toDriver writes it into the
				// loaded driver, and saveObject then stores that driver under its dn and object
				// id.
				oDriverDocu.fromJSON(oData);
				oDriverDocu.toDriver(driver);
				dao.saveObject(dao.getDataObjectTypeNrForName("TYPE_SOURCE_DRIVER").intValue(), driver.getDn(), objid, driver, client);				
			}
			else
			{
				DriverDocuObject oDriverDocu = new DriverDocuObject();
				oDriverDocu.fromJSON(oData);																			
				LdapDAO con = new LdapDAO((JDOConnection)DataAccessObject.getInstance().getObject(oData.getInt("connid")));
				oDriverDocu.toLDAP(con, oData.getString("selected"));
			}
		}
		catch(Exception e)
		{
			// Errors surface only as a message; the handler itself returns normally.
			dao.createMessage(client,"Save Driver Documentation:An Error occured:" + e.getMessage(), 5);
		}
	}
	
	/**
	 * Mit OPTION wird die Dokumentation erstellt (XLSX, bei Workflow-Treibern ein ZIP)
	 */
	@Options
	public Representation GenerateDocument()
	{
		DataAccessObject dao = DataAccessObject.getInstance();
		ToolBox.getInstance().addJob(Thread.currentThread().getId(),"DriverDocu", client);
		
		if (sOperation.equalsIgnoreCase("gen"))
		{
			// The UUID names the workflow output folder download/<uuid> and its zip.
			String sUUID = UUID.randomUUID().toString();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String timeStamp = sdf.format(new Date());
			dao.createMessage(client,"Started Generation:Started the generation process... Please wait...", 1);
			try
			{
				// Waits two seconds after the start message; an interruption just ends the wait
				// early.
				Thread.sleep(2000);
			}
			catch (InterruptedException e)
			{
			}
			try
			{
				JDODriver d = new JDODriver();
				// With a connection number the driver is read from LDAP using sDriverDn, otherwise
				// from the database by iDriverNr.
				if (iConnNr>0)
				{
					LdapDAO con = new LdapDAO((JDOConnection)DataAccessObject.getInstance().getObject(iConnNr));
					d.fromLDAP(con, sDriverDn);
				}
				else
				{
					d = (JDODriver) dao.getObject(iDriverNr);
				}
				// Drivers using this shim class get workflow documentation zipped from
				// download/<uuid>; all others get an XLSX file.
				if(d.getJavaClass().equalsIgnoreCase("com.novell.idm.driver.ComposerDriverShim")) {
					WorkflowDoku c = new WorkflowDoku();
					c.work(d, sUUID);
					zipdir(sUUID);
					// The download path is embedded between '#' marks ahead of the message title.
					dao.createMessage(client,"#download/" + sUUID +".zip#Documenation Generation:Completed Creating the Documentation. You can now Download the File..", 7);
					
					ToolBox.getInstance().delJob(Thread
							.currentThread().getId());
					
					return new StringRepresentation("OK", MediaType.TEXT_HTML);
				} else {
					// A CN "My Driver/A" and timestamp "yyyy-MM-dd HH:mm:ss" give
					// "My_Driver_A-yyyy-MM-dd-HH-mm-ss"; spaces, slashes and backslashes become
					// underscores, and spaces and colons in the time become hyphens.
					String fileName = d.getCN().replaceAll(" ", "_").replaceAll("[/\\\\]", "_") + "-" + timeStamp.replaceAll(" ", "-").replaceAll(":", "-");
					DriverDoku c = new DriverDoku();
					String s1 = c.work(d, fileName);
					// DriverDoku reports failure by a result starting with "ERROR"; the handler
					// still answers "OK".
					if(s1.startsWith("ERROR")) {
						dao.createMessage(client, "Error Generating Documentation: " + s1, 5);
					} else {
						dao.createMessage(client,"#download/" + fileName+".xlsx#Documenation Generation:Completed Creating the Documentation. You can now Download the File..", 7);
					}
					
					ToolBox.getInstance().delJob(Thread
							.currentThread().getId());
					
					return new StringRepresentation("OK", MediaType.TEXT_HTML);
				}
			}
			catch (Exception e)
			{
				// An exception falls through to the generic parameter-error message below.
				if (ToolBox.COMPILE_WITH_DEBUG)
					e.printStackTrace();
			}
		}
		dao.createMessage(client, "Error Generating Documentation:There is a Problem with the Parameters given...", 5);
		ToolBox.getInstance().delJob(Thread
				.currentThread().getId());
		
		return new StringRepresentation("ERROR", MediaType.TEXT_HTML);
	}
	
	/**
	 * zipdir - Erstellt aus dem Verzeichnis download ein ZIP File im gleichen Verzeichnis
	 * @param dirname - UUID
	 */
	private void zipdir (String dirname)
	{
		String [] filenames = new File("download/" + dirname).list();
		byte[] buf = new byte[1024];
		try
		{
			String outFilename = "download/" + dirname +".zip";
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFilename));
			for (int i=0; i<filenames.length; i++)
			{
				FileInputStream in = new FileInputStream("download/" + dirname + "/" + filenames[i]);
				out.putNextEntry(new ZipEntry(filenames[i]));
				int len;
		        while((len = in.read(buf)) > 0)
		        {
		        	out.write(buf, 0, len);
		        }
		        out.closeEntry();
		        in.close();
			}
			out.close();
		}
		catch (IOException e)
		{
			if (ToolBox.COMPILE_WITH_DEBUG)
				e.printStackTrace();
		}
	}
	
	private void zipsource (String dirname, String zipname)
	{
		String [] filenames = new File(dirname).list();
		byte[] buf = new byte[1024];
		try
		{
			String outFilename = "download/" + zipname +".zip";
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFilename));
			for (int i=0; i<filenames.length; i++)
			{
				FileInputStream in = new FileInputStream(dirname + "/" + filenames[i]);
				out.putNextEntry(new ZipEntry(filenames[i]));
				int len;
		        while((len = in.read(buf)) > 0)
		        {
		        	out.write(buf, 0, len);
		        }
		        out.closeEntry();
		        in.close();
			}
			out.close();
		}
		catch (IOException e)
		{
			if (ToolBox.COMPILE_WITH_DEBUG)
				e.printStackTrace();
		}
	}
	
	 /**
	  * Recurses into subfolders, naming entries relative to rootDir so the top folder name leads
	  * each path. Names come from Paths.toString, so they use the platform separator. putNextEntry
	  * closes the previous entry, and an IOException stops the listing at the level where it
	  * occurs.
	  */
	 private void compressDirectory(String rootDir, String sourceDir, ZipOutputStream out) {
		   String dir = Paths.get(rootDir, sourceDir).toString();
		   try {
			for (File file : new File(dir).listFiles()) {
			      if (file.isDirectory()) {
			         compressDirectory(rootDir, Paths.get(sourceDir, file.getName()).toString(), out);
			      } else {
			         ZipEntry entry = new ZipEntry(Paths.get(sourceDir, file.getName()).toString());
			         out.putNextEntry(entry);
		
			         FileInputStream in = new FileInputStream(Paths.get(rootDir, sourceDir, file.getName()).toString());
			         IOUtils.copy(in, out);
			         IOUtils.closeQuietly(in);
			      }
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	 /**
	  * Canonical paths resolve ".." and links before comparing. The appended separator keeps a
	  * sibling such as "input2" from matching base "input", and the base folder itself does not
	  * count as inside.
	  */
	 private static boolean isInsideFolder(File base, File file) throws IOException
	 {
		 String basePath = base.getCanonicalPath() + File.separator;
		 return file.getCanonicalPath().startsWith(basePath);
	 }
	 
	 private void getFileList(File directory) 
		{
	        File[] files = directory.listFiles();

	        if( files != null && files.length > 0  ) {
	            for (File file : files) {
	                if (file.isFile()) {
	                    fileList.add(file.getAbsolutePath());
	                } else 
	                    getFileList(file);
	            }
	        }
	    }
	 
	/**
	 * Runs before each handler, resetting every request field to its default when its attribute is
	 * absent.
	 */
	@Override
	public void doInit()
	{
		Cookie cookie = this.getRequest().getCookies().getFirst("ToolboxClient");
		if (cookie != null)
		{
			client = cookie.getValue();
		}
		else
		{
			System.out.println("No Cookie!!! We are doomed !!!");
		}
				
		if (getRequest().getAttributes().containsKey("drivernr"))
		{
			// A non-numeric "drivernr" or "connnr" makes Integer.parseInt throw during
			// initialisation.
			iDriverNr = Integer.parseInt((String) getRequest().getAttributes().get("drivernr"));
		}
		else
		{
			iDriverNr = 0;
		}
		
		if (getRequest().getAttributes().containsKey("connnr"))
		{
			iConnNr = Integer.parseInt((String) getRequest().getAttributes().get("connnr"));
		}
		else
		{
			iConnNr = 0;
		}
		
		if (getRequest().getAttributes().containsKey("driverdn"))
		{
			try
			{
				// "cn%3DX%2Co%3DY" decodes to "cn=X,o=Y".
				sDriverDn = URLDecoder.decode((String)getRequest().getAttributes().get("driverdn"),"UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				if (ToolBox.COMPILE_WITH_DEBUG)
					e.printStackTrace();
				sDriverDn = "";
			}
		}
		else
		{
			sDriverDn = "";
		}
		
		if (getRequest().getAttributes().containsKey("operation"))
		{
			sOperation = (String)getRequest().getAttributes().get("operation");
		}
		else
		{
			sOperation = "default";
		}
		
		if (getRequest().getAttributes().containsKey("selected"))
		{
			selected = (String)getRequest().getAttributes().get("selected");
		}
		else
		{
			selected = null;
		}
		
	}
	
}

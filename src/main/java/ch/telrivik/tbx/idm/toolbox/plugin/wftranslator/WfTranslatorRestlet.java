package ch.telrivik.tbx.idm.toolbox.plugin.wftranslator;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;
import ch.telrivik.tbx.idm.toolbox.general.ServerResourceWithLog;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.data.Cookie;
import org.restlet.data.MediaType;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Options;
import org.restlet.resource.Put;

/**
 * REST resource that lists the translation templates and starts imports and exports in background
 * threads.
 */
public class WfTranslatorRestlet extends ServerResourceWithLog  {

	private String client = null;
	
	/**
	 * Liefert eine Liste der verfügbaren Templates
	 * @return
	 * @throws JSONException 
	 */
	@Options
	public Representation getTemplates() throws JSONException {
		// Keys and values are both file names, so the client receives a name-to-name map.
		JSONObject jo = new JSONObject();
		
		// Relative path, resolved against the working directory where onStart() extracted
		// default.xlsx.
		File directory = new File("templates/translate");
		File[] files = directory.listFiles();
		
		//wenn wir etwas gefunden haben liefern wir entsprechend die Daten
		if (files != null && files.length > 0) {
		  for (File file : files) {
			 if (file.isFile() && file.canRead()) {
			    jo.put(file.getName(), file.getName());
			 }
		  }
		  	    
		  // JSON text is sent with an HTML media type; with no readable files this gives "{}" as
		  // well.
		  return new StringRepresentation(jo.toString(), MediaType.TEXT_HTML);		  
		  
		} else {
		  return new StringRepresentation("{}", MediaType.TEXT_HTML);  
		}				
	}
	
	
	/**
	 * Wird ber PUT implementiert und startet je nach Operation den Import oder Export in einem eigenen Thread
	 * @param jsondata
	 * @throws JSONException
	 * @throws IOException
	 */
	@Put
	public void Translate(JsonRepresentation jsondata) throws JSONException, IOException {
		 // getString throws JSONException if "operation" is missing, so the request fails before
		 // any thread starts.
		 JSONObject jo = jsondata.getJsonObject();
		 
		 //Wir können auf die Funktionen Impot und Export umschalten
		 if (jo.getString("operation").equalsIgnoreCase("import")) {
			Runnable r = new TranslateImportThread(jo);
			// The request returns as soon as the thread starts; progress and results reach the
			// user only through dao messages.
			new Thread(r).start();
		 } else if (jo.getString("operation").equalsIgnoreCase("export")) {
			Runnable r = new TranslateExportThread(jo);
			new Thread(r).start();
		 } else {
			System.out.println("This Operations is too funny to execute!!");
		 }
	}
	
	/**
	 * Runs before each request; without the ToolboxClient cookie, client stays null and the jobs
	 * and messages are recorded under null.
	 */
	@Override
	public void doInit() {
		//Dateinamen für das Log
		this.sLogfile = "download/wftranslog.txt";
		//Wir hohlen uns das Cookie un ziehen uns den Client raus
		Cookie cookie = getRequest().getCookies().getFirst("ToolboxClient");
		if (cookie != null) {
			this.client = cookie.getValue();
		} else {
			System.out.println("No Cookie!!! We are doomed !!!");
		}
	}
	
	/**
	 * Inline Klasse für den Thread nur Zweck ist das Threading
	 *
	 */
	private class TranslateImportThread implements Runnable {
		
		JSONObject data = null;
				
		public TranslateImportThread(JSONObject data) {
			this.data = data;
		}
		
		/**
		 * Runs on its own thread, so the job is keyed by that thread id and removed again by
		 * delJob at the end.
		 */
		public void run() {
			//Wir registrieren den Job mit der ToolBoxClient ID beim ToolBoxClient
			ToolBox.getInstance().addJob(Thread.currentThread().getId(), "Translator", client);
		
			//Wir schreiben einen Fsrtschritt in die Messages wo der Prozess beginnt
			DataAccessObject dao = DataAccessObject.getInstance();
			dao.createMessage(client, "Started Translator Import:The import process has started. Please wait for it to finish.. This may take some time", 1);
			
			// Both the log and the client message carry e.getMessage(), which may be null.
			try {							
				// Neuer Translator		
				Translate t = new Translate();
				addLog(t.SaveTranslate(client, data));
		
				addLog("Finished Translator");
				dao.createMessage(client, "Finished Translator: Translator is finished. Check the Output", 6 );
				
			} catch (Exception e) {
				if (ToolBox.COMPILE_WITH_DEBUG) e.printStackTrace();
				
				addLog("Error Translator:There was an unknown Error");
				addLog(e.getMessage());
				
				dao.createMessage(client, "Error Translator: There was an unknown Error - " + e.getMessage(), 5 );
			}
			
			//JobEntferungen
			ToolBox.getInstance().delJob(Thread.currentThread().getId());
		}
	};
	
	/**
	 * Inline Klasse für den Thread nur Zweck ist das Threading
	 *
	 */
	private class TranslateExportThread implements Runnable {
		
		JSONObject data = null;
				
		public TranslateExportThread(JSONObject data) {
			this.data = data;
		}
		
		/**
		 * The export writes to a random UUID name, so concurrent exports do not overwrite each
		 * other's file.
		 */
		public void run() {
			//Wir registrieren den Job mit der ToolBoxClient ID beim ToolBoxClient
			ToolBox.getInstance().addJob(Thread.currentThread().getId(), "Translator", client);
		
			//Wir schreiben einen Fsrtschritt in die Messages wo der Prozess beginnt
			DataAccessObject dao = DataAccessObject.getInstance();
			dao.createMessage(client, "Started Translator Export:The export process has started. Please wait for it to finish.. This may take some time", 1);
			try {				
				//Eindeutiger Dateiname für die Exportdatei
				String outfile = UUID.randomUUID().toString();
				
				//Das komplett Translate welches wir mit dem Constructor aufrufen
				Translate t = new Translate();
				// LoadTranslate is handed outfile without an extension; the download link below
				// adds ".xlsx".
				addLog(t.LoadTranslate(client, data, outfile));
			
				addLog("Finished Translator");
				dao.createMessage(client, "Finished Translator: Translator is finished. Check the Output", 6 );
				
				//Der Download
				dao.createMessage(client, "#download/" + outfile + ".xlsx#Download Translator Exportfile: You can Download the File the Translator created now...", 7);				
						
			} catch (Exception e) {
				// When an error occurs, no download message is sent, but the job is still removed.
				if (ToolBox.COMPILE_WITH_DEBUG) e.printStackTrace();
				
				addLog("Error Translator:There was an unknown Error");
				addLog(e.getMessage());
				
				dao.createMessage(client, "Error Translator: There was an unknown Error - " + e.getMessage(), 5 );
			}
			
			//Jobentfernung
			ToolBox.getInstance().delJob(Thread.currentThread().getId());
		}
	};
}

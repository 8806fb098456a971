package ch.telrivik.tbx.idm.toolbox.plugin.wftranslator;

import ch.telrivik.tbx.idm.toolbox.MenuEntry;
import ch.telrivik.tbx.idm.toolbox.PluginImpl;
import ch.telrivik.tbx.idm.toolbox.Settings;
import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.general.ServerResourceExtract;
import ch.telrivik.tbx.idm.toolbox.license.License;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Toolbox plugin that registers the workflow translator routes, extracts its resources, builds its
 * menu entry and records the license state when it starts.
 */
public class WfTranslator extends PluginImpl {

	//Das Object welches die Toolbox repräsentiert um Zugriff auf alle Objekte zu haben
	private ToolBox oInstance;
	private Settings settings = new Settings();
	private Properties config;
	private static boolean isRunningAsTrial = false;
	
	/**
	* Den PluginStandart setzen
	* hier gibt man an wie das dann einträgt in der ToolBox
	* wie viele Tage ist die Testphase
	*/
	public WfTranslator() {
		// Not free and a 30-day trial, so checkLicense() goes to the license manager instead of
		// always marking the entry valid.
		bIsFree = false;
		iTrialPeriod = 30;
	}
	
	/**
	* Muss immer implementiert werden
	* hier kann man alles beim Start einsetzen
	* es wird immer die Link Voraussetzung geschaffen
	*/
	@Override
	public void onStart(Object Objekt) {
		//Das Objekt auf die ToolBox casten um in/mit der Objekt zu arbeiten
		oInstance = (ToolBox) Objekt;
		//URL zur Ausführung des Requests
		oInstance.getRouter().attach("/WFTranslateUpload", WfUploadRestlet.class);
		oInstance.getRouter().attach("/WFTranslate", WfTranslatorRestlet.class);
		
		ServerResourceExtract.Extract(WfTranslator.class, "resources/images/help.png");
		ServerResourceExtract.Extract(WfTranslator.class, "resources/images/error.png");
		ServerResourceExtract.Extract(WfTranslator.class, "resources/images/success.png");
		ServerResourceExtract.Extract(WfTranslator.class, "templates/translate/default.xlsx");
		ServerResourceExtract.Extract(WfTranslator.class, "resources/workflowtranslator_settings.yml");
		ServerResourceExtract.Extract(WfTranslator.class, "resources/wftranslator.js");	
		
	    // The settings file must be extracted first, because moduleID, title, url and img are all
	    // read from it.
	    config = settings.getSettings("resources/workflowtranslator_settings.yml");
		//get the moduleID for this plugin
		sPluginID = config.getProperty("moduleID");
		sName = config.getProperty("title");
		
		// The menu image name comes from the settings, so it can only be extracted after config is
		// loaded.
		ServerResourceExtract.Extract(WfTranslator.class, "resources/images/" + config.getProperty("img"));
		
		// The main page route only exists once config is loaded; onStop() detaches it with the
		// two restlets.
		oInstance.getRouter().attach("/" + config.getProperty("url"), MainResource.class);
	
		oMenuEntry = new MenuEntry();
		// checkLicense() runs after every menu entry field is set, and before the entry is added
		// to the menu.
		oMenuEntry.setlValidTill(11L);
		oMenuEntry.setModuleID(sPluginID);
		oMenuEntry.setTitle(sName);
		oMenuEntry.setUrl(config.getProperty("url"));
		oMenuEntry.setImage(config.getProperty("img"));
		oMenuEntry.setShortDesc(config.getProperty("shortDesc"));
		oMenuEntry.setLongDesc(config.getProperty("longDesc"));		
		oMenuEntry.setsKeyCrypt(config.getProperty("keyCrypt"));
			
		//Denn wird der MenuEntry die Startparameter geŽndert hat, so muss berprŸft werden ob die Lizenz erreur ist oder nicht
		//das muss immer zum Schluss gemacht werden.
		this.checkLicense();
		
		//Hinzufgen des Menueintrags
		oInstance.getMenu().AddEntry(oMenuEntry);	
		
		//isRunningAsTrial setzen (Test/ProduktivLizenz)
		isRunningAsTrial  = this.isTrial();
	}
	
	/**
	 * Should return if WfTranslator is running as trial or not
	 * @return boolean
	 */
	public static boolean isRunningAsTrial()
	{
		// Static and set once per onStart(), so it stays false until the plugin has started, and a
		// later start overwrites it.
		return isRunningAsTrial;		
	}
	
	/**
	* Muss unbedingt implementiert werden
	* Routen nach release wieder löschen
	* MenuEntry löschen
	* und alles was man beim Start mit gemacht hat wieder rückgängig machen
	*/
	@Override
	public void onStop() {
		//Routen wieder entfernen
		oInstance.getRouter().detach(WfTranslatorRestlet.class);
		oInstance.getRouter().detach(WfUploadRestlet.class);
		oInstance.getRouter().detach(MainResource.class);
		oInstance.getMenu().DelEntry(sPluginID);
	}
	
	/**
	* Diese Methode wird Ÿberschrieben und berprŸft ob diese Modul Valid ist oder nicht.
	*/
	@Override
	public boolean checkLicense() {		
			
		// Starts as invalid so that every failed lookup, missing license or unparsable date leaves
		// the entry invalid.
		oMenuEntry.setValid(false);
		
		//Wenn dieses Modul kostenlos ist ist es immer Valid
		if (bIsFree) {
			oMenuEntry.setValid(true);		
		} 
		else {	
			// Any exception from the license lookup is swallowed, so the module simply stays
			// invalid.
			try {
				//Wir holen den license Manager und Ÿberprufen nach ob die Lizenz erreicht worden ist.
				License oLicense = oInstance.getLicenseManager().getLicense(sPluginID);
				if (oLicense != null) {
					// Expected as yyyyMMdd; for example 20991231 parses to midnight at the start
					// of that day.
					String sValidTo = oLicense.sValidTo;
					
					//Das Datum richtig formatieren um spŠter einen Datumsvergleich machen zu kšnnen
					DateFormat df = new SimpleDateFormat("yyyyMMdd");
					
					//Wenn das Parsen vom Datum sauber lšuft
					try {
						//das Datum aus dem String holen
						Date oDate = df.parse(sValidTo);
						//Das Datum des heutigen Tages
						Date oToday = new Date();
						
						//Wenn das letzte Valid Datum nach dem heutigen liegt dann ist es Valid
						if (oDate.after(oToday)) {
							// The date is strictly after the current moment, so a license loses
							// validity at the start of its sValidTo day.
							oMenuEntry.setValid(true);				
						}
					//Wenn eine Exception passiert bleibt valid auf falsch, im Debug-Modus wird der Fehler ausgegeben
					} catch (ParseException e) {
						if (ToolBox.COMPILE_WITH_DEBUG) e.printStackTrace();
					}						
				}
			} catch (Exception e) {}
		}
				
		//Wir liefer das valid vom MenuEntry retour
		return (oMenuEntry.isValid());
	}	
	
	/**
	 * Returns false whenever the license is missing (the null dereference is caught) or the lookup
	 * fails.
	 */
	@Override
	public boolean isTrial() {
		boolean bIsTrial = false;
		try {
			License oLicense = oInstance.getLicenseManager().getLicense(sPluginID);
			bIsTrial = oLicense.bTrial;
		} catch (Exception e) {	}
		
		return bIsTrial;
	}

}

/*
 * Builds the driver documentation page from the bundled resources/driverdocu.html, keeping the
 * previous sModuleResource when buildHtml returns null, and records the resource path and class.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.driverdocu;

import ch.telrivik.tbx.idm.toolbox.general.ServerResourceImpl;

public class MainResource extends ServerResourceImpl
{
	
	public MainResource()
	{
		// Erstellt die Seite für die Ansicht für den User
		String result = buildHtml("resources/driverdocu.html", "driverdocu.html", MainResource.class.getClassLoader().getResourceAsStream("resources/driverdocu.html"));
		if (result != null)
			sModuleResource = result;

		sResource = "resources/driverdocu.html"; 
		instance = MainResource.class;
	}

	

}

/*
 * Keeps menu entries keyed by module ID in insertion order and renders them in one of two forms: a
 * string of HTML radio buttons with a fixed Home button in front, or a list of JSON objects. Both
 * renderers walk the same map in the same order and start numbering at 2. As a result, an entry's
 * "id" in the JSON form matches the number in its radio button's id in the HTML form.
 */
package ch.telrivik.tbx.idm.toolbox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class Menu
{
	/**
	 * Module ID to entry. LinkedHashMap keeps the order in which IDs were first added, and both
	 * renderers follow that order.
	 */
	LinkedHashMap<String,MenuEntry> oaMenuEntry;

	public Menu()
	{
		oaMenuEntry = new LinkedHashMap<String,MenuEntry>();
	}

	/**
	 *
	 * @return the complete menu as a string
	 */
	public String getMenu()
	{
		final StringBuilder sbMenu = new StringBuilder();
		// Home always takes radio1, which is why the counter for the other entries starts at 2.
		sbMenu.append("<input type=\"radio\" id=\"radio1\" name=\"radio\" value=\"index.html\" onChange=\"linkselect(this.value)\"/><label for=\"radio1\">Home</label>");
		int iMenuCounter = 2;
		for (Map.Entry<String, MenuEntry> oMenuEntry : this.oaMenuEntry.entrySet())
		{
			sbMenu.append(CreateEntry(iMenuCounter, oMenuEntry.getValue().getUrl(), oMenuEntry.getValue().getTitle(), oMenuEntry.getValue().isValid()));
			iMenuCounter++;
		}
		return sbMenu.toString();
		}

	/**
	 *
	 * @return the complete menu as a list of JSON-Objects
	 */
	public ArrayList<JSONObject> getJsonMenu()
	{
		final ArrayList<JSONObject> joMenu = new ArrayList<JSONObject>();
		int iMenuCounter = 2;
		for (Map.Entry<String, MenuEntry> oMenuEntry : this.oaMenuEntry.entrySet())
		{
			// The same numbering as getMenu is used even though no Home object is added here, so
			// the first entry gets id 2.
			joMenu.add(CreateJsonEntry(oMenuEntry.getKey(),iMenuCounter, oMenuEntry.getValue().getUrl(),oMenuEntry.getValue().getImage(),oMenuEntry.getValue().getShortDescr(),oMenuEntry.getValue().getLongDesc(),oMenuEntry.getValue().getTitle(), oMenuEntry.getValue().isValid()));
			iMenuCounter++;
		}
		return joMenu;
	}

	/**
	 * Adds a new page to the menu
	 *
	 * @param oMenuEntry - the MenuEntry
	 */
	public void AddEntry(MenuEntry oMenuEntry)
	{
		// Adding an entry whose module ID is already present replaces the old entry but keeps its
		// original position in the menu.
		oaMenuEntry.put(oMenuEntry.getModuleID(),oMenuEntry);
	}

	/**
	 * Remove an entry from the objects menu
	 *
	 * @param sPluginID - the plug-in id
	 */
	public void DelEntry(String sPluginID)
	{
		oaMenuEntry.remove(sPluginID);
	}

	/**
	 *
	 * @return the complete menu as a map of module id to menu entry
	 */
	public LinkedHashMap<String,MenuEntry> getCompleteMenu()
	{
		// Returns the map itself, so changes made by the caller change this menu.
		return this.oaMenuEntry;
	}

	private String CreateEntry(final int x,final String url, final String label, final boolean bIsValid)
	{
		if (bIsValid)
	{
			return "<input type=\"radio\" id=\"radio" + x + "\" name=\"radio\" value=\""+url+"\" onChange=\"linkselect(this.value)\"/><label for=\"radio" + x + "\">"+label+"</label>";
		}
		// Entries that are not valid still show their label, but the radio button is disabled, its
		// value is "notlicenced" and it has no onChange handler.
		return "<input type=\"radio\" id=\"radio" + x+"\" name=\"radio\" value=\"notlicenced\"  disabled=\"disabled\"/><label for=\"radio" + x + "\">"+label+"</label>";
	}

	private JSONObject CreateJsonEntry(final String key,final int x,final String url,final String img, final String shortDesc, final String longDesc, final String label, final boolean bIsValid)
	{
		final JSONObject jo = new JSONObject();
		jo.put("module", key);
		jo.put("id",x);
		jo.put("url",url);
		jo.put("image",img);
		jo.put("shortDesc",shortDesc);
		jo.put("longDesc",longDesc);
		jo.put("title",label);
		jo.put("isValid", bIsValid);
		return jo;
	}

}

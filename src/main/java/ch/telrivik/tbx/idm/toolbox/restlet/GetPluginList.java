package ch.telrivik.tbx.idm.toolbox.restlet;

import ch.telrivik.tbx.idm.toolbox.Plugin;
import ch.telrivik.tbx.idm.toolbox.ToolBox;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

/**
 * Return the list of all plugins of the toolbox.
 *
 */
public class GetPluginList extends ServerResource {

	@Override
	public void doInit() {
	}

	/**
	 * Get the complete plugin list
	 *
	 * @return list of all plugins
	 */
	@Get
	public Representation getPluginList() {
		try {
			/* Get the plugin list */
			final ArrayList<Plugin> oaPlugin = ToolBox.getInstance().getPlugins();
			/* creating and returning the json object */
			final JSONArray ja = new JSONArray();
			// One entry per plugin, with its id, name and free flag, in the order getPlugins
			// returns them.
			for (final Plugin p : oaPlugin) {
				final JSONObject jo = new JSONObject();
				jo.put("id", p.getID());
				jo.put("name", p.getName());
				jo.put("free", p.isFree());
				ja.put(jo);
			}
			return new StringRepresentation(ja.toString(), MediaType.TEXT_HTML);
		} catch (final Exception e) {
			if (ToolBox.COMPILE_WITH_DEBUG) {
				e.printStackTrace();
			}
			// Failure returns an empty object, while success returns an array.
			return new StringRepresentation("{}", MediaType.TEXT_HTML);
		}
	}
}

package ch.telrivik.tbx.idm.toolbox.plugin.accepts;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tag names with their values (or questions), in the order they were read.
 */
public class AcceptData {

	/**
	 * Keeps insertion order; a repeated tag keeps its first position but takes the newer value.
	 */
	private final Map<String, String> data = new LinkedHashMap<String, String>();

	public Map<String, String> getData() {
		return data;
	}
}

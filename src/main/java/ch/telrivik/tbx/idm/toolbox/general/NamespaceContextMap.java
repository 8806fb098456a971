/*
 * Resolves XPath namespace prefixes from one fixed map that holds only the two prefixes XML
 * reserves, xml and xmlns, filled in the constructor; lookups in both directions read that map.
 */
package ch.telrivik.tbx.idm.toolbox.general;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * Namespace context for XPath that knows the prefixes bound by XML itself (xml, xmlns), so an
 * expression can use @xml:lang.
 */
public class NamespaceContextMap implements NamespaceContext {

	private final Map<String, String> prefixes = new HashMap<String, String>();

	public NamespaceContextMap() {
		prefixes.put(XMLConstants.XML_NS_PREFIX, XMLConstants.XML_NS_URI);
		prefixes.put(XMLConstants.XMLNS_ATTRIBUTE, XMLConstants.XMLNS_ATTRIBUTE_NS_URI);
	}

	@Override
	public String getNamespaceURI(String prefix) {
		// A null prefix is refused; an unknown prefix yields the empty NULL_NS_URI rather than
		// null.
		if (prefix == null) {
			throw new IllegalArgumentException("prefix is null");
		}
		String uri = prefixes.get(prefix);
		return uri == null ? XMLConstants.NULL_NS_URI : uri;
	}

	@Override
	public String getPrefix(String namespaceURI) {
		// Takes the first match from getPrefixes, or null when no prefix is bound to the URI.
		Iterator<String> it = getPrefixes(namespaceURI);
		return it.hasNext() ? it.next() : null;
	}

	@Override
	public Iterator<String> getPrefixes(String namespaceURI) {
		List<String> result = new ArrayList<String>();
		for (Map.Entry<String, String> e : prefixes.entrySet()) {
			// Because equals is called on the stored value, a null URI matches nothing and gives
			// an empty iterator instead of an exception.
			if (e.getValue().equals(namespaceURI)) {
				result.add(e.getKey());
			}
		}
		return result.iterator();
	}
}

package ch.telrivik.tbx.idm.toolbox.plugin.driverdocu.gendocu.workflow;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * DALEntiry
 *
 * This class represents a DAL Entity and generates the data in an Array.
 */
public class DALEntity
{
	/**
	 * The private use parser Responsible to parse the XML.
	 */
	private DOMParser parser = null;
	/**
	 * The private use Document Responsible for save the Parsed XML.
	 */
	private Document doc;
	/**
	 * The public use Properties Map for reading. Responsible for save the
	 * Attributes from Entity.
	 */
	private Map<String,String> entityproperties = new HashMap<String, String>();
	/**
	 * The public use two Dimensional String Array for reading. Responsible for
	 * save the Attributes from Entity.
	 */
	public String[][] entitypropertiesobject = new String[3][4];
	/**
	 * The public use two Dimensional String Array for reading. Responsible for
	 * save the objectclasses Object.
	 */
	public String[][] objectclasses = null;
	/**
	 * The public use two Dimensional String Array for reading. Responsible for
	 * save the Attributes Object.
	 */
	public String[][] attributes = null;

	/**
	 * The public use String Array for options. Responsible for save the
	 * Options Legend.
	 */
	public String[][] docuoptions =
	{
			{ "Options:", "", "", "", "" },
			{ "1 editable", "2 enabled", "3 hideable", "4 multivalue", "5 protected" },
			{ "6 readable", "7 required", "8 searchable", "9 viewable", "" }
	};
	/**
	 * The public use two Dimensional String Array for reading. Responsible for
	 * create the Header Title for the Workbook. String[3] 0 -> title string[3]
	 * 1 -> ressource string[3] 2 -> sheetlink
	 */
	public String[] title = new String[3];
	/**
	 * The public use String EntityName. Responsible for save the actual Entity
	 * Name.
	 */
	public String EntityName = "";

	/**
	 * The default Constructor DALEntity.
	 *
	 * @param document
	 *            Document to Parse as String
	 */
	public DALEntity(String document)
	{
		try
		{
			// The parser is loaded by name and cast, so a missing or different Xerces class lands
			// in the catch below and leaves doc null.
			parser = (DOMParser) Class.forName("org.apache.xerces.parsers.DOMParser").newInstance();
			// external entities and DTDs are not resolved
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.parse(new InputSource(new StringReader(document)));
			doc = parser.getDocument();
		}
		catch (Exception e)
		{
			// Parse failures are only logged; the getters below still run and dereference doc, so
			// a null document fails there with an exception that the caller must catch.
			e.printStackTrace();
			System.err.println("error: Unable to parse the Document");

		}
		// Order matters only in that each getter fills its own field; getTitle also sets
		// EntityName, which nothing earlier reads.
		this.getEntityProperties();
		this.getObjectClasses();
		this.getAttributes();
		this.getTitle();
	}

	/**
	 * Method for getting a Title Array for Excel Workbook.
	 */
	private void getTitle()
	{
		NodeList elements;
		String entname = "";
		// Every entity element is visited and entname is overwritten each time, so with several
		// entities the last one wins, and a failure in the last one resets the name to empty.
		elements = doc.getElementsByTagName("entity");
		if (elements != null)
		{
			for (int j = 0; j < elements.getLength(); j++)
			{
				final Element element = (Element) elements.item(j);
				try
				{
					// getElementsByTagName finds all descendants, so the parent check keeps only
					// display elements placed directly under the entity and skips those of
					// attributes or classes.
					NodeList ldapnode = element.getElementsByTagName("display");
					for (int i = 0; i < ldapnode.getLength(); i++)
					{
						final Element ldapele = (Element) ldapnode.item(i);
						if (ldapele.getParentNode().getNodeName().equalsIgnoreCase("entity") && ldapele.getAttribute("xml:lang").equalsIgnoreCase("en"))
							entname = ldapele.getTextContent().trim();
					}
					// The German pass runs after the English one, so a German display name wins
					// over an English one; with neither, the name stays empty.
					for (int i = 0; i < ldapnode.getLength(); i++)
					{
						final Element ldapele = (Element) ldapnode.item(i);
						if (ldapele.getParentNode().getNodeName().equalsIgnoreCase("entity") && ldapele.getAttribute("xml:lang").equalsIgnoreCase("de"))
							entname = ldapele.getTextContent().trim();
					}
				}
				catch (Exception e)
				{
					entname = "";
				}
			}
		}
		this.EntityName = entname;
		title[0] = "Entity: " + entname;
		Date dt = new Date();
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		// Row 1 of the title combines the formatted time, the SERVERNAME setting and the tool
		// version, e.g. "05/03/2021 14:07 - ToolBox - srv1 4.2".
		title[1] = df.format(dt) + " - ToolBox - " + DataAccessObject.getInstance().getSetting("SERVERNAME") + " " + ToolBox.VERSION;
		title[2] = " >> Index";
	}

	/**
	 * Method for getting a two Dimensional Attribute Array for Excel Workbook.
	 */
	private void getAttributes()
	{
		NamedNodeMap attrs;
		NodeList elements;
		elements = doc.getElementsByTagName("attribute");
		if (elements != null)
		{
			// Two header rows come first, so attribute j goes to row 2 + j; the array has one
			// spare row that stays null. With 5 attributes the array has 8 rows.
			attributes = new String[elements.getLength() + 3][7];
			for (int j = 0; j < elements.getLength(); j++)
			{
				final Element element = (Element) elements.item(j);
				attrs = element.getAttributes();
				// Each column is preset to "" so that a missing child element, whose item(0)
				// returns null and throws in the try, leaves an empty cell instead of null.
				attributes[2 + j][0] = "";
				try
				{
					NodeList ldapnode = element.getElementsByTagName("key");
					final Element ldapele = (Element) ldapnode.item(0);
					attributes[2 + j][0] = ldapele.getTextContent();
				}
				catch (Exception e)
				{}
				attributes[2 + j][1] = "";
				try
				{
					NodeList ldapnode = element.getElementsByTagName("ldap-name");
					final Element ldapele = (Element) ldapnode.item(0);
					attributes[2 + j][1] = ldapele.getTextContent();
				}
				catch (Exception e)
				{}
				try
				{
					// Unlike the other columns, NDS is not preset, so an attribute without
					// nds-name leaves null in column 2.
					NodeList ldapnode = element.getElementsByTagName("nds-name");
					final Element ldapele = (Element) ldapnode.item(0);
					attributes[2 + j][2] = ldapele.getTextContent();
				}
				catch (Exception e)
				{}
				attributes[2 + j][3] = "";
				try
				{
					// Same lookup as the title: English first, then German overrides; there is no
					// parent check here, so nested display elements also count.
					NodeList ldapnode = element.getElementsByTagName("display");
					for (int i = 0; i < ldapnode.getLength(); i++)
					{
						final Element ldapele = (Element) ldapnode.item(i);
						if (ldapele.getAttribute("xml:lang").equalsIgnoreCase("en"))
							attributes[2 + j][3] = ldapele.getTextContent().trim();
					}
					for (int i = 0; i < ldapnode.getLength(); i++)
					{
						final Element ldapele = (Element) ldapnode.item(i);
						if (ldapele.getAttribute("xml:lang").equalsIgnoreCase("de"))
							attributes[2 + j][3] = ldapele.getTextContent().trim();
					}
				}
				catch (Exception e)
				{}
				attributes[2 + j][4] = "";
				try
				{
					NodeList ldapnode = element.getElementsByTagName("aux-class");
					final Element ldapele = (Element) ldapnode.item(0);
					attributes[2 + j][4] = ldapele.getTextContent();
				}
				catch (Exception e)
				{}
				attributes[2 + j][5] = "";
				try
				{
					NodeList ldapnode = element.getElementsByTagName("type");
					final Element ldapele = (Element) ldapnode.item(0);
					attributes[2 + j][5] = ldapele.getTextContent();
				}
				catch (Exception e)
				{}
				// Each of the nine flags takes two characters, its number and a space when true,
				// or two spaces otherwise, so the columns line up; e.g. editable and required give
				// "1           7     ".
				StringBuffer sb = new StringBuffer();
				sb.append("");
				try
				{
					if (attrs.getNamedItem("editable").getNodeValue().equalsIgnoreCase("true"))
						sb.append("1 ");
					else
						sb.append("  ");
				}
				catch (Exception e)
				{
					sb.append("  ");
				}
				try
				{
					if (attrs.getNamedItem("enabled").getNodeValue().equalsIgnoreCase("true"))
						sb.append("2 ");
					else
						sb.append("  ");
				}
				catch (Exception e)
				{
					sb.append("  ");
				}
				try
				{
					if (attrs.getNamedItem("hideable").getNodeValue().equalsIgnoreCase("true"))
						sb.append("3 ");
					else
						sb.append("  ");
				}
				catch (Exception e)
				{
					sb.append("  ");
				}
				try
				{
					if (attrs.getNamedItem("multivalue").getNodeValue().equalsIgnoreCase("true"))
						sb.append("4 ");
					else
						sb.append("  ");
				}
				catch (Exception e)
				{
					sb.append("  ");
				}
				try
				{
					if (attrs.getNamedItem("protected").getNodeValue().equalsIgnoreCase("true"))
						sb.append("5 ");
					else
						sb.append("  ");
				}
				catch (Exception e)
				{
					sb.append("  ");
				}
				try
				{
					if (attrs.getNamedItem("readable").getNodeValue().equalsIgnoreCase("true"))
						sb.append("6 ");
					else
						sb.append("  ");
				}
				catch (Exception e)
				{
					sb.append("  ");
				}
				try
				{
					if (attrs.getNamedItem("required").getNodeValue().equalsIgnoreCase("true"))
						sb.append("7 ");
					else
						sb.append("  ");
				}
				catch (Exception e)
				{
					sb.append("  ");
				}
				try
				{
					if (attrs.getNamedItem("searchable").getNodeValue().equalsIgnoreCase("true"))
						sb.append("8 ");
					else
						sb.append("  ");
				}
				catch (Exception e)
				{
					sb.append("  ");
				}
				try
				{
					if (attrs.getNamedItem("viewable").getNodeValue().equalsIgnoreCase("true"))
						sb.append("9 ");
					else
						sb.append("  ");
				}
				catch (Exception e)
				{
					sb.append("  ");
				}
				attributes[2 + j][6] = sb.toString();
			}
		}
		// Header rows are written even when there are no attributes, which needs at least the
		// three rows created above.
		attributes[0][0] = "Attributes:";
		attributes[0][1] = "";
		attributes[0][2] = "";
		attributes[0][3] = "";
		attributes[0][4] = "";
		attributes[0][5] = "";
		attributes[0][6] = "";
		attributes[1][0] = "KEY";
		attributes[1][1] = "LDAP";
		attributes[1][2] = "NDS";
		attributes[1][3] = "Display";
		attributes[1][4] = "Class";
		attributes[1][5] = "Type";
		attributes[1][6] = "Options";
	}

	/**
	 * Method for getting a two Dimensional Properties Array for Excel
	 * Workbook.
	 */
	private void getEntityProperties()
	{
		NamedNodeMap attributes;
		NodeList elements;
		int attributeCount;
		// Resets all 12 cells of the 3x4 array to "" so unused cells are never null.
		for (int i = 0; i < 12; i++)
		{
			entitypropertiesobject[i / 4][i % 4] = "";
		}
		entitypropertiesobject[0][0] = "Entity Properties:";
		elements = doc.getElementsByTagName("entity");
		if (elements != null)
		{
			// Only the first entity element is read; without any entity, item(0) returns null and
			// getAttributes throws.
			final Element element = (Element) elements.item(0);
			attributes = element.getAttributes();
			if (attributes != null)
			{
				attributeCount = attributes.getLength();
				for (int i = 0; i < attributeCount; i++)
				{
					final Attr attribute = (Attr) attributes.item(i);
					entityproperties.put(attribute.getNodeName(), normalize(attribute.getNodeValue()));
				}
			}
		}
		// Properties fill from cell 4, i.e. row 1, column 0, four per row, in HashMap order. More
		// than 8 properties get further rows of four.
		if (entityproperties.size() > 8)
		{
			entitypropertiesobject = Arrays.copyOf(entitypropertiesobject, 1 + (entityproperties.size() + 3) / 4);
			for (int r = 3; r < entitypropertiesobject.length; r++)
			{
				entitypropertiesobject[r] = new String[] { "", "", "", "" };
			}
		}
		int filler = 4;
		for (String t : entityproperties.keySet())
		{
			entitypropertiesobject[filler / 4][filler % 4] = t + ": " + entityproperties.get(t);
			filler++;
		}
	}

	/**
	 * Method for getting a two Dimensional Objectclass Array for Excel
	 * Workbook.
	 */
	private void getObjectClasses()
	{
		NodeList elements;
		elements = doc.getElementsByTagName("object-class");
		if (elements != null)
		{
			// Layout as in getAttributes: two header rows, then one row per object class starting
			// at row 2, plus one spare row.
			objectclasses = new String[elements.getLength() + 3][6];
			for (int j = 0; j < elements.getLength(); j++)
			{
				final Element element = (Element) elements.item(j);
				NamedNodeMap attributes = element.getAttributes();
				objectclasses[2 + j][0] = "";
				try
				{
					NodeList ldapnode = element.getElementsByTagName("ldap-name");
					final Element ldapele = (Element) ldapnode.item(0);
					objectclasses[2 + j][0] = ldapele.getTextContent();
				}
				catch (Exception e)
				{
					objectclasses[2 + j][0] = "";
				}
				objectclasses[2 + j][1] = "";
				try
				{
					NodeList ndsnode = element.getElementsByTagName("nds-name");
					final Element ndsele = (Element) ndsnode.item(0);
					objectclasses[2 + j][1] = ndsele.getTextContent();
				}
				catch (Exception e)
				{
					objectclasses[2 + j][1] = "";
				}
				objectclasses[2 + j][2] = "";
				objectclasses[2 + j][3] = "";
				objectclasses[2 + j][4] = "";
				objectclasses[2 + j][5] = "";
				// Missing XML attributes make getNamedItem return null; the empty catch keeps the
				// preset "".
				try
				{
					objectclasses[2 + j][2] = attributes.getNamedItem("add-always").getNodeValue();
				}
				catch (Exception e)
				{}
				try
				{
					objectclasses[2 + j][3] = attributes.getNamedItem("auxiliary").getNodeValue();
				}
				catch (Exception e)
				{}
				try
				{
					objectclasses[2 + j][4] = attributes.getNamedItem("protected").getNodeValue();
				}
				catch (Exception e)
				{}
				try
				{
					objectclasses[2 + j][5] = attributes.getNamedItem("search").getNodeValue();
				}
				catch (Exception e)
				{}
			}
		}
		objectclasses[0][0] = "Object Classes:";
		objectclasses[0][1] = "";
		objectclasses[0][2] = "";
		objectclasses[0][3] = "";
		objectclasses[0][4] = "";
		objectclasses[0][5] = "";
		objectclasses[1][0] = "LDAP";
		objectclasses[1][1] = "NDS";
		objectclasses[1][2] = "Add";
		objectclasses[1][3] = "Aux";
		objectclasses[1][4] = "Protect";
		objectclasses[1][5] = "Search";
	}

	/**
	 * Returns a sanitized version of the specified string.
	 * <ul>
	 * <li>Carriage Return and New Line are translated to XML numered
	 * entities <code>&amp;#00</code>.
	 * <li>The characters &lt;, &gt;, &amp; and &quot; are escaped as XML
	 * entities.
	 * </ul>
	 *
	 * @param s
	 *            The string to normalize.
	 */
	protected static String normalize(String s)
	{
		// Null input is treated as empty and yields "".
		StringBuffer str = new StringBuffer();
		int len = (s != null) ? s.length() : 0;
		for (int i = 0; i < len; i++)
		{
			char ch1 = s.charAt(i);
			switch (ch1)
			{
				case '<':
				{
					str.append("&lt;");
					break;
				}
				case '>':
				{
					str.append("&gt;");
					break;
				}
				case '&':
				{
					str.append("&amp;");
					break;
				}
				case '"':
				{
					str.append("&quot;");
					break;
				}
				// Line breaks become numeric entities so values stay on one line, e.g. '\n' gives
				// "&#10;".
				case '\r':
				case '\n':
				{
					str.append("&#");
					str.append(Integer.toString(ch1));
					str.append(';');
					break;
				}
				default:
					str.append(ch1);
			}
		}
		return str.toString();
	}
}

package ch.telrivik.tbx.idm.toolbox.plugin.driverdocu.gendocu.workflow;

import ch.telrivik.tbx.idm.toolbox.database.JDODriver;
import ch.telrivik.tbx.idm.toolbox.database.jdoLDAPEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * 
 * This class represents the workflow.
 */
public class WorkflowDoku
{

	/**
	 * ArrayList for save the Workflow Attributes to Parse.
	 */
	private static ArrayList<Properties> wfs = null;

	/**
	 * ArrayList for save the DAL Entity Attributes to Parse.
	 */
	private static ArrayList<Properties> ent = null;

	/**
	 * String Array for identifying the Workflow Attributes.
	 */
	public static String[] attrIDs =
	{
			"cn",
			"srvprvCategoryKey",
			"srvprvFlowStrategy",
			"srvprvGrant",
			"srvprvLocalizedDescrs",
			"srvprvLocalizedNames",
			"srvprvRevoke",
			"srvprvStatus",
			"description",
			"srvprvProcessXML",
			"srvprvRequestXML",
			"XmlData"
	};

	/**
	 * String Array for identifying the DAL Entity Attributes.
	 */
	public static String[] entIDs =
	{
			"cn",
			"srvprvEntityType",
			"description",
			"XmlData"
	};

	/**
	 * Main Method. Init the Parser to make it output XLS Files.
	 * 
	 * @param jdo
	 *            JDODriver containing Drivers
	 * @param driverobjid
	 *            String for output to the correct Directory.
	 */
	public boolean work(JDODriver jdo, String driverobjid)
	{
		wfs = new ArrayList<Properties>();
		ent = new ArrayList<Properties>();
		// mkdir creates only the last level, so the download directory must already exist.
		File f = new File("download/" + driverobjid);
		if (!f.exists())
		{
			f.mkdir();
		}
		for (jdoLDAPEntry le : jdo.getEntries())
		{
			// Entries with the srvprvRequest class are workflows; each gets a Properties holding
			// the first value of each listed attribute.
			if (le.getObjectClasses().contains("srvprvRequest"))
			{
				Properties awf = new Properties();
				for (String attr : attrIDs)
				{
					try
					{
						// Attributes that are absent throw here; they are reported
						// and left out, so getProperty later returns null for them.
						awf.setProperty(attr, le.getAttr(attr).get(0));
					}
					catch (Exception e)
					{
						System.out.println("Missing " + attr);
					}
				}
				wfs.add(awf);
			}
		}
		// Each workflow is documented on its own, writing into the same directory as the entity
		// workbook.
		for (Properties p : wfs)
		{
			System.out.println(WorkflowParser.ParseWorkflow(p, "download/" + driverobjid + "/"));
		}
		for (jdoLDAPEntry le : jdo.getEntries())
		{
			// Entries with the srvprvEntity class are collected and written together into one
			// workbook.
			if (le.getObjectClasses().contains("srvprvEntity"))
			{
				Properties aent = new Properties();
				for (String attr : entIDs)
				{
					try
					{
						aent.setProperty(attr, le.getAttr(attr).get(0));
					}
					catch (Exception e)
					{
						System.out.println("Missing " + attr);
					}
				}
				ent.add(aent);
			}
		}
		DALParser.ParseDAL(ent, "download/" + driverobjid + "/");
		return true;
	}

}

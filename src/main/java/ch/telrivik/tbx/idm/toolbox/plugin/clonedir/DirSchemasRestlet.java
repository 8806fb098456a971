/*
 * Serves a POST request carrying "srcdir" and "destdir" ids by looking up the stored connection
 * for each, opening an LDAP DAO for those of type "LDAP", and returning both servers' schemas as
 * JSON under "src" and "dest". doInit runs first, during Restlet initialisation, and sets the log
 * file and the client id from the cookie. convertSchemasToJson handles setup, connection and error
 * reporting, and parseSchema turns one server's schema into three maps: attributes, classes and
 * syntax.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.clonedir;

import ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO;
import ch.telrivik.tbx.idm.toolbox.connections.LdapDAO;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;
import ch.telrivik.tbx.idm.toolbox.database.JDOConnection;
import ch.telrivik.tbx.idm.toolbox.database.Obj;
import ch.telrivik.tbx.idm.toolbox.general.ServerResourceWithLog;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.novell.ldap.LDAPAttributeSchema;
import com.novell.ldap.LDAPObjectClassSchema;
import com.novell.ldap.LDAPSchema;
import com.novell.ldap.LDAPSyntaxSchema;

import java.util.Enumeration;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.restlet.data.Cookie;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Post;

/**
 * Read the Schemas of Src and Dest and send them back to HTML
 */
public class DirSchemasRestlet extends ServerResourceWithLog {
	/**
	 * Set from the ToolboxClient cookie in doInit; stays null when the request has no such cookie.
	 */
	String client = null;

	@SuppressWarnings({ "unchecked" })
	@Post
	public Representation getDirSchemas(JsonRepresentation jsondata) {
		JSONObject jo = jsondata.getJsonObject();
		JSONObject result = convertSchemasToJson(jo);
		return new JsonRepresentation(result);
	}

	/**
	 * Returns an object with "src" and "dest" keys. On a settings failure both keys share one
	 * error object. On a connection failure only the side that failed gets an error, and a failed
	 * source leaves "dest" out entirely.
	 */
	private JSONObject convertSchemasToJson(JSONObject jo)  {
		DataAccessObject dao = DataAccessObject.getInstance();
		JSONObject result = new JSONObject();
		String srcType = null;
		String destType = null;
		InterfaceDAO src = null;
		InterfaceDAO dest = null;
		JSONObject jsonSchemaSrc = null;
		JSONObject jsonSchemaDest = null;
		try {
			// The type is read by wrapping the stored object in an org.json JSONObject, which
			// builds it from the bean's getters. Only "LDAP" creates a DAO; any other type leaves
			// it null, which is later reported as a connection problem.
			srcType = new JSONObject((Obj)dao.getObject(Integer.parseInt(jo.getString("srcdir")))).getString("type");
			if (srcType.equals("LDAP")) src = new LdapDAO((JDOConnection)dao.getObject(Integer.parseInt(jo.getString("srcdir"))));
			destType = new JSONObject((Obj)dao.getObject(Integer.parseInt(jo.getString("destdir")))).getString("type");
			if (destType.equals("LDAP")) dest = new LdapDAO((JDOConnection)dao.getObject(Integer.parseInt(jo.getString("destdir"))));
		} catch (Exception e) {
			JSONObject error = new JSONObject();
			error.put("Error", "Wrong settings (Src or Dest)");
			result.put("src", error);
			result.put("dest", error);
			return result;
		}
		JSONObject error = new JSONObject();
		if (src != null && src.connect()) {
			// The destination is only connected after the source has connected successfully.
			if (dest != null && dest.connect()) {
				jsonSchemaSrc = parseSchema(src);
				jsonSchemaDest = parseSchema(dest);
				result.put("src", jsonSchemaSrc);
				result.put("dest", jsonSchemaDest);
			} else {
				error.put("Error", "Connection problem!");
				result.put("dest",error);
			}
		} else {
			error.put("Error", "Connection problem!");
			result.put("src",error);
		}
		// Both DAOs are closed whenever they were created, even if connect failed or was never
		// attempted.
		if (src != null) src.close();
		if (dest != null) dest.close();
		return result;
	}

	@SuppressWarnings("unchecked")
	private JSONObject parseSchema(InterfaceDAO dao) {
		
		LDAPSchema srcSchema = dao.getSchema();
		Gson json = new Gson();
		JSONObject jsonAttrSchema = new JSONObject();
		JSONObject jsonClassSchema = new JSONObject();
		JSONObject jsonSyntaxSchema = new JSONObject();

		// get Attribute Schema object from Source LDAP
		Enumeration<?> attrNames = srcSchema.getAttributeNames();
		while (attrNames.hasMoreElements()) {
			LDAPAttributeSchema ldapAttribute = srcSchema.getAttributeSchema(String.valueOf(attrNames.nextElement()));
			String attrName = StringUtils.join(ldapAttribute.getNames(), ", ");
			JsonObject temp = json.toJsonTree(ldapAttribute).getAsJsonObject();
			temp.remove("values");
			jsonAttrSchema.put(attrName, temp);
		}

		// get Object Class Schema object from Source LDAP
		Enumeration<?> classNames = srcSchema.getObjectClassNames();
		while (classNames.hasMoreElements()) {
			LDAPObjectClassSchema ldapClass = srcSchema.getObjectClassSchema(String.valueOf(classNames.nextElement()));
			String attrName = StringUtils.join(ldapClass.getNames(), ", ");
			JsonObject temp = json.toJsonTree(ldapClass).getAsJsonObject();
			temp.remove("values");
			jsonClassSchema.put(attrName, temp);
		}


		// get Syntax Schema object from Source LDAP
		Enumeration<?> syntaxSchemas = srcSchema.getSyntaxSchemas();
		while (syntaxSchemas.hasMoreElements()) {
			LDAPSyntaxSchema syntaxSchema = (LDAPSyntaxSchema)syntaxSchemas.nextElement();
			JsonObject temp = json.toJsonTree(syntaxSchema).getAsJsonObject();
			temp.remove("values");
			jsonSyntaxSchema.put(syntaxSchema.getID(), temp);
		}
		// Create result object
		JSONObject result = new JSONObject();
		result.put("attributes", jsonAttrSchema); 
		result.put("classes", jsonClassSchema);
		result.put("syntax", jsonSyntaxSchema);
		return result;
	}
	
	@Override
	public void doInit() {
		// A missing cookie is only printed to the console, and client stays null.
		sLogfile = "download/clonelog.txt";
		Cookie cookie = this.getRequest().getCookies().getFirst("ToolboxClient");
		if (cookie != null) {
			this.client = cookie.getValue();
		} else {
			System.out.println("No Cookie!!! We are doomed !!!");
		}
	}
}

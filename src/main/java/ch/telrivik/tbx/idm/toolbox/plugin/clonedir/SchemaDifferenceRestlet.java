/*
 * Writes an LDIF file of changes to cn=schema, built from the source server's schema. ADD records
 * come first, for the requested attribute types and object classes. REPLACE records follow, for
 * the entries named in diff_attributes and diff_classes, and each carries a comment built from the
 * nested old/new diff. Afterwards a download message is filed for the client and the response is
 * {"OK":"Done!"}, or {"Error": message} if a step throws. doInit fills client, which names the
 * message's recipient.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.clonedir;

import ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO;
import ch.telrivik.tbx.idm.toolbox.connections.LdapDAO;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;
import ch.telrivik.tbx.idm.toolbox.database.JDOConnection;
import ch.telrivik.tbx.idm.toolbox.database.Obj;
import ch.telrivik.tbx.idm.toolbox.general.ServerResourceWithLog;

import com.novell.ldap.LDAPSchema;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldif.LDIFModifyChangeRecord;
import com.unboundid.ldif.LDIFWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.restlet.data.Cookie;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Post;

public class SchemaDifferenceRestlet extends ServerResourceWithLog {
    /**
     * Holds the ToolboxClient cookie value, or the authenticated identifier when there is no such
     * cookie.
     */
    String client = null;

    @Post
    public Representation schemaDiff(JsonRepresentation jsondata) {
        JSONObject result = new JSONObject();
        try {
            DataAccessObject dao = DataAccessObject.getInstance();
            JSONObject jo = jsondata.getJsonObject();
            String fileName = jo.getString("fileName");
            ArrayList<String> attributes = new ArrayList<>();
            // If "attributes" is not an array, the cast throws and the outer catch returns that
            // exception's message.
            JSONArray jsonAttrs = (JSONArray) jo.get("attributes");
            for (int i = 0; i < jsonAttrs.length(); i++) {
                attributes.add(jsonAttrs.getString(i));
            }
            ArrayList<String> classes = new ArrayList<>();
            JSONArray jsonClasses = (JSONArray) jo.get("classes");
            for (int i = 0; i < jsonClasses.length(); i++) {
                classes.add(jsonClasses.getString(i));
            }
            String srcType = null;
            InterfaceDAO src = null;
            LDAPSchema srcSchema = null;
            try {
                // For any type other than "LDAP", src and srcSchema stay null, so the
                // record-writing block is skipped and the response still says OK.
                srcType = new JSONObject((Obj)dao.getObject(Integer.parseInt(jo.getString("srcdir")))).getString("type");
                if (srcType.equals("LDAP")) src = new LdapDAO((JDOConnection)dao.getObject(Integer.parseInt(jo.getString("srcdir"))));
                if (src != null) srcSchema = src.getSchema();
            } catch (Exception e) {
                JSONObject error = new JSONObject();
                error.put("Error", "Wrong settings (Src)");
                result.put("src", error);
                return new JsonRepresentation(result);
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String timeStamp = sdf.format(new Date());
            String path = "";
            if (fileName.length() > 0) {
                // Spaces and colons in the timestamp become hyphens, so fileName "x" yields
                // download/x-yyyy-MM-dd-HH-mm-ss.ldif with the current values filled in.
                path = "download/" + fileName + "-" + timeStamp.replaceAll(" ", "-").replaceAll(":", "-") + ".ldif";
                // A name such as "../x" resolves outside download and is rejected before any file
                // is opened.
                if (!isInsideFolder("download", path)) {
                    throw new IllegalArgumentException("Invalid file name");
                }
            }
            // An empty fileName leaves path as "", and opening it throws into the outer catch.
            LDIFWriter ldifWriter = new LDIFWriter(new FileOutputStream(path));
            if (srcSchema != null) {
                // get Attribute Schema object from Source
                for (String attribute : attributes) {
                    // Names the source schema does not define are skipped without a record.
                    if (srcSchema.getAttributeSchema(attribute) != null) {
                        // The record adds the element's full definition as an attributeTypes value
                        // and carries the comment " New.".
                        Attribute attributeSchema = new Attribute("attributeTypes", srcSchema.getAttributeSchema(attribute).getByteValue());
                        Modification modification = new Modification(ModificationType.ADD, "attributeTypes", attributeSchema.getValueByteArray());
                        LDIFModifyChangeRecord ldifRecord = new LDIFModifyChangeRecord("cn=schema", modification);
                        ldifWriter.writeChangeRecord(ldifRecord, " New.");
                    }
                }
                // get Object Class Schema object from Source
                for (String clazz : classes) {
                    if (srcSchema.getObjectClassSchema(clazz) != null) {
                        Attribute objectClasses = new Attribute("objectClasses", srcSchema.getObjectClassSchema(clazz).getByteValue());
                        Modification modification = new Modification(ModificationType.ADD, "objectClasses", objectClasses.getValueByteArray());
                        LDIFModifyChangeRecord ldifRecord = new LDIFModifyChangeRecord("cn=schema", modification);
                        ldifWriter.writeChangeRecord(ldifRecord, " New.");
                    }
                }
                // DIFF Attributes
                JSONObject jsonDiffAttributes = jo.getJSONObject("diff_attributes");

                // The keys are the joined names produced by DirSchemasRestlet, so "cn, commonName"
                // is looked up as "cn". There is no null check here: a name the source lacks makes
                // the lookup return null, and the outer catch then returns an error.
                Set diffAttributes = jsonDiffAttributes.keySet();
                for (Object attribute : diffAttributes) {
                    String key = String.valueOf(attribute);
                    if (key.contains(", ")) {
                        key = key.split(", ")[0];
                    }
                    Modification modification = new Modification(ModificationType.REPLACE, "attributeTypes", srcSchema.getAttributeSchema(key).getStringValue());
                    LDIFModifyChangeRecord modifyChangeRecord = new LDIFModifyChangeRecord("cn=schema", modification);
                    // The diff object is fetched with the original key, before it was split.
                    String comment = createComment(jsonDiffAttributes.getJSONObject(String.valueOf(attribute)));
                    ldifWriter.writeChangeRecord(modifyChangeRecord, comment);
                }

                // DIFF Classes
                JSONObject jsonDiffClasses = jo.getJSONObject("diff_classes");
                Set diffClasses = jsonDiffClasses.keySet();
                for (Object clazz : diffClasses) {
                    String key = String.valueOf(clazz);
                    if (key.contains(", ")) {
                        key = key.split(", ")[0];
                    }
                    Modification modification = new Modification(ModificationType.REPLACE, "objectClasses", srcSchema.getObjectClassSchema(key).getStringValue());
                    LDIFModifyChangeRecord modifyChangeRecord = new LDIFModifyChangeRecord("cn=schema", modification);
                    String comment = createComment(jsonDiffClasses.getJSONObject(String.valueOf(clazz)));
                    ldifWriter.writeChangeRecord(modifyChangeRecord, comment);
                }
                dao.createMessage(client, "#" + path + "#Download LDIF File: LDIF File with all objects that were cloned. The Result LDIF File.", 7);
                // Close LDIF file
                ldifWriter.flush();
                ldifWriter.close();
            }
        } catch (Exception e) {
            JSONObject error = new JSONObject();
            error.put("Error", e.getMessage());
            return new JsonRepresentation(error);
        }

        result.put("OK", "Done!");
        return new JsonRepresentation(result);
    }

    /**
     * Canonical files resolve ".." and symbolic links. Path.startsWith compares whole name
     * elements, so "download2/x" is not counted as inside "download".
     */
    private static boolean isInsideFolder(String base, String path) throws IOException {
        File baseDir = new File(base).getCanonicalFile();
        File target = new File(path).getCanonicalFile();
        return target.toPath().startsWith(baseDir.toPath());
    }

    /**
     * Produces "Changes: " followed by one "(name) old = X, new = Y; " entry for each old/new pair
     * that parseNestedJson finds.
     */
    private String createComment(JSONObject jsonObject) {
        StringBuilder comment = new StringBuilder();
        comment.append("Changes: ");
        parseNestedJson(jsonObject, comment,"", true);

        return comment.toString();
    }

    /**
     * Recurses through nested objects; mainLoop is true only at the top level, where each key
     * becomes the name shown. The test checks the whole object's keys, so an object holding both
     * "old" and "new" is written once and the loop returns. For {"syntax":{"old":"a","new":"b"}}
     * the result is "(syntax) old = a, new = b; ".
     */
    private void parseNestedJson(JSONObject jsonObject, StringBuilder sb, String attrName, boolean mainLoop) {
        try {
            for (Object obj : jsonObject.keySet()) {
                if (mainLoop) {
                    attrName = String.valueOf(obj);
                }
                Set keySet = jsonObject.keySet();
                if (keySet.contains("old") & keySet.contains("new")) {
                    sb.append("(").append(attrName).append(") old = ").append(String.valueOf(jsonObject.get("old"))).append(", new = ").append(String.valueOf(jsonObject.get("new"))).append("; \n");
                    return;
                }
                JSONObject diffJson = null;
                try {
                    // A non-object value leaves diffJson null. The recursive call then fails on
                    // keySet, and its own catch appends "...".
                    diffJson = jsonObject.getJSONObject(String.valueOf(obj));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                parseNestedJson(diffJson, sb, attrName, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sb.append("...");
        }
    }

    @Override
    public void doInit() {
        sLogfile = "download/clonelog.txt";
        Cookie cookie = this.getRequest().getCookies().getFirst("ToolboxClient");
        if (cookie != null) {
            this.client = cookie.getValue();
        } else {
            this.client = this.getRequest().getChallengeResponse().getIdentifier();
        }
    }
}

/*
 * Serves the clone-directory operations over a single PUT endpoint that branches on the request's
 * "operation" field: starting a clone or dry run in a background thread, listing DNs from a stored
 * LDAP or LDIF connection, and saving, reading, listing or deleting JSON mapping files. doInit
 * runs before each request and sets the log file, the client ID from the ToolboxClient cookie, the
 * per-user mapping directory and the list of default template names. Mapping files are read from
 * the shared template directory when the name matches a default template, and from the user's own
 * directory otherwise.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.clonedir;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.auth.model.AuthUser;
import ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO;
import ch.telrivik.tbx.idm.toolbox.connections.LdapDAO;
import ch.telrivik.tbx.idm.toolbox.connections.LdifDAO;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;
import ch.telrivik.tbx.idm.toolbox.database.JDOConnection;
import ch.telrivik.tbx.idm.toolbox.general.ServerResourceWithLog;

import com.novell.ldap.LDAPConnection;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.data.Cookie;
import org.restlet.data.MediaType;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Put;

public class CloneDirRestlet extends ServerResourceWithLog {
    private static final String DEFAULT_TEMPLATES_PATH = "templates/clonedir/";

    /**
     * Client ID taken from the ToolboxClient cookie; it stays null when the cookie is missing and
     * is handed to the LDIF connection.
     */
    String client = null;
    private String mappingPath = null;
    /**
     * Default template names with their extension removed; doInit fills this list for each
     * request.
     */
    private ArrayList<String> defaultTemplatesFiels = new ArrayList<>();



    @Put
    public Representation cloneDir( JsonRepresentation jsondata ) throws JSONException {
        JSONObject jo = jsondata.getJsonObject();
        // The later checks use equalsIgnoreCase, so lowercasing here does not break the mixed-case
        // names such as "saveJsonMapping".
        String oper   = jo.getString("operation").toLowerCase();
        if(oper.equalsIgnoreCase("clone") || oper.equalsIgnoreCase("clonedry")) {
            try {
                addLog("Starting the CloneDir Thread.. " + oper.toUpperCase());
                // Start the thread
                Runnable r = new CloneDirThread(this, jo);
                Thread t   = new Thread(r);
                t.start();
                System.out.println("CloneDir Thread created with ID: " + t.getId());
                // And return
                return new StringRepresentation("OK", MediaType.TEXT_HTML );
            }
            catch(Exception e) {
                return new StringRepresentation("Error: " + e.getMessage(), MediaType.TEXT_HTML );
            }
        }
        
        // Get DNs ? 
        if(oper.equalsIgnoreCase("getdns")) {
            try {
                Integer scope = 0;
                // A scope of 0 maps to one level and 1 to the whole subtree; any other number
                // falls back to one level, while the original number is still echoed back in the
                // reply.
                switch(jo.getInt("scope")) {
                    case 0:
                        scope = LDAPConnection.SCOPE_ONE;
                        break;
                    case 1:
                        scope = LDAPConnection.SCOPE_SUB;
                        break;
                    default:
                        scope = LDAPConnection.SCOPE_ONE;
                }
                // The stored connection's JSON supplies the connection type and the "username"
                // value, which is later used to work out the base DN.
                String destType    = new JSONObject(DataAccessObject.getInstance().getObject(jo.getInt("connection"))).getString("type");
                String connectionString    = new JSONObject(DataAccessObject.getInstance().getObject(jo.getInt("connection"))).getString("username");
                InterfaceDAO interfaceDAO = null;
                String resDc = null;

                if(destType.equals("LDAP")) {
                    interfaceDAO = new LdapDAO((JDOConnection) DataAccessObject.getInstance().getObject(jo.getInt("connection")));
                } else if (destType.equals("LDIF")) {
                    interfaceDAO = new LdifDAO((JDOConnection) DataAccessObject.getInstance().getObject(jo.getInt("connection")));
                    interfaceDAO.setClientID(client);
                } else {
                    // For a type other than LDAP or LDIF, the next use of interfaceDAO throws, and
                    // the catch turns that into the "Could not get any DNs" reply.
                    interfaceDAO = null;
                }

                // Attributes giving the number of children of each entry
                String searchAttrs[] = new String[]{"subordinateCount", "msDS-Approx-Immed-Subordinates"};

                // A base DN of one character or less counts as missing; for example, an empty
                // "basedn" makes the DAO derive the base from the connection's username instead.
                if(jo.has("basedn") && jo.getString("basedn").length() > 1) {
                    resDc = jo.getString("basedn");
                } else {
                    resDc = interfaceDAO.getDC(connectionString);
                }

                // Asks for two attributes that hold the number of children of each entry, one name
                // per directory type, so the client can tell whether an entry can be expanded.
                ArrayList<Map<String, String>> dns = interfaceDAO.search(jo.getString("filter"), scope, resDc, searchAttrs);
                JSONObject result = new JSONObject();
                result.put("data", dns);
                result.put("scope", jo.getInt("scope"));
                result.put("origin", resDc);
                return new StringRepresentation(result.toString(), MediaType.APPLICATION_JSON);
            } catch (Exception e) {
                return new StringRepresentation("Could not get any DNs.. ", MediaType.TEXT_HTML );
            }
        }

        if(oper.equalsIgnoreCase("saveJsonMapping")){
            return saveJsonMapping(jo);
        }

        if(oper.equalsIgnoreCase("getJsonMapping")){
            String fileName = jo.getString("fileName");
            if(!isPlainFileName(fileName)){
                return new StringRepresentation("{\"Error\": \"invalid file name\"}", MediaType.APPLICATION_JSON);
            }
            // A name such as "Default-eDir2AD" that matches a default template resolves to
            // templates/clonedir/Default-eDir2AD.json; any other name resolves into the user's
            // mapping directory.
            String filePath = (defaultTemplatesFiels.contains(jo.getString("fileName")) ? DEFAULT_TEMPLATES_PATH + fileName + ".json" : mappingPath + fileName + ".json");
            return getJsonMapping(filePath);
        }

        if(oper.equalsIgnoreCase("getAllJsonMapping")){
            return getAllJsonMapping();

        }

        if(oper.equalsIgnoreCase("deleteJsonMapping")){
            if(!isPlainFileName(jo.getString("fileName"))){
                return new StringRepresentation("File not deleted", MediaType.TEXT_HTML);
            }
            // Only the user's directory is used here, so default templates can never be deleted
            // through this call.
            String filePath = mappingPath + jo.getString("fileName") + ".json";

            return deleteJsonMapping(filePath);

        }

        return new StringRepresentation("Unknown Call...", MediaType.TEXT_HTML );
    }

    @Override
    public void doInit(){
        // Each request sets the log file that the clone thread and addLog write to.
        sLogfile = "download/clonelog.txt";
        Cookie cookie = getRequest().getCookies().getFirst("ToolboxClient");
        if(cookie != null)
            client = cookie.getValue();
        else
            System.out.println("No Cookie!!! We are doomed !!!");

        // The authenticated user's name picks the mapping directory, so each user only lists,
        // saves and deletes files under users/<name>/clonedir/.
        String currentUser = getRequest().getChallengeResponse().getIdentifier();
        AuthUser authUser = ToolBox.getInstance().getAuthManager().getUser(currentUser);
        mappingPath = "users/" + authUser.getUserName() + "/clonedir/";

        // The default-template list is rebuilt on every request from the directory listing, so
        // templates added to that directory appear without a restart.
        File clonedir = new File(DEFAULT_TEMPLATES_PATH);
        if(clonedir.exists() && clonedir.isDirectory()) {
            String[] filesName = Objects.requireNonNull(clonedir.list());

            for (int i = 0; i < filesName.length; i++) {
                defaultTemplatesFiels.add(filesName[i].replaceAll(".json", ""));
            }
        }
    }

    // A mapping name must not lead out of its directory
    private static boolean isPlainFileName(String fileName){
        // A name with a forward or back slash could point outside the mapping directory, so it is
        // rejected before any path is built.
        return !fileName.contains("/") && !fileName.contains("\\");
    }

    private StringRepresentation getJsonMapping(String filePath){
        try {
            String text = new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8);
            return new StringRepresentation(text, MediaType.APPLICATION_JSON);
        } catch (IOException e) {
            e.printStackTrace();
            // The error is returned as JSON, so the client gets an "Error" object instead of
            // mapping data when the file is missing or cannot be read.
            return new StringRepresentation("{\"Error\": \"" + e.getMessage() + "\"}", MediaType.APPLICATION_JSON);
        }
    }

    private StringRepresentation getAllJsonMapping(){
        JSONObject jsonObject = new JSONObject();
        // A user with no mapping directory yet still gets the default templates in the list.
        File clonedir = new File(mappingPath);
        if(clonedir.exists()){
            if(!clonedir.isDirectory()){
                return new StringRepresentation("clonedir - is not a directory." , MediaType.TEXT_HTML );
            }
            String[] filesName = Objects.requireNonNull(clonedir.list());

            for (int i = 0; i < filesName.length; i++) {
                // Keys are consecutive indexes as strings; for example, two user files get keys
                // "0" and "1".
                jsonObject.put(String.valueOf(i), filesName[i].replaceAll(".json", ""));
            }
        }

        if(!defaultTemplatesFiels.isEmpty()){
            for (String file : defaultTemplatesFiels) {
                // Default templates continue the numbering from the current key count, so with two
                // user files the first default template gets key "2".
                jsonObject.put(String.valueOf(jsonObject.length()), file);
            }
        }


        return new StringRepresentation(jsonObject.toString(), MediaType.APPLICATION_JSON);
    }

    private StringRepresentation saveJsonMapping(JSONObject jsonObject){
        // The mapping is parsed again so that malformed JSON throws a JSONException before any
        // file is written.
        JSONObject jsonMapping = new JSONObject(jsonObject.get("jsonMapping").toString());
        String fileName = jsonObject.get("fileName").toString();
        if(!isPlainFileName(fileName)){
            return new StringRepresentation("Error: mapping not save", MediaType.TEXT_HTML);
        }


        // Saving under a default template's name writes to a copy instead, so "Default-AD2eDir" is
        // stored as "Default-AD2eDir-copy" and the shared template stays as it is.
        fileName = (defaultTemplatesFiels.contains(fileName) ? fileName + "-copy" : fileName);

        File dir = new File(mappingPath);
        // The user's directory is created on first save; an existing file with the same name is
        // overwritten.
        dir.mkdirs();
        FileWriter fileWriter = null;

        try {
            fileWriter = new FileWriter(dir.getPath() + "/" + fileName + ".json");
            fileWriter.write(jsonMapping.toString());
        } catch (IOException e) {
            e.printStackTrace();
            return new StringRepresentation("Error: mapping not save", MediaType.TEXT_HTML);
        }finally {
            try {
                if (fileWriter != null) {
                    fileWriter.flush();
                    fileWriter.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return new StringRepresentation("OK", MediaType.TEXT_HTML );
    }

    private StringRepresentation deleteJsonMapping(String filePath){
        File file = new File(filePath);

        // The file must exist, be a regular file and be readable; otherwise the reply is the same
        // as for a failed delete.
        if (!file.exists() | !file.isFile() | !file.canRead()) {
            return new StringRepresentation("File not deleted", MediaType.TEXT_HTML);
        }

        boolean success = file.delete();

        if (success) {
            return new StringRepresentation("OK", MediaType.TEXT_HTML );

        }
        return new StringRepresentation("File not deleted", MediaType.TEXT_HTML);
    }
}

/*
 * Handles PUT requests carrying a JSON object whose "operation" field picks one LDAP task: check
 * that a DN exists, check that a filter matches, delete a list of DNs, list DNs below a base, or
 * run scripted attribute changes over a DN list. The checks, deletion and listing answer within
 * the request. "run" and "dryrun" clear the log, hand the JSON to a MyThread on a new thread, and
 * return "OK" at once. That worker loads script libraries into one Nashorn engine and fetches each
 * DN. For every action whose object class matches, it evaluates the action's script and applies
 * add, replaceall, del, replace or reinforce changes, writing them only when the operation is
 * "run". The client id read from the "ToolboxClient" cookie in doInit is shared with the worker
 * and addresses the completion messages.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.objectmodify;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO;
import ch.telrivik.tbx.idm.toolbox.connections.LdapDAO;
import ch.telrivik.tbx.idm.toolbox.connections.LdifDAO;
import ch.telrivik.tbx.idm.toolbox.connections.ReadOnlyException;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;
import ch.telrivik.tbx.idm.toolbox.general.ServerResourceWithLog;
import ch.telrivik.tbx.idm.toolbox.general.jsFileFilter;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPModification;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.data.Cookie;
import org.restlet.data.MediaType;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Put;
import org.restlet.resource.ResourceException;

/**
 * Extends ServerResourceWithLog, whose addLog and delLog write to the file named by sLogfile;
 * doInit sets that to the same path that the completion messages offer for download.
 */
public class ObjectModifyRestlet extends ServerResourceWithLog {

    /**
     * Value of the ToolboxClient cookie, set in doInit; it stays null when the cookie is absent
     * and is passed on unchanged to setClientID, addJob and createMessage.
     */
    private String client = null;

    /**
     * Dispatches on "operation", compared case-insensitively; each branch returns its own body,
     * and an unmatched operation falls through to "Unknown Call...". A missing "operation" key
     * makes getString throw JSONException, which this method declares rather than catches.
     */
    @Put
    public Representation toHtml(JsonRepresentation json)
            throws ResourceException,JSONException {

        JSONObject jo = json.getJsonObject();
        // Answers OK when fetching only the dn attribute of basedn returns a non-null set,
        // DNNOTFOUND when it returns null, and ERROR when the connection lookup or the fetch
        // throws.
        if (jo.getString("operation").equalsIgnoreCase("checkdn")) {
            try {
                // The "connection" number selects a stored connection definition, whose string
                // form is handed to LdapDAO.
                LdapDAO ldap = new LdapDAO(DataAccessObject.getInstance().getObject(jo.getInt("connection")));
                if (ldap.fetch(jo.getString("basedn"),new String[]{"dn"})!=null) {
                    return new StringRepresentation("OK",MediaType.TEXT_HTML);
                }
            } catch (Exception e) {
                return new StringRepresentation("ERROR",MediaType.TEXT_HTML);
            }
            return new StringRepresentation("DNNOTFOUND",MediaType.TEXT_HTML);
        }
        // OK needs at least one hit for the filter under basedn; an empty result gives FILTERERROR
        // and any exception gives ERROR.
        if (jo.getString("operation").equalsIgnoreCase("checkfilter")) {
            try {
                LdapDAO ldap = new LdapDAO(DataAccessObject.getInstance().getObject(jo.getInt("connection")));
                if(ldap.search(jo.getString("filter"),jo.getString("basedn")).size()>0){
                    return new StringRepresentation("OK",MediaType.TEXT_HTML);
                }
            } catch (Exception e) {
                return new StringRepresentation("ERROR",MediaType.TEXT_HTML);
            }
            return new StringRepresentation("FILTERERROR",MediaType.TEXT_HTML);
        }
       // Deletes each DN in turn; a failure on one DN is logged and recorded without stopping the
       // rest.
       if (jo.getString("operation").equalsIgnoreCase("delete")) {
            try {
                LdapDAO ldap = new LdapDAO(DataAccessObject.getInstance().getObject(jo.getInt("connection")));
                // DNs are separated by "\n" only, so any other whitespace on a line stays part of
                // the DN passed to delete.
                String[] asDNs = jo.getString("dns").split("\n");

                addLog("Starting  Object Delete");
                // Collects the DNs whose delete threw, for the response body.
                List<String> faultyDn = new ArrayList<>();
                for (String sDN : asDNs) {
                    addLog("Deleting: " + sDN);
                    try {
                        ldap.delete(sDN);
                        addLog("Successfully deleted: " + sDN);
                    } catch (Exception e) {
                        faultyDn.add(sDN);
                        addLog("Error on deleting: " + sDN);
                    }
                }

                // The completion message is sent even when some deletions failed, is always titled
                // Success, and links to the log file set in doInit.
                JSONObject msg = new JSONObject();

                List<JSONObject> urls = new ArrayList<JSONObject>();
                JSONObject jsonURL = new JSONObject();
                jsonURL.put("caption", "Download Log");
                jsonURL.put("url", "download/objectmodify.txt");
                jsonURL.put("type", "txt");
                urls.add(jsonURL);
                msg.put("urls", urls);
                msg.put("module", "Object Modifier#objectmodify.html");
                msg.put("text", "Completed Object deleting. You may check the Log, to see what we did");
                msg.put("title", "Success");
                // createMessage receives the cookie client id, the JSON text and the number 91,
                // the same arguments the worker uses when it completes.
                DataAccessObject.getInstance().createMessage(client, msg.toString(), 91);

                addLog("Object Delete finished");
                // The reply is OK only when every DN was deleted; otherwise it is the failed DNs
                // joined by newlines, e.g. input "a\nb\nc" with b failing returns "b".
                if (faultyDn.isEmpty()) {
                    return new StringRepresentation("OK" ,MediaType.TEXT_HTML);
                } else {
                    return new StringRepresentation(String.join("\n", faultyDn) ,MediaType.TEXT_HTML);
                }
            } catch (Exception e) {
                // ERROR covers failures outside the per-DN loop, such as a bad connection id or
                // createMessage throwing; per-DN failures never reach this catch.
                return new StringRepresentation("ERROR",MediaType.TEXT_HTML);
            }
        }
        // Lists entries under a base DN and returns them as JSON, together with the requested
        // scope number and the base actually searched.
        if (jo.getString("operation").equalsIgnoreCase("getdns")) {
            try {
                Integer scope;
                // Scope 1 maps to a subtree search; 0 and any other number map to a one-level
                // search, e.g. scope 7 searches one level but is echoed back as 7 in the result.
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

                // The connection definition is parsed as JSON twice, once for its type and once
                // for its username; the username is used only when no usable basedn is given, to
                // derive the base through getDC.
                String destType = (new JSONObject(DataAccessObject.getInstance().getObject(jo.getInt("connection")))).getString("type");
                String connectionString = (new JSONObject(DataAccessObject.getInstance().getObject(jo.getInt("connection")))).getString("username");
                InterfaceDAO interfaceDAO = null;
                String resDc = null;
                // LDAP and LDIF connections get matching DAOs, and only the LDIF one receives the
                // client id; any other type leaves interfaceDAO null, and the request then ends in
                // the catch below with the "Could not get any DNs" reply.
                if (destType.equals("LDAP")) {
                    interfaceDAO = new LdapDAO(DataAccessObject.getInstance().getObject(jo.getInt("connection")));
                } else if (destType.equals("LDIF")) {
                    interfaceDAO = new LdifDAO(DataAccessObject.getInstance().getObject(jo.getInt("connection")));
                    interfaceDAO.setClientID(client);
                } else {
                    interfaceDAO = null;
                }
                // A basedn of zero or one character counts as absent, so the base comes from getDC
                // on the connection's username instead.
                if (jo.has("basedn") && jo.getString("basedn").length()>1) {
                    resDc = jo.getString("basedn");
                } else {
                    resDc = interfaceDAO.getDC(connectionString);
                }

                // Only these two attributes are requested for each hit.
                String[] searchAttrs = {"subordinateCount","msDS-Approx-Immed-Subordinates"};
                ArrayList<Map<String,String>> dns = interfaceDAO.search(jo.getString("filter"),scope,resDc,searchAttrs);

                // Result shape: data holds the list of maps from search, scope the number sent,
                // origin the base DN searched.
                JSONObject result = new JSONObject();
                result.put("data",dns);
                result.put("scope",jo.getInt("scope"));
                result.put("origin",resDc);

                return new StringRepresentation(result.toString() ,MediaType.APPLICATION_JSON);

            } catch (Exception e) {
                // Every failure, including a missing filter key, collapses to this one plain-text
                // reply.
                return new StringRepresentation("Could not get any DNs.. " ,MediaType.TEXT_HTML);
            }
        }
        // Both modes share one worker; only "run" sends modifications, while "dryrun" logs the
        // same steps. The log is cleared first so it covers this job alone.
        if (jo.getString("operation").equalsIgnoreCase("dryrun") || jo.getString("operation").equalsIgnoreCase("run") ) {
            delLog();
            if (jo.getString("operation").equalsIgnoreCase("dryrun")) {
                addLog("Starting  Object Modify Dry Run");
            } else {
                addLog("Starting  Object Modify Run");
            }

            try {
                addLog("Starting the Working Thread..");
                // The worker runs on a new thread, and the OK reply only means it was started;
                // results arrive later through createMessage and the log.
                Runnable r = new MyThread(jo);
                new Thread(r).start();
                return new StringRepresentation("OK" ,MediaType.TEXT_HTML);
            } catch (Exception e) {
                return new StringRepresentation("outer catching Error: " + e.getMessage() ,MediaType.TEXT_HTML);
            }
        }

        return new StringRepresentation("Unknown Call..." ,MediaType.TEXT_HTML);
    }

    /**
     * As an inner class it uses the enclosing resource's client field and log methods, so the
     * worker writes to the log file set in doInit for this request.
     */
    public class MyThread implements Runnable {
        /**
         * The request body as received; its "operation" is checked again before every write, which
         * is what keeps a dry run read-only.
         */
        private JSONObject jo;

        public MyThread(JSONObject jo) {
            this.jo = jo;
        }

        @Override
        public void run() {
            try{
                ToolBox.getInstance().addJob(Thread.currentThread().getId(),"Object Modify",client);
                addLog("Loading LDAP Connection");
                // One connection is created here and shared by every DN and action in this job.
                LdapDAO ldap = new LdapDAO(DataAccessObject.getInstance().getObject(jo.getInt("connection")));

                addLog("Initialize Scripting Engine");
                // getEngineByName returns null when no Nashorn engine is available; the put below
                // then throws, and the job ends through the general catch.
                ScriptEngine engine = new ScriptEngineManager().getEngineByName("nashorn");
                // Scripts see Print2Log bound to the ServerResourceWithLog class itself, not to
                // this resource instance.
                engine.put("Print2Log",ServerResourceWithLog.class);

                addLog("Trying to Load Script Libraries from scripts/*.js");
                // A relative path, so the directory is resolved against the process working
                // directory; listFiles returns null when it does not exist, which the check below
                // treats like an empty directory.
                File directory = new File("scripts");
                File[] files = directory.listFiles(new jsFileFilter());
                if (files != null && files.length > 0) {
                    for (File file : files) {

                        // All libraries are evaluated into the same engine, so what they define is
                        // visible to every action script; a library that fails to load is logged
                        // and the others still load. listFiles promises no order, so the load
                        // order between libraries is not fixed.
                        if (file.isFile() && file.canRead()) {
                            try {
                                addLog("Loading: " + file.getName());
                                try (FileReader reader = new FileReader(file)) {
                                    engine.eval(reader);
                                }
                                addLog("Successfully loaded");
                            } catch (IOException | ScriptException e) {
                                addLog("Error while loading");
                                addLog(e.getMessage());
                                if (ToolBox.COMPILE_WITH_DEBUG) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                addLog("Prepare the DNs");
                // Same newline split as the delete branch; the count is registered as the job's
                // total for progress.
                String[] asDNs = jo.getString("dns").split("\n");

                ToolBox.getInstance().setJobDetails(Thread.currentThread().getId(),asDNs.length);

                JSONArray jaActions = jo.getJSONArray("actions");
                int iCountTrial = 0;

                List<String> errDNs = new ArrayList<>();
                for (String sDN : asDNs) {
                    // Thanks to the short-circuit &&, the counter moves only when
                    // ObjectModify.isRunningAsTrial() is true; the eleventh DN triggers the break,
                    // e.g. 25 DNs stop after 10 are processed.
                    if(ObjectModify.isRunningAsTrial() && ++iCountTrial > 10){
                        addLog("Trial Version.. Maximum DNs to process limited to 10");
                        break;
                    }
                    addLog("Fetching: " + sDN);

                    // The empty set is replaced by the fetch result; when the fetch throws, the DN
                    // is recorded in errDNs and skipped.
                    LDAPAttributeSet lasEntry = new LDAPAttributeSet();
                    try {
                        lasEntry = ldap.fetch(sDN, new String[0]);
                    } catch (Exception e) {
                        addLog("Error: " + e.getMessage() + ": " + sDN, ServerResourceWithLog.LogLevel.ERROR);
                        errDNs.add(sDN);
                        continue;
                    }
                    // If the fetched set lacks this attribute, the call chain throws and the whole
                    // job ends in the outer catch instead of skipping the DN.
                    String[] saObjectClasses = lasEntry.getAttribute("ObjectClass").getStringValueArray();

// ################### Object Entry Detail Begin
                    JsonLDAPEntry oEntry = new JsonLDAPEntry();
                    Iterator<?> allAttributes = lasEntry.iterator();

                    while (allAttributes.hasNext()) {
                        LDAPAttribute attribute = (LDAPAttribute) allAttributes.next();
                        String attributeName = attribute.getName();
                        // Each attribute's values are copied into a new list before being stored
                        // in oEntry.
                        oEntry.addAttr(attributeName,new ArrayList<String>(Arrays.asList(attribute.getStringValueArray())));
                    }
// ################### Object Entry Detail End

                    addLog("Running Scripts against the Object");

                    // Actions run in array order, and every matching action is applied, so several
                    // actions may change the same DN one after another.
                    for (int iCounterActions = 0; iCounterActions < jaActions.length(); iCounterActions++) {
                        JSONObject joAction = (JSONObject) jaActions.get(iCounterActions);
                        // Matching trims both sides and ignores case, e.g. " User " matches
                        // "user".
                        if (simpleArrayContains(saObjectClasses, joAction.getString("objclass"))) {
                            addLog("Found a Script that Matches - " + iCounterActions + " - " + joAction.getString("objclass"));
                            try {

                                // Starts as an empty attribute named by the action and is replaced
                                // by a copy of the entry's attribute when that works; if the copy
                                // throws, oldnas stays empty, so del, replace and reinforce then
                                // find no values.
                                LDAPAttribute oldnas = new LDAPAttribute(joAction.getString("attr"));
                                try {
                                    oldnas = new LDAPAttribute(lasEntry.getAttribute(joAction.getString("attr")));
                                } catch (Exception e) {
                                }

                                // Collects the values the script produces; with no script it stays
                                // empty, so add adds nothing and replaceall sends a REPLACE with
                                // no values, which under LDAP replace rules removes the attribute.
                                LDAPAttribute newnas = new LDAPAttribute(joAction.getString("attr"));

                                // Bindings are set again for every action, and result is reset to
                                // null so a value left by an earlier action's script is not
                                // reused.
                                engine.put("entry", oEntry.getJSON());
                                engine.put("attrname", joAction.getString("attr"));
                                engine.put("attrvalues", oldnas);
                                engine.put("result", null);

                                if (joAction.has("script") && joAction.getString("script").length() > 0) {
                                    engine.eval(joAction.getString("script"));
                                    try {
                                        // The script's "result" is read as a string: JSON array
                                        // text adds one value per element, e.g. ["a","b"] gives a
                                        // and b; any other string, e.g. x, is added as one value.
                                        JSONArray ja = new JSONArray((String) engine.get("result"));
                                        for (int i = 0; i < ja.length(); i++) {
                                            newnas.addValue(ja.get(i).toString());
                                        }
                                    } catch (Exception e) {
                                        String result = (String) engine.get("result");
                                        newnas.addValue(result);
                                    }
                                }

                                // Each new value gets its own modification, so a value the server
                                // rejects, e.g. one already present, is logged and the remaining
                                // values still go through.
                                if (joAction.getString("action").equalsIgnoreCase("add")) {
                                    for (String s : newnas.getStringValueArray()) {
                                        try {
                                            // In a dry run the modify is skipped, but the success
                                            // line is still logged as if it had been applied.
                                            if (jo.getString("operation").equalsIgnoreCase("run")) {
                                                ldap.modify(sDN, new LDAPModification(LDAPModification.ADD, new LDAPAttribute(newnas.getName(), s)));
                                            }
                                            addLog("Added Value to Attribute : " + s + " --> " + newnas.getName() + " on " + sDN);
                                        } catch (LDAPException e) {
                                            addLog("ERROR Could not Add Attributevalue: " + s + " --> " + newnas.getName() + " on " + sDN);
                                            addLog(e.getMessage());
                                        }
                                    }

                                }

                                // Sends one REPLACE carrying all new values, so the attribute ends
                                // up holding exactly the script's values.
                                if (joAction.getString("action").equalsIgnoreCase("replaceall")) {
                                    try {
                                        if (jo.getString("operation").equalsIgnoreCase("run")) {
                                            ldap.modify(sDN, new LDAPModification(LDAPModification.REPLACE, newnas));
                                        }
                                        addLog("Replace All Values for Attribute : " + newnas.getName() + " on " + sDN);
                                    } catch (LDAPException e) {
                                        addLog("ERROR Could not Replace Attribute: " + newnas.getName() + " on " + sDN);
                                        addLog(e.getMessage());
                                    }
                                }

                                // Deletes each old value the filter matches, and an empty filter
                                // matches all; values come from oldnas, the state at fetch time,
                                // not the state after earlier actions on this DN.
                                if (joAction.getString("action").equalsIgnoreCase("del")) {
                                    for (String s : oldnas.getStringValueArray()) {
                                        if (joAction.getString("filter").length() == 0 || matchesRegex(s, joAction.getString("filter"))) {
                                            try {
                                                if (jo.getString("operation").equalsIgnoreCase("run")) {
                                                    ldap.modify(sDN, new LDAPModification(LDAPModification.DELETE, new LDAPAttribute(newnas.getName(), s)));
                                                }
                                                addLog("Remove Value from Attribute of Object: " + s + " --> " + newnas.getName() + " on " + sDN);
                                            } catch (LDAPException e) {
                                                addLog("ERROR Could not Delete Attribute: " + newnas.getName() + " on " + sDN);
                                                addLog(e.getMessage());
                                            }
                                        }
                                    }
                                }

                                // New values are added only if at least one matching old value was
                                // removed, or in a dry run would have been; e.g. filter ^old on
                                // values old1 and x removes old1 and then adds the script's
                                // values, while no match writes nothing.
                                if (joAction.getString("action").equalsIgnoreCase("replace")) {
                                    boolean bDoReplace = false;
                                    for (String s : oldnas.getStringValueArray()) {
                                        if (joAction.getString("filter").length() == 0 || matchesRegex(s, joAction.getString("filter"))) {
                                            try {
                                                if (jo.getString("operation").equalsIgnoreCase("run")) {
                                                    ldap.modify(sDN, new LDAPModification(LDAPModification.DELETE, new LDAPAttribute(newnas.getName(), s)));
                                                }
                                                addLog("Remove Value from Attribute of Object: " + s + " --> " + newnas.getName() + " on " + sDN);
                                                bDoReplace = true;
                                            } catch (LDAPException e) {
                                                addLog("ERROR Could not remove old Value from Attribut: " + s + " --> " + newnas.getName() + " on " + sDN);
                                                addLog(e.getMessage());
                                            }
                                        }
                                    }
                                    if (bDoReplace) {
                                        for (String s : newnas.getStringValueArray()) {
                                            try {
                                                if (jo.getString("operation").equalsIgnoreCase("run")) {
                                                    ldap.modify(sDN, new LDAPModification(LDAPModification.ADD, new LDAPAttribute(newnas.getName(), s)));
                                                }
                                                addLog("Added Value to Attribute : " + s + " --> " + newnas.getName() + " on " + sDN);
                                            } catch (LDAPException e) {
                                                addLog("ERROR Could not Add Attributevalue: " + s + " --> " + newnas.getName() + " on " + sDN);
                                                addLog(e.getMessage());
                                            }
                                        }

                                    }

                                }

                                // Swaps the matched old values for the script's values, waits,
                                // then deletes the new values and re-adds the removed old ones,
                                // returning the attribute to its starting values when every step
                                // succeeds.
                                if (joAction.getString("action").equalsIgnoreCase("reinforce")) {
                                    if (oldnas.getStringValueArray().length == 0) {
                                        addLog("No Attributevalue found, nothing to reInforce");
                                    }
                                    boolean bDoReplace = false;
                                    // Only values whose removal succeeded, or in a dry run would
                                    // have been attempted, are remembered, so the restore step
                                    // re-adds exactly those.
                                    ArrayList<String> removed = new ArrayList<String>();
                                    for (String s : oldnas.getStringValueArray()) {
                                        if (joAction.getString("filter").length() == 0 || matchesRegex(s, joAction.getString("filter"))) {
                                            try {
                                                if (jo.getString("operation").equalsIgnoreCase("run")) {
                                                    ldap.modify(sDN, new LDAPModification(LDAPModification.DELETE, new LDAPAttribute(newnas.getName(), s)));
                                                }
                                                addLog("Remove Value from Attribute of Object: " + s + " --> " + newnas.getName() + " on " + sDN);
                                                removed.add(s);
                                                bDoReplace = true;
                                            } catch (LDAPException e) {
                                                addLog("ERROR Could not remove old Value from Attribut: " + s + " --> " + newnas.getName() + " on " + sDN);
                                                addLog(e.getMessage());
                                            }
                                        }
                                    }
                                    if (bDoReplace) {
                                        for (String s : newnas.getStringValueArray()) {
                                            try {
                                                if (jo.getString("operation").equalsIgnoreCase("run")) {
                                                    ldap.modify(sDN, new LDAPModification(LDAPModification.ADD, new LDAPAttribute(newnas.getName(), s)));
                                                }
                                                addLog("Added Value to Attribute : " + s + " --> " + newnas.getName() + " on " + sDN);
                                            } catch (LDAPException e) {
                                                addLog("ERROR Could not Add Attributevalue: " + s + " --> " + newnas.getName() + " on " + sDN);
                                                addLog(e.getMessage());
                                            }
                                        }
                                    }
                                    // Delay in milliseconds, 1000 unless the action gives
                                    // reinforcedelay as a numeric string; a non-numeric value
                                    // throws NumberFormatException, which is not a ScriptException
                                    // and so ends the whole job. The sleep also happens in a dry
                                    // run and when nothing was swapped.
                                    Integer reinforceDelay = 1000;
                                    if (joAction.has("reinforcedelay")) {
                                        reinforceDelay = Integer.parseInt(joAction.getString("reinforcedelay"));
                                    }
                                    Thread.sleep(reinforceDelay);

                                    // remove the values added above and put the removed old values back
                                    if (oldnas.getStringValueArray().length == 0) {
                                        addLog("No Attributevalue found, nothing to reInforce");
                                    }
                                    // The undo runs only if the swap happened; it removes the
                                    // added values first and then re-adds the saved ones under
                                    // oldnas's name, which equals the action's attribute.
                                    if (bDoReplace) {
                                        for (String s : newnas.getStringValueArray()) {
                                            try {
                                                if (jo.getString("operation").equalsIgnoreCase("run")) {
                                                    ldap.modify(sDN, new LDAPModification(LDAPModification.DELETE, new LDAPAttribute(newnas.getName(), s)));
                                                }
                                                addLog("Remove Value from Attribute of Object: " + s + " --> " + newnas.getName() + " on " + sDN);
                                            } catch (LDAPException e) {
                                                addLog("ERROR Could not remove old Value from Attribut: " + s + " --> " + newnas.getName() + " on " + sDN);
                                                addLog(e.getMessage());
                                            }
                                        }
                                        for (String s : removed) {
                                            try {
                                                if (jo.getString("operation").equalsIgnoreCase("run")) {
                                                    ldap.modify(sDN, new LDAPModification(LDAPModification.ADD, new LDAPAttribute(oldnas.getName(), s)));
                                                }
                                                addLog("Added Value to Attribute : " + s + " --> " + oldnas.getName() + " on " + sDN);
                                            } catch (LDAPException e) {
                                                addLog("ERROR Could not Add Attributevalue: " + s + " --> " + oldnas.getName() + " on " + sDN);
                                                addLog(e.getMessage());
                                            }
                                        }
                                    }
                                }

                            } catch (ScriptException scrEx) {
                                // Only script evaluation errors are caught per action, so the next
                                // action and DN continue; other exceptions leave both loops and
                                // end the job.
                                if (ToolBox.COMPILE_WITH_DEBUG) {
                                    scrEx.printStackTrace();
                                }
                                addLog("Error while try to run a Script on a Object");
                                addLog(scrEx.getMessage());
                            }
                        }
                    }
                    // Progress moves once per fetched DN; DNs skipped after a failed fetch do not
                    // advance it.
                    ToolBox.getInstance().updateJobDetails(Thread.currentThread().getId());
                }

                // Lists only DNs whose fetch failed; failed modifications appear only as their own
                // log lines.
                if (errDNs.size() != 0)
                    addLog("Errors on modifying next objects: \n\t" + String.join("\n\t", errDNs));

                String processType = "";
                if (jo.getString("operation").equalsIgnoreCase("run")) {
                    processType = "Run";
                } else {
                    processType = "DRY Run";
                }

                // Titled Success even when some DNs or modifications failed; the details are left
                // to the linked log.
                JSONObject msg = new JSONObject();

                List<JSONObject> urls = new ArrayList<JSONObject>();
                JSONObject jsonURL = new JSONObject();
                jsonURL.put("caption","Download Log");
                jsonURL.put("url","download/objectmodify.txt");
                jsonURL.put("type","txt");
                urls.add(jsonURL);
                msg.put("urls",urls);
                msg.put("module","Object Modifier#objectmodify.html");
                msg.put("text","Completed Object Modify " + processType + ". You may check the Log, to see what we did");
                msg.put("title","Success");
                DataAccessObject.getInstance().createMessage(client, msg.toString(), 91);

            } catch (ReadOnlyException e) {
                // A ReadOnlyException from anywhere in the job ends it here, with a plain-text
                // message and the number 5 instead of the JSON form used on other paths.
                addLog("ERROR: - READONLY CONNECTION");

                DataAccessObject.getInstance().createMessage(client, "Error while try to run Object Modify. This is a READONLY-Connection", 5);
            } catch (Exception e) {
                // Any other failure sends the Error message with the log link; the lines logged
                // before the failure stay in the log.
                if (ToolBox.COMPILE_WITH_DEBUG) {
                    e.printStackTrace();
                }

                JSONObject msg = new JSONObject();

                List<JSONObject> urls = new ArrayList<JSONObject>();
                JSONObject jsonURL = new JSONObject();
                jsonURL.put("caption","Download Log");
                jsonURL.put("url","download/objectmodify.txt");
                jsonURL.put("type","txt");
                urls.add(jsonURL);
                msg.put("urls",urls);
                msg.put("module","Object Modifier#objectmodify.html");
                msg.put("text","Error while try to run Object Modify. Check the Logfile!!");
                msg.put("title","Error");
                DataAccessObject.getInstance().createMessage(client, msg.toString(), 51);
            } finally {
                // Runs on every exit path, so the job list keeps no entry for a finished thread's
                // id.
                ToolBox.getInstance().delJob(Thread.currentThread().getId());
            }
        }
    }

    /**
     * Case-insensitive membership test that ignores surrounding whitespace on both sides; an empty
     * array gives false.
     */
    private boolean simpleArrayContains(String[] saArray, String sContains) {
        String sSimpleContains = sContains.trim();
        for (String sEntry : saArray) {
            if (sEntry.trim().equalsIgnoreCase(sSimpleContains)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void doInit() {
        sLogfile = "download/objectmodify.txt";
        Cookie cookie = getRequest().getCookies().getFirst("ToolboxClient");
        if (cookie!=null) {
            client=cookie.getValue();
        } else {
            System.out.println("No Cookie!!! We are doomed !!!");
        }
    }

    /**
     * Compiles the pattern case-insensitively on every call and uses find, so it matches anywhere
     * in the value, e.g. "adm" matches "CN=Admins"; an invalid pattern throws
     * PatternSyntaxException, which is not a ScriptException and so ends the worker's job.
     */
    private boolean matchesRegex(String sSearchIn, String sPattern) {
        Pattern pattern = Pattern.compile(sPattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(sSearchIn);
        return matcher.find();
    }
}

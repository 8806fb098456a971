/*
 * Clones a list of directory entries, given by DN, from a source connection (LDAP or LDIF) to a
 * destination connection in two passes, driven by a JSON parameter object. run reads the
 * operation, then checkParams validates and loads regex rules and scripts, and setParams turns the
 * mandatory, suppress and copy rule strings into maps keyed by lowercase object class or "*". Pass
 * 1 adds each entry with only its mandatory attributes, after DN and value rewriting,
 * per-attribute scripts and optional attribute renaming; DNs that fail there with certain LDAP
 * codes are recorded. Pass 2 refetches each remaining DN and adds its other attributes, falling
 * back to replace and then to per-value adds. Both passes share the rule maps, the DN array, the
 * dry-run flag and the error and warning lists that feed the final summary.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.clonedir;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO;
import ch.telrivik.tbx.idm.toolbox.connections.LdapDAO;
import ch.telrivik.tbx.idm.toolbox.connections.LdifDAO;
import ch.telrivik.tbx.idm.toolbox.connections.ReadOnlyException;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;
import ch.telrivik.tbx.idm.toolbox.database.JDOConnection;
import ch.telrivik.tbx.idm.toolbox.database.Obj;
import ch.telrivik.tbx.idm.toolbox.general.ServerResourceWithLog;
import ch.telrivik.tbx.idm.toolbox.general.jsFileFilter;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPModification;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloneDirThread implements Runnable {

    /**
     * Attributes to leave out, as lowercase object class (or "*" for all classes) mapped to a
     * comma-wrapped list such as ",cn,sn," built by setUnified.
     */
    private HashMap<String, String> suppress = null;
    /**
     * Same format as suppress; these attributes are the only ones requested in pass 1 and are
     * skipped in pass 2.
     */
    private HashMap<String, String> mandatory = null;
    /**
     * Same format; attributes listed here keep their raw values in pass 2 (no regex) and are
     * reported as binary when a replace fails.
     */
    private HashMap<String, String> copy = null;
    /**
     * Script per "class:attribute" key, lowercase with spaces removed, filled by setScripts.
     */
    private HashMap<String, String> scripts = null;
    /**
     * Rewrite rules, one per line of the "regex" parameter; each rule starts with its own
     * delimiter character.
     */
    private String[] regex = null;
    /**
     * Second sink that receives the same adds and modifications as the destination when
     * isCopyToLDIF is set.
     */
    private InterfaceDAO copyToLdifDAO = null;
    /**
     * Created by initEngine, either during checkParams or lazily on the first script evaluation.
     */
    private ScriptEngine engine = null;

    private CloneDirRestlet instance = null;

    private JSONObject json;
    private JSONObject jsonMapping = null;

    /**
     * DNs from the "dns" parameter, one per line; their order is the processing order of both
     * passes.
     */
    private String[] dns = null;

    /**
     * Set by run from the "operation" value; when true, pass 1 and pass 2 skip the writes to the
     * destination.
     */
    private Boolean dryrun = false;
    private Boolean isCopyToLDIF = false;
    private Boolean isCloneToOtherDir = false;
    /**
     * Rewritten DNs that pass 2 bypasses; also counted as failed objects in the summary.
     */
    private List<String> errorOnPass1 = new ArrayList<>();
    /**
     * DNs that had at least one warning in pass 2; each DN is added only once.
     */
    private List<String> warningOnPass2 = new ArrayList<>();

    /**
     * This will set a String to a HashMap on predefined logic
     */
    private HashMap<String, String> setUnified(HashMap<String, String> obj, String str) {
        // Removing all spaces and lowercasing lets later lookups match regardless of how the rule
        // was typed.
        if (str == null) {
            str = "";
        } else {
            str = str.replaceAll(" ", "").toLowerCase();
        }

        // The first call creates the map; later calls merge into it instead of replacing it.
        if (obj == null) {
            obj = new HashMap<>();
        }

        if (str.length() > 0) {
            // Rules are separated by ';'; empty pieces from doubled or trailing separators are
            // skipped below.
            String[] suppart = str.split(";");
            for (String aSuppart : suppart) {

                if (aSuppart.length() > 0) {
                    // A "class|attribute" rule goes into that class's list, a bare name into the
                    // "*" list. Example: "User|Mail; cn" becomes "user|mail;cn" and yields
                    // {"user": ",mail,", "*": ",cn,"}.
                    if (aSuppart.contains("|")) {
                        String[] partlets = aSuppart.split("\\|");
                        // Starting with a comma means every name sits between two commas, so
                        // checkUnified can match whole names by searching for ",name,".
                        String old = ",";

                        if (obj.get(partlets[0]) != null) {
                            old = obj.get(partlets[0]);
                        }
                        // Only the part after the first '|' is stored; repeated names are appended
                        // again, not merged.
                        obj.put(partlets[0], old + partlets[1] + ",");

                        instance.addLog("Added " + partlets[1] + " to Class " + partlets[0]);
                    } else {

                        String old = ",";

                        if (obj.get("*") != null) {
                            old = obj.get("*");
                        }

                        obj.put("*", old + aSuppart + ",");

                        instance.addLog("Added " + aSuppart + " to all Classes");
                    }
                }

            }
        }

        return obj;
    }

    /**
     * This will check if a attribute is in a given HashMap based on defined logic
     */
    private boolean checkUnified(HashMap<String, String> obj, String[] classes, String attrname) {
        // The "*" list is checked first; wrapping the name in commas keeps "cn" from matching
        // inside ",cnx,". The map must already exist, which setParams ensures.
        if (obj.get("*") != null && obj.get("*").contains("," + attrname.replaceAll(" ", "").toLowerCase() + ",")) {
            return true;
        }
        // Class names are normalized the same way as in setUnified; with null or empty classes
        // only the global list counts.
        if (classes != null && classes.length > 0) {
            for (String aclass : classes) {
                if (obj.get(aclass.replaceAll(" ", "").toLowerCase()) != null) {
                    if (obj.get(aclass.replaceAll(" ", "").toLowerCase()).contains("," + attrname.replaceAll(" ", "").toLowerCase() + ",")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * This will set Scripts to the internal Script Hashmap
     *
     * @param sScripts
     */
    private void setScripts(String sScripts) {
        if (sScripts == null) {
            sScripts = "";
        }

        if (scripts == null) {
            scripts = new HashMap<>();
        }

        if (sScripts.length() > 0) {
            // One script per line in the form "class:attribute|script".
            String[] Scripts = sScripts.split("\n");
            for (String aScriptLine : Scripts) {
                try {
                    // The key is the text before the first '|', without spaces and lowercased;
                    // everything after it is kept verbatim, so the script itself may contain '|'.
                    // Example: "User:Mail|result = attrvalues.get(0);" gives key "user:mail". A
                    // line without '|' makes substring throw, and the line is logged and skipped.
                    scripts.put(aScriptLine.substring(0, aScriptLine.indexOf("|")).replaceAll(" ", "").toLowerCase(), aScriptLine.substring(aScriptLine.indexOf("|") + 1, aScriptLine.length()));
                } catch (Exception e) {
                    if(ToolBox.COMPILE_WITH_DEBUG) {
                        e.printStackTrace();
                    }
                    instance.addLog("Unable to Parse Script: " + aScriptLine);
                }
            }
        }
    }

    /**
     * Set the copy String to the internal Copy Hashmap
     *
     * @param copy
     */
    private void setCopy(String copy) {
        this.copy = setUnified(this.copy, copy);
    }

    /**
     * Set the Mandatory String to the internal Mandatory Hashmap
     *
     * @param mandatory
     */
    private void setMandatory(String mandatory) {
        this.mandatory = setUnified(this.mandatory, mandatory);
    }

    /**
     * Set the Suppress String to the internal Suppress Hashmap
     *
     * @param suppress
     */
    private void setSuppress(String suppress) {
        this.suppress = setUnified(this.suppress, suppress);
    }

    /**
     * Is given attribute in the internal Suppress Array
     *
     * @param classes Classes of the objects
     * @param attrname Name of the attribute
     */
    private boolean isSuppress(String[] classes, String attrname) {
        return checkUnified(suppress, classes, attrname);
    }

    /**
     * Is given attribute in the internal Mandatory Array
     *
     * @param classes Classes of the objects
     * @param attrname Name of the attribute
     */
    private boolean isMandatory(String[] classes, String attrname) {
        return checkUnified(mandatory, classes, attrname);
    }

    /**
     * Get all mandatory attributes for the given classes
     *
     * @param classes Classes of the objects
     */
    private String[] getMandatory(String[] classes) {
        // Collects the names from the "*" list and from each class's list; the result may hold
        // duplicates and is used as the attribute list for the pass 1 fetch.
        ArrayList<String> those = new ArrayList<>();
        if (mandatory.get("*") != null) {
            // Splitting ",cn,sn," gives "", "cn", "sn"; the empty first piece is dropped by the
            // length check.
            String[] suppsplit = mandatory.get("*").split(",");
            for (String s : suppsplit) {
                if (s.length() > 0) {
                    those.add(s);
                }
            }
        }
        if (classes != null && classes.length > 0) {
            for (String aclass : classes) {
                // Class names are lowercased here to match the keys stored by setUnified.
                if (mandatory.get(aclass.toLowerCase()) != null) {
                    String[] suppsplit = mandatory.get(aclass.toLowerCase()).split(",");
                    for (String s : suppsplit) {
                        if (s.length() > 0) {
                            those.add(s);
                        }
                    }
                }
            }
        }
        return those.toArray(new String[0]);
    }

    private boolean isCopy(String[] classes, String attrname) {
        return checkUnified(copy, classes, attrname);
    }

    private String regexDN(String dn, String[] regx) {
        for (String regs : regx) {
            // Splitting a rule on its first character gives an empty piece, the pattern and the
            // replacement. Example: "/o=old/o=new" splits into "", "o=old", "o=new".
            String[] splits = regs.split(regs.substring(0, 1));
            // The pattern is a regular expression, while the replacement is quoted so '$' and '\'
            // are literal; rules run in order, and each sees the previous result.
            dn = dn.replaceAll(splits[1], Matcher.quoteReplacement(splits[2]));
        }
        return dn;
    }

    private LDAPAttributeSet regexData(LDAPAttributeSet as, String[] regx) {

        // Builds a new set with every attribute rewritten; the input set is not modified.
        LDAPAttributeSet nas = new LDAPAttributeSet();

        @SuppressWarnings("unchecked")
        Iterator<LDAPAttribute> allAttributes = as.iterator();
        while (allAttributes.hasNext()) {
            nas.add(regexData(allAttributes.next(), regx));
        }

        return nas;
    }

    private LDAPAttribute regexData(LDAPAttribute as, String[] regx) {
        // Keeps the attribute name and rewrites each string value with all rules in order, using
        // the same rule format as regexDN.
        LDAPAttribute result = new LDAPAttribute(as.getName());

        for (int i = 0; i < as.getStringValueArray().length; i++) {
            String val = as.getStringValueArray()[i];
            for (String regs : regx) {
                String[] splits = regs.split(regs.substring(0, 1));

                val = val.replaceAll(splits[1], Matcher.quoteReplacement(splits[2]));
            }
            result.addValue(val);
        }

        return result;
    }

    private void initEngine() {
        this.instance.addLog("Initialize Scripting Engine");
        ScriptEngineManager factory = new ScriptEngineManager();

        // The engine is looked up by the name "javascript" through the standard javax.script
        // manager.
        this.engine = factory.getEngineByName("javascript");
        // Exposes the ServerResourceWithLog class to scripts under the global name Print2Log.
        engine.put("Print2Log", ServerResourceWithLog.class);

        this.instance.addLog("Trying to Load Script Libraries from scripts/*.js");

        // The relative "scripts" directory is resolved against the working directory; listFiles
        // returns null when it does not exist, hence the null check.
        File directory = new File("scripts");
        File files[] = directory.listFiles(new jsFileFilter());
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isFile() && file.canRead()) {
                    try {
                        this.instance.addLog("Loading: " + file.getName());
                        // Each library file selected by jsFileFilter is evaluated into the same
                        // engine, so the definitions it creates stay visible to later attribute
                        // scripts.
                        try (FileReader reader = new FileReader(file)) {
                            this.engine.eval(reader);
                        }
                        this.instance.addLog("Successfully loaded");
                    } catch (IOException | ScriptException e) {
                        this.instance.addLog("Error while loading");
                        this.instance.addLog(e.getMessage());
                        if(ToolBox.COMPILE_WITH_DEBUG) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

    }

    /**
     * Looks up the script for "class:attribute" using the attribute's base name, lowercased with
     * spaces removed; without a match the input attribute is returned unchanged. With a match the
     * script receives entry (the whole entry as JSON), attrname and attrvalues, and must set
     * result. A ScriptException returns the original attribute.
     */
    @SuppressWarnings("unchecked")
    private LDAPAttribute scriptData(String objclass, LDAPAttribute as, LDAPAttributeSet entry) {
        if (scripts != null && scripts.containsKey(objclass.replaceAll(" ", "").toLowerCase() + ":" + as.getBaseName().replaceAll(" ", "").toLowerCase())) {
            LDAPAttribute nas = new LDAPAttribute(as.getName());

            String scr = scripts.get(objclass.replaceAll(" ", "").toLowerCase() + ":" + as.getBaseName().replaceAll(" ", "").toLowerCase());

            List<String> oValues = Arrays.asList(as.getStringValueArray());

            // Build a Entry
            JsonLDAPEntry jle = new JsonLDAPEntry();
            @SuppressWarnings("rawtypes")
            Iterator allAttributes = entry.iterator();
            while (allAttributes.hasNext()) {
                LDAPAttribute attribute = (LDAPAttribute) allAttributes.next();
                String attributeName = attribute.getName();
                jle.addAttr(attributeName, new ArrayList<>(Arrays.asList(attribute.getStringValueArray())));
            }


            try {
                if (engine == null) {
                    // Lazy start for the case where scripts exist but the engine was not created
                    // during checkParams.
                    initEngine();
                }
                engine.put("entry", jle.getJSON());
                engine.put("attrname", as.getBaseName());
                engine.put("attrvalues", oValues);

                // Clearing result stops a value left by an earlier script from being reused when
                // this script sets nothing.
                engine.put("result", null);

                engine.eval(scr);

                try {
                    // A result that parses as a JSON array yields one value per element, for
                    // example "[\"a\",\"b\"]" gives two values; any other string falls to the
                    // catch and becomes a single value.
                    JSONArray ja = new JSONArray((String) engine.get("result"));
                    for (int i = 0; i < ja.length(); i++) {
                        nas.addValue(ja.get(i).toString());
                    }
                } catch (Exception e) {
                    String result = (String) engine.get("result");
                    nas.addValue(result);
                }

                return nas;
            } catch (ScriptException e) {
                if(ToolBox.COMPILE_WITH_DEBUG) {
                    e.printStackTrace();
                }
                return as;
            }

        }
        return as;
    }

    private LDAPAttributeSet scriptData(String[] objclasses, LDAPAttributeSet as) {

        // Each attribute is passed through the scripts of every object class in turn, so one
        // class's script output becomes the next one's input. The scripts see the original set as,
        // not the values already rewritten.
        LDAPAttributeSet nas = new LDAPAttributeSet();

        @SuppressWarnings("unchecked")
        Iterator<LDAPAttribute> allAttributes = as.iterator();
        while (allAttributes.hasNext()) {
            LDAPAttribute attribute = allAttributes.next();
            for (String objclass : objclasses) {
                attribute = scriptData(objclass, attribute, as);
            }
            nas.add(attribute);
        }

        return nas;
    }

    /**
     * This Thread will clone the Directory
     *
     * @param instance CloneDirRestlet Instance (For Logging purposes)
     * @param json JSON Object that has all the parameters for Cloning
     */
    public CloneDirThread(CloneDirRestlet instance, JSONObject json) {
        // Only stores the inputs; nothing is parsed or validated until run.
        this.json = json;
        this.instance = instance;
    }

    /**
     * Adapts an entry to a target schema using jsonMapping. Object-class values are translated
     * through jsonMapping.objectClass or kept, other attributes are renamed through top-level keys
     * or kept. Example: {"objectClass":{"inetOrgPerson":"user"},"mail":"email"} turns mail into
     * email and inetOrgPerson into user.
     */
    private LDAPAttributeSet modifyAttrNames (LDAPAttributeSet entry, JSONObject jsonMapping){
        LDAPAttributeSet newModifiedEntry = new LDAPAttributeSet();
        for(Object o : entry){
            LDAPAttribute ldapAttribute = (LDAPAttribute)o;
            String ldapAttrName = ldapAttribute.getName();

            if(ldapAttrName.toLowerCase().equals("objectclass")){
                // The mapping must contain an "objectClass" object whenever the entry has an
                // objectClass attribute, or getJSONObject throws.
                JSONObject objectClassFields = jsonMapping.getJSONObject("objectClass");
                LDAPAttribute tempAttr = new LDAPAttribute(ldapAttrName);
                String[] classValues = ldapAttribute.getStringValueArray();
                for(String classValue : classValues){
                    if(objectClassFields.has(classValue)){
                        tempAttr.addValue(objectClassFields.getString(classValue));
                    }else {
                        // Unmapped class values are dropped only when listed under the
                        // "objectclass" key, from a rule such as "objectclass|top"; the match
                        // ignores case and spaces.
                        if (!suppress.containsKey("objectclass") || !suppress.get("objectclass").contains("," + classValue.replaceAll(" ", "").toLowerCase() + ",")) {
                            tempAttr.addValue(classValue);
                        }
                    }
                }
                newModifiedEntry.add(tempAttr);
            } else {
                //Spec attr to other schema
                if(jsonMapping.has(ldapAttrName)){
                    // Renamed attributes keep all their string values and skip the suppress check
                    // because of the continue.
                    newModifiedEntry.add(new LDAPAttribute(jsonMapping.getString(ldapAttrName), ldapAttribute.getStringValueArray()));
                    continue;
                }

                //Suppress common attributes
                if (!(suppress.containsKey("*") && suppress.get("*").contains("," + ldapAttrName.replaceAll(" ", "").toLowerCase() + ","))) {
                    newModifiedEntry.add(ldapAttribute);
                }
            }
        }
        return newModifiedEntry;
    }

    /**
     * Check if all params were given in the JSON and validate them
     */
    private boolean checkParams() {
        instance.addLog("Get Parameters and try to validate as much as possible");
        instance.addLog("Loaded the json Object");
        instance.addLog("Check all parameters, if there are filled and readable");
        // The nested checks stop at the first missing parameter, in the order srcdir, destdir,
        // pass1, pass2, mandatory, dns, and log that one; suppress is optional and only logged.
        try {
            if (json.has("srcdir") && json.getString("srcdir").length() > 0) {
                if (json.has("destdir") && json.getString("destdir").length() > 0) {
                    if (json.has("pass1")) {
                        if (json.has("pass2")) {
                            if (json.has("mandatory") && json.getString("mandatory").length() > 0) {
                                instance.addLog("Mandatory: \n  " + json.getString("mandatory"));
                                if (json.has("suppress")) {
                                    instance.addLog("Suppress: \n  " + json.getString("suppress"));
                                }
                                if (json.has("dns") && json.getString("dns").length() > 0) {
                                    if (json.has("regex") && json.getString("regex").length() > 0) {
                                        instance.addLog("Regex: \n" + json.getString("regex") + "\n\n");
                                        // Besides validating, this loads the regex rules and the
                                        // scripts and starts the engine, so it must run before
                                        // setParams and before either pass.
                                        this.regex = json.getString("regex").split("\n");
                                    }

                                    if (json.has("scripts") && json.getString("scripts").length() > 0) {
                                        instance.addLog("Scripts: \n" + json.getString("scripts") + "\n\n");
                                        setScripts(json.getString("scripts"));
                                        initEngine();
                                    }

                                    instance.addLog("Parameter Check finished.");
                                    return true;
                                } else {
                                    instance.addLog("DNs parameter not found.");
                                }
                            } else {
                                instance.addLog("Mandatory parameters not found.");
                            }
                        } else {
                            instance.addLog("Pass2 parameter not found.");
                        }
                    } else {
                        instance.addLog("Pass1 parameter not found.");
                    }
                } else {
                    instance.addLog("No destination Directory selected.");
                }
            } else {
                instance.addLog("No source Directory selected.");
            }
        } catch (JSONException e) {
            instance.addLog("Error in Parameter Check...");
            instance.addLog(e.getMessage());
            if(ToolBox.COMPILE_WITH_DEBUG) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * We will set all the Parameters to private vars here.
     *
     * @return true if we could set all parameters properly, false if there was an error
     */
    private boolean setParams() {
        try {
            // getString throws if "mandatory" is absent, which checkParams has already ruled out.
            setMandatory(json.getString("mandatory"));
            // suppress and copy are optional
            setSuppress(json.optString("suppress"));
            setCopy(json.optString("copy"));
            // Blank lines stay in the array as empty strings; pass 1 skips them by length.
            dns = json.getString("dns").split("\n");

            // Trimming removes outer whitespace, every double quote, every tab and one trailing
            // comma. Example: " \"cn=a,o=x\", " becomes "cn=a,o=x".
            if (json.has("trim") && json.getString("trim").equalsIgnoreCase("on")) {
                instance.addLog("Trim all the DN's");
                for (int x = 0; x < dns.length; x++) {
                    dns[x] = dns[x].trim();
                    dns[x] = dns[x].replaceAll("\"", "");
                    dns[x] = dns[x].replaceAll("\t", "");
                    dns[x] = dns[x].replaceFirst(",$", "");
                }
            } else {
                instance.addLog("Do not trim DN's");
            }
            if (json.has("sort") && json.getString("sort").equalsIgnoreCase("on")) {
                instance.addLog("Sorting the DN's");

                // Shorter DNs come first and equal lengths sort lexicographically. A parent's DN
                // is a strictly shorter suffix of its children's DNs, so pass 1 creates parents
                // before children. Example: "o=x" (3 chars) comes before "ou=a,o=x" (8 chars).
                Arrays.sort(dns, new Comparator<String>() {

                    @Override
                    public int compare(String o1, String o2) {
                        if (o1.length() > o2.length()) {
                            return 1;
                        } else if (o1.length() < o2.length()) {
                            return -1;
                        } else {
                            return o1.compareTo(o2);
                        }
                    }
                });
            } else {
                instance.addLog("Do not sort DN's");
            }

            if (json.has("toOtherDir") && json.getString("toOtherDir").equalsIgnoreCase("true")) {
                instance.addLog("Clone to other-type directory is ON");
                isCloneToOtherDir = true;
                try {
                    // The mapping arrives as a JSON string inside the parameters and is parsed
                    // here; a parse error is logged and jsonMapping stays unset.
                    jsonMapping = new JSONObject(json.getString("jsonMapping"));
                } catch (JSONException e) {
                    instance.addLog("Mapping of other-type directory is not correct: "+e.getMessage());
                }
            } else {
                instance.addLog("Clone to other-type directory is OFF");
            }
        } catch (Exception e) {
            instance.addLog("Error while Setting loaded Parameters");
            instance.addLog(e.getMessage());
            return false;
        }


        instance.addLog("Parameters looking OK");
        return true;
    }

    /**
     * This will do the 1st pass, creates all the main Objects into the Destination Directory
     *
     * @param src Source InterfaceDAO
     * @param dest Destination InterfaceDAO
     */
    private void pass1(InterfaceDAO src, InterfaceDAO dest) {
        // Counts entries attempted since the last reconnect; above 1000, both connections are
        // closed and reopened.
        int changecount = 0;
        // Registers the job under the current thread's id with a description holding the DN count
        // and the number already listed for bypass.
        ToolBox.getInstance().addJob(Thread.currentThread().getId(), "CloneDir ( Pass1: dns length: " + dns.length + " ( " + errorOnPass1.size() + " to bypass)", this.instance.client);
        ToolBox.getInstance().setJobDetails(Thread.currentThread().getId(), dns.length);
        for (int x = 0; x < dns.length; x++) {
            ToolBox.getInstance().updateJobDetails(Thread.currentThread().getId());
            String dn = dns[x];

            // In trial mode the loop stops once the index passes 50, so indexes 0 to 50 are
            // processed.
            if (CloneDir.isRunningAsTrial() && x > 50) {
                instance.addLog("TRIAL Version. Reached maximum of 50 Objects");
                break;
            }

            if (dn.length() > 0) {
                try {
                    // objectClass is fetched first because the list of mandatory attributes
                    // depends on the entry's classes.
                    LDAPAttributeSet initentry = src.fetch(dn, new String[]{"ObjectClass"});
                    String[] objectclass = initentry.getAttribute("ObjectClass").getStringValueArray();

                    // The source is read with the original DN; regex rewriting applies only to
                    // what is written to the destination.
                    LDAPAttributeSet entry = src.fetch(dn, getMandatory(objectclass));
                    if (entry != null) {
                        // The order is DN and value regex, then scripts, then renaming. Scripts
                        // therefore see rewritten values but are chosen by the source class names
                        // from the first fetch.
                        if (regex != null) {

                            dn = regexDN(dn, regex);
                            entry = regexData(entry, regex);
                        }
                        if (scripts != null) {
                            entry = scriptData(objectclass, entry);
                        }

                        if(isCloneToOtherDir){
                            entry = modifyAttrNames(entry, jsonMapping);
                        }

                        // dest.add writes diagnostic text into this builder, which is parsed below
                        // as JSON with resultCode, resultCodeString and ldapErrorMessage.
                        StringBuilder sb = new StringBuilder();

                        changecount++;
                        if (!dryrun) {
                            Boolean resOfAdding = dest.add(dn, entry, sb);
                            // The LDIF copy receives the entry only when the destination add
                            // succeeded.
                            if (resOfAdding & isCopyToLDIF) {
                                copyToLdifDAO.add(dn, entry, sb);
                            }


                            Integer resultCode = null;
                            String resultCodeString = null;
                            String ldapErrorMessage = null;

                            // When the text is not that JSON, for a non-LDAP failure or an empty
                            // builder, the codes stay null and the raw text is logged instead.
                            try {
                                JSONObject obj = new JSONObject(sb.toString());
                                resultCode = obj.getInt("resultCode");
                                resultCodeString = obj.getString("resultCodeString");
                                ldapErrorMessage = obj.getString("ldapErrorMessage");
                            } catch (Exception e) {
                                System.out.println("Error get LdapException: " + e.getMessage());
                                //If error is not LDAP
                                instance.addLog("  " + sb.toString());
                            }

                            instance.addLog("1:PROCEED:------ " + dn + " -----");
                            if (resOfAdding) {
                                instance.addLog("1:OK");
                            } else {
                                // Object-class violations and missing objects (such as an absent
                                // parent) put the rewritten DN on the bypass list, so pass 2 skips
                                // it.
                                if (resultCode != null && (resultCode == LDAPException.OBJECT_CLASS_VIOLATION || resultCode == LDAPException.NO_SUCH_OBJECT)) {
                                    instance.addLog("1:BYPASS PASS2 added for DN: " + dn);
                                    errorOnPass1.add(dn);
                                    instance.addLog("1:ERROR: LDAP code: " + resultCode);
                                    instance.addLog("1:ERROR: LDAP Message: " + resultCodeString);
                                    instance.addLog("1:ERROR: LDAP Message: " + ldapErrorMessage);
                                } else {
                                    // Other failures are only warned about and pass 2 still
                                    // processes the DN; an existing entry gets its attributes
                                    // updated there.
                                    instance.addLog("1:WARN: LDAP code: " + resultCode);
                                    instance.addLog("1:WARN: LDAP Message: " + resultCodeString);
                                    instance.addLog("1:WARN: LDAP Message: " + ldapErrorMessage);
                                    if (resultCode != null && resultCode == LDAPException.ENTRY_ALREADY_EXISTS) {
                                        instance.addLog("1:WARN: Will try to update Attributes on PASS 2");
                                    }
                                }
                            }
                        } else {
                            // In a dry run the entry is built and reported as OK without being
                            // written.
                            instance.addLog("1:OK:" + dn);
                        }
                    } else {
                        instance.addLog("1:ERROR:INVALID:" + dn);
                    }
                } catch (Exception e) {
                    if(ToolBox.COMPILE_WITH_DEBUG) {
                        e.printStackTrace();
                    }
                    instance.addLog("1:ERROR:INVALID:" + dn);
                }
                // The counter rises once per processed DN, so the reconnect happens after every
                // 1001 entries.
                if (changecount > 1000) {
                    instance.addLog("ReInit connection. ");
                    src.close();
                    src.connect();
                    dest.close();
                    dest.connect();
                    changecount = 0;
                }
            }
        }
    }

    /**
     * This will do the 2nd pass, adds all the attributes to the base Objects that were created on the 1st pass
     *
     * @param src Source InterfaceDAO
     * @param dest Destination InterfaceDAO
     */
    private void pass2(InterfaceDAO src, InterfaceDAO dest) {
        // Counts write attempts, including ADD and REPLACE separately; above 1000, both
        // connections are reopened.
        int changecount = 0;
        ToolBox.getInstance().addJob(Thread.currentThread().getId(), "CloneDir(Pass2: dns length: " + dns.length + " ( " + errorOnPass1.size() + " to bypass)", this.instance.client);
        ToolBox.getInstance().setJobDetails(Thread.currentThread().getId(), dns.length);

        for (int x = 0; x < dns.length; x++) {
            ToolBox.getInstance().updateJobDetails(Thread.currentThread().getId());
            String dn = dns[x];
            // The rewritten DN is needed up front because the bypass list from pass 1 holds
            // rewritten DNs.
            String dnRegexped = dn;

            if (regex != null) {
                dnRegexped = regexDN(dn, regex);
            }

            instance.addLog("2:PROCEED:------ " + dnRegexped + " -----");

            // Processes the DN unless it is on the bypass list; when pass 1 was off, that list is
            // empty at this point.
            if (errorOnPass1 == null || errorOnPass1.isEmpty() || !errorOnPass1.contains(dnRegexped)) {

                // The trial limit uses the same index test as pass 1, but returns and ends pass 2.
                if (CloneDir.isRunningAsTrial() && x > 50) {
                    instance.addLog("TRIAL Version. Reached maximum of 50 Objects");
                    return;
                }

                try {
                    // Fetches with an empty attribute list under the original source DN; the
                    // destination is addressed by the rewritten DN below.
                    LDAPAttributeSet entry = src.fetch(dn, new String[]{});

                    if (regex != null) {

                        dn = regexDN(dn, regex);
                    }

                    try {
                        String[] objectclass = entry.getAttribute("ObjectClass").getStringValueArray();

                        // For every script key whose class prefix matches one of the entry's
                        // classes, an empty attribute is added when the entry lacks that
                        // attribute, so the script can generate it. Example: key
                        // "user:displayname" on a User entry without displayName adds an empty
                        // "displayname".
                        if (scripts != null) {
                            for (String key : scripts.keySet()) {
                                for (String obc : objectclass) {
                                    obc = obc.replaceAll(" ", "").toLowerCase() + ":";
                                    if (key.startsWith(obc)) {
                                        @SuppressWarnings("unchecked")
                                        Iterator<LDAPAttribute> allAttributes = entry.iterator();
                                        boolean found = false;
                                        while (allAttributes.hasNext()) {
                                            LDAPAttribute attribute = allAttributes.next();
                                            if (key.equalsIgnoreCase(obc + attribute.getName().replaceAll(" ", "").toLowerCase())) {
                                                found = true;
                                                break;
                                            }
                                        }
                                        if (!found) {
                                            entry.add(new LDAPAttribute(key.substring(key.indexOf(":") + 1)));
                                        }
                                    }
                                }
                            }
                        }

                        // Renaming happens before the destination comparison; the mandatory and
                        // suppress checks below still use the source class names.
                        if(isCloneToOtherDir){
                            entry = modifyAttrNames(entry, jsonMapping);
                        }
                        // The destination entry is read once per DN for the identical-value check;
                        // a failure here lands in the catch at the end of the attribute handling.
                        LDAPAttributeSet destEntry = dest.fetch(dn, new String[]{});

                        @SuppressWarnings("unchecked")
                        Iterator<LDAPAttribute> allAttributes = entry.iterator();
                        while (allAttributes.hasNext()) {
                            LDAPAttribute attribute = allAttributes.next();
                            // Mandatory attributes were written in pass 1 and suppressed ones are
                            // never sent; identical ones are skipped with a warning.
                            if (!isMandatory(objectclass, attribute.getName())) {
                                if (!isSuppress(objectclass, attribute.getName())) {
                                    // The comparison uses the values as fetched, before regex and
                                    // scripts are applied below.
                                    if(!isExistInDest(destEntry, attribute)){
                                        try {
                                            changecount++;
                                            // Attributes on the copy list keep their raw values;
                                            // all others are rewritten with the regex rules.
                                            if(regex != null) {
                                                if(!isCopy(objectclass, attribute.getName())) {
                                                    attribute = regexData(attribute, regex);
                                                }
                                            }
                                            // Scripts of every class run in sequence, each taking
                                            // the previous output.
                                            for (String objclass : objectclass) {
                                                attribute = scriptData(objclass, attribute, entry);
                                            }
                                            if (!dryrun) {
                                                dest.modify(dn, new LDAPModification(LDAPModification.ADD, attribute));
                                            }
                                            if (isCopyToLDIF) {
                                                copyToLdifDAO.modify(dn, new LDAPModification(LDAPModification.ADD, attribute));
                                            }
                                            instance.addLog("2:OK:ADD: " + attribute.getName() + ":" + dn);
                                        } catch (LDAPException e) {
                                            // A missing destination entry puts the DN on the
                                            // bypass list and stops its remaining attributes,
                                            // because the break leaves the attribute loop.
                                            if (e.getResultCode() == LDAPException.NO_SUCH_OBJECT) {
                                                instance.addLog("2:BYPASS:ATTRIBUTES ADD: " + e.getResultCode() + " " + e.resultCodeToString() + " " + e.getLDAPErrorMessage());
                                                if (errorOnPass1.indexOf(dn) == -1) {
                                                    errorOnPass1.add(dn);
                                                }

                                                break;
                                            } else {
                                                // Any other add failure, for example an attribute
                                                // that already holds other values, is retried as a
                                                // replace of all values.
                                                try {
                                                    changecount++;
                                                    if (!dryrun) {
                                                        dest.modify(dn, new LDAPModification(LDAPModification.REPLACE, attribute));
                                                    }
                                                    if (isCopyToLDIF) {
                                                        copyToLdifDAO.modify(dn, new LDAPModification(LDAPModification.REPLACE, attribute));
                                                    }
                                                    instance.addLog("2:OK:REPLACE :" + attribute.getName() + ":" + dn);
                                                } catch (LDAPException e2) {
                                                    // A failed replace on a copy-listed attribute is
                                                    // reported as a binary object that could not be
                                                    // copied.
                                                    if (isCopy(objectclass, attribute.getName())) {
                                                        if (warningOnPass2.indexOf(dn) == -1) {
                                                            warningOnPass2.add(dn);
                                                        }
                                                        instance.addLog("2:WARNING:COPY: " + attribute.getName() + ":" + dn);
                                                        instance.addLog("   - Binary Object could not be copied");
                                                    } else {
                                                        // Otherwise each value is added on its own, so the
                                                        // values the destination accepts are still written
                                                        // and each rejected one is logged.
                                                        for (String s : attribute.getStringValueArray()) {
                                                            try {
                                                                if (!dryrun) {
                                                                    dest.modify(dn, new LDAPModification(LDAPModification.ADD, new LDAPAttribute(attribute.getName(), s)));
                                                                }
                                                                if (isCopyToLDIF) {
                                                                    copyToLdifDAO.modify(dn, new LDAPModification(LDAPModification.ADD, new LDAPAttribute(attribute.getName(), s)));
                                                                }
                                                                instance.addLog("2:OK:ADDVALUE: " + attribute.getName() + ":" + dn);
                                                                instance.addLog("   - " + s);
                                                            } catch (LDAPException e3) {
                                                                if (warningOnPass2.indexOf(dn) == -1) {
                                                                    warningOnPass2.add(dn);
                                                                }
                                                                // Every result code produces the same warning lines;
                                                                // the cases differ only in the log prefix.
                                                                switch (e3.getResultCode()) {
                                                                    case LDAPException.UNDEFINED_ATTRIBUTE_TYPE:
                                                                        instance.addLog("2:WARNING: " + e3.getMessage() + ": " + attribute.getName() + ":" + dn);
                                                                        instance.addLog("   - " + s);
                                                                        break;
                                                                    case LDAPException.ATTRIBUTE_OR_VALUE_EXISTS:
                                                                        instance.addLog("2:WARNING: " + e3.getMessage() + ": " + attribute.getName() + ":" + dn);
                                                                        instance.addLog("   - " + s);
                                                                        break;
                                                                    default:
                                                                        instance.addLog("2:WARNING :" + e3.getMessage() + ": " + attribute.getName() + ":" + dn);
                                                                        instance.addLog("   - " + s);
                                                                        break;
                                                                }
                                                            } catch (Exception e3) {
                                                                instance.addLog("2:!WARNING!: " + e3.getMessage() + ": " + attribute.getName() + ":" + dn);
                                                                instance.addLog("   - " + s);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (ReadOnlyException e) {
                                            if (warningOnPass2.indexOf(dn) == -1) {
                                                warningOnPass2.add(dn);
                                            }
                                            instance.addLog("2:WARN:" + attribute.getName() + ":" + dn);
                                            instance.addLog("   - READONLY CONNECTION");
                                        }
                                    } else {
                                        if (warningOnPass2.indexOf(dn) == -1) {
                                            warningOnPass2.add(dn);
                                        }
                                        instance.addLog("2:WARNING:SKIP:IDENTICAL: " + attribute.getName() + ":" + dn);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        if(ToolBox.COMPILE_WITH_DEBUG) {
                            e.printStackTrace();
                        }
                        if (!dryrun) {
                            if (errorOnPass1.indexOf(dn) == -1) {
                                errorOnPass1.add(dn);
                            }
                            instance.addLog("2:ERROR:" + e.getMessage() + ": " + dn);
                        }
                    }
                    if (changecount > 1000) {
                        instance.addLog("ReInit connection. ");

                        src.close();
                        src.connect();
                        dest.close();
                        dest.connect();
                        changecount = 0;
                    }
                } catch (Exception e) {
                    if(ToolBox.COMPILE_WITH_DEBUG) {
                        e.printStackTrace();
                    }
                    instance.addLog("2:ERROR:INVALID:" + dn);
                }
            } else {
                // DNs recorded by pass 1 are skipped entirely.
                instance.addLog("2:BYPASS: " + dnRegexped);
            }
        }
    }

    /**
     * Returns true when a destination attribute whose base name equals the source name, ignoring
     * case, holds the same string values in the same order. Example: ["a","b"] against ["b","a"]
     * is false, so the attribute is written again.
     */
    private boolean isExistInDest(LDAPAttributeSet destEntry, LDAPAttribute srcAttribute){
        @SuppressWarnings("unchecked")
        Iterator<LDAPAttribute> allAttributes = destEntry.iterator();
        while (allAttributes.hasNext()) {
            LDAPAttribute destAttribute = allAttributes.next();

            if(destAttribute.getBaseName().equalsIgnoreCase(srcAttribute.getName())){

                try {
                    String[] destArray = destAttribute.getStringValueArray();
                    String[] srcArray = srcAttribute.getStringValueArray();
                    // Arrays.equals compares order and case; a mismatch moves on to the next
                    // destination attribute.
                    if(Arrays.equals(destArray, srcArray)){
                        return true;
                    }else {
                        continue;
                    }
                } catch (Exception e) {
                    //try to get as String
                    System.out.println(e.getMessage());
                    // When the string arrays cannot be read, the single string values are compared
                    // ignoring case instead.
                    try {
                        System.out.println("Try to get as String");
                        if(destAttribute.getStringValue().equalsIgnoreCase(srcAttribute.getStringValue())){
                            System.out.println("Strings identical");
                            return true;
                        }else {
                            continue;
                        }
                    } catch (Exception e1) {
                        System.out.println(e1.getMessage());
                        System.out.println("Probably attribute is binary, need to compare");
                        // If that fails too, false is returned so the attribute is still written.
                        return false;
                    }
                }
            }
        }
        return false;
    }
    @Override
    public void run() {

        // delLog clears the previous run's log before the new run writes to it.
        ToolBox.getInstance().addJob(Thread.currentThread().getId(), "CloneDir", this.instance.client);
        instance.delLog();
        instance.addLog("Get an Instance of the DAO");
        DataAccessObject dao = DataAccessObject.getInstance();

        String srcType = null;
        String destType = null;

        try {

            String processType = "";

            // Only "clone" (any case) writes to the destination; any other operation value runs as
            // a dry run, and a missing value throws into the outer catch.
            if (json.getString("operation").equalsIgnoreCase("clone")) {
                instance.addLog("Started CloneDir process...");
                processType = "CloneDir";
                dryrun = false;
            } else {
                instance.addLog("Started DRY CloneDir process...");
                processType = "DRY CloneDir";
                dryrun = true;
            }

            dao.createMessage(instance.client, "Started Cloneing:Started " + processType + " process... Please wait...", 1);
            // checkParams must come first because it also loads the regex rules, scripts and
            // engine; setParams then fills the maps and the DN list.
            if (checkParams()) {

                setParams();

                instance.addLog("Loading the Source Connection");
                InterfaceDAO src = null;

                // "srcdir" holds the numeric id of a stored connection. It is read once as a JSON
                // bean to get its type and again as a JDOConnection to build the matching DAO.
                srcType = new JSONObject((Obj) dao.getObject(Integer.parseInt(json.getString("srcdir")))).getString("type");

                if (srcType.equals("LDAP")) {
                    src = new LdapDAO((JDOConnection) dao.getObject(Integer.parseInt(json.getString("srcdir"))));
                } else if (srcType.equals("LDIF")) {
                    src = new LdifDAO((JDOConnection) dao.getObject(Integer.parseInt(json.getString("srcdir"))));
                    // LDIF connections are given the client id; the LDAP branch does not set one.
                    src.setClientID(instance.client);
                } else {
                    src = null;
                }

                instance.addLog("Loading the Destination Connection");
                InterfaceDAO dest = null;

                destType = new JSONObject((Obj) dao.getObject(Integer.parseInt(json.getString("destdir")))).getString("type");

                if (destType.equals("LDAP")) {
                    dest = new LdapDAO((JDOConnection) dao.getObject(Integer.parseInt(json.getString("destdir"))));
                } else if (destType.equals("LDIF")) {
                    dest = new LdifDAO((JDOConnection) dao.getObject(Integer.parseInt(json.getString("destdir"))));
                    dest.setClientID(instance.client);
                } else {
                    dest = null;
                }

                // Only the string value "true" turns on the extra LDIF copy; its file name
                // defaults to "noName".
                if (json.has("copyToLDIF") && json.get("copyToLDIF").equals("true")) {
                    isCopyToLDIF = true;
                    String fileName = "noName";

                    if (json.has("copyToLDIF-FileName")) {
                        fileName = String.valueOf(json.get("copyToLDIF-FileName"));
                    }

                    // Builds a connection description in memory for the copy's LDIF DAO.
                    JDOConnection jdoConnection = new JDOConnection();
                    jdoConnection.setName(fileName);
                    jdoConnection.setType("LDIF");
                    copyToLdifDAO = new LdifDAO(jdoConnection);
                    copyToLdifDAO.setClientID(instance.client);
                }

                instance.addLog("Check if we can Connect to both Directories");
                // Both connections must authenticate before either pass runs; otherwise both are
                // closed and an error message is sent.
                if (src.checkAuth() && dest.checkAuth()) {

                    instance.addLog("Both Connections are valid");

                    // Each pass runs only when its flag is "on"; pass 2 alone bypasses only DNs
                    // that fail during pass 2 itself.
                    if (json.getString("pass1").equalsIgnoreCase("on")) {
                        instance.addLog("##### Pass one starting.. Copy all the Base Objects #####");
                        pass1(src, dest);
                    }

                    if (json.getString("pass2").equalsIgnoreCase("on")) {
                        instance.addLog("##### Pass two starting.. Copy all the Deep Optional Data to the Objects #####");
                        pass2(src, dest);
                    }

                    instance.addLog("We are finished with Cloning the Directory");

                    instance.addLog(dns.length + " objects to clone");
                    // The cloned count is the DN count minus the bypass list. Example: 10 lines
                    // with 2 recorded errors reports 8 cloned, and blank lines count as objects.
                    instance.addLog((dns.length - errorOnPass1.size()) + " objects cloned");
                    instance.addLog(errorOnPass1.size() + " objects has error in cloning");
                    instance.addLog(warningOnPass2.size() + " objects has warnings in cloning");

                    instance.addLog("--------------------------");
                    instance.addLog("List of object with Warnings/Error");
                    instance.addLog("--------------------------");

                    if (errorOnPass1.size() > 0) {
                        instance.addLog("Errors on Pass 1" + StringUtils.join(errorOnPass1, "\n"));
                    }
                    if (warningOnPass2.size() > 0) {
                        instance.addLog("Warnings on Pass 2" + StringUtils.join(warningOnPass2, "\n"));
                    }

                    // The completion message links the run's log for download.
                    JSONObject msg = new JSONObject();
                    List<JSONObject> urls = new ArrayList<>();
                    JSONObject jsonURL = new JSONObject();
                    jsonURL.put("caption", "Download Log");
                    jsonURL.put("url", "download/clonelog.txt");
                    jsonURL.put("type", "txt");
                    urls.add(jsonURL);
                    msg.put("urls", urls);
                    msg.put("module", "Directory Cloner#clonedir.html");
                    msg.put("text", "We are finished with Cloning the Directory ("+processType+"). Check the Logfile for more Informations...");
                    msg.put("title", "Finished Clone");
                    dao.createMessage(instance.client, msg.toString(), 91);

                    // A destination LDIF file is offered for download only after a real run.
                    if (destType.equals("LDIF") && !dryrun) {
                        dao.createMessage(instance.client, "#" + dest.getLdifFileName() + "#Download LDIF File: The Result LDIF File.", 7);
                    }
                    if (isCopyToLDIF && !dryrun) {
                        dao.createMessage(instance.client, "#" + copyToLdifDAO.getLdifFileName() + "#Download LDIF File: LDIF File with all objects that were cloned. The Result LDIF File.", 7);
                        // The copy is closed after its file name has been reported to the client.
                        copyToLdifDAO.close();
                    }

                    src.close();
                    dest.close();
                } else {
                    src.close();
                    dest.close();

                    JSONObject msg = new JSONObject();
                    List<JSONObject> urls = new ArrayList<>();
                    JSONObject jsonURL = new JSONObject();
                    jsonURL.put("caption", "Download Log");
                    jsonURL.put("url", "download/clonelog.txt");
                    jsonURL.put("type", "txt");
                    urls.add(jsonURL);
                    msg.put("urls", urls);
                    msg.put("module", "Directory Cloner#clonedir.html");
                    msg.put("text", "The Connections to the Directories could not be established. Check both connections under the Connection Tab.# You may Download the Logfile or Check Log directly.");
                    msg.put("title", "Error Cloning");
                    instance.addLog("The Connections to the Directories could not be established. Check both connections under the Connection Tab");
                    dao.createMessage(instance.client, msg.toString(), 51);
                }
            } else {
                instance.addLog("Error Cloneing:There is a Problem with the Parameters given, Check them and try again.");
                dao.createMessage(instance.client, "Error Cloneing:There is a Problem with the Parameters given, Check them and try again...", 5);
            }
        } catch (Exception e) {
            if(ToolBox.COMPILE_WITH_DEBUG) {
                e.printStackTrace();
            }
            instance.addLog("Error Cloneing:There was an unknown Error");
            JSONObject msg = new JSONObject();
            List<JSONObject> urls = new ArrayList<>();
            JSONObject jsonURL = new JSONObject();
            jsonURL.put("caption", "Download Log");
            jsonURL.put("url", "download/clonelog.txt");
            jsonURL.put("type", "txt");
            urls.add(jsonURL);
            msg.put("urls", urls);
            msg.put("module", "Directory Cloner#clonedir.html");
            msg.put("text", "There was an unknown Error.# You may Download the Logfile or Check Log directly.");
            msg.put("title", "Error Cloneing");
            dao.createMessage(instance.client, msg.toString(), 51);
        }
        // The catch above handles every exception, so the job entry is removed at the end of each
        // run.
        ToolBox.getInstance().delJob(Thread.currentThread().getId());
    }

}

/*
 * Turns uploaded directory-schema files into a spreadsheet document, running the work on a
 * background thread. An OPTIONS request lists the template file names, and a PUT request passes a
 * template name as its body and starts a MyThread. doInit must run before either handler, because
 * it sets the log file, the per-user upload directory and the client id from a cookie. The thread
 * reads every readable file in the upload directory, first as LDIF schema entries and, failing
 * that, as quoted ATTRIBUTE and OBJECT-CLASS text blocks. It fills one shared Schema and a set of
 * counters, hands the result to SchemaDoku.createDoku, and reports the outcome through
 * DataAccessObject messages and a ToolBox job entry.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.schemadoc;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.auth.model.AuthUser;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;
import ch.telrivik.tbx.idm.toolbox.general.ServerResourceWithLog;
import ch.telrivik.tbx.idm.toolbox.general.Utilities;

import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.schema.AttributeTypeDefinition;
import com.unboundid.ldap.sdk.schema.ObjectClassDefinition;
import com.unboundid.ldif.LDIFException;
import com.unboundid.ldif.LDIFReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.data.Cookie;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Options;
import org.restlet.resource.Put;

/**
 * The outer resource holds the state that its inner MyThread reads and writes. Because MyThread is
 * a non-static inner class, the client, uploaddir, schema and counter fields below are the same
 * fields the worker thread changes after analyze has returned.
 */
public class SchemaDocRestlet extends ServerResourceWithLog {

    /**
     * Holds the value of the ToolboxClient cookie and stays null when the request has none; every
     * DataAccessObject message in run is addressed to this value.
     */
    private String client = null;
    /**
     * Built in doInit as the relative path users/<userName>/schemadocu/ and ends with a slash; run
     * lists this directory after extracting into it.
     */
    private String uploaddir = null;

    /**
     * Replaced with a new Schema at the start of each run, so it is null until the thread reaches
     * that point; classes and attributes are stored in maps keyed by name, and a later entry with
     * the same key overwrites an earlier one.
     */
    private Schema schema = null;
    /**
     * Incremented once per map put, so an LDIF attribute stored under three names adds three.
     */
    private int entriesAdded = 0;
    /**
     * Counts parsed LDIF entries, and in the text parser counts each logical line, where lines
     * joined by the brace loop count once.
     */
    private int entriesRead = 0;
    /**
     * Counts LDIF and IO exceptions during reading plus every unrecognised line inside an
     * attribute or class block.
     */
    private int errorsEncountered = 0;

    /**
     * Answers OPTIONS with a JSON object that maps each readable regular file in templates/schema
     * to its own name, for example {"a.xlsx":"a.xlsx"}; a missing or empty directory returns the
     * literal "{}", and a directory holding only subdirectories also yields {} through jo.
     */
    @Options
    public Representation getTemplates() throws JSONException {
        JSONObject jo = new JSONObject();
        File dir = new File("templates/schema");
        File[] file = dir.listFiles();
        if (file != null && file.length > 0) {
            for (File f : file) {
                if (f.isFile()) {
                    if (f.canRead()) {
                        jo.put(f.getName(), f.getName());
                    }
                }
            }
            return new StringRepresentation(jo.toString(), MediaType.TEXT_HTML);
        } else {
            return new StringRepresentation("{}", MediaType.TEXT_HTML);
        }
    }

    /**
     * Carries the requested template name and a reference to the resource that created it, which
     * is later passed to createDoku; run does the whole job on the thread started by analyze.
     */
    public class MyThread implements Runnable {
        /**
         * Holds the raw PUT body, which is checked against the template directory only when
         * templatePath is called after parsing.
         */
        String template = "";
        SchemaDocRestlet instance;

        public MyThread(String name, SchemaDocRestlet instance) {
            template = name;
            this.instance = instance;
        }

        public void run() {
            // Registers the job under this thread's id; the same id is used for setJobDetails,
            // every progress update and the delJob call at the end of run, which is reached after
            // both success and a caught exception.
            ToolBox.getInstance().addJob(Thread.currentThread().getId(), "SchemaDoc", client);
            DataAccessObject dao = DataAccessObject.getInstance();
            delLog();
            dao.createMessage(client, "Started SchemaDocu:SchemaDocu has been started...",
                    1);
            try {
                // Called before the directory is listed, so any files it places in the upload
                // directory are included in the listing below.
                Utilities.extractAll(uploaddir);
                // Replaces the shared schema so that classes and attributes from an earlier run on
                // this resource are not carried over.
                schema = new Schema();

                File dir = new File(uploaddir);
                // listFiles returns null when the directory does not exist; that case skips all
                // parsing and reaches the "NO entries" message because the new schema has no
                // classes.
                File[] file = dir.listFiles();

                if (file != null && file.length > 0) {
                    // The total uses the same units as the progress updates below: LDIF entries
                    // for files that parse as LDIF, and physical lines for the others.
                    int totalScale = getTotalJobScale(file);
                    ToolBox.getInstance().setJobDetails(Thread.currentThread().getId(), totalScale);
                    for (File f : file) {
                        if (f.isFile()) {
                            if (f.canRead()) {
                                // Becomes true only after at least one LDIF entry has been
                                // processed; it alone decides whether the text parser runs on this
                                // file.
                                Boolean ldif = false;
                                // Counts units not yet reported to the job; it is flushed every
                                // 500 units and once more at the end of each parser.
                                int fileProgress = 0;
                                try {
                                    try {
                                        addLog("try as LDIF schema");
                                        // A file that is not LDIF usually makes readEntry throw an
                                        // LDIFException that cannot be continued, which leaves
                                        // ldif false and hands the file to the text parser.
                                        LDIFReader ldifReader = new LDIFReader(f.getAbsolutePath());
                                        // This loop repeats only through the continue after a
                                        // recoverable LDIFException; normal end of file and every
                                        // other catch reach a break. Example: entry 3 is malformed
                                        // but mayContinueReading is true, so the error is counted
                                        // and reading resumes with entry 4.
                                        while (true) {
                                            try {
                                                Entry entry;
                                                while ((entry = ldifReader.readEntry()) != null) {
                                                    entriesRead++;
                                                    fileProgress++;

                                                    // Must run before the entry is wrapped in an
                                                    // unboundid Schema, because that constructor parses
                                                    // the attributeTypes values that this call rewrites.
                                                    entry = fixEntryIfHaveDESC(entry);

                                                    // The unboundid Schema reads the objectClasses and
                                                    // attributeTypes values of this single entry; an
                                                    // entry with neither yields two empty sets.
                                                    com.unboundid.ldap.sdk.schema.Schema s = new com.unboundid.ldap.sdk.schema.Schema(entry);
                                                    Set<ObjectClassDefinition> objcls = s.getObjectClasses();
                                                    Set<AttributeTypeDefinition> objattr = s.getAttributeTypes();

                                                    // An entry may define both object classes and
                                                    // attribute types, as a cn=schema export does.
                                                    if (objcls.size() > 0) {
                                                        for (ObjectClassDefinition cls : objcls) {
                                                            ObjClass objc = fillObjClassFromLdifSchema(cls);
                                                            // Stored under getNameOrOID of the definition, not
                                                            // under the display name that
                                                            // fillObjClassFromLdifSchema may take from
                                                            // X-NDS_NAME.
                                                            schema.getClasses().put(cls.getNameOrOID(), objc);
                                                            entriesAdded++;
                                                        }
                                                    }
                                                    if (objattr.size() > 0) {
                                                        for (AttributeTypeDefinition attr : objattr) {
                                                            // The same Attribute object is stored under each of
                                                            // its names, so every alias points to one shared
                                                            // instance; the else branch falls back to
                                                            // getNameOrOID when the name set is empty.
                                                            Attribute a = fillAttrFromLdifSchema(attr);
                                                            if (a.getNames().size() > 0) {
                                                                for (String n : a.getNames()) {
                                                                    schema.getAttrs().put(n, a);
                                                                    entriesAdded++;
                                                                }
                                                            } else {
                                                                schema.getAttrs().put(attr.getNameOrOID(), a);
                                                                entriesAdded++;
                                                            }
                                                        }
                                                    } else if (objcls.isEmpty()) {
                                                        System.out.println("Unknown schema type: " + s.toString());
                                                        addLog("Unknown schema type: " + s.toString());
                                                    }
                                                    // Only push an update in jobs every 500
                                                    // records...
                                                    if (fileProgress == 500) {
                                                        ToolBox.getInstance().updateJobDetails(Thread.currentThread().getId(), fileProgress);
                                                        fileProgress = 0;
                                                    }

                                                    // Set after the entry's classes and attributes are
                                                    // stored; an exception other than LDIFException or
                                                    // IOException escapes to the outer catch and leaves
                                                    // ldif as it was, so a file that fails on its first
                                                    // entry still goes to the text parser.
                                                    ldif = true;
                                                }
                                                // Update the remains
                                                if (fileProgress != 0) {
                                                    ToolBox.getInstance().updateJobDetails(Thread.currentThread().getId(), fileProgress);
                                                }
                                                System.out.println("break entry=null");
                                                addLog("break");
                                            } catch (LDIFException ldifException) {
                                                errorsEncountered++;
                                                // mayContinueReading tells whether the reader can
                                                // move past the bad entry; if it cannot, the loop
                                                // stops and the entries read so far remain in the
                                                // schema.
                                                if (ldifException.mayContinueReading()) {
                                                    System.out.println(ldifException.getExceptionMessage() + " "
                                                            + ldifException.getLineNumber());
                                                    continue;
                                                } else {
                                                    System.out.println("ldifException2");
                                                    break;
                                                }
                                            } catch (IOException ioException) {
                                                errorsEncountered++;
                                                System.out.println("ioException");
                                                addLog("ioException");
                                                break;
                                            }
                                            // Ends the retry loop after a normal end of file, so
                                            // only the recoverable-exception path repeats it.
                                            break;
                                        }
                                        ldifReader.close();
                                    } catch (IOException ioException) {
                                        addLog(ioException.toString());
                                    } catch (Exception exception) {
                                        addLog(exception.toString());
                                    }
                                    // The text parser runs only when no LDIF entry was processed,
                                    // so a file is never parsed both ways.
                                    if (!ldif) {
                                        addLog("try as SCH schema");
                                        // The text parser is a two-flag state machine in which
                                        // openattr or openclass marks an open block. Fields
                                        // collected from the block's lines are stored when its
                                        // closing brace line arrives and are then reset for the
                                        // next block.
                                        BufferedReader br = new BufferedReader(new FileReader(f));
                                        addLog("Parsing Schema: " + f.getName());
                                        try {
                                            String line = br.readLine();
                                            boolean openattr = false;
                                            boolean openclass = false;
                                            String classname = "";
                                            String Flags = "";
                                            String ContainedBy = "";
                                            String SubClassOf = "";
                                            String NamedBy = "";
                                            String MustContain = "";
                                            String MayContain = "";
                                            String attrname = "";
                                            String SyntaxID = "";
                                            String GUID = "";
                                            String Description = "";
                                            // lower and upper stay null when the block has no
                                            // bound or the bound does not parse, and are stored as
                                            // null in that case.
                                            Integer lower = null;
                                            Long upper = null;

                                            while (line != null) {
                                                entriesRead++;
                                                // A list that spans several lines is read up to its
                                                // closing brace.
                                                while (!line.trim().startsWith("{") && line.contains("{") && !line.contains("}")) {
                                                    String next = br.readLine();
                                                    if (next == null) {
                                                        break;
                                                    }
                                                    line += " " + next.trim();
                                                    fileProgress++;
                                                }
                                                // The attribute half runs first and the class half
                                                // below examines the same line afterward. An
                                                // attribute header sets openattr, so the class half
                                                // skips that line, and a closing "}" clears openattr
                                                // but cannot start a class because it does not begin
                                                // with a quote.
                                                if (!openclass) {
                                                    if (!openattr) {
                                                        // A header is a line that starts with a double quote
                                                        // and contains ATTRIBUTE; the name is the text up to
                                                        // the next quote found from index 2. For example,
                                                        // `"Surname" ATTRIBUTE ::=` gives Surname.
                                                        if (line.startsWith("\"") && line.contains("ATTRIBUTE")) {
                                                            // we have a new attribute
                                                            attrname = line.substring(1,
                                                                    line.indexOf("\"", 2));
                                                            openattr = true;
                                                        }
                                                    } else if (!line.trim().startsWith("{")) {
                                                        if (line.trim().startsWith("ASN1ObjID")) {
                                                            String temp = line.replaceAll("ASN1ObjID", "").trim();
                                                            GUID = temp.substring(1, temp.length() - 1).replaceAll(" ", ".");
                                                        } else if (line.trim().startsWith("Operation")) {
                                                            // do nothing
                                                        } else if (line.trim().startsWith("DESC")) {
                                                            // after DESC is the name of the
                                                            // description get it
                                                            Description = line.split("DESC")[1].trim().replaceAll(",", "");
                                                        } else if (line.trim().startsWith("Flags")) {
                                                            // get all Flag values
                                                            Flags = line.substring(line.indexOf("{") + 1, line.indexOf("}")).trim();
                                                        } else if (line.trim().startsWith("SyntaxID")) {
                                                            // Syntax ID of attribute
                                                            SyntaxID = line.substring(line.indexOf("SyntaxID") + 9).trim().replaceAll(",", "");
                                                        } else if (line.trim().startsWith("LowerBound")) {
                                                            // get the lower attribute size
                                                            try {
                                                                // The offset 10 is the length of "LowerBound", so
                                                                // `LowerBound 1,` gives "1"; a value that does not
                                                                // parse leaves lower null, because it is reset after
                                                                // each block.
                                                                lower = Integer.parseInt(
                                                                        line.substring(line.indexOf("LowerBound") + 10).trim().replaceAll(",", ""));
                                                            } catch (Exception e) {
                                                            }
                                                        } else if (line.trim().startsWith("UpperBound")) {
                                                            // get the upper bound attribute size
                                                            try {
                                                                // Uses the same method as the lower bound but parses
                                                                // a Long, so a large value such as 4294967295 still
                                                                // fits.
                                                                upper = Long.parseLong(
                                                                        line.substring(line.indexOf("UpperBound") + 10).trim().replaceAll(",", ""));
                                                            } catch (Exception e) {
                                                            }
                                                        } else if (line.trim().startsWith("}")) {
                                                            // at end so we can save the attribute
                                                            openattr = false;
                                                            // Builds the attribute from the fields collected
                                                            // since the header; it is stored under the header
                                                            // name, and a second block with the same name
                                                            // replaces the first.
                                                            Attribute attr = new Attribute();
                                                            attr.setFlags(new HashSet<>());
                                                            // An empty Flags string splits into one empty piece,
                                                            // which the length check skips; a name that is not a
                                                            // constant of enumAttrFlags is logged and dropped
                                                            // without counting as an error.
                                                            for (String s1 : Flags.split(",")) {
                                                                s1 = s1.trim();
                                                                if (s1.length() > 0) {
                                                                    try {
                                                                        attr.getFlags().add(Attribute.enumAttrFlags.valueOf(s1));
                                                                    } catch (Exception e2) {
                                                                        System.out.println("Did not find the Attrflag :" + s1);
                                                                        addLog("Did not find the Attrflag :" + s1, LogLevel.INFO);
                                                                    }
                                                                }
                                                            }
                                                            try {
                                                                // SyntaxID must match an enumSyntax constant name
                                                                // exactly; when it does not, including when it is
                                                                // empty, the syntax stays unset and only a log line
                                                                // records it.
                                                                attr.setSyntax(Attribute.enumSyntax.valueOf(SyntaxID));
                                                            } catch (Exception e) {
                                                                System.out.println("Did not find the SyntaxID :" + SyntaxID);
                                                                addLog("Did not find the SyntaxID :" + SyntaxID, LogLevel.INFO);
                                                            }
                                                            // An empty GUID or Description means the block had
                                                            // no such line, so the setter is not called and the
                                                            // Attribute keeps whatever it holds by default.
                                                            if (GUID.length() > 0) {
                                                                attr.setAttributeGUID(GUID);
                                                            }
                                                            if (Description.length() > 0) {
                                                                attr.setDescription(Description);
                                                            }
                                                            attr.setLower(lower);
                                                            attr.setUpper(upper);
                                                            schema.getAttrs().put(attrname, attr);
                                                            entriesAdded++;
                                                            // And reset the vars
                                                            attrname = "";
                                                            Flags = "";
                                                            SyntaxID = "";
                                                            Description = "";
                                                            GUID = "";
                                                            lower = null;
                                                            upper = null;
                                                        } else {
                                                            // Any other line inside a block counts as an error
                                                            // and is logged, but does not close the block.
                                                            errorsEncountered++;
                                                            System.out.println("Unknown Attrline found: " + line);
                                                            addLog("Unknown Attrline found: " + line, LogLevel.INFO);
                                                        }
                                                    }
                                                }
                                                if (!openattr) {
                                                    if (!openclass) {
                                                        // A class header follows the same pattern as an
                                                        // attribute header but contains OBJECT-CLASS; the
                                                        // name is taken between the quotes.
                                                        if (line.startsWith("\"") && line.contains("OBJECT-CLASS")) {
                                                            // we have a new classname
                                                            classname = line.substring(1, line.indexOf("\"", 2));
                                                            openclass = true;
                                                        }
                                                    } else if (!line.trim().startsWith("{")) {
                                                        // The class half uses the same field extraction as
                                                        // the attribute half and adds the five brace lists
                                                        // that only classes have.
                                                        if (line.trim().startsWith("ASN1ObjID")) {
                                                            String temp = line.replaceAll("ASN1ObjID", "").trim();
                                                            // its an objectid
                                                            GUID = temp.substring(1, temp.length() - 1).replaceAll(" ", ".");
                                                        } else if (line.trim().startsWith("Operation")) {
                                                            // do nothing
                                                        } else if (line.trim().startsWith("DESC")) {
                                                            // after DESC is the name of the
                                                            // description get it
                                                            Description = line.split("DESC")[1].trim().replaceAll(",", "");
                                                        } else if (line.trim().startsWith("Flags")) {
                                                            // get all Flag values
                                                            Flags = line.substring(line.indexOf("{") + 1, line.indexOf("}")).trim();
                                                        } else if (line.trim().startsWith("ContainedBy")) {
                                                            // get all the ContainedBy values
                                                            ContainedBy = line.substring(line.indexOf("{") + 1, line.indexOf("}")).trim();
                                                        } else if (line.trim().startsWith("SubClassOf")) {
                                                            // get Subclasses
                                                            SubClassOf = line.substring(line.indexOf("{") + 1, line.indexOf("}")).trim();
                                                        } else if (line.trim().startsWith("NamedBy")) {
                                                            // get the naming-Attributes
                                                            NamedBy = line.substring(line.indexOf("{") + 1, line.indexOf("}")).trim();
                                                        } else if (line.trim().startsWith("MustContain")) {
                                                            // get all mandatory attributes
                                                            MustContain = line.substring(line.indexOf("{") + 1, line.indexOf("}")).trim();
                                                        } else if (line.trim().startsWith("MayContain")) {
                                                            // get all optional attributes
                                                            MayContain = line.substring(line.indexOf("{") + 1, line.indexOf("}")).trim();
                                                        } else if (line.trim().startsWith("}")) {
                                                            // at end so we can save the class
                                                            openclass = false;
                                                            // Builds the class from the collected fields when
                                                            // the block closes; each list field is split on
                                                            // commas into its own set.
                                                            ObjClass objC = new ObjClass();
                                                            objC.setName(classname);
                                                            objC.setFlags(new HashSet<>());
                                                            for (String s1 : Flags.split(",")) {
                                                                s1 = s1.trim();
                                                                try {
                                                                    objC.getFlags().add(ObjClass.enumClassFlags.valueOf(s1));
                                                                } catch (Exception e) {
                                                                    System.out.println("Did not find the Classflag :" + s1);
                                                                    addLog("Did not find the Classflag :" + s1, LogLevel.INFO);
                                                                }
                                                            }
                                                            objC.setContainedBy(new HashSet<>());
                                                            // Each piece is trimmed, has its double quotes
                                                            // removed and is kept only if something remains.
                                                            // Example: `"Top", "Organization"` becomes {Top,
                                                            // Organization}, and an empty string gives an empty
                                                            // set.
                                                            for (String s1 : ContainedBy.split(",")) {
                                                                s1 = s1.trim();
                                                                if (s1.contains("\"")) {
                                                                    s1 = s1.replaceAll("\"", "");
                                                                }
                                                                if (s1.length() > 0) {
                                                                    objC.getContainedBy().add(s1);
                                                                }
                                                            }
                                                            objC.setMayContain(new HashSet<>());
                                                            for (String s1 : MayContain.split(",")) {
                                                                s1 = s1.trim();
                                                                if (s1.contains("\"")) {
                                                                    s1 = s1.replaceAll("\"", "");
                                                                }
                                                                if (s1.length() > 0) {
                                                                    objC.getMayContain().add(s1);
                                                                }
                                                            }
                                                            objC.setMustContain(new HashSet<>());
                                                            for (String s1 : MustContain.split(",")) {
                                                                s1 = s1.trim();
                                                                if (s1.contains("\"")) {
                                                                    s1 = s1.replaceAll("\"", "");
                                                                }
                                                                if (s1.length() > 0) {
                                                                    objC.getMustContain().add(s1);
                                                                }
                                                            }
                                                            objC.setNamedBy(new HashSet<>());
                                                            for (String s1 : NamedBy.split(",")) {
                                                                s1 = s1.trim();
                                                                if (s1.contains("\"")) {
                                                                    s1 = s1.replaceAll("\"", "");
                                                                }
                                                                if (s1.length() > 0) {
                                                                    objC.getNamedBy().add(s1);
                                                                }
                                                            }
                                                            objC.setSubClassOf(new HashSet<>());
                                                            for (String s1 : SubClassOf.split(",")) {
                                                                s1 = s1.trim();
                                                                if (s1.contains("\"")) {
                                                                    s1 = s1.replaceAll("\"", "");
                                                                }
                                                                if (s1.length() > 0) {
                                                                    objC.getSubClassOf().add(s1);
                                                                }
                                                            }
                                                            // GUID and Description are set after the put, which
                                                            // works because the map holds this same object
                                                            // reference.
                                                            schema.getClasses().put(classname, objC);
                                                            entriesAdded++;
                                                            if (GUID.length() > 0) {
                                                                objC.setGUID(GUID);
                                                            }
                                                            if (Description.length() > 0) {
                                                                objC.setDescription(Description);
                                                            }

                                                            // And reset the vars
                                                            Description = "";
                                                            GUID = "";
                                                            classname = "";
                                                            Flags = "";
                                                            ContainedBy = "";
                                                            SubClassOf = "";
                                                            NamedBy = "";
                                                            MustContain = "";
                                                            MayContain = "";
                                                        } else {
                                                            errorsEncountered++;
                                                            System.out.println("Unknown Classline found: " + line);
                                                            addLog("Unknown Classline found: " + line, LogLevel.INFO);
                                                        }
                                                    }
                                                }

                                                // Reading the next line at the bottom of the loop
                                                // ends the loop at end of file; each physical line
                                                // adds one to fileProgress, matching the line count
                                                // used by getTotalJobScale.
                                                line = br.readLine();
                                                fileProgress++;
                                                // Only push an update in jobs every 500
                                                // records...
                                                if (fileProgress == 500) {
                                                    ToolBox.getInstance().updateJobDetails(Thread.currentThread().getId(), fileProgress);
                                                    // Resets the counter after each batch of 500 so that
                                                    // the remaining lines are flushed once after the
                                                    // loop.
                                                    fileProgress =
                                                            0;
                                                }
                                            }
                                            // Update the remains
                                            if (fileProgress != 0) {
                                                ToolBox.getInstance().updateJobDetails(Thread.currentThread().getId(), fileProgress);
                                            }
                                        } finally {
                                            // always close file
                                            br.close();
                                            addLog("finally");
                                        }
                                    }
                                } catch (Exception ignored) {
                                    // Any exception escaping a file's parsing ends that file only,
                                    // and the loop continues with the next file.
                                    if (ToolBox.COMPILE_WITH_DEBUG) {
                                        ignored.printStackTrace();
                                    }
                                    addLog("ignored");
                                }
                            }
                        }
                    }
                }
                // Only classes decide success, so a run that finds attributes but no object
                // classes takes the warning branch and creates no spreadsheet.
                if (!schema.getClasses().isEmpty()) {
                    // A random UUID gives each run its own output file name under download/;
                    // templatePath may throw here, and that exception is caught below and turned
                    // into the error message.
                    String outfile = UUID.randomUUID().toString();
                    SchemaDoku.createDoku(schema, templatePath(template),
                            "download/" + outfile + ".xlsx", instance);
                    addLog("Finished SchemaDoc", LogLevel.INFO);
                    dao.createMessage(client, "Finished Analyzing: Analyze is finished. " +
                                    "Check the Output",
                            6);
                    // The message text carries the download path between '#' marks ahead of its
                    // caption.
                    dao.createMessage(client,
                            "#download/" + outfile + ".xlsx#Download Statistics: You can Download the Statistics now...",
                            7);
                } else {
                    addLog("There are NO entries in Schema", LogLevel.WARNING);
                    dao.createMessage(client, "There are NO entries in SchemaDoc, probably " +
                                    "something wrong with your Schema file.",
                            51);
                }
            } catch (Exception e) {
                if (ToolBox.COMPILE_WITH_DEBUG) {
                    e.printStackTrace();
                }
                // This catch covers failures outside the per-file catch, such as extraction,
                // counting the job size, an invalid template name or building the spreadsheet.
                addLog("Error Schemadocu:There was an unknown Error", LogLevel.ERROR);
                addLog(e.getMessage());
                JSONObject msg = new JSONObject();
                List<JSONObject> urls = new ArrayList<>();
                JSONObject jsonURL = new JSONObject();
                jsonURL.put("caption", "Download Log");
                // Points at the same file as the sLogfile set in doInit, so the link offers this
                // run's log.
                jsonURL.put("url", "download/schema.txt");
                jsonURL.put("type", "txt");
                urls.add(jsonURL);
                msg.put("urls", urls);
                msg.put("text", "There was an unknown Error - " + e.getMessage() + ".# You " +
                        "may Download the Logfile or Check Log directly.");
                msg.put("title", "Error Schemadocu");
                msg.put("module", "Schema Documentation#schemadocu.html");
                dao.createMessage(client, msg.toString(),
                        51);
            }
            // job cleanup
            ToolBox.getInstance().delJob(Thread.currentThread().getId());
        }

        /**
         * Resolves the name against the canonical templates/schema directory and rejects it when
         * it is that directory or lies outside it. Example: "a.xlsx" returns
         * "templates/schema/a.xlsx", "../x.xlsx" resolves outside the base and throws, and ""
         * equals the base and throws. The returned path is relative, not canonical.
         */
        private String templatePath(String name) throws IOException {
            File base = new File("templates/schema").getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
                throw new IOException("Invalid template: " + name);
            }
            return "templates/schema/" + name;
        }

        /**
         * The unboundid schema parser is given the value with a space added after every "DESC".
         * For example, "DESC'x'" becomes "DESC 'x'". Every value of attributeTypes is rewritten.
         */
        private Entry fixEntryIfHaveDESC(Entry entry) {
            // here we need to check is any attributeTypes contains "DESC"
            // if "attributeTypes" contain "DESC", we need to put a space after it
            // "DESC" -> "DESC "
            com.unboundid.ldap.sdk.Attribute attributeTypes = entry.getAttribute("attributeTypes");
            // An entry without attributeTypes is returned unchanged; otherwise the entry passed in
            // is itself modified, because setAttribute replaces that attribute's values on the
            // same object.
            if (attributeTypes != null) {
                String[] newValues = attributeTypes.getValues();
                for (int i = 0; i < newValues.length; i++) {
                    newValues[i] = newValues[i].replaceAll("DESC", "DESC ");
                }
                entry.setAttribute("attributeTypes", newValues);
            }
            return entry;
        }

        /**
         * Maps an unboundid attribute definition onto an Attribute, taking the syntax, bounds,
         * description, OID, flags and every name. Example: syntax "X{64}" gives syntax X, upper 64
         * and DS_SIZED_ATTR, and lower becomes 0 unless an X-NDS_LOWER_BOUND extension supplies
         * one.
         */
        private Attribute fillAttrFromLdifSchema(AttributeTypeDefinition ad) {
            Attribute attr = new Attribute();
            attr.setFlags(new HashSet<>());
            attr.setNames(new HashSet<>());
            Boolean needLowerBound = false;
            // goal, if "SyntaxOID" contains "{}" we need to extract values from it
            String SyntaxID = ad.getSyntaxOID();
            try {
                // Both braces must be present; the size between them is parsed as a Long.
                if (SyntaxID.indexOf('{') > -1 && SyntaxID.indexOf('}') > -1) {
                    String upperBound = SyntaxID.substring(SyntaxID.indexOf('{') + 1, SyntaxID.indexOf('}'));
                    // syntax is only part without brackets
                    SyntaxID = SyntaxID.substring(0, SyntaxID.indexOf('{'));
                    // A size that does not parse, such as "X{abc}", throws here, and because the
                    // syntax lookup shares this try it is then skipped as well, so only the log
                    // records it.
                    attr.setUpper(Long.parseLong(upperBound));
                    attr.getFlags().add(Attribute.enumAttrFlags.DS_SIZED_ATTR);
                    // we have a special case, we have a upper bound but lower bound can be defined by other definition :/ X-NDS_LOWER_BOUND
                    // but most people will have something like: 1.3.6.1.4.1.1466.115.121.1.15{254}, so we set it in case that we wont find anything
                    needLowerBound = true;
                }
                // getMatchedSyntax must return the name of an enumSyntax constant; any other
                // result makes valueOf throw, and the attribute keeps no syntax.
                attr.setSyntax(Attribute.enumSyntax.valueOf(Attribute.getMatchedSyntax(SyntaxID)));
            } catch (Exception x) {
                System.out.println("Did not find the SyntaxID :" + SyntaxID);
                System.out.println(x.getMessage());
                System.out.println(ad.getNameOrOID());
                addLog("Did not find the SyntaxID :" + SyntaxID, LogLevel.INFO);
            }
            if (ad.getDescription() != null) {
                attr.setDescription(ad.getDescription());
            }
            if (ad.getOID() != null) {
                attr.setAttributeGUID(ad.getOID());
            }
            // The flag name comes from getMatchedAttrFlag; if it returns something that is not a
            // constant, valueOf throws out of this method, which fails the whole entry in the
            // caller.
            if (ad.isSingleValued()) {
                attr.getFlags().add(Attribute.enumAttrFlags.valueOf(
                        Attribute.getMatchedAttrFlag("SINGLE-VALUE")));
            }
            // Must come after the syntax lookup, because isSyntaxString looks at the syntax that
            // was just set.
            if (attr.isSyntaxString()) {
                attr.getFlags().add(Attribute.enumAttrFlags.valueOf("DS_STRING_ATTR"));
            }
            // DS_SYNC_IMMEDIATE is added unless an X-NDS_NOT_SCHED_SYNC_IMMEDIATE extension
            // appears, in whichever order the extensions are visited.
            Boolean sync = true;
            // lower bound, need to be extracted
            Map<String, String[]> flags = ad.getExtensions();
            for (Map.Entry<String, String[]> e : flags.entrySet()) {
                String foundFlag = e.getKey();
                String matchedflag = "";
                // single string value or list ? X-NDS_NAME could have multiple names
                String[] foundFlagValue = e.getValue();
                // Only the first value of X-NDS_LOWER_BOUND is used; a value that does not parse
                // is logged and leaves needLowerBound set, so the default of 0 still applies.
                if (foundFlag.equals("X-NDS_LOWER_BOUND")) {
                    try {
                        attr.setLower(Integer.parseInt(e.getValue()[0]));
                        needLowerBound = false;
                    } catch (Exception x) {
                        addLog("Incorrect parsing of Lower bound", LogLevel.ERROR);
                    }
                } else if (foundFlag.equals("X-NDS_NOT_SCHED_SYNC_IMMEDIATE")) {
                    sync = false;
                } else if (foundFlag.equals("X-NDS_NAME")) {
                    try {
                        attr.addNames(e.getValue());
                    } catch (Exception x) {
                        System.out.println(x.getMessage());
                    }
                } else {
                    // An empty result from getMatchedAttrFlag means the extension has no mapped
                    // flag and is only logged.
                    matchedflag = Attribute.getMatchedAttrFlag(foundFlag);
                    if (!matchedflag.equals("")) {
                        try {
                            attr.getFlags().add(Attribute.enumAttrFlags.valueOf(matchedflag));
                        } catch (Exception x) {
                            System.out.println("Did not find the Attrflag :" + matchedflag);
                            addLog("Did not find the Attrflag :" + matchedflag, LogLevel.INFO);
                        }
                    } else {
                        System.out.println("Not matched Attrflag :" + foundFlag);
                        addLog("Not matched Attrflag :" + foundFlag, LogLevel.INFO);
                    }
                }
            }
            // The default is used only when a size in braces was found and no lower bound was
            // parsed; without a size, lower stays unset.
            if (needLowerBound) {
                attr.setLower(0);
            }
            if (sync) {
                attr.getFlags().add(Attribute.enumAttrFlags.DS_SYNC_IMMEDIATE);
            }
            // Declared names and getNameOrOID are added after any X-NDS_NAME values, so the
            // caller's name set normally holds every alias plus the primary name or OID.
            attr.addNames(ad.getNames());
            attr.addName(ad.getNameOrOID());
            return attr;
        }

        /**
         * Maps a raw flag name through getMatchedFlag and adds the matching enumClassFlags
         * constant. An empty match is printed, and a match that is not a constant is logged;
         * neither adds a flag.
         */
        private void pushObjectClassFlag(ObjClass objC, String flag) {
            String matchedflag = ObjClass.getMatchedFlag(flag);
            if (matchedflag != "") {
                try {
                    objC.getFlags().add(ObjClass.enumClassFlags.valueOf(matchedflag));
                } catch (Exception x) {
                    System.out.println("Did not find the Classflag :" + matchedflag);
                    addLog("Did not find the Classflag :" + matchedflag, LogLevel.INFO);
                }
            } else {
                System.out.println("Found not matched flag: " + flag);
            }
        }

        /**
         * Maps an unboundid object class definition onto an ObjClass. The X-NDS extensions supply
         * containment, naming and a display name, and any other extension is tried as a simple
         * flag. Example: a class with none of X-NDS_CONTAINMENT, X-NDS_NAMING or
         * X-NDS_NOT_CONTAINER gets DS_AMBIGUOUS_CONTAINMENT, DS_AMBIGUOUS_NAMING and
         * DS_CONTAINER_CLASS.
         */
        private ObjClass fillObjClassFromLdifSchema(ObjectClassDefinition cls) {
            ObjClass objC = new ObjClass();
            objC.setContainedBy(new HashSet<>());
            objC.setNamedBy(new HashSet<>());
            objC.setFlags(new HashSet<>());
            // we now need to extract Flags
            // STRUCTURAL or AUXILIARY
            Map<String, String[]> flags = cls.getExtensions();
            Boolean canBeContainer = true;
            String foundFlag = "";
            String foundValue = "";
            Boolean ambiguousContainment = true;
            Boolean ambiguousNameing = true;
            for (Map.Entry<String, String[]> e : flags.entrySet()) {
                foundFlag = e.getKey();
                if (foundFlag.equals("X-NDS_NAME")) {
                    // Only the first X-NDS_NAME value becomes the name, and it takes precedence
                    // over the getNameOrOID fallback below.
                    foundValue = e.getValue()[0];
                    objC.setName(foundValue);
                } else if (foundFlag.equals("X-NDS_CONTAINMENT")) {
                    ambiguousContainment = false;
                    String[] contaiment = e.getValue();
                    // Any X-NDS_CONTAINMENT extension, even one with no values, clears the
                    // ambiguous-containment default.
                    for (String container : contaiment) {
                        objC.getContainedBy().add(container);
                    }
                } else if (foundFlag.equals("X-NDS_NOT_CONTAINER")) {
                    canBeContainer = false;
                } else if (foundFlag.equals("X-NDS_NAMING")) {
                    // Likewise, any X-NDS_NAMING extension clears the ambiguous-naming default,
                    // whatever its values are.
                    ambiguousNameing = false;
                    String[] namingBy = e.getValue();
                    if (namingBy.length > 0) {
                        for (String n : namingBy) {
                            objC.getNamedBy().add(n);
                        }
                    }
                } else {
                    // Maybe found a simple tag
                    pushObjectClassFlag(objC, foundFlag);
                }
            }
            if (ambiguousContainment) {
                objC.getFlags().add(ObjClass.enumClassFlags.DS_AMBIGUOUS_CONTAINMENT);
            }
            if (ambiguousNameing) {
                objC.getFlags().add(ObjClass.enumClassFlags.DS_AMBIGUOUS_NAMING);
            }
            if (canBeContainer) {
                objC.getFlags().add(ObjClass.enumClassFlags.DS_CONTAINER_CLASS);
            }
            // Class Type
            foundFlag = cls.getObjectClassType().getName();
            pushObjectClassFlag(objC, foundFlag);
            objC.setSubClassOf(new HashSet<>());
            for (String s : cls.getSuperiorClasses()) {
                objC.getSubClassOf().add(s);
            }
            objC.setMayContain(new HashSet<>());
            for (String s : cls.getOptionalAttributes()) {
                objC.getMayContain().add(s);
            }
            objC.setMustContain(new HashSet<>());
            for (String s : cls.getRequiredAttributes()) {
                objC.getMustContain().add(s);
            }
            // Falls back to getNameOrOID when no non-empty X-NDS_NAME value was found.
            if (objC.getName() == null || objC.getName().length() == 0) {
                objC.setName(cls.getNameOrOID());
            }
            if (cls.getOID() != null) {
                objC.setGUID(cls.getOID());
            }
            if (cls.getDescription() != null) {
                objC.setDescription(cls.getDescription());
            }
            return objC;
        }
    }

    /**
     * Starts the worker thread and returns at once with no body; the body text is read as the
     * template name, and the results arrive later as client messages and a download file.
     */
    @Put
    public void analyze(Representation text) throws JSONException, IOException {
        Runnable r = new MyThread(text.getText(), this);
        new Thread(r).start();
    }

    /**
     * Runs before the PUT and OPTIONS handlers and sets everything run relies on: the log path,
     * the upload directory of the authenticated user and the client id.
     */
    @Override
    public void doInit() {
        sLogfile = "download/schema.txt";

        // The upload directory is derived from the authenticated identifier through the auth
        // manager, so each user's files are read from their own folder.
        String currentUser = getRequest().getChallengeResponse().getIdentifier();

        AuthUser authUser = ToolBox.getInstance().getAuthManager().getUser(currentUser);
        uploaddir = "users/" + authUser.getUserName() + "/schemadocu/";

        // Without the ToolboxClient cookie, client stays null and the messages from run are
        // created with a null client.
        Cookie cookie = getRequest().getCookies().getFirst("ToolboxClient");
        if (cookie != null) {
            client = cookie.getValue();
        } else {
            System.out.println("No Cookie!!! We are doomed !!!");
        }
    }

    /**
     * Mirrors the two parsers to size the job: each readable file adds its LDIF entry count, or
     * its line count when no entry parses. Example: an LDIF file with 3 entries adds 3, and a text
     * file of 120 lines adds 120. An IOException from opening a reader propagates to run's outer
     * catch.
     */
    private int getTotalJobScale(File[] file) throws IOException {
        int totalEnties = 0;
        for (File f : file) {
            if (f.isFile()) {
                if (f.canRead()) {
                    boolean ldif = false;
                    LDIFReader ldifReader = new LDIFReader(f.getAbsolutePath());
                    while (true) {
                        try {
                            Entry entry;
                            while ((entry = ldifReader.readEntry()) != null) {
                                totalEnties++;
                                // Entries read before a non-recoverable error still count and mark
                                // the file as LDIF, which matches how run decides whether to use
                                // the text parser.
                                ldif = true;
                            }
                        } catch (LDIFException ldifException) {
                            if (ldifException.mayContinueReading()) {
                                continue;
                            }
                        } catch (IOException ioException) {
                        }
                        break;
                    }
                    ldifReader.close();
                    if (!ldif) {
                        LineNumberReader lineNumberReader = new LineNumberReader(new FileReader(f));
                        // Skipping to the end makes LineNumberReader count every line terminator,
                        // so "a\nb\n" gives 2 and "a\nb" gives 1.
                        lineNumberReader.skip(Long.MAX_VALUE);
                        int lines = lineNumberReader.getLineNumber();
                        totalEnties = totalEnties + lines;
                        lineNumberReader.close();
                    }
                }
            }
        }
        return totalEnties;
    }
}

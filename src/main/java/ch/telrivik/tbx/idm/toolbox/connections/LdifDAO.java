/*
 * Writes entries to a timestamped LDIF file under download/ and reads entries back from every file
 * in users/<client>/ldifforclone/. The constructor derives the output name and calls connect,
 * which opens the FileOutputStream and LDIFWriter kept in fos and writer. add and modify append
 * records through that writer, and close has to come last to finish the writer and close the
 * stream. The search methods and fetch never touch the output file: each scans the clone directory
 * file by file, reuses the fis and reader fields for the file currently open, and closes the
 * stream after it. Several other interface methods return empty values, null or true without doing
 * any work.
 */
package ch.telrivik.tbx.idm.toolbox.connections;

import ch.telrivik.tbx.idm.toolbox.database.JDOConnection;
import ch.telrivik.tbx.idm.toolbox.general.ServerResourceWithLog;

import com.novell.ldap.LDAPAddRequest;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPLocalException;
import com.novell.ldap.LDAPMessage;
import com.novell.ldap.LDAPModification;
import com.novell.ldap.LDAPSchema;
import com.novell.ldap.LDAPSearchResult;
import com.novell.ldap.util.LDAPWriter;
import com.novell.ldap.util.LDIFReader;
import com.novell.ldap.util.LDIFWriter;
import com.unboundid.ldap.sdk.schema.Schema;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class LdifDAO extends ServerResourceWithLog implements InterfaceDAO {

    /**
     * Initial value of iSearchScope, which the two-argument search passes on to the three-argument
     * one.
     */
    private static int default_iSearchScope = LDAPConnection.SCOPE_SUB;

    private static int default_iLdapVersion = LDAPConnection.LDAP_V3;

    /**
     * Version number given to every LDIFReader opened by the search methods and fetch.
     */
    private static int ldif_version = 1;

    private int iSearchScope = default_iSearchScope;

    /**
     * Output file path; it stays empty when the connection has no name, and connect then cannot
     * open a stream for it.
     */
    private String sName = "";

    /**
     * Client id that selects the users/<client>/ldifforclone/ directory read by search and fetch;
     * while it is null, string concatenation puts the text null into that path.
     */
    private String sClient = null;


    /**
     * fos and writer belong to the output file opened by connect; fis and reader are reassigned
     * for each input file during search and fetch.
     */
    private FileOutputStream fos = null;
    private FileInputStream fis = null;
    private LDAPWriter writer = null;
    private LDIFReader reader = null;

    /**
     * obj must be a JDOConnection, otherwise the cast throws ClassCastException before any file is
     * created.
     */
    public LdifDAO(Object obj) {
        JDOConnection oConnection = (JDOConnection) obj;
        // Second resolution: two instances for the same connection built within one second get the
        // same name, and the later one truncates the earlier file.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timeStamp = sdf.format(new Date());
        // With an empty connection name sName stays "", and opening the output stream then fails;
        // connect logs it and returns false.
        if (oConnection.getName().length() > 0) {
            // Spaces and colons become dashes, so the name takes the form
            // download/<name>-yyyy-MM-dd-HH-mm-ss.ldif, e.g. download/hr-yyyy-MM-dd-HH-mm-ss.ldif
            // for a connection named hr.
            this.sName = "download/" + oConnection.getName() + "-"
                    + timeStamp.replaceAll(" ", "-").replaceAll(":", "-")
                    + ".ldif";
        }
        // The file is opened during construction, so add and modify can be used as soon as the
        // object exists, provided connect succeeded.
        this.connect();
    }

    public void setClientID(String sClientID) {
        this.sClient = sClientID;
    }

    public String getClientID() {
        return this.sClient;
    }

    public String getLdifFileName() {
        return this.sName;
    }

    public boolean checkAuth() {
        return this.connect();
    }

    /**
     * Wraps the DN and attribute set in an LDAPEntry and writes it as one LDIF record through the
     * writer opened by connect. The result is true in every case; a failed write shows up only in
     * the log.
     */
    public boolean add(String sDistinguishedName,
                       LDAPAttributeSet oAttributeSet, StringBuilder sbErrorMessage) {
        LDAPEntry oLDAPEntry = new LDAPEntry(sDistinguishedName, oAttributeSet);
        LDAPAddRequest oLDAPAddRequest = null;
        try {
            oLDAPAddRequest = new LDAPAddRequest(oLDAPEntry, null);
        } catch (LDAPException e1) {
            this.addLog("Error add LDIF Entry" + e1.getMessage());
            System.out.println(e1.getMessage());
        }

        try {
            this.writer.writeEntry(oLDAPEntry);
        } catch (IOException e) {
            this.addLog("Error write LDIF Entry" + e.getMessage());
        } catch (LDAPException e) {
            this.addLog("Error write LDIF Entry" + e.getMessage());
        }
        return true;
    }

    /**
     * Writes a record under the given DN that holds only the attribute carried by the
     * modification. The modification's operation (add, replace or delete) is not written, so the
     * record reads like an entry with that single attribute.
     */
    public void modify(String sDistinguishedName,
                       LDAPModification oLDAPModifyCommand) {
        LDAPAttribute oLDAPAttribute = oLDAPModifyCommand.getAttribute();
        LDAPAttributeSet oAttributeSet = new LDAPAttributeSet();
        oAttributeSet.add(oLDAPAttribute);
        LDAPEntry oLDAPEntry = new LDAPEntry(sDistinguishedName, oAttributeSet);
        LDAPMessage oLDAPAddRequest = null;
        try {
            oLDAPAddRequest = new LDAPAddRequest(oLDAPEntry, null);
        } catch (LDAPException e1) {
            this.addLog("Error add LDIF Entry" + e1.getMessage());
        }

        try {
            this.writer.writeEntry(oLDAPEntry);
        } catch (IOException e) {
            this.addLog("Error write LDIF Entry" + e.getMessage());
        } catch (LDAPException e) {
            this.addLog("Error write LDIF Entry" + e.getMessage());
        }
    }

    public boolean checkConnection() {
        return this.connect();
    }

    public void deleteObject(Object obj) {
    }

    public String getAttribute(Object obj) {
        return "";
    }

    public ArrayList<Properties> getDriverlist() {
        return new ArrayList<Properties>();
    }

    public Object getObject(Object obj) {
        return null;
    }

    public LDAPEntry getLDAPEntry(String obj) {
        return (LDAPEntry) getObject(obj);
    }

    public void createOrUpdateLDAPEntry(LDAPEntry entry) {
    }

    public void modifyObject(Object obj) {
    }

    public void storeObject(Object obj) {
    }

    /**
     * finish runs before fos is closed so that the writer can complete its output while the stream
     * is still open. Each failure is logged, and the second step still runs after the first one
     * fails.
     */
    public void close() {
        this.addLog("LDIF Writer Close");
        try {
            this.writer.finish();
        } catch (IOException e) {
            this.addLog("Error finish LDIF Writer" + e.getMessage());
        }
        try {
            this.fos.close();
        } catch (IOException e) {
            this.addLog("Error close LDIF Writer" + e.getMessage());
        }

    }

    /**
     * Returns false when the file or writer could not be created; the failure is logged.
     */
    public boolean connect() {
        // Opens the output file named in sName and wraps it in an LDIFWriter; nothing is written
        // until add or modify is called.
        this.addLog("LDIF Create: " + this.sName);
        try {
            // FileOutputStream creates the file or truncates an existing one, and the new stream
            // and writer replace those in the fields. checkAuth and checkConnection also call
            // connect, so calling them after entries were written starts the file over. A missing
            // download directory makes this throw FileNotFoundException, and false is returned.
            this.fos = new FileOutputStream(this.sName);
        } catch (FileNotFoundException e) {
            this.addLog("Error create LDIF File" + e.getMessage());
            return false;
        }
        try {
            this.writer = new LDIFWriter(fos);
        } catch (IOException e) {
            this.addLog("Error create LDIF Writer" + e.getMessage());
            return false;
        }
        return true;

    }

    /**
     * Reports true regardless of whether connect succeeded.
     */
    public boolean isConnected() {
        return true;
    }

    public ArrayList<String> search(String searchFilter, String searchBase) {
        // iSearchScope starts as SCOPE_SUB, and no method of this class assigns it afterwards.
        return this.search(searchFilter, this.iSearchScope, searchBase);
    }

    /**
     * Collects distinct DNs from every readable regular file in the client's clone directory, each
     * wrapped in a one-entry map of DN to "0". Nothing is collected unless searchBase is empty. A
     * missing directory makes listFiles return null, which yields an empty list. Result order
     * follows listFiles, which guarantees no order.
     */
    public ArrayList<Map<String, String>> search(String searchFilter,
                                                 Integer iSearchScope, String searchBase, String[] searchAttrs) {
        ArrayList<Map<String, String>> res = new ArrayList<Map<String, String>>();
        // The relative path is resolved against the process working directory.
        File directory = new File("users/" + this.sClient + "/ldifforclone/");
        String entryDN;
        LDAPEntry oEntry;
        LDAPMessage qEntry;

        File[] files = directory.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                // Subdirectories and unreadable files are passed over.
                if (file.isFile() && file.canRead()) {
                    try {
                        this.fis = new FileInputStream(file);
                    } catch (FileNotFoundException e) {
                        this.addLog("File not found: " + e.getMessage());
                    }
                    // Open LDIF reader
                    try {
                        this.reader = new LDIFReader(fis, ldif_version);
                    } catch (LDAPLocalException e) {
                        this.addLog("Error LDIF reader: " + e.getMessage());
                    } catch (IOException e) {
                        this.addLog("Error LDIF reader: " + e.getMessage());
                    }
                    // Use the reader
                    entryDN = null;
                    try {
                        // readMessage returns null at the end of the file, which ends the loop for
                        // that file; only LDAPSearchResult and LDAPAddRequest messages supply a DN
                        // here.
                        while ((qEntry = this.reader.readMessage()) != null) {
                            // A fresh HashMap for each message; Map.equals compares entries and
                            // not the map class, so a map holding the same DN matches the
                            // singletonMap probe below.
                            Map<String, String> map = new HashMap<String, String>();
                            if (qEntry instanceof LDAPSearchResult) {
                                oEntry = ((LDAPSearchResult) qEntry).getEntry();
                                entryDN = oEntry.getDN();
                            } else if (qEntry instanceof LDAPAddRequest) {
                                oEntry = ((LDAPAddRequest) qEntry).getEntry();
                                entryDN = oEntry.getDN();
                            }
                            // res holds maps of a DN to "0", so a DN already listed, from this
                            // file or another, is not added again.
                            if (!res.contains(Collections.singletonMap(entryDN, "0"))) {
                                if (searchBase.length() == 0) {
                                    map.put(entryDN, "0");
                                    res.add(map);
                                }
                            }

                        }
                    } catch (UnsupportedEncodingException e) {
                        this.addLog("Error LDIF reader: " + e.getMessage());
                    } catch (IOException ioe) {
                        this.addLog("Error LDIF reader: " + ioe.getMessage());
                    } catch (LDAPException le) {
                        this.addLog("Error LDIF reader: " + le.getMessage());
                    } finally {
                        // fis is closed per file in finally, so a read error in one file still
                        // releases its stream before the next file is opened.
                        try {
                            this.fis.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * Same directory scan as the four-argument search, but returns plain DN strings. List.contains
     * uses String.equals, so DNs that differ only in case are both kept, e.g. cn=A,o=x and
     * CN=A,O=X.
     */
    public ArrayList<String> search(String searchFilter, Integer iSearchScope,
                                    String searchBase) {
        ArrayList<String> res = new ArrayList<String>();
        File directory = new File("users/" + this.sClient + "/ldifforclone/");
        String entryDN;
        LDAPEntry oEntry;
        LDAPMessage qEntry;

        File[] files = directory.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isFile() && file.canRead()) {
                    // Open LDIF file
                    try {
                        this.fis = new FileInputStream(file);
                    } catch (FileNotFoundException e) {
                        this.addLog("File not found: " + e.getMessage());
                    }
                    // Open LDIF reader
                    try {
                        this.reader = new LDIFReader(fis, ldif_version);
                    } catch (LDAPLocalException e) {
                        this.addLog("Error LDIF reader: " + e.getMessage());
                    } catch (IOException e) {
                        this.addLog("Error LDIF reader: " + e.getMessage());
                    }
                    // Use the reader
                    entryDN = null;
                    try {
                        while ((qEntry = this.reader.readMessage()) != null) {
                            if (qEntry instanceof LDAPSearchResult) {
                                oEntry = ((LDAPSearchResult) qEntry).getEntry();
                                entryDN = oEntry.getDN();
                            } else if (qEntry instanceof LDAPAddRequest) {
                                oEntry = ((LDAPAddRequest) qEntry).getEntry();
                                entryDN = oEntry.getDN();
                            }
                            if (!res.contains(entryDN)) {
                                // A non-empty searchBase adds no DN at all, so the result is then
                                // empty.
                                if (searchBase.length() == 0) {
                                    res.add(entryDN);
                                }
                            }

                        }
                    } catch (UnsupportedEncodingException e) {
                        this.addLog("Error LDIF reader: " + e.getMessage());
                    } catch (IOException ioe) {
                        this.addLog("Error LDIF reader: " + ioe.getMessage());
                    } catch (LDAPException le) {
                        this.addLog("Error LDIF reader: " + le.getMessage());
                    } finally {
                        try {
                            this.fis.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
        return res;
    }


    /**
     * Gathers the attributes of the entry whose DN equals dn, ignoring case, across all readable
     * files in the clone directory. The scan does not stop at the first match, so matching entries
     * in several files all add to the one set returned. Returns an empty set, never null, when
     * nothing matches.
     */
    public LDAPAttributeSet fetch(String dn, String[] sPrimaryKey) {
        LDAPAttributeSet newAttrSet = new LDAPAttributeSet();
        LDAPAttribute oAttribute;
        LDAPEntry oEntry;
        LDAPMessage qEntry;
        String entryDN;
        LDAPAttributeSet curAttrSet = null;

        this.addLog("Fetch DN: " + dn);
        this.addLog("Fetch Attrs: " + Arrays.toString(sPrimaryKey));

        File directory = new File("users/" + this.sClient + "/ldifforclone/");
        File[] files = directory.listFiles();

        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isFile() && file.canRead()) {
                    // Open LDIF file
                    try {
                        this.fis = new FileInputStream(file);
                    } catch (FileNotFoundException e) {
                        this.addLog("Error LDIF file: " + e.getMessage());
                    }
                    // Open LDIF reader
                    try {
                        // This reader failure closes fis right away.
                        this.reader = new LDIFReader(fis, ldif_version);
                    } catch (LDAPLocalException e) {
                        this.addLog("Error LDIF reader: " + e.getMessage());
                        try {
                            this.fis.close();
                        } catch (IOException e1) {
                        }
                    } catch (IOException e) {
                        try {
                            this.fis.close();
                        } catch (IOException e1) {
                        }
                        this.addLog("Error LDIF reader: " + e.getMessage());
                    }

                    //Use the reader
                    entryDN = null;
                    try {
                        while ((qEntry = this.reader.readMessage()) != null) {
                            if (qEntry instanceof LDAPSearchResult) {
                                oEntry = ((LDAPSearchResult) qEntry).getEntry();
                                entryDN = oEntry.getDN();
                                curAttrSet = oEntry.getAttributeSet();
                            } else if (qEntry instanceof LDAPAddRequest) {
                                oEntry = ((LDAPAddRequest) qEntry).getEntry();
                                entryDN = oEntry.getDN();
                                curAttrSet = oEntry.getAttributeSet();
                            }
                            // Both sides are lowercased, so a dn of cn=Ann,o=x matches an entry
                            // written as CN=ANN,O=X.
                            if (dn.toLowerCase().equals(entryDN.toLowerCase())) {

                                Iterator<LDAPAttribute> allAttributes = curAttrSet.iterator();
                                while (allAttributes.hasNext()) {
                                    oAttribute = allAttributes.next();
                                    // A non-empty sPrimaryKey acts as a name filter ignoring case:
                                    // for {"CN","mail"} and an entry with cn, mail and sn, cn and
                                    // mail are added and sn is skipped. An empty array takes every
                                    // attribute.
                                    if (sPrimaryKey.length > 0) {
                                        for (String str : sPrimaryKey) {
                                            if (str.toLowerCase().equals(oAttribute.getName().toLowerCase())) {
                                                newAttrSet.add(oAttribute);
                                            }
                                        }
                                    } else {
                                        newAttrSet.add(oAttribute);
                                    }

                                }

                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        this.addLog("Error LDIF reader: " + e.getMessage());
                    } catch (IOException ioe) {
                        this.addLog("Error LDIF reader: " + ioe.getMessage());
                    } catch (LDAPException le) {
                        this.addLog("Error LDIF reader: " + le.getMessage());
                    } finally {
                        try {
                            this.fis.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }

        return newAttrSet;
    }

    public ArrayList<Properties> getDriversetlist() {
        return new ArrayList<Properties>();
    }

    public String getDC(String connectionString) {
        return "";
    }

    /**
     * Both schema getters return null for this class.
     */
    @Override
    public LDAPSchema getSchema() {
        return null;
    }

    @Override
    public Schema getLDAPSchema() {
        return null;
    }
}

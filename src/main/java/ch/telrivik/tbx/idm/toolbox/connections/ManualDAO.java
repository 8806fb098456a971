/*
 * Turns requests made on a connection into messages for a client instead of carrying them out.
 * deleteObject, modifyObject and getAttribute each post a message through
 * DataAccessObject.createMessage to the client set by setClientID, naming the object and the
 * connection. setClientID has to be called first; without a client id the request is only printed
 * to standard output. The other interface methods do nothing or return fixed values.
 */
package ch.telrivik.tbx.idm.toolbox.connections;

import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;
import ch.telrivik.tbx.idm.toolbox.database.JDOConnection;

import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPModification;
import com.novell.ldap.LDAPSchema;
import com.unboundid.ldap.sdk.schema.Schema;

import java.util.ArrayList;
import java.util.Map;

public class ManualDAO implements InterfaceDAO {

    private static int default_iSearchScope = LDAPConnection.SCOPE_SUB;
    private int iSearchScope = default_iSearchScope;
    private String clientid;
    private JDOConnection con;


    /**
     * Create a ManualDAO
     *
     * @param obj JDOConnection
     */
    public ManualDAO(Object obj) {
        // obj must be a JDOConnection; its name appears in every message posted.
        this.con = (JDOConnection) obj;
    }

    @Override
    public String getClientID() {
        return this.clientid;
    }

    @Override
    public String getLdifFileName() {
        return "";
    }

    @Override
    public void setClientID(String clientid) {
        this.clientid = clientid;
    }

    @Override
    public boolean checkAuth() {
        return true;
    }

    @Override
    public boolean checkConnection() {
        // isconnected always returns true, so this check never fails.
        return this.isconnected();
    }

    @Override
    public void deleteObject(Object obj) {
        if (this.clientid != null) {
            DataAccessObject dao = DataAccessObject.getInstance();
            // The text is an action keyword, a colon, then a description, e.g. DELETE
            // OBJECT:Delete Object uid=7 on HR, with obj.toString() giving the object part and
            // con.getName() the connection name.
            dao.createMessage(this.clientid, "DELETE OBJECT:Delete Object " + obj.toString() + " on " + this.con.getName(), 6);
        } else System.out.println("Manual Conection without a ClientID!!");
    }

    @Override
    public Object getObject(Object obj) {
        return null;
    }

    public void modifyObject(Object obj) {
        if (this.clientid != null) {
            DataAccessObject dao = DataAccessObject.getInstance();
            dao.createMessage(this.clientid, "MODIFY OBJECT:Modify Object " + obj.toString() + " on " + this.con.getName(), 6);
        } else System.out.println("Manual Conection without a ClientID!!");
    }

    public void storeObject(Object obj) {

    }

    public boolean isconnected() {
        return true;
    }

    @Override
    public String getAttribute(Object obj) {
        if (this.clientid != null) {
            DataAccessObject dao = DataAccessObject.getInstance();
            // The value is only requested through the message; this method returns null in every
            // case.
            dao.createMessage(this.clientid, "GET OBJECT VALUE:Input the Value of Object " + obj.toString() + " on " + this.con.getName(), 6);
        } else System.out.println("Manual Conection without a ClientID!!");
        return null;
    }

    @Override
    public void close() {
    }

    @Override
    public LDAPAttributeSet fetch(String sDistinguishedName, String[] sAttributesToReturn) {
        return null;
    }

    @Override
    public boolean add(String sNewDN, LDAPAttributeSet oAttributSet, StringBuilder sbErrorMessage) {
        return false;
    }

    @Override
    public boolean connect() {
        // Returns false even though checkConnection returns true.
        return false;
    }


    @Override
    public void modify(String sDistinguishedName, LDAPModification oLDAPModifyCommand) throws LDAPException, ReadOnlyException {
    }

    @Override
    public ArrayList<String> search(String searchFilter, Integer iSearchScope, String searchBase) {
        return null;
    }

    @Override
    public String getDC(String connection) {
        return null;
    }

    @Override
    public LDAPSchema getSchema() {
        return null;
    }

    @Override
    public Schema getLDAPSchema() {
        return null;
    }

    @Override
    public ArrayList<Map<String, String>> search(String searchFilter, Integer iSearchScope, String searchBase, String[] arSearchAttributes) {
        return null;
    }
}

package ch.telrivik.tbx.idm.toolbox.connections;

import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPModification;
import com.novell.ldap.LDAPSchema;
import com.unboundid.ldap.sdk.schema.Schema;

import java.util.ArrayList;
import java.util.Map;

/**
 * Data Access Object
 *
 */
public interface InterfaceDAO
{
	/**
	 * Set any unique Identifier for the client, i.e. a session-id
	 *
	 * @param clientid
	 */
	public void setClientID(String clientid);

	/**
	 *
	 * @return the client_id
	 */
	public String getClientID();

	/**
	 * Check the connection
	 */
	public boolean checkConnection();

	/**
	 * Do an authentication check
	 *
	 * @return true if the authentication was successfull
	 */
	public boolean checkAuth();

	/**
	 * Get an attribute
	 *
	 * @param obj
	 * @return
	 */
	public String getAttribute(Object obj);

	/**
	 * Get an DB object or an entry
	 *
	 * @param obj
	 * @return
	 */
	public Object getObject(Object obj);

	/**
	 * Store / Insert an Object or an Attribute
	 *
	 * @param obj
	 */
	public void storeObject(Object obj);

	/**
	 * Update an Object or an Attribute
	 *
	 * @param obj
	 */
	public void modifyObject(Object obj);

	/**
	 * Delete an Object or an Attribute
	 *
	 * @param obj
	 */
	public void deleteObject(Object obj);

	/**
	 * Close the connection
	 */
	public void close();

	/**
	 * Fetch all attributes of a distinguished
	 *
	 * @param sDistinguishedName - The complete distinguished name
	 * @param attrs - A string array with attributes to be fetched
	 * @return LDAPAttributeSet - The LDAPAttributeSet of the fetched distinguished name
	 * @throws LDAPException
	 */
	public LDAPAttributeSet fetch(String sDistinguishedName, String[] attrs) throws LDAPException;

	/**
	 * Add a distinguished name to the directory
	 *
	 * @param sDistinguishedName - the distinguished name
	 * @param oAttributeSet - An LDAPAttributeSet with the attributes of the distringuished name
	 * @param sbErrMsg - An empty StringBuilder. In case of an error there is a detailed description of the error and its cause
	 *
	 * @return TRUE if the distinguished name could successfully created, otherwise false
	 */
	public boolean add(String sDistinguishedName, LDAPAttributeSet oAttributeSet, StringBuilder sbErrMsg);

	/**
	 * Connect the client to the server
	 *
	 * @return TRUE if the client is connected to the server, otherwise false
	 */
	public boolean connect();

	/**
	 * Modify a distinguished name
	 *
	 * @param sDistinguishedName - The complete distinguished name
	 * @param oLDAPModifyCommand - A modfication object with the modification and attributes for the modification, i.e. replace, delete, add attribute
	 * @throws LDAPException
	 * @throws ReadOnlyException - In case of an readonly connection respectively the object is readonly
	 */
	public void modify(String sDistinguishedName, LDAPModification oLDAPModifyCommand) throws LDAPException, ReadOnlyException;

	/**
	 * Search in the database
	 *
	 * @param searchFilter - The complete search filter
	 * @param iSearchScope - The search scope
	 * @param searchBase - The complete search base
	 * @return An ArrayList of of Distinguished name strings
	 */
	public ArrayList<String> search(String searchFilter, Integer iSearchScope, String searchBase);

	/**
	 * Search in the database
	 *
	 * @param searchFilter - The complete search filter
	 * @param iSearchScope - The search scope
	 * @param searchBase - The complete search base
	 * @param searchAttrs - The string array with the attributes to get from the objects
	 * @return An ArrayList of maps from distinguished name to attribute value
	 */
	public ArrayList<Map<String,String>> search(String searchFilter, Integer iSearchScope, String searchBase, String[] searchAttrs);

	/**
	 * Create a dc=DC,dc=DC string from a DC with a dirty format
	 *
	 * Read a string which should contain a complete DC / DC-Object
	 * and return a basic well formated string dc=DC18,dc=local for this connection
	 *
	 * @param connectionString - The dirty connection string, which contains the DC / DC-Object
	 * @return a well formated string with the DC which this connection uses
	 */
	public String getDC(String connectionString);

	/**
	 * Fetch and return the LDAPSchema implementation object in the standard LDAP SDK format
	 *
	 * To retrieve the information for the LDAP schema that you wish to work with, you will need to
	 * fetch a copy of the schema from the directory server. This is accomplished using the LDAPConnection.fetchSchema method,
	 * which takes a single parameter that indicates the base DN of the subschema subentry to retrieve.
	 *
	 * @return use the standard LDAP SDK implementation
	 */
	public LDAPSchema getSchema();

	/**
	 * Fetch the LDAPSchema implementation object
	 *
	 * The schema can be retrieved using the getSchema method,
	 * which will retrieve the contents of of the subschemaSubentry attribute and then request
	 * the server to return the full schema definition in a single operation.
	 *
	 * @return use the unboundid LDAP SDK implementation
	 */
	public Schema getLDAPSchema();


	/**
	 * Fetch the absolute path including the filename for the ldif-file to be generated
	 *
	 * @return the absolute file path including the filename to create the ldif-file
	 */
	public String getLdifFileName();


}

/*
 * Wraps a Novell LDAP connection whose host, port, login, read-only and SSL settings come from a
 * JDOConnection, and connects as soon as it is constructed. connect always drops the current
 * connection and binds a new one into oLdapConnection, the single piece of shared state.
 * checkAuth, checkConnection, getObject, createOrUpdateLDAPEntry and both driver list methods
 * reconnect before they work. The search and fetch methods use whatever connection is current and
 * return null when isConnected is false. Write paths check bReadOnly first. getLDAPSchema opens
 * its own UnboundID connection with the same settings.
 */
package ch.telrivik.tbx.idm.toolbox.connections;

import ch.telrivik.tbx.idm.toolbox.database.JDOConnection;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPJSSESecureSocketFactory;
import com.novell.ldap.LDAPModification;
import com.novell.ldap.LDAPSchema;
import com.novell.ldap.LDAPSearchConstraints;
import com.novell.ldap.LDAPSearchResults;
import com.unboundid.ldap.sdk.schema.Schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

/**
 * This is the LdapDAO-Class which wrappes ldap functions
 *
 * The connection settings are taken from the JDOConnection passed to the constructor.
 *
 */
public class LdapDAO implements InterfaceDAO
{
	/**
	 * Class-wide fallbacks, copied into the instance fields below and used wherever the
	 * JDOConnection gives no usable value.
	 */
	private static int default_iLdapPort = LDAPConnection.DEFAULT_PORT;
	private static int default_iSearchScope = LDAPConnection.SCOPE_SUB;
	private static int default_iSearchScopeOne = LDAPConnection.SCOPE_ONE;
	private static int default_iLdapVersion = LDAPConnection.LDAP_V3;
	private static String default_sLdapHost = "localhost";
	private static String default_sLoginDN = "cn=admin,ou=users,o=system";
	private static String default_sPassword = "";

	/**
	 * Start at the defaults; the constructor overwrites a field only when the JDOConnection
	 * supplies a non-empty or valid value.
	 */
	private int iLdapPort = default_iLdapPort;
	private int iSearchScope = default_iSearchScope;
	private int iLdapVersion = default_iLdapVersion;
	private String sLdapHost = default_sLdapHost;
	private String sLoginDN = default_sLoginDN;
	private String sPassword = default_sPassword;
	/**
	 * The only connection used by add, modify, delete, search and fetch. connect replaces it and
	 * close sets it to null.
	 */
	private LDAPConnection oLdapConnection = null;

	private String sClient = null;
	/**
	 * When true, add returns false, modify and delete throw ReadOnlyException, and
	 * createOrUpdateLDAPEntry, modifyObject and storeObject print a message and return.
	 */
	private boolean bReadOnly = false;
	/**
	 * Read by both connect and getLDAPSchema; when set, they install a JVM-wide trust store before
	 * connecting.
	 */
	private boolean bUseSSL = false;
	private String sSslPassword = "password";

	/**
	 * Read the connection settings and connect to the server.
	 */
	public LdapDAO(Object obj)
	{
		// The argument must be a JDOConnection; any other type fails here with a
		// ClassCastException.
		final JDOConnection oConnection = (JDOConnection)obj;

		sLdapHost = oConnection.getServer();

		if (sLdapHost.length() < 1)
		{
			sLdapHost = default_sLdapHost;
		}

		try
		{
			// If reading the port throws, the library's default LDAP port is kept instead.
			iLdapPort = oConnection.getPort();
		}
		catch (Exception ignore)
		{
			this.iLdapPort = default_iLdapPort;
		}

		if (oConnection.getUsername().length() > 0)
		{
			this.sLoginDN = oConnection.getUsername();
		}

		if (oConnection.getPassword().length() > 0)
		{
			this.sPassword = oConnection.getPassword();
		}

		// The read-only and SSL flags can only be switched on here; nothing in this class clears
		// them later.
		if (oConnection.isReadOnly())
		{
			this.bReadOnly = true;
		}

		if (oConnection.isSsl())
		{
			this.bUseSSL = true;
		}

		if (oConnection.getSslPassword().length() > 0)
		{
			this.sSslPassword = oConnection.getSslPassword();
		}

		// The result is ignored, so construction succeeds even when the server can't be reached;
		// callers learn of that through isConnected or a later connect.
		connect();
	}

	/**
	 * (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO#getLdifFileName()
	 */
	public String getLdifFileName()
	{
		return "";
	}

	/**
	 * (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO#setClientID(java.lang.String)
	 */
	@Override
	public void setClientID(final String sClientID)
	{
		this.sClient = sClientID;
	}

	/**
	 *
	 * (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO#getClientID()
	 */
	@Override
	public String getClientID()
	{
		return this.sClient;
	}

	/**
	 * (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO#checkAuth()
	 */
	@Override
	public boolean checkAuth()
	{
		// Authentication is checked by reconnecting and binding again with the stored DN and
		// password.
		return connect();
	}

	/**
	 * (non-Javadoc)
	 * Add a new entry to the ldap directory
	 * @see ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO#add(java.lang.String, com.novell.ldap.LDAPAttributeSet, java.lang.StringBuilder)
	 */
	@Override
	public boolean add(final String sDistinguishedName,final LDAPAttributeSet oAttributeSet, final StringBuilder sbErrorMessage)
	{
		// In read-only mode no request is sent; the caller's builder gets the text "READONLY
		// CONNECTION" and the method returns false.
		if (bReadOnly)
		{
			sbErrorMessage.append("READONLY CONNECTION");
			return false;
		}

		final LDAPEntry oTheLdapEntry 	= new LDAPEntry(sDistinguishedName,oAttributeSet);

		try
		{
			// Uses the current connection as it is, without reconnecting first.
			oLdapConnection.add(oTheLdapEntry);
			return true;
		}
		catch (LDAPException e)
		{
			// The failure is reported to the caller as one JSON object appended to sbErrorMessage.
			// For example, adding a DN that already exists gives resultCode 68 together with the
			// library's name and message for that code.
			final JSONObject obj = new JSONObject();
			obj.put("resultCode", e.getResultCode());
			obj.put("resultCodeString", e.resultCodeToString());
			obj.put("ldapErrorMessage", e.getLDAPErrorMessage());
			sbErrorMessage.append(obj.toString());
		}

		return false;
	}

	/**
	 * Modify something with an LDAPModification object
	 * (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO#modify(java.lang.String, com.novell.ldap.LDAPModification)
	 */
	@Override
	public void  modify(final String sDistinguishedName, final LDAPModification oLDAPModifyCommand) throws LDAPException,ReadOnlyException
	{
		// Unlike add, which returns false, read-only mode is reported here by throwing.
		if (bReadOnly)
		{
			throw new ReadOnlyException("READONLY CONNECTION");
		}

		this.oLdapConnection.modify(sDistinguishedName, oLDAPModifyCommand);
	}

	/**
	 * Delete a distinguished name from the directory
	 */
	public void delete(final String sDistinguishedName) throws LDAPException,ReadOnlyException
	{
		// The same read-only rule as modify, checked before the delete request is sent.
		if (bReadOnly)
		{
			throw new ReadOnlyException("READONLY CONNECTION");
		}

		this.oLdapConnection.delete(sDistinguishedName);
	}

	/**
	 * (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO#checkConnection()
	 */
	@Override
	public boolean checkConnection()
	{
		// Each check reconnects; connect closes the old connection first.
		return this.connect();
	}

	// TODO - no method deleteObject(Object obj) in LdapDAO so far
	@Override
	public void deleteObject(Object obj)
	{

	}

	/**
	 * (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO#getAttribute(java.lang.Object)
	 */
	@Override
	public String getAttribute(Object obj)
	{
		return "";
	}

	// -------------------------------------------------------------------------
	//////////////////////////////// JUST DRAFTS !! ////////////////////////////
	// -------------------------------------------------------------------------

	/**
	 * Get the list of drivers
	 * @return
	 * @throws LDAPException
	 */
	public ArrayList<Properties> getDriverlist() throws LDAPException
	{
		try
		{
			// The old connection is closed and rebuilt before listing, so the list is read over a
			// freshly bound connection.
			if (this.oLdapConnection != null) this.oLdapConnection.disconnect();
		}
		catch (LDAPException ignore)
		{
			System.out.println("LDAP: Error while geting an Object");
			System.out.println("Error: "+ignore.getMessage());
		}
		connect();

		// Returns null, not an empty list, when no connection could be made; an empty list means
		// no drivers were found.
		if (!isConnected())
		{
			return null;
		}

		ArrayList<Properties> dl = new ArrayList<Properties>();

		// Subtree search (the default scope) from the empty base DN for every entry whose object
		// class is DirXML-Driver.
		ArrayList<String> dns = this.search("objectClass=DirXML-Driver", "");

		for (String dn : dns)
		{
			Properties dprops = new Properties();
			dprops.put("dn", dn);

			// cn is stored only when the fetched attribute set is non-empty.
			LDAPAttributeSet cNs = this.fetch(dn, new String[]{"cn"});

			if (!cNs.isEmpty())
			{
				dprops.put("cn", cNs.getAttribute("cn").getStringValue());
			}

			// The type comes from DirXML-JavaModule if it is present. If reading it throws (for
			// example because the attribute is missing), DirXML-NativeModule is tried. If that
			// fails as well, the type is recorded as "Remote Loader".
			try
			{
				dprops.put("type", this.fetch(dn, new String[]{"DirXML-JavaModule"}).getAttribute("DirXML-JavaModule").getStringValue());
			}
			catch (Exception ignore)
			{
				try
				{
					dprops.put("type", this.fetch(dn, new String[]{"DirXML-NativeModule"}).getAttribute("DirXML-NativeModule").getStringValue());
				}
				catch (Exception e)
				{
					dprops.put("type", "Remote Loader");
				}
			}

			dl.add(dprops);
		}

		return dl;
	}

	/* (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO#getObject(java.lang.Object)
	 */

	@Override
	public Object getObject(final Object distinguishedName)
	{

		try
		{
			// Reconnects before every lookup, so each call makes a new bind.
			if (this.oLdapConnection != null) this.oLdapConnection.disconnect();
		}
		catch (LDAPException ignore)
		{
			// do nothing
		}
		connect();

		if (!isConnected())
		{
			return null;
		}

		try
		{
			// A base-scope search with the filter objectClass=* returns just the named entry with
			// all of its attributes; next() takes that single result. The argument must be a
			// String DN.
			final LDAPSearchResults sr = this.oLdapConnection.search((String) distinguishedName, LDAPConnection.SCOPE_BASE, "(objectClass=*)", null, false);
			return sr.next();
		}
		catch (LDAPException e)
		{
			System.out.println("LDAP: Error while geting an Object");
			System.out.println("Error: "+e.getMessage());
			return null;
		}
	}

	public LDAPEntry getLDAPEntry(final String distinguishedName)
	{
		// Passes on getObject's null when the connection or the lookup fails.
		return (LDAPEntry)this.getObject(distinguishedName);
	}

	/**
	 * Add the entire entry to the ldap
	 * In case the distinguished name already exists, update all attributes in the create object
	 *
	 * @param entry - The LDAPEntry Object to create
	 */
	public void createOrUpdateLDAPEntry(final LDAPEntry entry)
	{
		if (bReadOnly)
		{
			// In read-only mode nothing is written; the caller only sees a printed message, not an
			// exception.
			System.out.println("READONLY CONNECTION!!\r\n");
			return;
		}

		try
		{
			if (this.oLdapConnection != null) this.oLdapConnection.disconnect();
		}
		catch (LDAPException ignore)
		{

		}
		connect();

		if (!isConnected())
		{
			return;
		}

		try
		{
			// Tries to create the whole entry first; only the result code "entry already exists"
			// switches to updating the existing entry attribute by attribute.
			this.oLdapConnection.add(entry);
		}
		catch (LDAPException e)
		{
			if (e.getResultCode() == LDAPException.ENTRY_ALREADY_EXISTS)
			{
				LDAPAttributeSet las = entry.getAttributeSet();
				final Iterator allAttributes = las.iterator();
				while (allAttributes.hasNext())
				{
					LDAPAttribute attribute = (LDAPAttribute) allAttributes.next();
					try
					{
						// Each attribute is replaced in its own request, so one failing attribute
						// does not stop the ones after it.
						this.oLdapConnection.modify(entry.getDN(), new LDAPModification(LDAPModification.REPLACE, attribute));
					}
					catch (LDAPException tryadd)
					{
						// A replace rejected because it touches the naming attribute is skipped
						// rather than retried.
						if (tryadd.getResultCode() != LDAPException.NOT_ALLOWED_ON_RDN)
						{
							try
							{
								// If replace fails for any reason other than not allowed on RDN, the values
								// are tried as an add instead.
								this.oLdapConnection.modify(entry.getDN(), new LDAPModification(LDAPModification.ADD, attribute));
							}
							catch (Exception update)
							{
								System.out.println("LDAP UPDATE FAILED !!!");
							}
						}
					}
				}
			}
			else
			{
				// Any other add failure is printed and swallowed; the caller gets no result.
				System.out.println("LDAP: Error while creating/updating an Object");
				System.out.println("Error: "+e.getMessage());
			}
		}
	}

	/**
	 * (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO#modifyObject(java.lang.Object)
	 */
	@Override
	public void modifyObject(Object obj)
	{
		if (bReadOnly)
		{
			System.out.println("READONLY CONNECTION!!\r\n");
			return;
		}
	}

	/**
	 * (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO#storeObject(java.lang.Object)
	 */
	public void storeObject(Object obj) 	// TODO - no method only create...
	{
		if (bReadOnly)
		{
			System.out.println("READONLY CONNECTION!!\r\n");
			return;
		}
	}

	/* (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO#close()
	 */
	public void close()
	{
		try
		{
			// Errors while disconnecting are ignored. The field is then set to null, so
			// isConnected returns false and searches return null until connect is called again.
			if (this.oLdapConnection != null) this.oLdapConnection.disconnect();
		}
		catch (LDAPException ignore)
		{

		}
		this.oLdapConnection = null;
	}

	/**
	 * (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO#connect()
	 */
	@Override
	public boolean connect()
	{
		// Any earlier connection is closed and dropped, so a failed connect leaves this null and
		// isConnected false.
		if (oLdapConnection != null)
		{
			try
			{
				oLdapConnection.disconnect();
			}
			catch (LDAPException ignore)
			{
			}
		}
		oLdapConnection = null;

		try
		{
			if (bUseSSL)
			{
				// These are JVM system properties, so the trust store file "cacerts" (a relative
				// path) and its password apply to every SSL connection in the process, not just
				// this one.
				System.setProperty("javax.net.ssl.trustStore", "cacerts");
				System.setProperty("javax.net.ssl.trustStorePassword", sSslPassword);
				oLdapConnection = new LDAPConnection(new LDAPJSSESecureSocketFactory());
			}
			else
			{
				oLdapConnection = new LDAPConnection();
			}

			oLdapConnection.connect(sLdapHost, iLdapPort);
			// Binds with the configured LDAP version and the password encoded as UTF-8 bytes. Any
			// exception from connect, bind or the encoding is caught below and turned into false.
			oLdapConnection.bind(iLdapVersion, sLoginDN, sPassword.getBytes("UTF8"));

			return true;
		}
		catch (Exception e)
		{
			System.out.println("Error: "+e.getMessage());
			return false;
		}
	}

    /**
     * Check in the database is connected
     *
     * @return TRUE in case the object is connected
     */
    public boolean isConnected()
    {
        // close leaves the field null, so the null check must come before asking the library
        // whether it is connected.
        if (oLdapConnection == null)
        {
            return false;
        }

        return oLdapConnection.isConnected();
    }

    public ArrayList<String> search(String searchFilter,String searchBase)
    {
        // Uses the instance scope, which is subtree search by default.
        return search(searchFilter, iSearchScope,searchBase);
	}

    /**
     * (non-Javadoc)
     * @see ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO#search(java.lang.String, java.lang.Integer, java.lang.String, java.lang.String[])
     */
    @Override
    public ArrayList<Map<String, String>> search(String searchFilter, Integer iSearchScope, String searchBase, String[] searchAttrs)
    {
        // Returns null when there is no connection, so callers such as getDriverlist check
        // isConnected before they search.
        if (!isConnected())
        {
            return null;
        }

        final ArrayList<Map<String,String>> res = new ArrayList<Map<String,String>>();

        try
        {
            final LDAPSearchConstraints ldapscon = oLdapConnection.getSearchConstraints();
            // The zero limit is set on the connection's shared constraints, so it stays in effect
            // for later operations on this connection too.
            ldapscon.setMaxResults(0);     // Fetch all Entries
            oLdapConnection.setConstraints(ldapscon);

            final LDAPSearchResults searchResults = oLdapConnection.search(searchBase, iSearchScope, searchFilter, searchAttrs, false);

            while (searchResults.hasMore())
            {
                final Map<String, String> map = new HashMap<String, String>();

                LDAPEntry nextEntry = null;
                try
                {
                    nextEntry = searchResults.next();
                }
                catch (LDAPException e)
                {
                    // A timeout or connect error ends the search and returns the results gathered
                    // so far; any other error skips only that entry.
                    System.out.println("Error: " + e.getMessage());
                    if ((e.getResultCode() == LDAPException.LDAP_TIMEOUT) || (e.getResultCode() == LDAPException.CONNECT_ERROR))
                    {
                        return res;
                    }
                    else
                    {
                        continue;
                    }
                }

                try
                {
                    // Each result map holds a single pair: the DN mapped to the value of the first
                    // requested attribute, or of the second if the first is missing. For example,
                    // with attributes {"mail","cn"} an entry without mail gives DN -> cn value. If
                    // neither attribute is present, an empty map is still added.
                    map.put(nextEntry.getDN(), nextEntry.getAttribute(searchAttrs[0]).getStringValue());
                }
                catch (Exception ignore)
                {
                    try
                    {
                        map.put(nextEntry.getDN(), nextEntry.getAttribute(searchAttrs[1]).getStringValue());
                    }
                    catch (Exception err)
                    {
                    }
                }

                res.add(map);
            }
        }
        catch (LDAPException e1)
        {
            System.out.println(e1.getMessage());
        }
        return res;
    }

    /**
	 * (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO#search(java.lang.String, java.lang.Integer, java.lang.String)
	 */
	@Override
	public ArrayList<String> search(String searchFilter, Integer iSearchScope, String searchBase)
    {
        if (!isConnected())
        {
            return null;
        }

		final ArrayList<String> res = new ArrayList<String>();
		try
		{
            final LDAPSearchConstraints ldapscon = oLdapConnection.getSearchConstraints();
            ldapscon.setMaxResults(0);     // Fetch all Entries
            oLdapConnection.setConstraints(ldapscon);

			// No attribute list is passed, so the server returns every attribute, but only each
			// entry's DN is kept.
			final LDAPSearchResults searchResults = oLdapConnection.search(searchBase,iSearchScope,searchFilter,null,false);

            while (searchResults.hasMore())
			{
				LDAPEntry nextEntry = null;
				try
				{
					nextEntry = searchResults.next();
				}
				catch (LDAPException e)
				{
                    System.out.println("Error: " + e.getMessage());
                    if ((e.getResultCode() == LDAPException.LDAP_TIMEOUT) || (e.getResultCode() == LDAPException.CONNECT_ERROR))
                    {
                        return res;
                    }
                    else
                    {
                        continue;
                    }
				}
				res.add(nextEntry.getDN());
			}
		}
		catch (LDAPException e1)
		{
			System.out.println(e1.getMessage());
		}
		return res;

	}


	/* (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO#fetch(java.lang.String, java.lang.String[])
	 */
	@Override
	public LDAPAttributeSet fetch(String dn, String[] attrs) throws LDAPException
	{
		// Reads over the connection that is current at the time of the call.
		return this.fetch(this.oLdapConnection, dn, attrs);

	}

	/**
	 * (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO#getSchema()
	 */
	public LDAPSchema getSchema()
	{
		try
		{
			// Asks the server for the DN of its schema entry, then fetches that entry. An LDAP
			// error is printed and the method returns null.
			return this.oLdapConnection.fetchSchema(this.oLdapConnection.getSchemaDN());
		}
		catch (LDAPException e)
		{
			System.out.println(e.getMessage());
		}

		return null;
	}

	/**
	 * (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO#getLDAPSchema()
	 */
	@Override
	public Schema getLDAPSchema()
	{
		try
		{
			// A separate UnboundID connection is opened on every call with the same host, port and
			// credentials; the Novell connection is not used here.
			com.unboundid.ldap.sdk.LDAPConnection connection = null;

			if (bUseSSL)
			{
				System.setProperty("javax.net.ssl.trustStore", "cacerts");
				System.setProperty("javax.net.ssl.trustStorePassword", sSslPassword);
				// With SSL, the JVM's default SSL socket factory is used, which reads the trust
				// store properties set just above.
				connection = new com.unboundid.ldap.sdk.LDAPConnection(SSLSocketFactory.getDefault());
			}
			else
			{
				connection = new com.unboundid.ldap.sdk.LDAPConnection();
			}

			connection.connect(sLdapHost, iLdapPort);
			connection.bind(sLoginDN, sPassword);
			return connection.getSchema();
		}
		catch (com.unboundid.ldap.sdk.LDAPException e)
		{
			System.out.println(e.getMessage());
		}

		return null;
	}

	/**
	 * fetch with given LDAPConnection
	 *
	 * @param tlc
	 * @param dn
	 * @param attrs
	 * @return
	 * @throws LDAPException
	 */
	public LDAPAttributeSet fetch(LDAPConnection tlc, String dn, String[] attrs) throws LDAPException
	{
		// The guard checks this object's own connection, not the tlc argument.
		if (!isConnected())
		{
			return null;
		}

		// Searches the subtree under dn with no filter and returns the attribute set of the first
		// result only.
		return tlc.search(dn, LDAPConnection.SCOPE_SUB, null, attrs, false).next().getAttributeSet();
	}


	/**
	 * Get the list of Driversets
	 *
	 * @return
	 * @throws LDAPException
	 */
	public ArrayList<Properties> getDriversetlist() throws LDAPException
	{
		try
		{
			// Rebuilds the connection before listing, in the same way as getDriverlist.
			if (this.oLdapConnection != null) this.oLdapConnection.disconnect();
		}
		catch (LDAPException ignore)
		{

		}
		connect();

		if (!isConnected())
		{
			return null;
		}

		final ArrayList<Properties> dl = new ArrayList<Properties>();
		final ArrayList<String> dns = this.search("objectClass=DirXML-DriverSet", "");

		for (String dn : dns)
		{
			final Properties dprops = new Properties();
			dprops.put("dn", dn);
			// Each driver set contributes its DN and cn. The cn value is read without the
			// emptiness check that getDriverlist makes.
			dprops.put("cn", this.fetch(dn, new String[]{"cn"}).getAttribute("cn").getStringValue());
			dl.add(dprops);
		}

		return dl;
	}

	/**
	 * (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO#getDC(java.lang.String)
	 */
	@Override
	public String getDC(final String connectionString)
	{
		// Splits the string at commas and keeps, in order, each part that contains "dc=" in any
		// letter case.
		Pattern regexp = Pattern.compile("([^,]+)");
		Matcher m = regexp.matcher(connectionString);

		final ArrayList<String> middleDn = new ArrayList<String>();

		while (m.find())
		{
			if (m.group().toLowerCase().contains("dc="))
			{
				middleDn.add(m.group());
			}
		}

		// List.toString gives "[dc=DC18, dc=local]", and the replacements turn it into
		// "dc=DC18,dc=local". For example, "cn=x,ou=y,dc=DC18,dc=local" yields that result. A
		// string with no dc= parts yields an empty string.
		final String resDn = middleDn.toString().replaceAll(", ", ",").replace("[", "").replace("]", "");
		return resDn;
	}
}

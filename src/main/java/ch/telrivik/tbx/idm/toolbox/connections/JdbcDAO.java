package ch.telrivik.tbx.idm.toolbox.connections;

import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPModification;
import com.novell.ldap.LDAPSchema;
import com.unboundid.ldap.sdk.schema.Schema;

import java.util.ArrayList;
import java.util.Map;

/**
 *
 *	Stub JDBC implementation of the InterfaceDAO; all operations do nothing
 *
 */
public class JdbcDAO implements InterfaceDAO
{
	private String clientid;
	/**
	 * 2 is used as the default scope for the two-argument search overload.
	 */
	private static int default_iSearchScope = 2;
	private int iSearchScope = default_iSearchScope;

	/**
	 * (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO#checkAuth()
	 */
	@Override
	public boolean checkAuth()
	{
		return false;
	}

	/**
	 * (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO#setClientID(java.lang.String)
	 */
	@Override
	public void setClientID(String clientid)
	{
		this.clientid = clientid;
	}

	/**
	 * (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO#getLdifFileName()
	 */
	@Override
	public String getLdifFileName()
	{
		// An empty string, not null, for callers that build paths from it.
		return "";
	}

	/**
	 * (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO#getClientID()
	 */
	@Override
	public String getClientID()
	{
		return this.clientid;
	}

	/**
	 * (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO#checkConnection()
	 */
	@Override
	public boolean checkConnection()
	{
		return false;
	}

	/**
	 * (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO#close()
	 */
	@Override
	public void close()
	{
	}

	/**
	 * (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO#deleteObject(java.lang.Object)
	 */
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
		return null;
	}

	/**
	 * (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO#getObject(java.lang.Object)
	 */
	@Override
	public Object getObject(Object obj)
	{
		return null;
	}

	/**
	 * (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO#modifyObject(java.lang.Object)
	 */
	@Override
	public void modifyObject(Object obj)
	{
	}

	/**
	 * (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO#storeObject(java.lang.Object)
	 */
	@Override
	public void storeObject(Object obj)
	{
	}

	/**
	 * The argument is ignored; nothing is connected.
	 */
	public JdbcDAO(Object obj)
	{

	}

	/**
	 * (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO#fetch(java.lang.String, java.lang.String[])
	 */
	@Override
	public LDAPAttributeSet fetch(final String sDistinguishedName,final String[] attrs)
	{
		return null;
	}

	/**
	 * For the JDBC Implementation it does nothing but return false.
	 *
	 * @see ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO#add(java.lang.String, com.novell.ldap.LDAPAttributeSet, java.lang.StringBuilder)
	 */
	@Override
	public boolean add(final String sDistinguishedName,final LDAPAttributeSet oAttributeSet, StringBuilder sbErrMsg)
	{
		return false;
	}

	/**
	 * For the JDBC Implementation it does nothing but return false.
	 *
	 *  (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO#connect()
	 */
	@Override
	public boolean connect()
	{
		return false;
	}

	/**
	 * For the JDBC Implementation it does nothing.
	 *
	 * @see ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO#modify(java.lang.String, com.novell.ldap.LDAPModification)
	 */
	@Override
	public void modify(final String sDistinguishedName,final LDAPModification oLDAPModifyCommand) throws LDAPException,ReadOnlyException
	{
	}

    public ArrayList<String> search(String searchFilter,String searchBase)
    {
        // Fills in the instance default scope; the result is null, as with the three-argument
        // form.
        return search(searchFilter, iSearchScope,searchBase);
    }

    /**
     * Search for objects in the underlying database
     *
     * @see ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO#search(java.lang.String, java.lang.Integer, java.lang.String)
     */
    @Override
	public ArrayList<String> search(final String searchFilter,final Integer iSearchScope,final String searchBase)
    {
        // Returns null rather than an empty list, so callers that iterate over the result must
        // check for null first.
        return null;
    }

	/**
	 * (non-Javadoc)
	 * @see ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO#getDC(java.lang.String)
	 */
	@Override
	public String getDC(final String connectionString)
	{
		// Returns null, unlike LdapDAO, which returns an empty string when there is no dc
		// component.
		return null;
	}

	/**
	 * For the JDBC Implementation it does nothing but return null.
	 *
	 * @see ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO#getSchema()
	 */
	@Override
	public LDAPSchema getSchema()
	{
		return null;
	}

	/**
	 * For the JDBC Implementation it does nothing but return null.
	 *
	 * @see ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO#getLDAPSchema()
	 */
	@Override
	public Schema getLDAPSchema()
	{
		return null;
	}

	/**
	 * For the JDBC Implementation it does nothing but return null.
	 *
	 * @see ch.telrivik.tbx.idm.toolbox.connections.InterfaceDAO#search(java.lang.String, java.lang.Integer, java.lang.String, java.lang.String[])
	 */
	@Override
	public ArrayList<Map<String, String>> search(String searchFilter, Integer iSearchScope, String searchBase, String[] searchAttrs)
	{
		return null;
	}
}

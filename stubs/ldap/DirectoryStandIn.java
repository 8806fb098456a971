/*
 * Stand-in for the identity vault, the LDAP directory server that the toolbox administers and that
 * is not here. It hands on to UnboundID's in-memory directory server: base DN o=system, the bind DN
 * cn=admin,ou=users,o=system with the password "secret", the standard schema merged with
 * stubs/ldap/idm-schema.ldif, and the entries of the LDIF files given. Like the vault, it answers
 * only connections that logged in, and it keeps subordinateCount on every entry: asked for by name
 * (or with "+"), the number of the entry's immediate subordinates at the time it answers.
 *
 * Start it from the project root (after mvn -B verify has filled target/lib):
 *   java -cp "target/lib/*" stubs/ldap/DirectoryStandIn.java 10389 stubs/ldap/idm.ldif
 */
package ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchEntry;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.OperationType;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.schema.Schema;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.EnumSet;

public class DirectoryStandIn {

    public static final String BASE_DN = "o=system";
    public static final String BIND_DN = "cn=admin,ou=users,o=system";
    public static final String PASSWORD = "secret";
    public static final String SCHEMA = "stubs/ldap/idm-schema.ldif";

    /** Starts the server on localhost at the given port with the entries of the LDIF files */
    public static InMemoryDirectoryServer start(int port, String... ldifFiles) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
        config.addAdditionalBindCredentials(BIND_DN, PASSWORD);
        // like the vault, it answers nothing to a connection that did not log in
        config.setAuthenticationRequiredOperationTypes(EnumSet.of(OperationType.SEARCH, OperationType.COMPARE,
                OperationType.ADD, OperationType.MODIFY, OperationType.MODIFY_DN, OperationType.DELETE));
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getLoopbackAddress(), port, null));
        config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(), Schema.getSchema(SCHEMA)));
        InMemoryDirectoryServer[] self = new InMemoryDirectoryServer[1];
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSearchEntry(InMemoryInterceptedSearchEntry result) {
                if (result.getRequest().getAttributeList().stream().anyMatch(a -> a.equals("+") || a.equalsIgnoreCase("subordinateCount"))) {
                    Entry entry = result.getSearchEntry().duplicate();
                    try {
                        entry.setAttribute("subordinateCount", String.valueOf(
                                self[0].search(entry.getDN(), SearchScope.ONE, "(objectClass=*)", "1.1").getEntryCount()));
                    } catch (LDAPException e) {
                        throw new IllegalStateException(e);
                    }
                    result.setSearchEntry(entry);
                }
            }
        });
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        self[0] = server;
        for (String ldif : ldifFiles) {
            server.importFromLDIF(false, ldif);
        }
        server.startListening();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Directory stand-in listening on localhost:" + args[0] + " (" + BIND_DN + " / " + PASSWORD + ")");
        Thread.currentThread().join();
    }
}

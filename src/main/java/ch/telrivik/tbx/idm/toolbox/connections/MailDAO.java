/*
 * Sends plain-text mail over SMTP using the host, port, TLS flag and credentials taken from a
 * JDOConnection. Callers pass a Properties object with recipient, subject and message to
 * modifyObject or storeObject, which hand those values to postMail. postMail builds a fresh
 * JavaMail Session from the settings, adds an SMTPAuthenticator only when a username is set, and
 * sends one message addressed to every listed recipient. The LDAP-oriented interface methods
 * return null, false or true without doing anything.
 */
package ch.telrivik.tbx.idm.toolbox.connections;

import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;
import ch.telrivik.tbx.idm.toolbox.database.JDOConnection;

import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPModification;
import com.novell.ldap.LDAPSchema;
import com.unboundid.ldap.sdk.schema.Schema;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 *
 * This class handles sending mails with a given Mail-server
 */
public class MailDAO implements InterfaceDAO {

    /**
     * Port 25 and localhost are the fallbacks used when the connection gives an empty host or its
     * port cannot be read.
     */
    private static int def_mailPort = 25;

    private static String def_mailHost = "localhost";
    private int mailPort = def_mailPort;
    private String mailHost = def_mailHost;

    private String client = null;

    /**
     * Create a MailDAO
     *
     * @param obj JDOConnection
     */
    public MailDAO(Object obj) {
        // obj must be a JDOConnection, otherwise the cast throws ClassCastException.
        JDOConnection connection = (JDOConnection) obj;

        mailHost = connection.getServer();
        if (mailHost.length() < 1) {
            mailHost = def_mailHost;
        }

        // Any exception from getPort, not only a parse error, leaves the port at 25.
        try {
            mailPort = connection.getPort();
        } catch (Exception e) {
            mailPort = def_mailPort;
        }

        // usessl later sets both TLS-related properties in postMail.
        usessl = connection.isSsl();

        username = connection.getUsername();
        password = connection.getPassword();
        sslpassw = connection.getSslPassword();
    }

    @Override
    public void setClientID(String clientid) {
        this.client = clientid;

    }

    @Override
    public String getLdifFileName() {
        return "";
    }

    @Override
    public String getClientID() {
        return this.client;
    }

    @Override
    public boolean checkAuth() {
        return true;
    }

    @Override
    public boolean checkConnection() {
        return true;
    }

    @Override
    public void deleteObject(Object obj) {

    }

    @Override
    public Object getObject(Object obj) {
        return null;
    }

    @Override
    public void modifyObject(Object obj) {
        // obj must be a Properties holding the keys recipient, subject and message; a missing key
        // is passed on as null.
        Properties p = (Properties) obj;
        this.postMail(p.getProperty("recipient"), p.getProperty("subject"), p.getProperty("message"));
    }

    @Override
    public void storeObject(Object obj) {
        // Storing and modifying both send the same mail.
        modifyObject(obj);

    }

    @Override
    public String getAttribute(Object obj) {
        return null;
    }

    @Override
    public void close() {

    }

    /**
     * These fields are read by postMail and by SMTPAuthenticator at send time.
     */
    private boolean usessl = false;
    private String username = "";
    private String password = "";
    private String sslpassw = "password";
    private static int default_iSearchScope = 2;
    private int iSearchScope = default_iSearchScope;

    public void postMail(String recipientstring, String subject, String message)  {

        Properties props = new Properties();
        props.put("mail.smtp.host", mailHost);
        props.put("mail.smtp.port", mailPort);
        // SMTP authentication is switched on only for a non-empty username; a null or empty
        // username sends without logging in.
        if (username != null && username.length() > 0) {
            props.put("mail.smtp.auth", true);
        } else {
            props.put("mail.smtp.auth", false);
        }
        props.put("mail.smtp.starttls.enable", usessl);
        props.put("mail.smtp.tls", usessl);
        Authenticator auth = null;
        if (username != null && username.length() > 0) {
            auth = new SMTPAuthenticator();
        }
        // we create a new session with the authenticator
        try {
            // A session of its own, so each connection's properties and authenticator take effect
            Session session = Session.getInstance(props, auth);
            // create a message
            Message msg = new MimeMessage(session);
            // set the from and to address
            InternetAddress addressFrom = new InternetAddress(DataAccessObject.getInstance().getSetting("SERVERNAME") + "@toolbox.local");
            msg.setFrom(addressFrom);
            // consecutive separators (e.g. ", ") count as one
            String[] recipients = recipientstring.split("[; ,]+");
            InternetAddress[] addressTo = new InternetAddress[recipients.length];
            for (int i = 0; i < recipients.length; i++) {
                addressTo[i] = new InternetAddress(recipients[i]);
            }
            msg.setRecipients(Message.RecipientType.TO, addressTo);

            // Setting the Subject and Content Type
            msg.setSubject(subject);
            msg.setText(message);
            // Any MessagingException, including an invalid address, is printed to standard output
            // and not passed to the caller.
            Transport.send(msg);
        } catch (MessagingException e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Inner class that supplies the enclosing MailDAO's username and password whenever the session
     * asks for credentials.
     */
    private class SMTPAuthenticator extends Authenticator {
        @Override
        public PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(username, password);
        }
    }

    @Override
    public LDAPAttributeSet fetch(String dn, String[] sPrimaryKeyAttribut) {
        return null;
    }

    @Override
    public boolean add(String sNewDN, LDAPAttributeSet oAttributSet, StringBuilder sbErrorMessage) {
        return false;
    }

    @Override
    public boolean connect() {
        // connect reports false while checkAuth and checkConnection report true.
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
    public String getDC(String dn) {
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

package ch.telrivik.tbx.idm.toolbox.auth.model;

import java.util.Arrays;
import java.util.Objects;

import org.json.JSONObject;

/**
 * A toolbox user as stored in toolbox_users. AuthManagerImpl keeps verified users in a cache;
 * isTimedOut tells when such an entry must be checked against the database again.
 */
public class AuthUser {

    /** How long a verified login stays cached, in milliseconds */
    private static final long TIMEOUT = 30L * 60L * 1000L;

    private Long id;
    private String userName;
    private char[] password;
    private String role;
    private String description;
    /**
     * Set when the object is built, so the timeout counts from creation, not from the last use.
     */
    private final long created = System.currentTimeMillis();

    public AuthUser(String userName, char[] password, String role, String description) {
        this.userName = userName;
        this.password = password;
        this.role = role;
        this.description = description;
    }

    /**
     * The other constructor leaves id null, and toJson then leaves the "id" key out.
     */
    public AuthUser(long id, String userName, char[] password, String role, String description) {
        this(userName, password, role, description);
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public char[] getPassword() {
        return password;
    }

    public void setPassword(char[] password) {
        this.password = password;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return TRUE if the given secret is this user's password
     */
    public boolean checkPasswords(char[] secret) {
        // A null stored password never matches, not even a null secret; otherwise length and every
        // char must be equal.
        return password != null && Arrays.equals(password, secret);
    }

    /**
     * @return TRUE once the cached login is older than the timeout
     */
    public boolean isTimedOut() {
        // TIMEOUT is 1,800,000 ms (30 minutes); an entry exactly that old still counts as fresh.
        return System.currentTimeMillis() - created > TIMEOUT;
    }

    /**
     * Only id, userName, role and description are written; the password never is.
     */
    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        jo.put("id", id);
        jo.put("userName", userName);
        jo.put("role", role);
        jo.put("description", description);
        return jo;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use only userName, so entries for the same name are one cache key
        // whatever their password or role.
        return o instanceof AuthUser && Objects.equals(userName, ((AuthUser) o).userName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(userName);
    }
}

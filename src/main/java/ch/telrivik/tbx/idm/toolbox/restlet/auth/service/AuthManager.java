/*
 * Authentication operations: checking credentials, resolving a logged-in user by name and ending
 * that user's session.
 */
package ch.telrivik.tbx.idm.toolbox.restlet.auth.service;

import ch.telrivik.tbx.idm.toolbox.auth.model.AuthUser;

public interface AuthManager {

    public int verify(String identifier, char[] inputSecret);

    public AuthUser getUser(String username);

    public void logout(String username);

}

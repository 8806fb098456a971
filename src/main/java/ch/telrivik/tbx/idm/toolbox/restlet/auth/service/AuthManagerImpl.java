/*
 * Verifies credentials against an in-memory list of already authenticated users. When that check
 * fails, it falls back to the account store and caches the account after a successful match. A
 * timed-out entry is dropped on the next verify, and logout removes an entry explicitly.
 * Construction also seeds a default "admin" account when the store has none.
 */
package ch.telrivik.tbx.idm.toolbox.restlet.auth.service;

import ch.telrivik.tbx.idm.toolbox.auth.model.AuthUser;

import java.util.ArrayList;
import java.util.Optional;

import org.restlet.security.Verifier;

public class AuthManagerImpl implements AuthManager {

    private AccountService accountService;
    /**
     * Cache of verified users, looked up by name ignoring case but removed only by exact name.
     */
    private final ArrayList<AuthUser> users = new ArrayList<>();

    public AuthManagerImpl(AccountService accountService) {
        this.accountService = accountService;
        createDefaultUser();
    }

    @Override
    public int verify(String identifier, char[] inputSecret) {
        if (identifier == null || identifier.isEmpty() || inputSecret == null || inputSecret.length == 0) {
            return Verifier.RESULT_INVALID;
        }
        // A cached, live user with a matching password succeeds at once. A timed-out one is
        // removed and, like a wrong password, falls through to the store check.
        if (getUser(identifier) != null) {
            if (getUser(identifier).isTimedOut()) {
                delUser(identifier);
            } else if (getUser(identifier).checkPasswords(inputSecret)) {
                return Verifier.RESULT_VALID;
            }
        }
        Optional<AuthUser> user = accountService.getUserByLogin(identifier);
        if (user.isPresent()) {
            AuthUser authUser = user.get();
            // Requires the stored name to match the given identifier exactly, including case.
            if (!authUser.getUserName().equals(identifier)) {
                return Verifier.RESULT_INVALID;
            }
            if (!authUser.checkPasswords(inputSecret)) {
                return Verifier.RESULT_INVALID;
            }
            addUser(authUser);
            return Verifier.RESULT_VALID;
        }
        return Verifier.RESULT_INVALID;
    }

    @Override
    public AuthUser getUser(String username) {
        synchronized (users) {
            for (AuthUser au : users) {
                if (au.getUserName().equalsIgnoreCase(username)) {
                    return au;
                }
            }
        }
        return null;
    }

    private synchronized void addUser(AuthUser user) {
        synchronized (users) {
            // contains relies on AuthUser.equals, so a user equal to one already cached is not
            // added twice.
            if (users.contains(user)) {
                return;
            }
            users.add(user);
        }
    }

    private synchronized void delUser(String username) {
        synchronized (users) {
            for (int i = 0; i < users.size(); i++) {
                if (users.get(i).getUserName().equals(username)) {
                    users.remove(i);
                    return;
                }
            }
        }
    }

    private void createDefaultUser() {
        Optional<AuthUser> admin = accountService.getUserByLogin("admin");
        if(admin.isPresent()) return;
        accountService.addUser(new AuthUser("admin", "admin".toCharArray(), "admin", "Main admin"));
    }

    @Override
    public void logout(String username) {
        delUser(username);
    }
}

/*
 * Account store operations used by the admin panel and auth manager: look up by login, list all,
 * update, insert and delete by id.
 */
package ch.telrivik.tbx.idm.toolbox.restlet.auth.service;

import ch.telrivik.tbx.idm.toolbox.auth.model.AuthUser;

import java.util.List;
import java.util.Optional;

public interface AccountService {

    Optional<AuthUser> getUserByLogin(String userName);

    Optional<List<AuthUser>> getAllUsers();

    boolean updateUser(AuthUser user);

    boolean addUser(AuthUser user);

    boolean deleteUser(long id);

}

/*
 * Declares user storage: add, save-or-update and delete report success as booleans, lookup by
 * login and listing return Optionals, and the table can be created or dropped.
 */
package ch.telrivik.tbx.idm.toolbox.database;

import ch.telrivik.tbx.idm.toolbox.auth.model.AuthUser;

import java.util.List;
import java.util.Optional;

public interface UserDao {

    boolean addUser(AuthUser user);

    Optional<AuthUser> getUserByLogin(String login);

    Optional<List<AuthUser>> getAllUsers();
    
    boolean saveOrUpdateUser(AuthUser user);
    
    boolean deleteUser(long id);

    void dropTable();

    void createTable();

}

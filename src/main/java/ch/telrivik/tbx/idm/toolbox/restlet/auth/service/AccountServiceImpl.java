/*
 * Implements AccountService by passing every call straight to the UserDao given at construction,
 * with no checks or caching. An update goes to the DAO's save-or-update, so what happens to a user
 * not yet stored depends on that DAO.
 */
package ch.telrivik.tbx.idm.toolbox.restlet.auth.service;

import ch.telrivik.tbx.idm.toolbox.auth.model.AuthUser;
import ch.telrivik.tbx.idm.toolbox.database.UserDao;

import java.util.List;
import java.util.Optional;

public class AccountServiceImpl implements AccountService {

    private final UserDao userDao;

    public AccountServiceImpl(UserDao userDao) {
        this.userDao = userDao;
    }

    @Override
    public Optional<AuthUser> getUserByLogin(String userName) {
        return userDao.getUserByLogin(userName);
    }

    @Override
    public Optional<List<AuthUser>> getAllUsers() {
        return userDao.getAllUsers();
    }

    @Override
    public boolean updateUser(AuthUser user) {
        return userDao.saveOrUpdateUser(user);
    }

    @Override
    public boolean addUser(AuthUser user) {
        return userDao.addUser(user);
    }

    @Override
    public boolean deleteUser(long id) {
        return userDao.deleteUser(id);
    }
}

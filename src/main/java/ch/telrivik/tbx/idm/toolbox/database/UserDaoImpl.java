/*
 * Stores and reads AuthUser records in the toolbox_users table through a JDBC Connection given by
 * the caller. Each method prepares one fixed SQL statement, binds its parameters by position and
 * closes the statement through try-with-resources. The connection itself is never closed here. No
 * method throws SQLException: a failure is printed and becomes false, an empty Optional or
 * nothing, so createTable and dropTable give the caller no sign of failure.
 */
package ch.telrivik.tbx.idm.toolbox.database;

import ch.telrivik.tbx.idm.toolbox.auth.model.AuthUser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class UserDaoImpl implements UserDao {

	private static final String GET_USER_BY_LOGIN = "SELECT * FROM toolbox_users WHERE user_name= ?";
	private static final String GET_USER_BY_ID = "SELECT * FROM toolbox_users WHERE id= ?";
	private static final String GET_ALL_USERS = "SELECT * FROM toolbox_users";
	private static final String TABLE_SIZE = "SELECT COUNT(*) FROM toolbox_users";
	private static final String DELETE_USER = "DELETE FROM toolbox_users WHERE id= ?";
	private static final String DROP_TABLE = "DROP TABLE toolbox_users";
	private static final String ADD_USER = "INSERT INTO toolbox_users (user_name, password, role, description) VALUES (?, ?, ?, ?)";
	private static final String UPDATE_USER = "UPDATE toolbox_users SET user_name = ?, password= ?, role= ?, description = ?WHERE id= ?";
	/**
	 * The column order here (id, user_name, password, role, description) is what getAllUsers reads
	 * by position 1 to 5, so reordering these columns would scramble its results. IF NOT EXISTS
	 * lets createTable be called again without error.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS toolbox_users (id BIGINT auto_increment, user_name VARCHAR(256), password VARCHAR(256), role VARCHAR(256), description VARCHAR(256), PRIMARY KEY (id));";
	/**
	 * Shared by every method and never closed by this class, so its lifetime belongs to the
	 * caller.
	 */
	private Connection connection;

	public UserDaoImpl(Connection connection) {
		this.connection = connection;
	}

	@Override
	public boolean addUser(AuthUser user) {
		// The id is not bound: the auto_increment column assigns it, so any id on the passed user
		// is ignored.
		try (PreparedStatement statement = connection
				.prepareStatement(ADD_USER)) {
			statement.setString(1, user.getUserName());
			// The char[] password is turned into a String and stored as given.
			statement.setString(2, new String(user.getPassword()));
			statement.setString(3, user.getRole());
			statement.setString(4, user.getDescription());
			statement.execute();
			return true;
		} catch (SQLException e) {
			System.out.println("Failed to set user: " + e);
			return false;
		}
	}

	@Override
	public Optional<AuthUser> getUserByLogin(String login) {
		// Only the first matching row is read. The table has no unique constraint on user_name, so
		// with duplicate names the database decides which row comes back.
		try (PreparedStatement statement = connection
				.prepareStatement(GET_USER_BY_LOGIN)) {
			statement.setString(1, login);
			// The ResultSet is closed together with its statement when the try block ends.
			ResultSet resultSet = statement.executeQuery();
			if (resultSet.next()) {
				return Optional.of(new AuthUser(resultSet.getLong("id"),
						resultSet.getString("user_name"), resultSet.getString(
								"password").toCharArray(), resultSet
								.getString("role"), resultSet
								.getString("description")));
			}
		} catch (SQLException e) {
			System.out.println("Failed to get user by name: " + e);
		}
		return Optional.empty();
	}

	@Override
	public Optional<List<AuthUser>> getAllUsers() {
		try (PreparedStatement statement = connection
				.prepareStatement(GET_ALL_USERS)) {
			ResultSet resultSet = statement.executeQuery();
			List<AuthUser> listOfAllUsers = new ArrayList<>();
			while (resultSet.next()) {
				listOfAllUsers.add(new AuthUser(resultSet.getLong(1), resultSet
						.getString(2),
						resultSet.getString(3).toCharArray(), resultSet
								.getString(4), resultSet.getString(5)));
			}
			// A table with no rows gives an Optional holding an empty list; only an SQLException
			// gives Optional.empty().
			return Optional.of(listOfAllUsers);
		} catch (SQLException e) {
			System.out.println("Failed to get all users ID: " + e);
		}
		return Optional.empty();
	}

	@Override
	public boolean saveOrUpdateUser(AuthUser user) {
		try (PreparedStatement statement = connection
				.prepareStatement(UPDATE_USER)) {
			statement.setString(1, user.getUserName());
			statement.setString(2, new String(user.getPassword()));
			statement.setString(3, user.getRole());
			statement.setString(4, user.getDescription());
			statement.setLong(5, user.getId());
			// Returns false when no row has the user's id, and nothing is inserted in that case
			// despite the method name, so a new user has to go through addUser.
			return statement.executeUpdate() > 0;
		} catch (SQLException e) {
			System.out.println("Failed to update user: " + e);
			return false;
		}
	}

	@Override
	public boolean deleteUser(long id) {
		try (PreparedStatement statement = connection
				.prepareStatement(DELETE_USER)) {
			statement.setLong(1, id);
			statement.execute();
			// True whenever the statement runs, even if no row had this id.
			return true;
		} catch (SQLException e) {
			System.out.println("Failed to delete user: " + e);
			return false;
		}
	}

	@Override
	public void dropTable() {
		try (PreparedStatement statement = connection
				.prepareStatement(DROP_TABLE)) {
			statement.execute();
		} catch (SQLException e) {
			System.out.println("Failed to drop table: " + e);
		}
	}

	@Override
	public void createTable() {
		try (PreparedStatement statement = connection
				.prepareStatement(CREATE_TABLE)) {
			statement.execute();
		} catch (SQLException e) {
			System.out.println("Failed to create table: " + e);
		}
	}
}

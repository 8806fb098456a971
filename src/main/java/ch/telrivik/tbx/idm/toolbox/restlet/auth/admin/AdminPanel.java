/*
 * Exposes user account administration over REST: GET lists every account as a JSON array, PUT
 * creates one, POST changes an existing one and DELETE removes one by id. Each handler reads a
 * JSON body using the keys in UserFields and calls the AccountService obtained in doInit. The
 * outcome is reported as a JSON object with an "OK" or "Error" entry. Exceptions are caught and
 * their message is returned under "Error" rather than as a failure status.
 */
package ch.telrivik.tbx.idm.toolbox.restlet.auth.admin;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.auth.model.AuthUser;
import ch.telrivik.tbx.idm.toolbox.restlet.auth.service.AccountService;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.Put;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;

public class AdminPanel extends ServerResource {

    /**
     * Set in doInit before any handler runs; Restlet creates a fresh resource instance for each
     * request.
     */
    private AccountService accountService;

    @Get
    public Representation getAllUsers() {
        final Optional<List<AuthUser>> userList = accountService.getAllUsers();

        JSONArray allUsers = new JSONArray();
        // An empty Optional yields an empty array, not an error.
        if (userList.isPresent()) {
            List<AuthUser> users = userList.get();
            for (AuthUser user : users) {
                allUsers.put(user.toJson());
            }
        }

        return new JsonRepresentation(allUsers);
    }

    @Put
    public Representation addUsers(JsonRepresentation jsonData) {
        try {
            final JSONObject user = jsonData.getJsonObject();
            JSONObject status = new JSONObject();

            // getString throws when a key is absent, so a body lacking any of the four fields ends
            // in the catch block.
            String userName = user.getString(UserFields.USER_NAME.getField());
            char[] userPassword = user.getString(UserFields.PASSWORD.getField()).toCharArray();
            String role = user.getString(UserFields.ROLE.getField());
            String description = user.getString(UserFields.DESCRIPTION.getField());

            if (userName == null || userName.length() == 0 || userPassword.length == 0) {
                status.put("Error", userName + " - user not added. User Name and Password can't be empty!\"");
                return new JsonRepresentation(status);
            }


            // A name that already has an account is rejected before any insert is attempted.
            if (accountService.getUserByLogin(userName).isPresent()) {
                status.put("Error", "User Name: " + userName + " - already exist. ");
                return new JsonRepresentation(status.toString());
            }

            if (accountService.addUser(new AuthUser(userName, userPassword, role, description))) {
                status.put("OK", userName + " - user added.");
            } else status.put("Error", userName + " - user not added.");

            return new JsonRepresentation(status);

        } catch (Exception e) {
            e.printStackTrace();
            JSONObject error = new JSONObject();
            error.put("Error", e.getMessage());
            return new JsonRepresentation(error);
        }
    }

    @Post
    public Representation updateUser(JsonRepresentation jsonData) {
        try {
            JSONObject status = new JSONObject();
            final JSONObject inputUserData = jsonData.getJsonObject();
            String userNameToChange = inputUserData.getString(UserFields.USER_NAME.getField());
            char[] userPassword = inputUserData.getString(UserFields.PASSWORD.getField()).toCharArray();
            String role = inputUserData.getString(UserFields.ROLE.getField());
            String description = inputUserData.getString(UserFields.DESCRIPTION.getField());

            if (userNameToChange == null || userNameToChange.length() == 0 || userPassword.length == 0) {
                status.put("Error", userNameToChange + " - user not updated. User Name and Password can't be empty!");
                return new JsonRepresentation(status);
            }

            // The caller is looked up by the name they authenticated with. Only the account named
            // "admin" may change the "admin" account, so any other admin-role user editing it gets
            // an error.
            String authUserName = getRequest().getChallengeResponse().getIdentifier();
            AuthUser authUser = accountService.getUserByLogin(authUserName).get();

            if (!authUser.getUserName().equals("admin") & userNameToChange.equals("admin")) {
                status.put("Error", "You haven't rights for modified '" + userNameToChange + "' user.");
                return new JsonRepresentation(status);
            }

            // Only fields that differ are copied onto the stored user. The password is compared as
            // exact arrays, while role and description ignore case, so changing a role from
            // "admin" to "Admin" leaves it as stored.
            accountService.getUserByLogin(userNameToChange).ifPresent(user -> {

                if (!Arrays.equals(user.getPassword(), userPassword)) {
                    user.setPassword(userPassword);
                }
                if (!user.getRole().equalsIgnoreCase(role)) {
                    user.setRole(role);
                }
                if (!user.getDescription().equalsIgnoreCase(description)) {
                    user.setDescription(description);
                }
                if (accountService.updateUser(user)) {
                    status.put("OK", "user updated");
                } else status.put("Error", "user not updated");
            });

            // When no account matches the name, the lambda never runs and status is still empty,
            // so this supplies the error.
            if (status.length() == 0) status.put("Error", "user not updated");

            return new JsonRepresentation(status);

        } catch (Exception e) {
            e.printStackTrace();
            JSONObject error = new JSONObject();
            error.put("Error", e.getMessage());
            return new JsonRepresentation(error);
        }
    }

    @Delete
    public Representation deleteUser(JsonRepresentation jsonData) {
        try {
            JSONObject status = new JSONObject();
            final JSONObject user = jsonData.getJsonObject();
            // Deletion is by numeric id, not name. The id of the account named "admin" is looked
            // up first so that deleting it is refused.
            long id = user.getLong(UserFields.ID.getField());
            Optional<AuthUser> admin = accountService.getUserByLogin("admin");
            if(admin.isPresent() && admin.get().getId().equals(id)) {
                status.put("Error", "The admin user cannot be deleted!");
                return new JsonRepresentation(status);
            }
            if (accountService.deleteUser(id)) {
                status.put("OK", "user deleted");
                return new JsonRepresentation(status);
            } else {
                status.put("Error", "user not deleted");
                return new JsonRepresentation(status);
            }
        } catch (Exception e) {
            e.printStackTrace();
            JSONObject error = new JSONObject();
            error.put("Error", e.getMessage());
            return new JsonRepresentation(error);
        }
    }

    @Override
    protected void doInit() throws ResourceException {
        // Runs before the annotated handlers, so they can use accountService.
        this.accountService = ToolBox.getInstance().getAccountService();
    }

    /**
     * Maps each user attribute to its JSON key in request bodies.
     */
    private enum UserFields {
        ID("id"),
        USER_NAME("userName"),
        PASSWORD("password"),
        ROLE("role"),
        DESCRIPTION("description");

        private String field;

        UserFields(String field) {
            this.field = field;
        }

        public String getField() {
            return field;
        }
    }

}

/*
 * Upload endpoint that, on init, sends uploaded files into "users/<user name>/schemadocu/" for the
 * authenticated user.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.schemadoc;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.auth.model.AuthUser;
import ch.telrivik.tbx.idm.toolbox.restlet.FileUpload;

public class SchemaUploadRestlet extends FileUpload {

    @Override
    public void doInit() {
        String currentUser =  getRequest().getChallengeResponse().getIdentifier();
        AuthUser authUser = ToolBox.getInstance().getAuthManager().getUser(currentUser);

        uploaddir = "users/" + authUser.getUserName() + "/schemadocu/";
    }

}

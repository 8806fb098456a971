/*
 * Gives each authenticated user an upload folder of their own for LDIF files, users/<user
 * name>/ldifforclone/, based on the identifier from the request's challenge response.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.clonedir;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.auth.model.AuthUser;
import ch.telrivik.tbx.idm.toolbox.restlet.FileUpload;

public class LDIFUploadRestlet extends FileUpload {

	@Override
	public void doInit() {
		String currentUser = getRequest().getChallengeResponse().getIdentifier();
        AuthUser authUser = ToolBox.getInstance().getAuthManager().getUser(currentUser);
		uploaddir = "users/" + authUser.getUserName() + "/ldifforclone/";
	}
}

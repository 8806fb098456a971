package ch.telrivik.tbx.idm.toolbox.plugin.wftranslator;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.auth.model.AuthUser;
import ch.telrivik.tbx.idm.toolbox.restlet.FileUpload;

/**
 * Upload resource whose target directory is set per authenticated user.
 */
public class WfUploadRestlet extends FileUpload
{
	@Override
	public void doInit()
	{
		//get the AuthUser object
		String currentUser = getRequest().getChallengeResponse().getIdentifier();
		// The upload folder is built from the username, so each user's files go into their own
		// translate subfolder.
		AuthUser authUser = ToolBox.getInstance().getAuthManager().getUser(currentUser); 

		//set root directory of uploaded xml files
		uploaddir = "users/" + authUser.getUserName() + "/translate/";		
	}
}

package ch.telrivik.tbx.idm.toolbox.restlet;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.auth.model.AuthUser;

/**
 * Java class <b>ImportUpload</b> is a class to handle upload requests for imports.
 */
public class ImportUpload extends FileUpload {
    @Override
	public void doInit() {
		String currentUser = getRequest().getChallengeResponse().getIdentifier();
		
		AuthUser authUser;
		
		authUser = ToolBox.getInstance().getAuthManager().getUser(currentUser);
		
        // Must match the directory Import reads from, or uploaded files are never imported.
        uploaddir = "users/"+authUser.getUserName()+"/import/";         
	}
}

/*
 * Upload handler that stores log files in a folder per user below users, the folder the analyzer
 * later scans.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.loganalyze;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.auth.model.AuthUser;
import ch.telrivik.tbx.idm.toolbox.restlet.FileUpload;

/**
 * Restlet to Upload Logfiles
 *
 *
 */
public class LogUploadRestlet extends FileUpload {

    /**
     * Initialize Upload Dirctory
     *
     * @see ch.telrivik.tbx.idm.toolbox.restlet.FileUpload#doInit()
     */
    @Override
    public void doInit() {
        String currentUser = getRequest().getChallengeResponse().getIdentifier();
        AuthUser authUser = ToolBox.getInstance().getAuthManager().getUser(currentUser);
        // The analyzer reads users/<client>/loganalyze/ with client taken from the ToolboxClient
        // cookie. Uploaded files are therefore analyzed only when that cookie value equals this
        // user name.
        uploaddir = "users/" + authUser.getUserName() + "/loganalyze/";
    }
}

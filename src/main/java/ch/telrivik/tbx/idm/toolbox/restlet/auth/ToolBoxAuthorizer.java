/*
 * Restricts admin URLs to admin accounts. A request whose decoded original reference contains
 * "/admin/" in any letter case passes only when the caller's identifier maps to a user held by the
 * auth manager with role "admin". Every other request is allowed.
 */
package ch.telrivik.tbx.idm.toolbox.restlet.auth;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.auth.model.AuthUser;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Reference;
import org.restlet.security.Authorizer;

public class ToolBoxAuthorizer extends Authorizer {

    @Override
    protected boolean authorize(Request request, Response response)  {

        String originalRef = Reference.decode(request.getOriginalRef().toString());
        if (originalRef == null || originalRef.toLowerCase(Locale.ROOT).contains("/admin/")) {
            String requestIdentifier =
                    new String(request.getChallengeResponse().getIdentifier().getBytes(StandardCharsets.ISO_8859_1));
            AuthUser authUser = ToolBox.getInstance().getAuthManager().getUser(requestIdentifier);
            return authUser != null && authUser.getRole().equalsIgnoreCase("admin");
        }


        return true;
    }
}

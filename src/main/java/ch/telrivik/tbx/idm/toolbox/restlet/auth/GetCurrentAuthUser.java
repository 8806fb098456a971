/*
 * Answers a GET with the identifier from the request's challenge response as plain text, the name
 * the current caller authenticated with.
 */
package ch.telrivik.tbx.idm.toolbox.restlet.auth;

import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

public class GetCurrentAuthUser extends ServerResource {

    @Get
    public Representation getCurrentAuthUser() {
        String identifier = getRequest().getChallengeResponse().getIdentifier();

        return new StringRepresentation(identifier);
    }
}

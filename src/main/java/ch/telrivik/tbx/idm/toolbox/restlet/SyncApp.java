package ch.telrivik.tbx.idm.toolbox.restlet;

import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;

import org.restlet.Application;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.routing.Router;
import org.restlet.security.ChallengeAuthenticator;
import org.restlet.security.MapVerifier;

/**
 * Entry point for partner sync calls: every request must pass HTTP Basic authentication before it
 * reaches SyncServer.
 */
final class SyncApp extends Application {

	
	@Override
	public Restlet createInboundRoot() {
		// Create a router Restlet that routes each call to the SyncServer resource
		Router router = new Router(getContext());
		MapVerifier verifier = new MapVerifier();

	    DataAccessObject dao = DataAccessObject.getInstance();
		// Verify the shared secret, used as username and password
		ChallengeAuthenticator guard = new ChallengeAuthenticator(
				getContext(), ChallengeScheme.HTTP_BASIC, "Toolbox Sync");
		
		// The SECRET setting is both the user name and the password, so a client must send it in
		// both fields. It is read only when this root is built.
		verifier.getLocalSecrets().put(dao.getSetting("SECRET"), dao.getSetting("SECRET").toCharArray());
		
		guard.setVerifier(verifier);
		
		// The guard runs before the router, so no call reaches SyncServer unauthenticated.
		guard.setNext(router);

		// Attach the Server Class
		router.attachDefault(SyncServer.class);
		
		return guard;
	}

}

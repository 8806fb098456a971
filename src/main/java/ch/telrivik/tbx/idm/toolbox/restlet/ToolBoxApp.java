/*
 * Builds the main web application's request chain: each call passes HTTP Basic authentication by
 * ToolBoxVerifier, then ToolBoxAuthorizer, then a router that maps REST paths to resource classes.
 * Paths matching no route fall through to a nested Component serving static files from the
 * resources folder under the working directory. The finished router is also handed to the ToolBox
 * singleton.
 */
package ch.telrivik.tbx.idm.toolbox.restlet;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;
import ch.telrivik.tbx.idm.toolbox.restlet.auth.GetCurrentAuthUser;
import ch.telrivik.tbx.idm.toolbox.restlet.auth.ToolBoxAuthorizer;
import ch.telrivik.tbx.idm.toolbox.restlet.auth.ToolBoxVerifier;
import ch.telrivik.tbx.idm.toolbox.restlet.auth.admin.AdminPanel;

import org.restlet.Application;
import org.restlet.Component;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.MediaType;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.engine.security.AuthenticatorHelper;
import org.restlet.resource.Directory;
import org.restlet.routing.Router;
import org.restlet.security.ChallengeAuthenticator;

final class ToolBoxApp extends Application {

	/**
	 * Besides building the chain, this registers an OAuth bearer authenticator helper on the
	 * process-wide Engine, which holds it for every Restlet application in the JVM, not just this
	 * one.
	 */
	@Override
	public Restlet createInboundRoot() {


		// Create a root router
		Router router = new Router(getContext());
		
		// Register an authenticator helper for OAuth bearer
	    Engine.getInstance().getRegisteredAuthenticators().add(new AuthenticatorHelper(ChallengeScheme.HTTP_OAUTH_BEARER, true, true) 	{});

	    DataAccessObject dao = DataAccessObject.getInstance();
	    // Registers data object type id 11 under TYPE_CONNECTION and Connection through the DAO
	    // before any route is served.
	    dao.addDataObjectType(11, "TYPE_CONNECTION", "Connection");

		// Authenticate the admin
		ChallengeAuthenticator  guard = new ChallengeAuthenticator(
				getContext(), ChallengeScheme.HTTP_BASIC, "Toolbox");

		ToolBoxVerifier toolBoxVerifier = new ToolBoxVerifier();
		guard.setVerifier(toolBoxVerifier);

		// Nested application serving files; the itb extension is mapped so such files go out as
		// application/binary.
		Application fileapp = new Application() {
			@Override
			public Restlet createInboundRoot() {
				// add the itb extension as binary media type
				getMetadataService().addExtension("itb", new MediaType("application/binary"));
				return new Directory(getContext(), "file:///" + System.getProperty("user.dir").replace("\\", "/") + "/" + "resources");
			}
		};

		ToolBoxAuthorizer adminauthorizer = new ToolBoxAuthorizer();
		adminauthorizer.setNext(router);

		// The guard passes only authenticated calls on to the authorizer, which in turn forwards
		// to the router.
		guard.setNext(adminauthorizer);



		// Attach all Resources
	    Component c = new Component();

	    // The FILE client connector lets the Directory read from the file system inside this
	    // component.
	    c.getClients().add(Protocol.FILE);
	    c.getDefaultHost().attach(fileapp);

	    // Default route: any path not attached below goes to the static file component.
	    router.attachDefault(c);

	    router.attach("/download/{filename}", Download.class);
	    // Both /Connection/{connnr} and /Connection reach Connection; the resource gets a connnr
	    // attribute only through the first.
	    router.attach("/Connection/{connnr}", Connection.class);
	    router.attach("/consolidated-docu/{connnr}", DriverDocuReport.class);
	    router.attach("/consolidated-docu/{connnr}/{resourcefile}", DriverDocuReport.class);
	    router.attach("/consolidated-design/{connnr}", DriverDesignReport.class);
	    router.attach("/consolidated-design/{connnr}/{resourcefile}", DriverDesignReport.class);
	    router.attach("/getTable/{tabletype}", GetTable.class);
	    router.attach("/getTableTOX/{tabletype}", GetTableTOX.class);
	    router.attach("/Connection", Connection.class);
	    router.attach("/getTable", GetTable.class);
	    router.attach("/getList/{objtype}", GetList.class);
	    router.attach("/getList/{objtype}/{subtype}", GetList.class);
	    router.attach("/Object/{id}", Object.class);
	    router.attach("/getObjectDetailTable/{objid}", GetObjectDetailTable.class);
	    router.attach("/ObjectTopMost/{id}/{objid}", ObjectTopMost.class);
	    router.attach("/getObject/{objtype}/{id}", GetObject.class);
	    router.attach("/Export/{id}", Export.class);
	    router.attach("/Settings", Settings.class);
	    router.attach("/Exchange/{id}", GetSyncObject.class);
	    router.attach("/getDriverTable/{connnr}", GetDriverTable.class);
	    router.attach("/getDriversetList/{connnr}", GetDriversetList.class);
	    router.attach("/Msg", Messages.class);
	    router.attach("/ImportUpload", ImportUpload.class);
	    router.attach("/Import", Import.class);
	    router.attach("/Menu", Menu.class);
	    router.attach("/Jobs", Jobs.class);
	    router.attach("/SyncClient", SyncClient.class);
	    router.attach("/DaoInfos", GetDaoContentList.class);
	    router.attach("/PluginInfos", GetPluginList.class);
	    router.attach("/CloneObject/{id}", CloneObject.class);
	    router.attach("/License", License.class);
	    router.attach("/admin/adminPanel", AdminPanel.class);
	    router.attach("/GetCurrentAuthUser", GetCurrentAuthUser.class);

	    // Called after all attachments, so the ToolBox holds the complete route table.
	    ToolBox.getInstance().setRouter(router);
		return guard;

	}

}

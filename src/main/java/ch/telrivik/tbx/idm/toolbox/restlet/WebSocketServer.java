/*
 * Starts an embedded Jetty server on a port taken from the stored settings, with the toolbox
 * WebSocket handler wrapping a DefaultHandler. getInstance resolves the port and passes it to
 * createWsServer, which wires the handlers, starts the server and returns it running, or null if
 * any step throws.
 */
package ch.telrivik.tbx.idm.toolbox.restlet;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;

import java.util.logging.Logger;

import org.eclipse.jetty.server.handler.DefaultHandler;

public class WebSocketServer {

    public static org.eclipse.jetty.server.Server getInstance() {
        Logger log = Logger.getLogger("");

        DataAccessObject dao = DataAccessObject.getInstance();


        int port = 3191;
        try {
            // A missing setting or a non-numeric value such as "abc" leaves the port at 3191.
            port = Integer.parseInt(dao.getSetting("WSSERVERPORT"));
        } catch (Exception ignore) {
            log.info("WS port number is undefined, default 3191 will be used");
        }
        return createWsServer(port);
    }

    public static org.eclipse.jetty.server.Server createWsServer(int port) {
        try {
            org.eclipse.jetty.server.Server server = new org.eclipse.jetty.server.Server(port);
            ToolboxWebSocketHandler toolboxWebSocketHandler = new ToolboxWebSocketHandler();
            toolboxWebSocketHandler.setHandler(new DefaultHandler());
            server.setHandler(toolboxWebSocketHandler);
            server.start();
            System.out.println("WSServer started on port " + port);
            return server;
        } catch (Throwable e) {
            System.out.println("WSServer stopeed");
            if (ToolBox.COMPILE_WITH_DEBUG) {
                e.printStackTrace();
            }
            return null;
        }
    }
}

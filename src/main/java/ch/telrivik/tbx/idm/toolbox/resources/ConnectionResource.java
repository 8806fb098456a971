package ch.telrivik.tbx.idm.toolbox.resources;

import ch.telrivik.tbx.idm.toolbox.general.ServerResourceImpl;

public class ConnectionResource extends ServerResourceImpl{
    
    public ConnectionResource() {
        // Serves the page at this path relative to the working directory.
        this.sResource = "resources/connections.html";
    }
}

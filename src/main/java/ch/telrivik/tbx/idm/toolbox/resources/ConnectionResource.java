package ch.telrivik.tbx.idm.toolbox.resources;

import ch.telrivik.tbx.idm.toolbox.general.ServerResourceImpl;

public class ConnectionResource extends ServerResourceImpl{
    
    public ConnectionResource() {
        // Serves this page from the class path.
        this.sResource = "resources/connections.html";
    }
}

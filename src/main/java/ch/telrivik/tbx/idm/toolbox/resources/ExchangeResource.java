package ch.telrivik.tbx.idm.toolbox.resources;

import ch.telrivik.tbx.idm.toolbox.general.ServerResourceImpl;

public class ExchangeResource extends ServerResourceImpl{
    
    public ExchangeResource() {
        // Serves the page at this path relative to the working directory.
        this.sResource = "resources/exchange.html";
    }
}

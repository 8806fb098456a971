package ch.telrivik.tbx.idm.toolbox.resources;

import ch.telrivik.tbx.idm.toolbox.general.ServerResourceImpl;

public class ExchangeResource extends ServerResourceImpl{
    
    public ExchangeResource() {
        // Serves this page from the class path.
        this.sResource = "resources/exchange.html";
    }
}

package ch.telrivik.tbx.idm.toolbox.resources;

import ch.telrivik.tbx.idm.toolbox.general.ServerResourceImpl;

public class MenuResource extends ServerResourceImpl{
    
    public MenuResource() {
        // Serves this page from the class path.
        this.sResource = "resources/menu.html";
    }
}

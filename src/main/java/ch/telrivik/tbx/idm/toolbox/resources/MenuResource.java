package ch.telrivik.tbx.idm.toolbox.resources;

import ch.telrivik.tbx.idm.toolbox.general.ServerResourceImpl;

public class MenuResource extends ServerResourceImpl{
    
    public MenuResource() {
        // Serves the page at this path relative to the working directory.
        this.sResource = "resources/menu.html";
    }
}

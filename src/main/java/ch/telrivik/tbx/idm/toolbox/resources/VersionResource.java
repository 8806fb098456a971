package ch.telrivik.tbx.idm.toolbox.resources;

import ch.telrivik.tbx.idm.toolbox.general.ServerResourceImpl;

public class VersionResource extends ServerResourceImpl{
    
    public VersionResource() {
        // Serves the page at this path relative to the working directory.
        this.sResource = "resources/versions.html";
    }
}

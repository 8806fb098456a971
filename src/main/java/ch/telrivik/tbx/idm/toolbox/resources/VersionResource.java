package ch.telrivik.tbx.idm.toolbox.resources;

import ch.telrivik.tbx.idm.toolbox.general.ServerResourceImpl;

public class VersionResource extends ServerResourceImpl{
    
    public VersionResource() {
        // Serves this page from the class path.
        this.sResource = "resources/versions.html";
    }
}

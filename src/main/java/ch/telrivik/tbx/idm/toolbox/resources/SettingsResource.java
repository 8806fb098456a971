package ch.telrivik.tbx.idm.toolbox.resources;

import ch.telrivik.tbx.idm.toolbox.general.ServerResourceImpl;

public class SettingsResource extends ServerResourceImpl{
    
    public SettingsResource() {
        // Serves the page at this path relative to the working directory.
        this.sResource = "resources/admin/settings.html";
    }
}

package ch.telrivik.tbx.idm.toolbox.resources;

import ch.telrivik.tbx.idm.toolbox.general.ServerResourceImpl;

public class SettingsResource extends ServerResourceImpl{
    
    public SettingsResource() {
        // Serves this page from the class path.
        this.sResource = "resources/admin/settings.html";
    }
}

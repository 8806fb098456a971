package ch.telrivik.tbx.idm.toolbox.resources;

import ch.telrivik.tbx.idm.toolbox.general.ServerResourceImpl;

public class MainResource extends ServerResourceImpl {

    public MainResource() {
        // Serves this page from the class path.
        this.sResource = "resources/index.html";
    }
}

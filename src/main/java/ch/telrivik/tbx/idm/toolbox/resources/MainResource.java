package ch.telrivik.tbx.idm.toolbox.resources;

import ch.telrivik.tbx.idm.toolbox.general.ServerResourceImpl;

public class MainResource extends ServerResourceImpl {

    public MainResource() {
        // Serves the page at this path relative to the working directory.
        this.sResource = "resources/index.html";
    }
}

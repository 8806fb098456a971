/*
 * Copies one object by calling copyObject with the numeric id and the objid text, both taken from
 * path attributes. GET returns an empty string when a copy was requested, or a notice when id is
 * missing or not positive.
 */
package ch.telrivik.tbx.idm.toolbox.restlet;

import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;

import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

/**
 * Java class <b>ObjectTopMost</b> is a class to handle requests to copy an
 * object.
 */
public class ObjectTopMost extends ServerResource {
    private int id = 0;
    private String objid = "";

    //GET

    @Get
    public String TopMost() {
        if (id > 0) {
            DataAccessObject dao = DataAccessObject.getInstance();
            // objid falls back to an empty string when the attribute is absent, and it is passed
            // on as it is.
            dao.copyObject(id, objid);
            return "";
        }
        return "You should not call this Directly!!";
    }

    @Override
    public void doInit() {
        if (getRequest().getAttributes().containsKey("id")) {
            // A non-numeric id throws NumberFormatException during initialization, so GET never
            // runs.
            id = Integer.parseInt((String) getRequest().getAttributes().get("id"));
        } else {
            id = 0;
        }
        if (getRequest().getAttributes().containsKey("objid")) {
            objid = (String) getRequest().getAttributes().get("objid");
        } else {
            objid = "";
        }
    }
}

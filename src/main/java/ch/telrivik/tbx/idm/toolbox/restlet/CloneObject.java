/*
 * Handles a GET that duplicates one stored object: doInit reads the numeric id from the route
 * before the GET handler runs, and the handler asks the shared DataAccessObject to clone it.
 */
package ch.telrivik.tbx.idm.toolbox.restlet;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;

import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

public class CloneObject extends ServerResource {

    private int defnr = 0;

    @Get
    public Representation GetObject() {
        // Zero means no id in the route; ids below one get the fallback text and nothing is
        // cloned.
        if (defnr > 0) {
            DataAccessObject dao = DataAccessObject.getInstance();
            if (ToolBox.COMPILE_WITH_DEBUG) System.out.println(dao.getObject(defnr));
            dao.cloneObject(defnr);
            return new StringRepresentation("Cloned");
        }
        return new StringRepresentation("You should not call this Directly!!");
    }

    @Override
    public void doInit() {
        if (getRequest().getAttributes().containsKey("id"))
            defnr = Integer.parseInt((String)getRequest().getAttributes().get("id"));
        else
            defnr = 0;
    }

}

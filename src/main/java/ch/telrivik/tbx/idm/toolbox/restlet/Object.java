/*
 * Reads and deletes rows of the object table by numeric ID. doInit turns the id path attribute,
 * which may be a comma-separated list, into ids. GET returns only the first object, and DELETE
 * removes every positive ID.
 */
package ch.telrivik.tbx.idm.toolbox.restlet;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;

import java.util.ArrayList;

import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

/**
 * Java class <b>Object</b> is a class to handle requests of / for the
 * Objecttable.
 */
public class Object extends ServerResource {

    /**
     * Never empty after doInit: it holds either the parsed IDs or a single 0.
     */
    private ArrayList<Integer> ids = new ArrayList<Integer>();

    //GET
    @Get
    public java.lang.Object GetObject() {
        // Only the first ID is used; a 0 or negative ID returns the notice text instead.
        if ( !ids.isEmpty() && ids.get(0) > 0) {

            DataAccessObject dao = DataAccessObject.getInstance();

            if (ToolBox.COMPILE_WITH_DEBUG) System.out.println(dao.getObject(ids.get(0)));
            return dao.getObject(ids.get(0));
        }
        return "You should not call this Directly!!";
    }

    //DELETE
    @Delete
    public void DeleteObject() {
        DataAccessObject dao;

        for(Integer id : ids){
            // Zero and negative IDs are skipped.
            if ( id > 0) {
                dao = DataAccessObject.getInstance();
                dao.deleteObject(id);
            }
        }
    }

    @Override
    public void doInit() {

        if (getRequest().getAttributes().containsKey("id")) {

            String deleteQuery = (String) getRequest().getAttributes().get("id");

            // For example "3,7" gives ids [3, 7]. "3, 7" with a space makes parseInt throw, so the
            // request fails during initialization.
            String[] idsArr = deleteQuery.split(",");

            for(String s: idsArr){
                ids.add( Integer.parseInt(s) );
            }

        } else {
            // The 0 placeholder makes GET return the notice and DELETE do nothing.
            ids.add(0);
        }
    }
}

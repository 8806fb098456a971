/*
 * Returns the toolbox menu as JSON for the authenticated user. Users whose role is not admin get
 * the menu without the settings module entry.
 */
package ch.telrivik.tbx.idm.toolbox.restlet;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.auth.model.AuthUser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

/**
 * Java class <b>Menu</b> is a class to handle the Menu requests.
 */
public class Menu extends ServerResource {

    /**
     * Module ID that marks the settings entry in the menu list.
     */
    private static final String SETTINGS_MODULE_ID = "439ee5a0-e996-11e3-ac10-0800200c9a66";

    //GET
    @Get("json")
    public Representation getMenu() {

        // get user
        String requestIdentifier = new String(getRequest().getChallengeResponse().getIdentifier().getBytes(StandardCharsets.ISO_8859_1));
        AuthUser authUser = ToolBox.getInstance().getAuthManager().getUser(requestIdentifier);
        ArrayList<JSONObject> menu = ToolBox.getInstance().getMenu().getJsonMenu();

        // The role check is case-insensitive, so "Admin" also sees the settings entry.
        if( !authUser.getRole().equalsIgnoreCase("admin") ) {

            // If several entries carried the settings module ID, only the last one found would be
            // removed.
            int settingsIndex = -1;
            for(JSONObject item : menu){
                if( item.get("module").equals( SETTINGS_MODULE_ID) ){
                    settingsIndex = menu.indexOf(item);
                }
            }

            // do not provide access to settings menu for non admin users
            if (settingsIndex >= 0) menu.remove( settingsIndex );
        }

        // ArrayList.toString joins the items' JSON text with ", " inside brackets, which yields a
        // JSON array.
        return new StringRepresentation(menu.toString(),MediaType.APPLICATION_JSON);
    }
}

/*
 * Lists the jobs currently registered in the toolbox as JSON, or stops one of them. With
 * action=deleteProcess and a numeric processId, the job is stopped only if that ID appears in the
 * current job list. Any other action, or no action at all, returns the job list.
 */
package ch.telrivik.tbx.idm.toolbox.restlet;

import ch.telrivik.tbx.idm.toolbox.ToolBox;

import org.json.JSONArray;
import org.json.JSONObject;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

/**
 * Java class <b>Jobs</b> is a class to handle Jobs requests.
 */
public class Jobs extends ServerResource {

    //GET
    @Get("html")
    public Representation GetJobs() {

        // Null when the query has no action parameter, which leads to the default listing.
        String action = getQuery().getValues("action");

        /**
         *  INPUT:
         *
         *  action= deleteProcess, anything else lists the jobs
         *
         *  if deleteProcess has a process id defined it will try and delete that process
         *
         */
        if(action != null ){

            // The action name is matched case-insensitively, so DELETEPROCESS works as well.
            if( action.equalsIgnoreCase("deleteProcess") ){
                Long processId = null;
                try{
                     // A missing or non-numeric processId makes parseLong throw, and the error
                     // text is sent back as {"error": ...}.
                     processId = Long.parseLong(getQuery().getValues("processId"));
                }catch(Exception e){
                    return new JsonRepresentation(new JSONObject().put("error", e.getMessage() ));
                }

                if( processId != null ){
                    JSONArray processes = ToolBox.getInstance().getJobsJson();
                    for( int i=0;i<processes.length();i++ ){
                        JSONObject obj = processes.getJSONObject(i);
                        // Job IDs are stored as strings in the list. For example, processId=42
                        // matches an entry with "id":"42", which calls killJob(42) and returns
                        // {"terminate":42}.
                        if(obj.has("id") && ( Long.valueOf(obj.getString("id")).equals(processId) )){
                            ToolBox.getInstance().killJob(processId);
                            return new JsonRepresentation(new JSONObject().put("terminate", processId ));
                        }
                    }
                    // Reached when the ID is valid but no listed job has it.
                    return new JsonRepresentation(new JSONObject().put("error", "not found process with id: "+processId ));
                }else{
                    return new JsonRepresentation(new JSONObject().put("error", "processId not defined" ));
                }
            }else{
                return defaultResponse();
            }
        }else{
            return defaultResponse();
        }
    }

    /**
     * Default response
     *
     * @return the list of jobs
     */
    private JsonRepresentation defaultResponse(){
        return new JsonRepresentation(ToolBox.getInstance().getJobsJson());
    }
}

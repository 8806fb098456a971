/*
 * Manages an upload folder set in doInit before each handler: GET lists the stored files as JSON,
 * DELETE empties the folder, and POST stores a new file from either a raw octet-stream body or a
 * multipart form. Every stored name gets an underscore and a random UUID appended, which GET
 * strips again when listing. Each handler creates the folder if it is missing, and every write
 * target is checked with isInsideDir first.
 */
package ch.telrivik.tbx.idm.toolbox.restlet;

import ch.telrivik.tbx.idm.toolbox.ToolBox;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.io.FileUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.fileupload.RestletFileUpload;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;

public class FileUpload extends ServerResource {

    public String uploaddir ="";

    @Get("json")
    public Representation toJson() throws ResourceException {

        String result ="";
        try {

            File directory = new File(uploaddir);

            if (!directory.exists()) {
                directory.mkdirs();
            }

            // count holds the number of entries as a string; a second listing below fills the
            // files array.
            result = String.valueOf(directory.list().length);
            JSONObject jo = new JSONObject();
            jo.put("count", result);
            JSONArray ja = new JSONArray();
            for (String file : directory.list()) {
                // strip the "_<uuid>" suffix added on upload
                Integer pos = file.lastIndexOf('_');
                if (pos >= 0) {
                    String fn = file.substring(0, pos);
                    ja.put(fn);
                }
                else {
                    ja.put(file);
                }
            }

            jo.put("files",ja);
            return new StringRepresentation(jo.toString(), MediaType.APPLICATION_JSON);
        } catch (JSONException e) {
            return new StringRepresentation("\"count\":\""+result+"\"", MediaType.APPLICATION_JSON);

        } catch (NullPointerException e) {
            // directory.list() returns null when the path cannot be listed, and the resulting
            // NullPointerException is returned as an error entry.
            return new StringRepresentation("\"error\":\""+e.getLocalizedMessage()+"\"", MediaType.APPLICATION_JSON);
        }

    }

    @Delete
    public Representation delall() {

        File directory = new File(uploaddir);
        if (!directory.exists()) {
            directory.mkdirs();
        }

        // Only writable regular files are removed; subdirectories stay, and the success body is
        // returned whatever the delete calls report.
        File[] filestodel = directory.listFiles();
        if (filestodel != null)
            if (filestodel.length > 0) {
                for (File file : filestodel) {
                    if (file.isFile())
                        if (file.canWrite())
                            file.delete();
                }
            }

        return new StringRepresentation("{\"success\": true}", MediaType.TEXT_PLAIN);
    }

    @Post
    public Representation accept(Representation entity) throws Exception {
        // The qqfile query value becomes the name prefix: qqfile a.txt stores upload/a.txt_<uuid>,
        // while a missing or empty one stores just the UUID.
        String paramValue = getQueryValue("qqfile");
        if ((paramValue != null) && (! (paramValue.length() == 0)))
            paramValue = paramValue + "_";
        else
            paramValue = "";
        Representation rep = null;

        File tmpDir = new File(uploaddir);
        // A missing folder that mkdirs cannot create aborts with an exception before the body is
        // read.
        if (!tmpDir.exists() && !tmpDir.mkdirs()) {
            throw new IOException("Unable to create tmp dir " + uploaddir);
        }

        if (entity != null) {
            if (MediaType.APPLICATION_OCTET_STREAM.equals(entity.getMediaType(),
                    true)) {
                try {
                    File target = new File(uploaddir + paramValue + UUID.randomUUID().toString());
                    // A qqfile that points outside the folder gets the same Could not Create File
                    // answer as an unwritable target.
                    if (!isInsideDir(tmpDir, target)) {
                        throw new FileNotFoundException(target.getName());
                    }
                    FileUtils.copyInputStreamToFile(entity.getStream(), target);
                    rep = new StringRepresentation("{\"success\": true}", MediaType.TEXT_PLAIN);
                } catch (FileNotFoundException e) {
                    if (ToolBox.COMPILE_WITH_DEBUG) e.printStackTrace();
                    rep = new StringRepresentation("{\"error\": \"Could not Create File\"}", MediaType.TEXT_PLAIN);
                } catch (IOException e) {
                    if (ToolBox.COMPILE_WITH_DEBUG) e.printStackTrace();
                    rep = new StringRepresentation("{\"error\":  \"IO Error\"}", MediaType.TEXT_PLAIN);
                }
            } else if (MediaType.MULTIPART_FORM_DATA.equals(entity.getMediaType(),
                    true)) {

                DiskFileItemFactory factory = new DiskFileItemFactory();
                // Form items above this many bytes are buffered in temporary files rather than in
                // memory.
                factory.setSizeThreshold(1000240); // 1MB
                RestletFileUpload upload = new RestletFileUpload(factory);
                List<FileItem> items = upload.parseRequest(getRequest());

                boolean found = false;
                Iterator<FileItem> it =  items.iterator();
                // Stops at the first fileuploader[] item whose target lies inside the folder;
                // items of other names are ignored and only that one file is written.
                while (it.hasNext() && (!found)) {
                    FileItem fi = it.next();
                    // only the uploader's file field is stored
                    if (fi.getFieldName().equals("fileuploader[]")) {
                        File file = new File(uploaddir + fi.getName() + "_"+UUID.randomUUID().toString());
                        found = isInsideDir(tmpDir, file);
                        if (found) {
                            fi.write(file);
                        }
                    }
                }
                if (found) {
                    rep = new StringRepresentation("{\"success\": true}", MediaType.TEXT_PLAIN);
                }
                else {
                    rep = new StringRepresentation("{\"error\": \"Could not Create File\"}", MediaType.TEXT_PLAIN);
                }
            } else {
                // Other media types get 400 with a null entity; a request with no entity also
                // returns null.
                setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
            }
        }
        return rep;
    }

    @Override
    public void doInit() {
        // Relative path, so the folder lies under the process working directory; the trailing
        // slash lets names be appended directly.
        uploaddir = "upload/";
    }

    /**
     * Compares canonical paths after appending a separator to the base, so a sibling such as
     * uploadx is not counted as inside; an IOException from canonicalisation counts as outside.
     */
    static boolean isInsideDir(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) basePath += File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

}

package ch.telrivik.tbx.idm.toolbox.restlet;

import java.io.File;

import org.restlet.data.MediaType;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.representation.FileRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

/**
 * Sends a file from the download folder, where exports and plug-in results are written.
 */
public class Download extends ServerResource {

    @Get
    public Representation getFile() {
        File base = new File("download");
        String filename = getAttribute("filename");
        // A missing filename points at the folder itself, which isFile rejects with 404.
        File file = new File(base, filename == null ? "" : Reference.decode(filename));
        // The name is decoded before the containment check, so an encoded "../" is checked as
        // "../".
        if (!FileUpload.isInsideDir(base, file) || !file.isFile()) {
            setStatus(Status.CLIENT_ERROR_NOT_FOUND);
            return null;
        }
        String name = file.getName();
        // exports (.itb) are sent as binary, like the file server does
        MediaType type = name.endsWith(".itb") ? new MediaType("application/binary")
                : getMetadataService().getMediaType(name.substring(name.lastIndexOf('.') + 1));
        if (type == null) {
            type = MediaType.APPLICATION_OCTET_STREAM;
        }
        return new FileRepresentation(file, type);
    }
}

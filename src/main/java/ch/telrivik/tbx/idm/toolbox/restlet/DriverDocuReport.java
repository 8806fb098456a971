/*
 * Serves static driver documentation from resources/driverDoc on disk: doInit resolves the connnr
 * route value, the Referer header and an optional resourcefile attribute into a file path and
 * media type, and GET reads that file back, as bytes for PNG, CSS and fonts and as text for
 * everything else. Paths that resolve outside the documentation folder are emptied before GET
 * runs.
 */
package ch.telrivik.tbx.idm.toolbox.restlet;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.restlet.data.Cookie;
import org.restlet.data.MediaType;
import org.restlet.representation.ByteArrayRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;
import org.restlet.util.Series;

public class DriverDocuReport extends ServerResource {

    private String connnr = "";
    private String client = "";
    private String sResourceHTML = "";
    private Boolean isFont = false;
    private MediaType mediaType = MediaType.TEXT_HTML;

    protected Class<?> instance = DriverDocuReport.class;

    @Get
    public Representation GetObject() {
        if (connnr != "") {

            File f = new File(sResourceHTML);

            // isFont is cleared before the read; an IOException here falls through to the fixed
            // fallback text.
            if ((mediaType == MediaType.IMAGE_PNG) || (mediaType == MediaType.TEXT_CSS) || (isFont)) {
                // binary files
                isFont = false;
                try {
                    byte[] bImg = FileUtils.readFileToByteArray(f);
                    return new ByteArrayRepresentation(bImg, mediaType);
                } catch (IOException e) {
                    // fall through to the default response
                }
            } else {
                // Text files (all others)
                String writer = "";
                // A failed read is printed and answered with an empty body in the chosen media
                // type.
                try {
                    writer = FileUtils.readFileToString(f);
                } catch (IOException e) {
                    System.out.println(e.getMessage());
                }
                return new StringRepresentation(writer, mediaType);
            }
        }
        return new StringRepresentation("You should not call this Directly!!", MediaType.TEXT_HTML);
    }

    @Override
    public void doInit() {
        Cookie cookie = getRequest().getCookies().getFirst("ToolboxClient");
        if (cookie != null)
            this.client = cookie.getValue();

        if (getRequest().getAttributes().containsKey("connnr")) {

            Series headers = (Series)getRequestAttributes().get("org.restlet.http.headers");
            // A missing Accept header reads as empty, so the request is not treated as an HTML
            // page request.
            String apl = headers.getFirstValue("Accept", "");

            connnr = (String)getRequest().getAttributes().get("connnr");
            if (connnr.contains("input") || connnr.contains("img") || connnr.contains("css") || connnr.contains("js") || connnr.contains("fonts")) {
                // The last Referer segment names the documentation folder. With no Referer the
                // split yields one empty element, so connnr img gives resources/driverDoc//img.
                String[] ref = headers.getFirstValue("Referer", "").split("/");
                String reference = ref[ref.length-1]+"/";

                sResourceHTML = "resources/driverDoc/"+reference+connnr;

                if (getRequest().getAttributes().containsKey("resourcefile")) {
                    String rf = (String) getRequest().getAttributes().get("resourcefile");
                    sResourceHTML += "/" + rf.replaceAll("%20"," ");
                }
                // Checked in order; a later match overrides an earlier media type.
                if (connnr.contains("input")) mediaType = MediaType.APPLICATION_JSON;
                if (connnr.contains("img")) mediaType = MediaType.IMAGE_PNG;
                if (connnr.contains("css")) mediaType = MediaType.TEXT_CSS;
                if (connnr.contains("js")) mediaType = MediaType.TEXT_JAVASCRIPT;
                if (connnr.contains("fonts")) {
                    isFont = true;
                    mediaType = new MediaType("font/woff2", "Font woff2");
                }
            } else {
                // html
                if (apl.toLowerCase().contains("html")) {
                    sResourceHTML = "resources/driverDoc/" + connnr + "/index.html";
                    mediaType = MediaType.TEXT_HTML;
                }
            }
            // .. segments in connnr, the Referer or resourcefile can lead out of
            // resources/driverDoc; such a path is cleared.
            if (!sResourceHTML.isEmpty() && !isInsideDir(new File("resources/driverDoc"), new File(sResourceHTML))) {
                sResourceHTML = "";
            }
        }
    }

    /**
     * Canonical paths are compared with a trailing separator on the base, so resources/driverDocX
     * does not pass as inside resources/driverDoc; if canonicalisation fails the file counts as
     * outside.
     */
    private static boolean isInsideDir(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) basePath += File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

}

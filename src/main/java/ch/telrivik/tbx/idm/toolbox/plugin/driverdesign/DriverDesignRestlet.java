/*
 * Handles the REST calls for driver designs on the routes DriverDesign attaches. doInit reads the
 * client cookie and the optional design number, and the GET, OPTIONS and DELETE handlers act only
 * when that number is positive. PUT stores a design from a JSON body, OPTIONS turns a stored
 * design into a source driver, and POST builds a consolidated documentation site from several
 * designs. POST writes the site into a timestamped folder, copies template files into it, zips it,
 * and returns a link while posting a download message to the client.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.driverdesign;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;
import ch.telrivik.tbx.idm.toolbox.database.JDODriver;
import ch.telrivik.tbx.idm.toolbox.database.JDODriverDesign;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.restlet.data.Cookie;
import org.restlet.data.MediaType;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Options;
import org.restlet.resource.Post;
import org.restlet.resource.Put;
import org.restlet.resource.ServerResource;

public class DriverDesignRestlet extends ServerResource {
    /**
     * Design number from the {defnr} route segment; 0 means none was given.
     */
    private int defnr =0;
    /**
     * Value of the ToolboxClient cookie, passed to saveObject and createMessage; it stays empty
     * when the cookie is absent.
     */
    private String client="";
    private List<String> fileList = new ArrayList<>();
    private String selected = null;
    /**
     * Recursively walks rootDir/sourceDir and names each zip entry by its path relative to
     * rootDir, so entries keep the sourceDir prefix; directories get no entries of their own, and
     * an IOException ends only the directory level where it occurred.
     */
    private void compressDirectory(
            final String rootDir,
            final String sourceDir,
            final ZipOutputStream out) {

        final String dir = Paths.get(rootDir, sourceDir).toString();
        try {

            for (final File file : new File(dir).listFiles()) {

                if (file.isDirectory()) {
                    compressDirectory(rootDir, Paths.get(sourceDir, file.getName()).toString(), out);
                } else {

                    ZipEntry entry = new ZipEntry(Paths.get(sourceDir,file.getName()).toString());
                    out.putNextEntry(entry);

                    // Each input is closed right after its copy; ZipOutputStream closes the
                    // current entry when the next putNextEntry call starts.
                    FileInputStream in = new FileInputStream(Paths.get(rootDir,sourceDir,file.getName()).toString());
                    IOUtils.copy(in, out);
                    IOUtils.closeQuietly(in);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both paths are made canonical, which resolves ".." and symbolic links, and Path.startsWith
     * compares whole name elements, so a sibling "input2" is not inside "input".
     */
    private static boolean isInsideDirectory(File base, File file) throws IOException {
        Path basePath = base.getCanonicalFile().toPath();
        return file.getCanonicalFile().toPath().startsWith(basePath);
    }

    /**
     * Adds the absolute path of every file below directory to fileList, recursing into subfolders;
     * a null or empty listing adds nothing.
     */
    private void getFileList(File directory) {
            File[] files = directory.listFiles();

            if(files!= null && files.length > 0){

                for(File file : files){

                    if(file.isFile()) fileList.add(file.getAbsolutePath());
                    else getFileList(file);
                }
            }
    }

    /**
     * The body needs "selected", a comma-separated list of design numbers such as "12,15", and a
     * boolean "server"; a missing key throws JSONException, and a non-numeric id makes parseInt
     * throw.
     */
    @Post
    public Representation GetConsolidated(JsonRepresentation jsondata)
    {
        JSONObject oData = jsondata.getJsonObject();
        String[] sDriversId =  oData.getString("selected").split(",");
        Boolean isServerIncluded = oData.getBoolean("server");

        Date date = new Date();
        Long timestamp = date.getTime();
        // For a timestamp of 1234 the site goes to resources/driverDesign/driverDesign1234/ and
        // the archive to download/driverDesign1234.zip, so each call gets its own folder.
        String target = "resources/driverDesign/driverDesign"+timestamp+"/";
        String zipfolder = "download/driverDesign"+timestamp+".zip";
        String config_filename=target+"config.json";

        // Columns shown for each driver, each pairing a field name with its display label; the
        // array is parsed once and the same instance goes into every config entry.
        String json="[{\"name\" : \"name\" , \"displayName\" : \"Driver Name\"},{\"name\" : \"targetip\" , \"displayName\" : \"Target IP\"}, {\"name\" : \"creator\" , \"displayName\" : \"Creator\"}, {\"name\" : \"contact\" , \"displayName\" : \"Contact\"},{\"name\" : \"project\" , \"displayName\" : \"Project\"},{\"name\" : \"driveros\" , \"displayName\" : \"Driver OS\"},{\"name\" : \"type\" , \"displayName\" : \"Type\"},{\"name\" : \"targetos\" , \"displayName\" : \"Target OS\"},{\"name\" : \"user\" , \"displayName\" : \"User\"},{\"name\" : \"customer\" , \"displayName\" : \"Customer\"},{\"name\" : \"driverset\" , \"displayName\" : \"driverset\"},{\"name\" : \"moreinfos\" , \"displayName\" : \"More Info\"}]";
        JSONArray config = new JSONArray();

        JSONArray infoShow = (JSONArray) new JSONTokener(json).nextValue();

        for(String defnr : sDriversId)
        {
            DataAccessObject dao = DataAccessObject.getInstance();
            JDODriverDesign driver = (JDODriverDesign) dao.getObject(Integer.parseInt(defnr));
            String sDriverName = driver.getName();
            String filename= target+"input/"+sDriverName+".json";
            try {
                // A design whose name resolves outside the input folder, for example one
                // containing "../", is skipped and gets neither a config entry nor a file.
                if (!isInsideDirectory(new File(target+"input"), new File(filename))) continue;
            } catch (IOException e) {
                e.printStackTrace();
                continue;
            }

            JSONObject cfg = new JSONObject();
            cfg.put("file",sDriverName+".json");
            cfg.put("name",sDriverName);
            cfg.put("infoShown",infoShow);

            // The entry is added before the file is written, so it stays listed in config.json
            // even if the write below fails.
            config.put(cfg);
            StringRepresentation sr = new StringRepresentation(driver.getConsolidatedJSON(),MediaType.TEXT_HTML);

            try {
                File f = new File(filename);
                f.getParentFile().mkdirs(); 
                f.createNewFile();

                FileOutputStream file = new FileOutputStream(filename);
                file.write(sr.toString().getBytes());
                file.flush();
                file.close();
            }catch(Exception e)
            {
                e.printStackTrace();
            }
            dao = null;
        }

        //create Config File

        try{
            // config.json holds one {file, name, infoShown} entry per design that passed the
            // directory check; with none it is an empty array.
            File f = new File(config_filename);
            f.getParentFile().mkdirs(); 
            f.createNewFile();

            FileOutputStream file = new FileOutputStream(config_filename);
            file.write(config.toString().getBytes());
            file.flush();
            file.close();
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        //copy needed files to that dir
        try{

            String source="templates/driverdesign/consolidated/index.html";
            // Files.copy without options throws when the destination exists, and all copies share
            // one try block, so the first failure skips the remaining copies.
            Files.copy(new File(source).toPath() ,	new File(target+"index.html").toPath());
            
            source="templates/driverdesign/consolidated/SkyDocu.json";
            // The template JSON is placed in input alongside the per-design files.
            Files.copy(new File(source).toPath() ,	new File(target+"/input/SkyDocu.json").toPath());

            List<String> aStaticFiles = new ArrayList<String>();

            aStaticFiles.add("css/fontawesome.min.css");
            aStaticFiles.add("fonts/KFOlCnqEu92Fr1MmSU5fBBc4AMP6lQ.woff2");
            aStaticFiles.add("fonts/KFOmCnqEu92Fr1Mu4mxKKTU1Kg.woff2");
            aStaticFiles.add("fonts/fa-brands-400.woff2");
            aStaticFiles.add("fonts/fa-regular-400.woff2");
            aStaticFiles.add("fonts/fa-solid-900.woff2");
            aStaticFiles.add("img/background-overlay-final.png");
            aStaticFiles.add("js/jquery.min.js");
            // The bundled server executables and their text file are added only when "server" was
            // true.
            if(isServerIncluded) { //Only if Include Server is selected
                aStaticFiles.add("http-server-linux");
                aStaticFiles.add("http-server-macos");
                aStaticFiles.add("http-server-win.exe");
                aStaticFiles.add("http-server.txt");
            }


            for (String file : aStaticFiles
            ) {
                String dest = target+file;
                source="templates/driverdesign/consolidated/"+file;
                
                File f = new File(dest);
                // Creates the css, fonts, img and js subfolders on first use.
                f.getParentFile().mkdirs(); 
                
                Files.copy(new File(source).toPath() ,	new File(dest).toPath());
    
            }

        }catch(Exception e)
        {
            e.printStackTrace();
        }

        //zip
        try{
              File f = new File(zipfolder);
              f.getParentFile().mkdirs(); 
            f.createNewFile();
            ZipOutputStream zipFile = new ZipOutputStream(new FileOutputStream(zipfolder));

            // Paths.get drops the trailing slash, so the parent is resources/driverDesign and the
            // name is driverDesign1234, and every zip entry starts with driverDesign1234/.
            Path srcPath = Paths.get(target);

            compressDirectory(srcPath.getParent().toString(),srcPath.getFileName().toString(),zipFile);
            IOUtils.closeQuietly(zipFile);

        }catch(Exception e)
        {
            e.printStackTrace();
        }

        DataAccessObject dao = DataAccessObject.getInstance();
        // The link joins the request's host reference with /consolidated-design/ and the folder
        // name; the message carries both the zip path for download and this link.
        String serv = getRequest().getHostRef().toString();
        StringRepresentation sr = new StringRepresentation(serv+"/consolidated-design/driverDesign"+timestamp, MediaType.TEXT_HTML);

        dao.createMessage(client, "Documenation Generation:"+"Completed Creating the Documentation. You can now <button class=\"btn btn-primary driver_docu__gen_btn_download\" type=\"button\" onclick=\"downloadAlt(this)\" data-download=\""+zipfolder+"\">Download the File</button> or <a class=\"driver_docu__gen_download btn btn-primary\" href="+ sr.toString() + " target=\"_blank\">Open in a browser Tab</a>", 7);

        return sr;
    }
    /**
     * Returns the stored design's JSON for a positive number, otherwise a fixed text.
     */
    @Get
    public Representation GetObject() {
        if (defnr>0) {
            DataAccessObject dao = DataAccessObject.getInstance();
            JDODriverDesign driver = (JDODriverDesign) dao.getObject(defnr);
            return new StringRepresentation(driver.getJSON(),MediaType.TEXT_HTML);
        }
        return new StringRepresentation("You should not call this Directly!!",MediaType.TEXT_HTML);
    }

    /**
     * Builds a source driver from the stored design, saves it under the TYPE_SOURCE_DRIVER number
     * keyed by its DN with a null object id, and notifies the client.
     */
    @Options
    public Representation createDriverFromDesign() {
        if (defnr>0) {
            DataAccessObject dao = DataAccessObject.getInstance();
            JDODriver driver = new JDODriver();
            driver.fromDefinition((JDODriverDesign) dao.getObject(defnr));
            dao.saveObject(dao.getDataObjectTypeNrForName("TYPE_SOURCE_DRIVER").intValue(),driver.getDn(),null,driver,client);
            dao.createMessage(client, "Driver Created:"+"Your Driver has been created from this Template. You find it under the <a href=\"drivers.html\">Drivers</a> Tab", 6);
            return new StringRepresentation("ok",MediaType.TEXT_HTML);
        }
        return new StringRepresentation("Not yet implemented",MediaType.TEXT_HTML);
    }

    /**
     * The body carries "name", an optional "objectid" and "data"; an empty objectid is treated
     * like a missing one, so null is passed to saveObject.
     */
    @Put
    public void SaveObject(JsonRepresentation jsondata) throws JSONException {
        JSONObject json = jsondata.getJsonObject();
        JDODriverDesign driver = new JDODriverDesign();

        String objectid=null;
        // These prints run only when debug output is compiled in.
        if (ToolBox.COMPILE_WITH_DEBUG) System.out.println(json);
        if (ToolBox.COMPILE_WITH_DEBUG) System.out.println("Name: " + json.getString("name"));
        if (json.has("objectid") && json.getString("objectid").length() > 0) {
            if (ToolBox.COMPILE_WITH_DEBUG) System.out.println("ObjectID: " + json.getString("objectid"));
            objectid = json.getString("objectid");
        }
        if (ToolBox.COMPILE_WITH_DEBUG) System.out.println("Data: " + json.getJSONObject("data"));

        driver.fromJSON(json.getJSONObject("data"));
        DataAccessObject dao = DataAccessObject.getInstance();

        dao.saveObject(dao.getDataObjectTypeNrForName("TYPE_DESIGN_DRIVER").intValue(),json.getString("name"), objectid,driver,client);
    }

    @Delete
    public void DeleteObject()
    {
        // Without a positive design number the call deletes nothing.
        if (defnr>0) {
            DataAccessObject dao = DataAccessObject.getInstance();
            dao.deleteObject(defnr);
        }
    }


    @Override
    public void doInit() {
        // Restlet runs doInit before the annotated handler, so client and defnr are set when the
        // handlers read them; a non-numeric defnr segment makes parseInt throw here.
        Cookie cookie = getRequest().getCookies().getFirst("ToolboxClient");
        if (cookie != null)
            client = cookie.getValue();
        if (getRequest().getAttributes().containsKey("defnr"))
            defnr = Integer.parseInt((String) getRequest().getAttributes().get("defnr"));
        else
            defnr = 0;
        if (getRequest().getAttributes().containsKey("selected"))
            selected = (String) getRequest().getAttributes().get("selected");
        else
            selected = null;

    }

}

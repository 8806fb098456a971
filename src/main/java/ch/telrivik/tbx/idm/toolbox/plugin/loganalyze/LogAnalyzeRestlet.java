/*
 * Runs a log analysis in a background thread. The PUT handler starts MyThread. The thread reads
 * every file in the client's upload folder and recognises record fields by line markers: a
 * bracketed time, Driver, Channel, Object, Message and Status. It tallies the records per driver
 * and per day of week into an Analyzer. It then writes an xlsx report from a chosen template plus
 * a JSON file, and posts progress and download messages for the client. The OPTIONS handler lists
 * the available templates. doInit sets the client from a cookie; the inner thread reads that
 * client field and writes the analyzer field of the same resource instance.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.loganalyze;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;
import ch.telrivik.tbx.idm.toolbox.general.ServerResourceWithLog;
import ch.telrivik.tbx.idm.toolbox.general.Utilities;
import ch.telrivik.tbx.idm.toolbox.plugin.loganalyze.analyze.Analyzer;
import ch.telrivik.tbx.idm.toolbox.plugin.loganalyze.analyze.AnalyzerDoku;
import ch.telrivik.tbx.idm.toolbox.plugin.loganalyze.analyze.Driver;
import ch.telrivik.tbx.idm.toolbox.plugin.loganalyze.analyze.DriverError;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.data.Cookie;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Options;
import org.restlet.resource.Put;

/**
 * Restlets to Analyze the Logs
 *
 *
 */
public class LogAnalyzeRestlet extends ServerResourceWithLog {
    /**
     * Set by doInit from the ToolboxClient cookie and left null when the cookie is absent. The
     * worker uses it to name the upload folder and to address jobs and messages.
     */
    private String client = null;
    /**
     * Returns null until a worker thread of this resource has started and assigned a new Analyzer.
     */
    public Analyzer getAnalyzer() {
        return analyzer;
    }

    private Analyzer analyzer = null;

    /**
     * Ensures that the given relative name resolves to a location inside the base folder
     *
     * @param base
     *          base folder
     * @param name
     *          relative name below the base folder
     * @throws IOException
     */
    private static void requireInside(String base, String name) throws IOException {
        // Canonical resolution removes "." and ".." segments, so a name such as "../x" ends up
        // outside the base and is rejected with an IOException. Path.startsWith compares whole
        // name elements, so a sibling folder such as "users2" does not count as inside "users".
        File baseDir = new File(base).getCanonicalFile();
        File target = new File(baseDir, name).getCanonicalFile();
        if (!target.toPath().startsWith(baseDir.toPath())) {
            throw new IOException("Invalid path: " + name);
        }
    }

    /**
     * Get all Templates
     *
     * @return Returns a List of Templates
     * @throws JSONException
     */
    @Options
    public Representation getTemplates() throws JSONException {
        // Each readable regular file in templates/analyzer becomes a key and value equal to its
        // file name; subfolders are skipped. A missing or empty folder gives "{}". Both results
        // are sent with the text/html media type.
        JSONObject jo = new JSONObject();
        File directory = new File("templates/analyzer");
        File[] files = directory.listFiles();
        if ((files != null) && (files.length > 0)) {
            for (File file : files) {
                if (file.isFile() && file.canRead()) {
                    jo.put(file.getName(), file.getName());
                }
            }
            return new StringRepresentation(jo.toString(), MediaType.TEXT_HTML);
        } else {
            return new StringRepresentation("{}", MediaType.TEXT_HTML);
        }
    }

    /**
     * Thread for Analyzing
     *
     *
     */
    public class MyThread implements Runnable {
        /**
         * Template file name chosen by the caller. It is checked with requireInside before the
         * report is built from it.
         */
        String template = "";

        boolean isADLog = false;

        /**
         * Constructor
         *
         * @param jo
         */
        public MyThread(JSONObject jo) {
            // org.json getString and getBoolean throw JSONException when the key is missing. The
            // constructor then fails, and the exception reaches the PUT caller before any thread
            // starts.
            template = jo.getString("templates");
            isADLog = jo.getBoolean("isAD");
        }

        /**
         * Run the Thread
         */
        @Override
        public void run() {
            // The job is keyed by this thread's id. The delJob call at the end runs after both the
            // success path and the catch block.
            ToolBox.getInstance().addJob(Thread.currentThread().getId(), "Analyzer", client);
            DataAccessObject dao = DataAccessObject.getInstance();
            dao.createMessage(client, "Started Analyzing: Analyze has started.. this may take a while", 1);
            analyzer = new Analyzer();

            String driver = "";
            String channel = "";
            String object = "";
            String status = "";
            String message = "";
            String time = "";
            Calendar c = Calendar.getInstance();
            Calendar anafrom = Calendar.getInstance();
            // The sentinels start from a far-future lower bound and a far-past upper bound, so the
            // first parsed record date replaces both. If no record is counted, the sentinels
            // themselves become the analyzer's range.
            Calendar anato = Calendar.getInstance();
            anato.set(1900, 1, 1);
            anafrom.set(2500, 1, 1);
            HashMap<Integer, Integer> dowsuccess = new HashMap<Integer, Integer>();
            // Clear the Log
            delLog();
            try {
                addLog("Started Analyze process...");
                addLog("Load all Files and try to Extract them..");
                // The upload folder is checked against the users folder before extraction and
                // listing. A client value that climbs out of it ends the run through the catch
                // block with the error message.
                requireInside("users", client + "/loganalyze/");
                Utilities.extractAll("users/" + client + "/loganalyze/");
                File directory = new File("users/" + client + "/loganalyze/");
                // get all the files from a directory
                File[] files = directory.listFiles();
                if (files != null) {
                    // Sorting by path fixes the file order, and with it the order in which
                    // warnings, errors and other records are appended.
                    Arrays.sort(files);
                }
                if ((files != null) && (files.length > 0)) {
                    int totalLines = 0;
                    // The first pass only counts lines so that setJobDetails gets the total before
                    // any progress is reported. The second pass then reports against that total.
                    for (File file : files) {
                        if (file.isFile() && file.canRead()) {
                            LineNumberReader lineNumberReader = new LineNumberReader(new FileReader(file));
                            lineNumberReader.skip(Long.MAX_VALUE);
                            int lines = lineNumberReader.getLineNumber();
                            totalLines += lines;
                            lineNumberReader.close();
                        }
                    }
                    ToolBox.getInstance().setJobDetails(Thread.currentThread().getId(), totalLines);
                    for (File file : files) {
                        if (file.isFile() && file.canRead()) {
                            try {
                                // anazlyze the file
                                BufferedReader br = new BufferedReader(new FileReader(file));
                                String fileNameReal = file.getName();
                                addLog("Parsing Logfile: " + fileNameReal);
                                // Counts every readable file that gets opened, even if its parsing
                                // stops early with an exception.
                                analyzer.setLogcount(analyzer.getLogcount() + 1);

                                try {
                                    String line = br.readLine();
                                    boolean add = false;
                                    boolean msg = false;
                                    int pos = 0;
                                    // Cuts the name at its last underscore, so "trace_3.log" is
                                    // stored as "trace". With no underscore, or one only at index
                                    // 0, the whole name is kept.
                                    String fileName = fileNameReal.substring(0, fileNameReal.lastIndexOf('_') > 0 ? fileNameReal.lastIndexOf('_') : fileNameReal.length());
                                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy");
                                    SimpleDateFormat sdf2 = new SimpleDateFormat("MM/dd/yy kk:mm:ss.SSS");
                                    String driverName = "";
                                    int fileProgress = 0;
                                    // The record fields persist across lines and across files.
                                    // Because of the else-if order, a Status line only sets add
                                    // while no message is open. The record is emitted on the
                                    // Message line that follows, so only that line's text is
                                    // stored. Continuation lines are appended after the record has
                                    // already been taken, and a Status line seen while a message
                                    // is open is appended to the message instead of setting add.
                                    while (line != null) {
                                        boolean actionFlag = false;
                                        if (line.startsWith("[")) {
                                            // get Time
                                            Pattern p = Pattern.compile(".*\\[(.*)]:?");
                                            Matcher m = p.matcher(line);
                                            if (m.find()) {
                                                time = m.group(1);
                                            }
                                            msg = false;
                                        } else if (line.contains("     Driver: ")) {
                                            // Takes everything after the first colon, so a value
                                            // that itself contains colons keeps them. "
                                            // Message: Code(-1): x" yields "Code(-1): x".
                                            driver = line.substring(line.indexOf(":") + 1).trim();
                                            msg = false;
                                        } else if (line.contains("     Channel: ")) {
                                            channel = line.substring(line.indexOf(":") + 1).trim();
                                            msg = false;
                                        } else if (line.contains("     Object: ")) {
                                            object = line.substring(line.indexOf(":") + 1).trim();
                                            msg = false;
                                        } else if (line.contains("     Message: ")) {
                                            message = line.substring(line.indexOf(":") + 1).trim();
                                            msg = true;
                                        } else if (msg) {
                                            message = message + " | " + line;
                                        } else if (line.contains("     Status: ")) {
                                            status = line.substring(line.indexOf(":") + 1).trim();
                                            add = true;
                                        }
                                        if (add && msg) {
                                            add = false;
                                            // A record counts only once a driver and a time have
                                            // been seen. time is cleared after every non-success
                                            // record, so the next one needs a new bracket line,
                                            // while driver carries over until another Driver line
                                            // replaces it.
                                            if (driver.length() > 0 && time.length() > 0) {
                                                // Only the first eight characters are parsed, as
                                                // MM/dd/yy. A malformed time throws ParseException,
                                                // and the catch below then skips the rest of that
                                                // file.
                                                c.setTime(sdf.parse(time.substring(0, 8)));
                                                if (c.before(anafrom)) {
                                                    anafrom.setTime(c.getTime());
                                                }
                                                if (c.after(anato)) {
                                                    anato.setTime(c.getTime());
                                                }
                                                // Driver keys are lower-cased, so "Drv" and "DRV"
                                                // are tallied in one Driver.
                                                if (!analyzer.getAnalyze().containsKey(driver.toLowerCase())) {
                                                    analyzer.getAnalyze().put(driver.toLowerCase(), new Driver());
                                                }
                                                if (status.equalsIgnoreCase("success")) {
                                                    // Assumes getDowevents holds a counter map for each
                                                    // Calendar.DAY_OF_WEEK value (1 for Sunday through 7
                                                    // for Saturday) with the key being incremented. A
                                                    // success only bumps counters, creates no
                                                    // DriverError and leaves the record fields
                                                    // uncleared.
                                                    analyzer.getDowevents().get(c.get(Calendar.DAY_OF_WEEK)).put("SUCCESS",
                                                            analyzer.getDowevents().get(c.get(Calendar.DAY_OF_WEEK)).get("SUCCESS") + 1);
                                                    analyzer.getAnalyze().get(driver.toLowerCase()).setSuccess(analyzer.getAnalyze().get(driver.toLowerCase()).getSuccess() + 1);
                                                } else if (status.equalsIgnoreCase("warning")) {
                                                    analyzer.getDowevents().get(c.get(Calendar.DAY_OF_WEEK)).put("WARN",
                                                            analyzer.getDowevents().get(c.get(Calendar.DAY_OF_WEEK)).get("WARN") + 1);
                                                    // Warnings keep both a counter and a list entry.
                                                    // Errors, fatals and others are only listed, and the
                                                    // summary below reports them by list size.
                                                    analyzer.getAnalyze().get(driver.toLowerCase()).setWarning(analyzer.getAnalyze().get(driver.toLowerCase()).getWarning() + 1);
                                                    DriverError de = new DriverError();
                                                    de.setChannel(channel);
                                                    // Each field is cleared right after it is copied, so
                                                    // none of its values leaks into the next record.
                                                    channel = "";
                                                    de.setMessage(message);
                                                    message = "";
                                                    de.setObject(object);
                                                    object = "";
                                                    de.setTime(time);
                                                    time = "";
                                                    // pos is the zero-based index of the current line in
                                                    // this file. It is taken on the Message line that
                                                    // completes the record.
                                                    de.setPosition(pos);
                                                    de.setsLogFileName(fileName);
                                                    analyzer.getAnalyze().get(driver.toLowerCase()).getWarnings().add(de);
                                                } else if (status.equalsIgnoreCase("error")) {
                                                    analyzer.getDowevents().get(c.get(Calendar.DAY_OF_WEEK)).put("ERROR",
                                                            analyzer.getDowevents().get(c.get(Calendar.DAY_OF_WEEK)).get("ERROR") + 1);
                                                    DriverError de = new DriverError();
                                                    de.setChannel(channel);
                                                    channel = "";
                                                    de.setMessage(message);
                                                    message = "";
                                                    de.setObject(object);
                                                    object = "";
                                                    de.setTime(time);
                                                    time = "";
                                                    de.setPosition(pos);
                                                    de.setsLogFileName(fileName);
                                                    analyzer.getAnalyze().get(driver.toLowerCase()).getError().add(de);
                                                } else if (status.equalsIgnoreCase("fatal")) {
                                                    analyzer.getDowevents().get(c.get(Calendar.DAY_OF_WEEK)).put("FATAL",
                                                            analyzer.getDowevents().get(c.get(Calendar.DAY_OF_WEEK)).get("FATAL") + 1);
                                                    DriverError de = new DriverError();
                                                    de.setChannel(channel);
                                                    channel = "";
                                                    de.setMessage(message);
                                                    message = "";
                                                    de.setObject(object);
                                                    object = "";
                                                    de.setTime(time);
                                                    time = "";
                                                    de.setPosition(pos);
                                                    de.setsLogFileName(fileName);
                                                    analyzer.getAnalyze().get(driver.toLowerCase()).getFatal().add(de);
                                                } else {
                                                    analyzer.getDowevents().get(c.get(Calendar.DAY_OF_WEEK)).put("OTHER",
                                                            analyzer.getDowevents().get(c.get(Calendar.DAY_OF_WEEK)).get("OTHER") + 1);
                                                    DriverError de = new DriverError();
                                                    de.setChannel(channel);
                                                    channel = "";
                                                    de.setMessage(message);
                                                    message = "";
                                                    de.setObject(object);
                                                    object = "";
                                                    de.setTime(time);
                                                    time = "";
                                                    // Only this branch records the status text, because
                                                    // it is the one case where the status is not fixed
                                                    // by the branch itself.
                                                    de.setEvent(status);
                                                    de.setPosition(pos);
                                                    de.setsLogFileName(fileName);
                                                    analyzer.getAnalyze().get(driver.toLowerCase()).getOthers().add(de);
                                                }
                                            }
                                        }
                                        // Set on every line, so the analyzer always holds the
                                        // widest range found so far, even if a later file fails.
                                        analyzer.setFrom(anafrom.getTime());
                                        analyzer.setTo(anato.getTime());
                                        line = br.readLine();
                                        pos++;
                                        // Progress is reported in steps of 500 lines, with the
                                        // remainder reported after the loop. A 1234-line file
                                        // reports 500, 500 and 234.
                                        if (++fileProgress == 500) {
                                            ToolBox.getInstance().updateJobDetails(Thread.currentThread().getId(), fileProgress);
                                            fileProgress = 0;
                                        }
                                    }
                                    if (fileProgress != 0) {
                                        ToolBox.getInstance().updateJobDetails(Thread.currentThread().getId(), fileProgress);
                                    }
                                } catch (Exception e) {
                                    if (ToolBox.COMPILE_WITH_DEBUG) {
                                        e.printStackTrace();
                                    }
                                } finally {
                                    // Closes the reader whatever happened while parsing, since the
                                    // catch above handles the exception without rethrowing it.
                                    br.close();
                                }
                            } catch (Exception e) {
                                if (ToolBox.COMPILE_WITH_DEBUG) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                addLog("Generation of output");
                addLog("Overview of Stats");
                for (Map.Entry<String, Driver> entry : analyzer.getAnalyze().entrySet()) {
                    String key = entry.getKey();
                    Driver value = entry.getValue();
                    addLog("==================================================");
                    addLog("Driver : " + key);
                    addLog("Success: " + value.getSuccess());
                    addLog("Warning: " + value.getWarning());
                    addLog("Errors : " + value.getError().size());
                    addLog("Fatals : " + value.getFatal().size());
                    addLog("Others : " + value.getOthers().size());
                    addLog("==================================================");
                }
                addLog("");
                // A random name keeps the outputs of separate runs from overwriting each other in
                // the download folder.
                String outfile = UUID.randomUUID().toString();
                // Rejects a template name that resolves outside templates/analyzer, such as
                // "../x". The run then ends with the error message instead of a report.
                requireInside("templates/analyzer", template);
                AnalyzerDoku.createDoku(analyzer, "templates/analyzer/" + template, "download/" + outfile + ".xlsx");
                AnalyzerDoku.createJSONDoku(analyzer, "download/" + outfile + ".json");
                addLog("Finished Analyze process...");
                dao.createMessage(client, "Finished Analyzing: Analyze is finished. Check the Output", 6);
                Thread.sleep(2000);
                JSONObject jsonMessage = new JSONObject();
                jsonMessage.put("module", "Log Analyzer#loganalyze.html");
                jsonMessage.put("title", "Download Statistics");
                jsonMessage.put("text", "You can Download the Statistics now...");
                List<JSONObject> urls = new ArrayList<JSONObject>();
                JSONObject jsonURL = new JSONObject();
                jsonURL.put("caption", "Download XSLX");
                jsonURL.put("url", "download/" + outfile + ".xlsx");
                jsonURL.put("type", "xslx");
                urls.add(jsonURL);
                jsonURL = new JSONObject();
                jsonURL.put("caption", "Download JSON");
                jsonURL.put("url", "download/" + outfile + ".json");
                jsonURL.put("type", "json");
                urls.add(jsonURL);
                jsonMessage.put("urls", urls);
                // Message type 7 carries links to both generated files. The error path instead
                // sends type 51 with a link to the log file.
                dao.createMessage(client, jsonMessage.toString(), 7);
            } catch (Exception e) {
                addLog("Error Analyzing:There was an unknown Error");
                if (ToolBox.COMPILE_WITH_DEBUG) {
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                }
                JSONObject msg = new JSONObject();
                List<JSONObject> urls = new ArrayList<JSONObject>();
                JSONObject jsonURL = new JSONObject();
                jsonURL.put("caption", "Download Log");
                // Points at the same file that doInit sets as sLogfile, so the link serves the log
                // written by addLog during this run.
                jsonURL.put("url", "download/analyzer.txt");
                jsonURL.put("type", "txt");
                urls.add(jsonURL);
                msg.put("urls", urls);
                msg.put("text", "There was an unknown Error - " + e.getMessage() + ".# You may Download the Logfile or Check Log directly.");
                msg.put("title", "Error Analyzing");
                msg.put("module", "Log Analyzer#loganalyze.html");
                dao.createMessage(client, msg.toString(), 51);
            }
            // Runs after both the success path and the catch block, so the job is removed whether
            // the analysis succeeded or failed.
            ToolBox.getInstance().delJob(Thread.currentThread().getId());
        }
    }

    /**
     * Put the PUT Request And get All Logs, Analyze them and create a Excel and
     * Graphics
     *
     * @param text
     *          Special Information for the Analyzer Driver and Project, customer
     * @throws JSONException
     * @throws IOException
     */
    @Put
    public void analyze(JSONObject text) throws JSONException, IOException {
        // Returns as soon as the thread is started. Results reach the client only through the
        // messages the thread creates. As an inner class, MyThread reads this resource's client
        // and sets its analyzer.
        Runnable r = new MyThread(text);
        (new Thread(r)).start();
    }

    @Override
    public void doInit() {
        // The log written by addLog and delLog goes to this path, the same one offered as a
        // download in the error message.
        sLogfile = "download/analyzer.txt";
        // The cookie value becomes the client that names the upload folder; without the cookie,
        // client stays null.
        Cookie cookie = getRequest().getCookies().getFirst("ToolboxClient");
        if (cookie != null) {
            client = cookie.getValue();
        } else {
            System.out.println("No Cookie!!! We are doomed !!!");
        }

    }

}

/*
 * Tests how one shared toolbox stores objects as versions: browsing them, showing them in several
 * formats, restoring, cloning, deleting, exporting to a download and importing uploads. Each test
 * first saves its own named connection in two versions through twoVersions, which gives it an
 * objectid. The helpers then look up rows by id, list the versions newest first, and read the
 * server name of one version. Because the toolbox is shared, each test uses its own name so that
 * its rows can be told apart from the others'.
 */
package ch.telrivik.tbx.idm.toolbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Stored objects: browsing, versions, export, download and import */
class VersionsIT {

    private static RunningToolbox tb;

    @BeforeAll
    static void start() throws Exception {
        tb = new RunningToolbox("versions");
        tb.admin("GET", "/Msg", null);
    }

    @AfterAll
    static void stop() throws Exception {
        tb.close();
    }

    /** Saves a connection with two versions (server localhost, then b) and answers its objectid */
    private static String twoVersions(String name) throws Exception {
        // The first save creates version 1 with server localhost. The objectid comes from the
        // connection's row in table 11, and saving the fetched data again under the same objectid,
        // with servername changed to "b", adds version 2.
        String id = tb.ldapConnection(name, 389, "secret", true);
        String objectid = row("/getTable/11", id).getJSONArray("objectid").getString(0);
        JSONObject data = new JSONObject(tb.admin("GET", "/Connection/" + id, null).body()).put("servername", "b");
        tb.admin("PUT", "/Connection", new JSONObject().put("name", name).put("objectid", objectid).put("data", data).toString());
        return objectid;
    }

    private static JSONObject row(String table, String id) throws Exception {
        // Each aaData entry is an array whose first cell is the row as a JSON string; its numeric
        // id is compared as text. An id that is not found throws rather than returning null.
        for (Object r : new JSONObject(tb.admin("GET", table, null).body()).getJSONArray("aaData")) {
            JSONObject row = new JSONObject(((JSONArray) r).getString(0));
            if (String.valueOf(row.getInt("id")).equals(id)) {
                return row;
            }
        }
        throw new IllegalStateException(id + " not in " + table);
    }

    /** The versions of an object as rows [objectid, id, name, type, ts, version, sourceid], newest first */
    private static JSONArray versions(String objectid) throws Exception {
        // Column 1 of each row is the version's own id and column 5 is its version number, both as
        // strings.
        return new JSONObject(tb.admin("GET", "/getObjectDetailTable/" + objectid, null).body()).getJSONArray("aaData");
    }

    private static String server(String id) throws Exception {
        return new JSONObject(tb.admin("GET", "/getObject/JSON/" + id, null).body()).getString("servername");
    }

    @Test
    void browseObjectsTheirVersionsAndViews() throws Exception {
        String objectid = twoVersions("browse");
        JSONArray all = new JSONObject(tb.admin("GET", "/getTable", null).body()).getJSONArray("aaData");
        // /getTable without a type lists all objects; a row of this object starts with its
        // objectid.
        assertTrue(all.toString().contains("[\"" + objectid + "\""), all.toString());
        JSONArray v = versions(objectid);
        assertEquals(2, v.length());
        String newest = v.getJSONArray(0).getString(1);
        // The newest row is version 2, and every view of it shows server b. A format the server
        // does not know is answered with a fixed text.
        assertEquals("2", v.getJSONArray(0).getString(5));
        assertEquals("b", server(newest));
        assertTrue(tb.admin("GET", "/getObject/HTML/" + newest, null).body().contains("Server:b"));
        assertTrue(tb.admin("GET", "/getObject/XML/" + newest, null).body().contains("<sServer>b</sServer>"));
        assertEquals("Unknown Objecttype requested!!", tb.admin("GET", "/getObject/PDF/" + newest, null).body());
    }

    @Test
    void restoreCloneAndDeleteVersions() throws Exception {
        String objectid = twoVersions("keep");
        JSONArray v = versions(objectid);
        // Row 1 is version 1. ObjectTopMost adds a copy of it as version 3 instead of reordering
        // the versions, so the list grows to three with localhost on top.
        String first = v.getJSONArray(1).getString(1);
        tb.admin("GET", "/ObjectTopMost/" + first + "/" + objectid, null);
        v = versions(objectid);
        assertEquals(3, v.length());
        assertEquals("3", v.getJSONArray(0).getString(5));
        assertEquals("localhost", server(v.getJSONArray(0).getString(1)), "the first version is the newest again");

        // The clone shows up in table 11 under the name "Clone from keep".
        assertEquals("Cloned", tb.admin("GET", "/CloneObject/" + first, null).body());
        assertTrue(tb.admin("GET", "/getTable/11", null).body().contains("Clone from keep"));

        // Ids are joined by a comma. Deleting row 0 (version 3) and row 2 (version 1) leaves
        // version 2 as the only one.
        tb.admin("DELETE", "/Object/" + v.getJSONArray(0).getString(1) + "," + v.getJSONArray(2).getString(1), null);
        v = versions(objectid);
        assertEquals(1, v.length());
        assertEquals("2", v.getJSONArray(0).getString(5));
    }

    @Test
    void exportSendsADownloadLink() throws Exception {
        String objectid = twoVersions("export");
        String id = versions(objectid).getJSONArray(0).getString(1);
        assertEquals("Success", tb.admin("GET", "/Export/" + id, null).body());
        String link = null;
        // The link comes as a message of the form "#download/<objectid>.itb#…". The substring runs
        // from after the first '#' to the next one, so "#download/7.itb#x" gives "download/7.itb";
        // if several messages match, the last one wins.
        for (Object m : tb.messages()) {
            String text = ((JSONObject) m).getString("message");
            if (text.startsWith("#download/" + objectid + ".itb#")) {
                link = text.substring(1, text.indexOf('#', 1));
            }
        }
        assertEquals("download/" + objectid + ".itb", link);
        String itb = tb.admin("GET", "/" + link, null).body();
        // The download must match the exported file in tb's directory byte for byte as text. An
        // unknown name and an encoded "../" path are both answered with 404.
        assertEquals(Files.readString(tb.dir.resolve(link)), itb);
        assertTrue(itb.contains("<name>export</name>") && itb.contains("<version>2</version>"), itb);
        assertEquals(404, tb.admin("GET", "/download/none.itb", null).statusCode());
        assertEquals(404, tb.admin("GET", "/download/..%2Fsettings.yml", null).statusCode());
    }

    @Test
    void importUploadedExportsAsNewVersions() throws Exception {
        String objectid = twoVersions("import");
        String id = versions(objectid).getJSONArray(0).getString(1);
        tb.admin("GET", "/Export/" + id, null);
        byte[] itb = Files.readAllBytes(tb.dir.resolve("download/" + objectid + ".itb"));

        // A raw text/plain POST is refused with 400. The upload helper and a hand-built multipart
        // body are both accepted, which leaves two pending uploads.
        assertEquals(400, tb.post("/ImportUpload?qqfile=t.itb", "text/plain", itb).statusCode());
        assertTrue(tb.upload("/ImportUpload", "a.itb", itb).body().contains("\"success\": true"));
        String boundary = "b0undary";
        // One part named fileuploader[] between boundary lines with CRLF endings. The export bytes
        // are decoded and re-encoded as UTF-8.
        byte[] multipart = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"fileuploader[]\"; filename=\"m.itb\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n" + new String(itb, StandardCharsets.UTF_8) + "\r\n--" + boundary + "--\r\n")
                .getBytes(StandardCharsets.UTF_8);
        assertTrue(tb.post("/ImportUpload", "multipart/form-data; boundary=" + boundary, multipart).body().contains("\"success\": true"));
        JSONObject list = new JSONObject(tb.admin("GET", "/ImportUpload", null).body());
        assertEquals("2", list.getString("count"), list.toString());

        // The message count taken before the import lets awaitMessage look only at messages that
        // come after it.
        int before = tb.messages().length();
        assertEquals("Importprocess Started", tb.admin("GET", "/Import", null).body());
        assertTrue(tb.awaitMessage(before, "5", "6").contains("Finished the Import"));
        // Each of the two uploads of version 2 is imported as a new version: two plus two gives
        // four. The pending list is empty afterwards.
        assertEquals(4, versions(objectid).length());
        assertTrue(tb.admin("GET", "/SyncClient", null).body().contains("Import Object Name: import"));
        assertEquals("0", new JSONObject(tb.admin("GET", "/ImportUpload", null).body()).getString("count"));

        tb.upload("/ImportUpload", "b.itb", itb);
        // DELETE drops pending uploads without importing them.
        tb.admin("DELETE", "/ImportUpload", null);
        assertEquals("0", new JSONObject(tb.admin("GET", "/ImportUpload", null).body()).getString("count"));

        // The exchange record of the exported version holds its name and type as arrays; type is
        // "11".
        JSONObject record = new JSONObject(tb.admin("GET", "/Exchange/" + id, null).body());
        assertEquals("import", record.getJSONArray("name").getString(0));
        assertEquals("11", record.getJSONArray("type").getString(0));
    }
}

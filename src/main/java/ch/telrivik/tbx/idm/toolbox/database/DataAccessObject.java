/*
 * Persists versioned objects, key/value settings and short-lived messages in an embedded H2
 * database, and keeps an in-memory registry that maps object type numbers to internal and display
 * names. getInstance(args) must run first: it starts an H2 TCP server, opens the one shared
 * connection, creates tables and indexes, empties Messages, records a server ID and sets up the
 * user DAO. The no-argument getInstance(), which every database method calls, only returns what
 * that call built. A logical object is a group of Objects rows sharing an OBJECTID and told apart
 * by VERSION, and the listing queries keep only the row with the highest version per OBJECTID.
 * Most failures are printed and turned into null, an empty string or a sentinel value rather than
 * thrown.
 */
package ch.telrivik.tbx.idm.toolbox.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.h2.tools.Server;
import org.json.JSONObject;

/**
 * Singleton. The instance, server, connection and user DAO are static, so every caller in the
 * process shares one database session.
 */
public class DataAccessObject {

    /**
     * Assigned once inside getInstance(args) and never reset, not even by close().
     */
    private static DataAccessObject oInstance = null;

    /**
     * TCP server started from the command-line arguments; only close() stops it.
     */
    private static Server           oServer      = null;
    /**
     * The single JDBC connection that every statement in this class runs on.
     */
    private static Connection       oConnection  = null;
    /**
     * Built on the same connection as the rest of this class, after the tables exist.
     */
    private static UserDao          userDao      = null;
    /**
     * Lazily filled copy of the SERVERID setting; a null here means it has not been read
     * successfully yet.
     */
    private        String           sServerID    = null;

    /**
     * Type number to internal type name; filled only through addDataObjectType.
     */
    private       HashMap<Integer,String> oDataObjectTypes;
    /**
     * Type number to display name, keyed by the same numbers as oDataObjectTypes.
     */
    private       HashMap<Integer,String> oDataObjectNames;

    /**
     * Registers both names under one number; registering a number again overwrites both earlier
     * names. The maps are created in getInstance(args), so this needs that call to have run first.
     */
    public void addDataObjectType(int iObjectNr, String sObjectName, String sDisplayName) {
        oDataObjectTypes.put(iObjectNr, sObjectName);
        oDataObjectNames.put(iObjectNr,sDisplayName);
    }

    /**
     * Linear scan of the type map that returns the number registered under the name, or null when
     * no type carries it. If two numbers share a name, HashMap iteration order decides which
     * number is returned.
     */
    public Integer getDataObjectTypeNrForName(String sObjectName) {
        if(oDataObjectTypes.containsValue(sObjectName)) {
            for (Map.Entry<Integer, String> oEntry : oDataObjectTypes.entrySet()) {
                if (oEntry.getValue().equalsIgnoreCase(sObjectName)) {
                    return oEntry.getKey();
                }
            }
        }
        return null;
    }
    /**
     * Returns null for an unregistered number, so callers must handle an unknown type.
     */
    public String getDataObjectTypeNameForNr(int iObjectNr) {
      if(oDataObjectTypes.containsKey(iObjectNr)) {
          return oDataObjectTypes.get(iObjectNr);
      }
      return null;
    }

    /**
     * Same lookup as getDataObjectTypeNameForNr but on the display-name map; null when the number
     * is unregistered.
     */
    public String getDataObjectDisplayNameForNr(int iObjectNr) {
      if(oDataObjectNames.containsKey(iObjectNr)) {
         return oDataObjectNames.get(iObjectNr);
      }
      return null;
    }

    /**
     * Returns the live map rather than a copy, so changes a caller makes show up in the registry.
     */
    public HashMap<Integer, String> getAllDataObjectDisplayNames() {
        return oDataObjectNames;
    }

    /**
     * Returns the live map rather than a copy, so changes a caller makes show up in the registry.
     */
    public HashMap<Integer, String> getAllDataObjectTypes() {
        return oDataObjectTypes;
    }

    /**
     * Does no setup; the registry maps and the database are set up only by getInstance(args), so
     * an instance built any other way has null maps.
     */
    protected DataAccessObject() {

    }

    /**
     * Returns null until getInstance(args) has run. Every database method below goes through this
     * accessor, so all of them depend on that earlier call.
     */
    public static DataAccessObject getInstance() {
        return oInstance;
    }

    /**
     * Only the first call does any work; later calls ignore their arguments and return the
     * existing instance.
     */
    public static DataAccessObject getInstance(String[] args)  {
        if (oInstance == null) {
            try {
                oInstance = new DataAccessObject();
                oInstance.oDataObjectTypes = new HashMap<>();
                oInstance.oDataObjectNames = new HashMap<>();
                // The arguments are handed straight to H2's TCP server, so its port and other
                // options come from the caller.
                oServer = Server.createTcpServer(args).start();

                // Loads the H2 JDBC driver class before the connection is requested.
                Class.forName("org.h2.Driver");
                // The relative path makes the database file live under the process's working
                // directory, so starting from another directory opens a different database.
                oConnection = DriverManager.getConnection("jdbc:h2:./toolbox", "sa","toolbox");

                // Under JDBC the isValid timeout is in seconds, so this check may wait up to 1000
                // seconds.
                if(!oConnection.isValid(1000)) {
                    throw new Exception("Unable to Connect to H2 DB");
                } else {
                    System.out.println("Connected");
                }

                //Datenbank anlegen
                Statement oSqlStatement = oInstance.getConnection().createStatement();

                // Objects holds every version of every stored object; DATA is of type OTHER, which
                // H2 uses to keep serialized Java objects, and TS, NAME, SOURCEID and CLIENT
                // describe each version.
                oSqlStatement.execute("CREATE TABLE IF NOT EXISTS Objects (ID INT NOT NULL AUTO_INCREMENT(1,1) PRIMARY KEY, TS DATETIME,TYPE INT, NAME VARCHAR(150), OBJECTID VARCHAR(36), SOURCEID VARCHAR(36),VERSION INT, DATA OTHER, CLIENT VARCHAR(256));");
                // Settings is a plain option/value store; one of its rows holds SERVERID.
                oSqlStatement.execute("CREATE TABLE IF NOT EXISTS Settings (ID INT NOT NULL AUTO_INCREMENT(1,1) PRIMARY KEY, OPTION VARCHAR(45), VALUE VARCHAR(32000));");
                // Messages rows are addressed either by their numeric ID or by the OBJECTID UUID
                // that createMessage hands out; ANSWER is filled in later by addAnswer.
                oSqlStatement.execute("CREATE TABLE IF NOT EXISTS Messages (ID INT NOT NULL AUTO_INCREMENT(1,1) PRIMARY KEY, OBJECTID VARCHAR(36), CLIENT VARCHAR(36), MESSAGE VARCHAR(500), MSGTYPE INT, ANSWER VARCHAR(150))");

                // Four composite indexes over the same columns, each led by a different column
                // (ID, OBJECTID, TYPE, VERSION), so lookups by any of these can use an index.
                oSqlStatement.execute("CREATE INDEX IF NOT EXISTS objindex ON OBJECTS (ID,TS,TYPE,NAME,OBJECTID,SOURCEID,VERSION)");
                oSqlStatement.execute("CREATE INDEX IF NOT EXISTS objindex2 ON OBJECTS (OBJECTID,ID,TS,TYPE,NAME,SOURCEID,VERSION)");
                oSqlStatement.execute("CREATE INDEX IF NOT EXISTS objindex3 ON OBJECTS (TYPE,ID,TS,NAME,OBJECTID,SOURCEID,VERSION)");
                oSqlStatement.execute("CREATE INDEX IF NOT EXISTS objindex4 ON OBJECTS (VERSION,ID,TS,NAME,OBJECTID,SOURCEID,TYPE)");

                // Messages are wiped at every start, so they only last for one run of the process.
                oSqlStatement.execute("TRUNCATE TABLE Messages");

                // Seeds SERVERID with a random UUID only when it is missing, so the ID stays the
                // same across restarts; it becomes the SOURCEID of rows written locally.
                if (!(oSqlStatement.executeQuery("SELECT * FROM Settings WHERE OPTION = 'SERVERID'")).first()) {
                    oSqlStatement.execute("INSERT INTO Settings (OPTION, VALUE) VALUES ('SERVERID', '" + createUniqueID() + "')");
                }

                // Created after the tables above so it shares the open connection; its own table
                // is created here as well.
                userDao = new UserDaoImpl(oInstance.getConnection());
                userDao.createTable();

            } catch (Exception e) {
                // Any failure above ends here. oInstance was already assigned before setup began,
                // so the instance is returned even if setup stopped partway.
                System.out.println("Unable to create H2 Instance");
            }
        }
        return oInstance;
    }

    /**
     * A random UUID string is 36 characters, which matches the VARCHAR(36) id columns.
     */
    private static String createUniqueID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Formats the current local time as year-month-day hours:minutes:seconds; the string is
     * written to TS columns and converted by the database. A new formatter is created on each
     * call.
     */
    public static String getTimestamp() {
        SimpleDateFormat oSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return oSimpleDateFormat.format(new Date());
    }

    public Connection getConnection() {
        return oConnection;
    }

    /*
      DATABASE FUNCTIONS
    */

    public void close() {
        // Closes the connection before stopping the server. Each step has its own catch so the
        // server is still stopped if closing the connection fails. The static references are kept,
        // so a later getInstance(args) returns this same instance instead of reconnecting.
        try {
            oConnection.close();
        }
        catch (Exception e) { }
        try {
            oServer.stop();
        }
        catch (Exception e) { }
    }

    /**
     * Reads SERVERID once and caches it in sServerID. If the row is missing or the query fails,
     * null is returned and nothing is cached, so the next call queries again.
     */
    private String getServerID() {

        if(sServerID != null) {
           return sServerID;
        }

        try {
            Statement oSqlStatement = DataAccessObject.getInstance().getConnection().createStatement();
            ResultSet oResultSet = oSqlStatement.executeQuery("SELECT value from Settings where option='SERVERID'");

            if(oResultSet.first()) {
                sServerID = oResultSet.getString(1);
            }
        } catch (Exception e) { }

        return sServerID;
    }

    /*
      OBJECT HANDLING
    */

    public void saveObject(int iType, String sName, String sObjectID, Object oData, String client) {
        // Rows saved locally are stamped with this server's ID as their source.
        String sSourceID = getServerID();
        saveObject(iType, sName, sObjectID, oData, sSourceID, client);
    }

    /**
     * Versioning is scoped to type, client and object ID. For an existing object the current row
     * keeps its database id but receives the new data and version+1, and the old content moves to
     * a new row. Example: current row id 12 at version 3; the old content is copied to a new auto
     * id at version 3, row 12 is deleted, then row 12 is written again at version 4 with oData.
     */
    public void saveObject(int iType, String sName, String sObjectID, Object oData, String sSourceID, String client) {
        // A null object ID means a new object, so a fresh UUID is generated and the lookup below
        // finds nothing.
        if (sObjectID == null) {
            sObjectID = createUniqueID();
        }

        try {
            //PreparedStatements
            PreparedStatement oSqlPrepareStatement = null;
            // Sorted by version descending, so the first row is the current version; column 7 is
            // VERSION and column 1 is ID.
            PreparedStatement oSqlStatement = oInstance.getConnection().prepareStatement("SELECT * FROM Objects WHERE type=" + iType  + " AND client=? AND objectid=? ORDER BY version desc");
            oSqlStatement.setString(1, client);
            oSqlStatement.setString(2, sObjectID);
            ResultSet oSqlResultSet = oSqlStatement.executeQuery();
            int iVersion = 0;
            if (oSqlResultSet.first()) {
                iVersion = oSqlResultSet.getInt(7);
                String sAlterSQL = "INSERT INTO Objects (ts,type,name,objectid,sourceid,version,data, client) VALUES (?,?,?,?,?,?,?,?)";
                oSqlPrepareStatement = oConnection.prepareStatement(sAlterSQL);

                //Backup Erstellen
                oSqlPrepareStatement.setString(1, oSqlResultSet.getString(2));
                oSqlPrepareStatement.setInt(2, iType);
                oSqlPrepareStatement.setString(3, oSqlResultSet.getString(4));
                oSqlPrepareStatement.setString(4, oSqlResultSet.getString(5));
                oSqlPrepareStatement.setString(5, oSqlResultSet.getString(6));
                oSqlPrepareStatement.setInt(6, iVersion);

                oSqlPrepareStatement.setObject(7, oSqlResultSet.getObject(8));
                oSqlPrepareStatement.setString(8, oSqlResultSet.getString(9));
                oSqlPrepareStatement.executeUpdate();

                //Löschen
                String sDeleteSQL = "DELETE FROM Objects WHERE id=" + oSqlResultSet.getInt(1);
                // The original row is removed only after its copy exists, which frees its id for
                // the re-insert below.
                oSqlPrepareStatement = oConnection.prepareStatement(sDeleteSQL);
                oSqlPrepareStatement.executeUpdate();

                //INSERTS
                String sInsertSQL = "INSERT INTO Objects (id, ts,type,name,objectid,sourceid,version,data, client) VALUES (?,?,?,?,?,?,?,?,?)";
                // Re-inserts under the old id, so anyone holding the id from a listing now reads
                // the newest version.
                oSqlPrepareStatement = oConnection.prepareStatement(sInsertSQL);

                oSqlPrepareStatement.setInt(1, oSqlResultSet.getInt(1));
                oSqlPrepareStatement.setString(2, getTimestamp());
                oSqlPrepareStatement.setInt(3, iType);
                oSqlPrepareStatement.setString(4, sName);
                oSqlPrepareStatement.setString(5, sObjectID);
                oSqlPrepareStatement.setString(6, sSourceID);

                // The new version is one above the current one, for example 3 becomes 4.
                iVersion++;

                oSqlPrepareStatement.setInt(7, iVersion);

                oSqlPrepareStatement.setObject(8, oData);
                oSqlPrepareStatement.setString(9, client);
                oSqlPrepareStatement.executeUpdate();
            }
            //FALLS NICHT GEFUNDEN -> INSERT
            else {
                // No row yet for this type, client and object ID: a plain insert with an auto id,
                // and the increment below makes it version 1.
                String sAlterSQL = "INSERT INTO Objects (ts,type,name,objectid,sourceid,version,data,client) VALUES (?,?,?,?,?,?,?,?)";
                oSqlPrepareStatement = oConnection.prepareStatement(sAlterSQL);

                //INSERTS
                oSqlPrepareStatement.setString(1, getTimestamp());
                oSqlPrepareStatement.setInt(2, iType);
                oSqlPrepareStatement.setString(3, sName);
                oSqlPrepareStatement.setString(4, sObjectID);
                oSqlPrepareStatement.setString(5, sSourceID);

                iVersion++;

                oSqlPrepareStatement.setInt(6, iVersion);
                oSqlPrepareStatement.setObject(7, oData);
                oSqlPrepareStatement.setString(8, client);
                oSqlPrepareStatement.executeUpdate();
            }
        } catch (Exception e) {
            // Errors are only printed, so callers cannot tell whether the save happened.
            System.out.println(e.getMessage());
        }
    }

    /**
     * Always appends a row with a new auto id and version one above the highest for this type,
     * client and object ID. The given source ID is kept, and unlike saveObject no id is moved and
     * the data is stored as a string.
     */
    public void importObject(int iType, String sName, String sObjectID, String sData, String sSourceID, String client) {
        if (sObjectID == null) {
            sObjectID = createUniqueID();
        }

        try {
            //PreparedStatements
            PreparedStatement oSqlPrepareStatement = null;
            PreparedStatement oSqlStatement = oInstance.getConnection().prepareStatement("SELECT version from Objects where type=" + iType + " AND client=?"  + "  AND objectid=? ORDER BY version desc");
            oSqlStatement.setString(1, client);
            oSqlStatement.setString(2, sObjectID);
            ResultSet oSqlResultSet = oSqlStatement.executeQuery();
            int iVersion = 0;
            if (oSqlResultSet.first()) {
                iVersion = oSqlResultSet.getInt(1);
            }
            // Stays at 0 when nothing matched, so the first imported version is 1.
            iVersion++;
            String sInsertSQL = "INSERT INTO Objects (ts,type,name,objectid,sourceid,version,data,client) VALUES (?,?,?,?,?,?,?,?)";
            //INSERTS
            oSqlPrepareStatement = oConnection.prepareStatement(sInsertSQL);
            oSqlPrepareStatement.setString(1, getTimestamp());
            oSqlPrepareStatement.setInt(2, iType);
            oSqlPrepareStatement.setString(3, sName);
            oSqlPrepareStatement.setString(4, sObjectID);
            oSqlPrepareStatement.setString(5, sSourceID);
            oSqlPrepareStatement.setInt(6, iVersion);
            oSqlPrepareStatement.setString(7, sData);
            oSqlPrepareStatement.setString(8, client);
            oSqlPrepareStatement.executeUpdate();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Adds the row with database id iId as a new latest version. The version counter comes from
     * sObjectID, while the object ID, type, data, client and timestamp are copied from the source
     * row.
     */
    public void copyObject(int iId, String sObjectID) {

        String sSourceID = getServerID();
        String oldName = "";
        try {
            Statement oSqlStatement = DataAccessObject.getInstance().getConnection().createStatement();
            // Highest version for the object ID across all types and clients.
            PreparedStatement oVersionStatement = DataAccessObject.getInstance().getConnection().prepareStatement("SELECT version from Objects where objectid=? order by version desc");
            oVersionStatement.setString(1, sObjectID);
            ResultSet oSqlResultSet = oVersionStatement.executeQuery();
            int iVersion = 0;
            if (oSqlResultSet.first()) {
                iVersion = oSqlResultSet.getInt(1);
            }
            // Fetches the source row's version and name; if no row has that id, oldName stays
            // empty and the INSERT ... SELECT below copies nothing.
            ResultSet oSqlResultSet2 = oSqlStatement.executeQuery("SELECT version, name from Objects where id='" + iId + "'");
            int iOldVersion = 0;
            if (oSqlResultSet2.first()) {
                iOldVersion = oSqlResultSet2.getInt(1);
                oldName = oSqlResultSet2.getString(2);
            }
            String newName;
            // Example: copying version 3 of a row named LDAP gives "copy of v3 from LDAP"; copying
            // version 5 of that copy rewrites the "v3 " part and gives "copy of v5 from LDAP".
            if(oldName.indexOf("copy") > -1) { newName = oldName.replaceAll("v\\d+ ", "v"+iOldVersion+" ");
            } else { newName = "copy of v" + iOldVersion + " from " + oldName;
            }
            iVersion++;
            // INSERT ... SELECT copies the stored data in the database without loading it into
            // Java. The name has its single quotes doubled so it stays inside the SQL literal, and
            // the source ID becomes this server's.
            oSqlStatement.execute("INSERT INTO Objects (ts,type,name,objectid,sourceid,version,data,client) "
                                  + "select ts,type,'" + newName.replace("'", "''") + "',objectid,'" + sSourceID + "','" + iVersion + "',data,client from Objects where id='" + iId + "'");
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Creates an independent object from one row: a fresh object ID, this server as source,
     * version 0 and the name prefixed with "Clone from ", with timestamp, type, data and client
     * copied. A later saveObject on the clone starts from version 0 and writes version 1.
     */
    public void cloneObject(int iId) {
        try {
            Statement oSqlStatement = DataAccessObject.getInstance().getConnection().createStatement();
            oSqlStatement.execute("INSERT INTO Objects (ts,type,name,objectid,sourceid,version,data,client) "
                                  + "select ts,type,concat('Clone from ', name), '" + createUniqueID() + "','" + getServerID() + "',0,data,client from Objects where id='" + iId + "'");
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Returns one entry per object: the row holding its highest version, as the list [objectid,
     * id, name, ts, version, sourceid] with numbers turned into strings.
     */
    public ArrayList<ArrayList<String>> getObjectsForType(int iType, String client) {
        try {
            ArrayList<ArrayList<String>> oObjectList = new ArrayList<>();

            // The grouped subquery takes the maximum version per object ID over all rows; type and
            // client are filtered only after the join.
            PreparedStatement oSqlStatement = DataAccessObject.getInstance().getConnection().prepareStatement("SELECT o.objectid,o.id,o.name,o.ts,o.version,o.sourceid " +
                                                                 "FROM OBJECTS o " +
                                                                 "INNER JOIN (select objectid , max(version) as maxversion from Objects GROUP BY objectid) grouped " +
                                                                 "on o.objectid = grouped.objectid AND o.version = grouped.maxversion " +
                                                                 "WHERE type=" + iType + " AND o.client=?");
            oSqlStatement.setString(1, client);
            ResultSet oSqlResultSet = oSqlStatement.executeQuery();
            while (oSqlResultSet.next()) {
                ArrayList<String> oObjectForList = new ArrayList<String>();

                oObjectForList.add(oSqlResultSet.getString(1));
                oObjectForList.add(String.valueOf(oSqlResultSet.getInt(2)));
                oObjectForList.add(oSqlResultSet.getString(3));
                oObjectForList.add(oSqlResultSet.getString(4));
                oObjectForList.add(String.valueOf(oSqlResultSet.getInt(5)));
                oObjectForList.add(oSqlResultSet.getString(6));

                oObjectList.add(oObjectForList);
            }
            return oObjectList;
        } catch (Exception e) {
            System.out.println(e.getMessage());
            // Null signals a failure, while an empty list means no objects matched, so callers
            // must check for both.
            return null;
        }
    }

    /**
     * Like getObjectsForType, but each inner list holds a single JSON string built from the row
     * and from the connection object stored in DATA.
     */
    public ArrayList<ArrayList<String>> getDataObjectsForType(int iType, String client) {
        try {
            ArrayList<ArrayList<String>> oObjectList = new ArrayList<>();

            PreparedStatement oSqlStatement = DataAccessObject.getInstance().getConnection().prepareStatement("SELECT o.objectid,o.id,o.name,o.ts,o.version,o.sourceid, o.data " +
                    "FROM OBJECTS o " +
                    "INNER JOIN (select objectid , max(version) as maxversion from Objects GROUP BY objectid) grouped " +
                    "on o.objectid = grouped.objectid AND o.version = grouped.maxversion " +
                    "WHERE type=" + iType + " AND client=?");
            oSqlStatement.setString(1, client);
            ResultSet oSqlResultSet = oSqlStatement.executeQuery();

            while (oSqlResultSet.next()) {
                JSONObject jo = new JSONObject();
                ArrayList<String> oObjectForList = new ArrayList<String>();
                // append stores the value inside a JSON array, unlike put, so "objectid" comes out
                // as a one-element array.
                jo.append("objectid", oSqlResultSet.getString(1));
                jo.put("Connection Name", oSqlResultSet.getString(3) );
                jo.put("Changetime", oSqlResultSet.getString(4));
                jo.put("id", oSqlResultSet.getInt(2));
                jo.put("Version", oSqlResultSet.getInt(5));
                // The stored data must be a JDOConnection; any other type raises an exception and
                // the whole call returns null.
                JDOConnection jdc = (JDOConnection) oSqlResultSet.getObject(7);
                jo.put("Servername / URL", jdc.getServer());
                jo.put("Port", jdc.getPort());
                jo.put("Connection Type", jdc.getType());
                oObjectForList.add(jo.toString());
                oObjectList.add(oObjectForList);
            }
            return oObjectList;
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return null;
        }
    }

    /**
     * Latest version of every object for a client, as [objectid, id, name, type, ts, version,
     * sourceid]; type sits after name here, unlike getObjectsForType.
     */
    public ArrayList<ArrayList<String>> getAllObjects(String client) {
        try {

            ArrayList<ArrayList<String>> oObjectList = new ArrayList<>();
            PreparedStatement oSqlStatement = DataAccessObject.getInstance().getConnection().prepareStatement("SELECT o.objectid,o.id,o.name,o.ts,o.version,o.sourceid, o.type " +
                                                                 "FROM OBJECTS o " +
                                                                 "INNER JOIN (select objectid , max(version) as maxversion from Objects GROUP BY objectid) grouped " +
                                                                 "on o.objectid = grouped.objectid AND o.version = grouped.maxversion " +
                                                                 "WHERE client=?");
            oSqlStatement.setString(1, client);
            ResultSet oSqlResultSet = oSqlStatement.executeQuery();

            while (oSqlResultSet.next()) {
                ArrayList<String> oObjectForList = new ArrayList<String>();
                oObjectForList.add(oSqlResultSet.getString(1));
                oObjectForList.add(String.valueOf(oSqlResultSet.getInt(2)));
                oObjectForList.add(oSqlResultSet.getString(3));
                oObjectForList.add(oSqlResultSet.getString(7));
                oObjectForList.add(oSqlResultSet.getString(4));
                oObjectForList.add(String.valueOf(oSqlResultSet.getInt(5)));
                oObjectForList.add(oSqlResultSet.getString(6));
                oObjectList.add(oObjectForList);
            }
            return oObjectList;
        } catch (Exception e) {
            // Every exception prints this same text, whatever its cause.
            System.out.println("Database already closed");
            return null;
        }
    }

    /**
     * Every version of one object, newest first, in the same column layout as getAllObjects; the
     * object ID in each entry is the argument, and no client filter is applied.
     */
    public ArrayList<ArrayList<String>> getAllOfObject(String sObjectID) {
        try {
            ArrayList<ArrayList<String>> oObjectList = new ArrayList<ArrayList<String>>();
            PreparedStatement oSqlStatement = DataAccessObject.getInstance().getConnection().prepareStatement("SELECT id,name,ts,version,sourceid,type from Objects where  objectid = ? ORDER BY version desc");
            oSqlStatement.setString(1, sObjectID);
            ResultSet oSqlResultSet = oSqlStatement.executeQuery();
            while (oSqlResultSet.next()) {
                ArrayList<String> oObjectForList = new ArrayList<String>();
                oObjectForList.add(sObjectID);
                oObjectForList.add(String.valueOf(oSqlResultSet.getInt(1)));
                oObjectForList.add(oSqlResultSet.getString(2));
                oObjectForList.add(oSqlResultSet.getString(6));
                oObjectForList.add(oSqlResultSet.getString(3));
                oObjectForList.add(String.valueOf(oSqlResultSet.getInt(4)));
                oObjectForList.add(oSqlResultSet.getString(5));
                oObjectList.add(oObjectForList);
            }
            return oObjectList;
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return null;
        }
    }

    /**
     * Reading from a result set with no current row throws, so an unknown id also yields the
     * sentinel string "NOIDFOUND".
     */
    public String getObjectId(int iID) {
        try {
            Statement oSqlStatement = DataAccessObject.getInstance().getConnection().createStatement();
            ResultSet oSqlResultSet = oSqlStatement.executeQuery("SELECT objectid from Objects where id=" + iID);
            oSqlResultSet.first();
            return oSqlResultSet.getString(1);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return "NOIDFOUND";
        }
    }

    /**
     * Returns the deserialized DATA value, or the string "NODATA" on any failure, so callers must
     * check the type of what they get.
     */
    public Object getObject(int iID) {
        try {
            Statement oSqlStatement = DataAccessObject.getInstance().getConnection().createStatement();
            ResultSet oSqlResultSet = oSqlStatement.executeQuery("SELECT data from Objects where id=" + iID);
            oSqlResultSet.first();
            return oSqlResultSet.getObject(1);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return "NODATA";
        }
    }

    /**
     * Flattens one row into a map of strings, with VERSION and DATA read through getString.
     * Returns null when the row is missing or any read fails.
     */
    public Map<String, String> getSyncObject(int iID) {
        try {
            Statement oSqlStatement = DataAccessObject.getInstance().getConnection().createStatement();
            ResultSet oSqlResultSet = oSqlStatement.executeQuery("SELECT id,name,ts,version,sourceid,type,data,client from Objects where id='" + String.valueOf(iID) + "'");
            oSqlResultSet.first();
            Map<String, String> oSyncObject = new HashMap<String, String>();
            oSyncObject.put("id", String.valueOf(oSqlResultSet.getInt(1)));
            oSyncObject.put("name", oSqlResultSet.getString(2));
            oSyncObject.put("ts", oSqlResultSet.getString(3));
            oSyncObject.put("version", oSqlResultSet.getString(4));
            oSyncObject.put("sourceid", oSqlResultSet.getString(5));
            oSyncObject.put("type", String.valueOf(oSqlResultSet.getInt(6)));
            oSyncObject.put("data", oSqlResultSet.getString(7));
            oSyncObject.put("client", oSqlResultSet.getString(8));
            return oSyncObject;
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return null;
        }
    }

    /**
     * Looks up the object ID and source ID before deleting, since they are needed afterwards. The
     * promotion step considers only versions with the same source ID and runs in its own try, so
     * its failure is just printed. Example: versions 1, 2, 3 under ids 7, 9, 12; deleting id 12
     * makes the version 2 row take id 12.
     */
    public void deleteObject(int iID) {
        try {
            Statement oSqlStatement = DataAccessObject.getInstance().getConnection().createStatement();

            ResultSet oSqlResultSet = oSqlStatement.executeQuery("SELECT objectid, sourceid FROM Objects WHERE id=" + iID);
            // When no row has this id, reading it throws and the outer catch prints the error;
            // nothing is deleted.
            oSqlResultSet.first();
            String deletingObjectId = oSqlResultSet.getString(1);
            String deletingSourceId = oSqlResultSet.getString(2);
            oSqlStatement.execute("DELETE FROM Objects where id=" + iID);
            try {
                //Neueste verbleibende Version übernimmt die ID der gelöschten Zeile
                PreparedStatement oUpdateStatement = DataAccessObject.getInstance().getConnection().prepareStatement("UPDATE Objects SET id=" + iID + " "
                                      + "WHERE id=SELECT o.id FROM OBJECTS o "
                                      + "INNER JOIN (select objectid , max(version) as maxversion from Objects Where objectid=? AND sourceid=?) grouped "
                                      + "on o.objectid = grouped.objectid AND o.version = grouped.maxversion");
                oUpdateStatement.setString(1, deletingObjectId);
                oUpdateStatement.setString(2, deletingSourceId);
                oUpdateStatement.execute();
            } catch (Exception e) {
                System.out.println("Last/single version of choosen setting was deleted");
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Loads every option; if an option appears in more than one row, only one of its values
     * survives in the map.
     */
    public Map<String, String> getSettings() {
        try {
            Map<String, String> oSettings = new HashMap<String, String>();
            Statement oSqlStatement = DataAccessObject.getInstance().getConnection().createStatement();
            ResultSet oSqlResultSet = oSqlStatement.executeQuery("SELECT option,value from Settings");
            while (oSqlResultSet.next()) {
                oSettings.put(oSqlResultSet.getString(1), oSqlResultSet.getString(2));
            }
            return oSettings;
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return null;
        }
    }

    /**
     * Upsert: updates the existing option row when one is found, otherwise inserts a new one.
     */
    public void setSetting(String sOption, String sValue) {
        try {
            PreparedStatement oSqlStatement = DataAccessObject.getInstance().getConnection().prepareStatement("SELECT * from Settings where option=?");
            oSqlStatement.setString(1, sOption);
            ResultSet oSqlResultSet = oSqlStatement.executeQuery();
            if (oSqlResultSet.first()) {
                PreparedStatement oUpdateStatement = DataAccessObject.getInstance().getConnection().prepareStatement("UPDATE Settings set value=? where option = ?");
                oUpdateStatement.setString(1, sValue);
                oUpdateStatement.setString(2, sOption);
                oUpdateStatement.execute();
            } else {
                PreparedStatement oInsertStatement = DataAccessObject.getInstance().getConnection().prepareStatement("INSERT INTO Settings (option,value) VALUES (?,?)");
                oInsertStatement.setString(1, sOption);
                oInsertStatement.setString(2, sValue);
                oInsertStatement.execute();
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Null means either the option is absent or the query failed; the two cases cannot be told
     * apart.
     */
    public String getSetting(String sOption) {
        try {
            PreparedStatement oSqlStatement = DataAccessObject.getInstance().getConnection().prepareStatement("SELECT value from Settings where option=?");
            oSqlStatement.setString(1, sOption);
            ResultSet oSqlResultSet = oSqlStatement.executeQuery();
            if (oSqlResultSet.first()) return oSqlResultSet.getString(1);
            else return null;
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return null;
        }
    }

    /**
     * Maps message id to client. The LinkedHashMap keeps the ascending id order produced by the
     * query.
     */
    public Map<Integer, String> getMessages() {
        try {
            Map<Integer, String> oMessages = new LinkedHashMap<Integer, String>();
            Statement oSqlStatement = DataAccessObject.getInstance().getConnection().createStatement();
            ResultSet oSqlResultSet = oSqlStatement.executeQuery("SELECT id,client from Messages order by id asc");
            while (oSqlResultSet.next()) {
                oMessages.put(oSqlResultSet.getInt(1), oSqlResultSet.getString(2));
            }
            return oMessages;
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return null;
        }
    }

    /**
     * The UUID is the handle callers later pass to addAnswer, getMessage and getAnswer. The answer
     * starts as an empty string, which getAnswer reads as not yet answered. On failure the handle
     * is returned as an empty string.
     */
    public String createMessage(String sClient, String sMessage, int iMessageType) {
        String sUniqueID = UUID.randomUUID().toString();
        try {
            PreparedStatement oSqlStatement = DataAccessObject.getInstance().getConnection().prepareStatement("INSERT INTO Messages (Objectid, Client , Message, Msgtype, Answer) VALUES (?,?,? , " + iMessageType + ", '')");
            oSqlStatement.setString(1, sUniqueID);
            oSqlStatement.setString(2, sClient);
            oSqlStatement.setString(3, sMessage);
            oSqlStatement.execute();
        } catch (Exception e) {
            System.out.println(e.getMessage());
            sUniqueID = "";
        }
        return sUniqueID;
    }

    /**
     * Updates the answer only after confirming the message id exists; an unknown id is just
     * printed. Only SQLException is caught here.
     */
    public void addAnswer(int iID, String sAnswer) {
        try {
            Statement oSqlStatement = DataAccessObject.getInstance().getConnection().createStatement();
            ResultSet oSqlResultSet = oSqlStatement.executeQuery("SELECT * from Messages where id='" + iID + "'");
            if (oSqlResultSet.first()) {
                PreparedStatement oUpdateStatement = DataAccessObject.getInstance().getConnection().prepareStatement("UPDATE Messages set Answer=? where id = '" + iID + "'");
                oUpdateStatement.setString(1, sAnswer);
                oUpdateStatement.execute();
            } else {
                System.out.println("Message declared could be found");
            }
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }

    }

    /**
     * Same as the id variant but keyed by the UUID from createMessage; every row with that object
     * ID gets the answer.
     */
    public void addAnswer(String sObjectID, String sAnswer) {
        try {
            PreparedStatement oSqlStatement = DataAccessObject.getInstance().getConnection().prepareStatement("SELECT * from Messages where objectid=?");
            oSqlStatement.setString(1, sObjectID);
            ResultSet oSqlResultSet = oSqlStatement.executeQuery();
            if (oSqlResultSet.first()) {
                PreparedStatement oUpdateStatement = DataAccessObject.getInstance().getConnection().prepareStatement("UPDATE Messages set Answer=? where objectid = ?");
                oUpdateStatement.setString(1, sAnswer);
                oUpdateStatement.setString(2, sObjectID);
                oUpdateStatement.execute();
            } else {
                System.out.println("Message declared could be found");
            }
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }

    }

    /**
     * Returns all columns as strings, or null when no message has the id. On an exception the
     * Properties built so far are returned, which may be empty.
     */
    public Properties getMessage(int iID) {
        Properties oMessage = new Properties();
        try {
            Statement oSqlStatement = DataAccessObject.getInstance().getConnection().createStatement();
            ResultSet oSqlResultSet = oSqlStatement.executeQuery("SELECT id,objectid,client,message,msgtype,answer from Messages where id=" + iID);
            if (oSqlResultSet.first()) {
                oMessage.put("id", oSqlResultSet.getString(1));
                oMessage.put("objectid", oSqlResultSet.getString(2));
                oMessage.put("client", oSqlResultSet.getString(3));
                oMessage.put("message", oSqlResultSet.getString(4));
                oMessage.put("msgtype", oSqlResultSet.getString(5));
                oMessage.put("answer", oSqlResultSet.getString(6));
            } else {
                return null;
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return oMessage;
    }

    /**
     * Lookup by the UUID from createMessage; only the first matching row is read, and null is
     * returned when none exists.
     */
    public Properties getMessage(String sObjectID) {
        Properties oMessage = new Properties();
        try {
            PreparedStatement oSqlStatement = DataAccessObject.getInstance().getConnection().prepareStatement("SELECT id,objectid,client,message,msgtype,answer from Messages where objectid=?");
            oSqlStatement.setString(1, sObjectID);
            ResultSet oSqlResultSet = oSqlStatement.executeQuery();
            if (oSqlResultSet.first()) {
                oMessage.put("id", oSqlResultSet.getString(1));
                oMessage.put("objectid", oSqlResultSet.getString(2));
                oMessage.put("client", oSqlResultSet.getString(3));
                oMessage.put("message", oSqlResultSet.getString(4));
                oMessage.put("msgtype", oSqlResultSet.getString(5));
                oMessage.put("answer", oSqlResultSet.getString(6));
            } else {
                return null;
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return oMessage;
    }

    /**
     * Returns null until a non-empty answer is stored, so a caller can poll with the UUID from
     * createMessage until a value appears.
     */
    public String getAnswer(String sObjectID) {
        try {
            PreparedStatement oSqlStatement = DataAccessObject.getInstance().getConnection().prepareStatement("SELECT answer from Messages where objectid=?");
            oSqlStatement.setString(1, sObjectID);
            ResultSet oSqlResultSet = oSqlStatement.executeQuery();
            // An empty answer, as written by createMessage, gives null; a SQL NULL answer makes
            // length() throw, which the catch also turns into null.
            if (oSqlResultSet.first() && oSqlResultSet.getString(1).length() > 0) {
                return oSqlResultSet.getString(1);
            } else {
                return null;
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return null;
    }

    /**
     * Null until getInstance(args) has reached the user DAO setup.
     */
    public UserDao getUserDao() {
        return userDao;
    }
}

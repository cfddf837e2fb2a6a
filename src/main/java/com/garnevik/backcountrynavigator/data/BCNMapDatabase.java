package com.garnevik.backcountrynavigator.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.tile.CoordinateBoundingBox;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One trip: a SQLite file SD_CARD_PATH()/<trip name>.bcn holding its waypoints, tracks (paths,
 * their points and optimized segments) and statistics. Instances are cached per file path, so each
 * file is opened once per process.
 */
public class BCNMapDatabase {
    private static final String LOG_TAG = BCNMapDatabase.class.getSimpleName();
    static final String EXTENSION = ".bcn";

    static final String[] SCHEMA = {
            "CREATE TABLE IF NOT EXISTS WayPoints(PointID INTEGER PRIMARY KEY AUTOINCREMENT,Name TEXT,Description TEXT,"
                    + "Comment TEXT,Longitude REAL,Latitude REAL,Elevation REAL,ttime INTEGER,fixtype TEXT,SymbolName TEXT,"
                    + "WayPointType TEXT,LinkUrl TEXT,LinkName TEXT,HasGeocache INTEGER,PictureFile TEXT,LongDescription TEXT,"
                    + "DescriptionFormat TEXT,EncodedHint TEXT)",
            "CREATE TABLE IF NOT EXISTS WayPointMedia(_id INTEGER PRIMARY KEY AUTOINCREMENT,PointID INTEGER,"
                    + "media_type INTEGER,media_path TEXT)",
            // active 1 is drawn on the map, 0 is hidden
            "CREATE TABLE IF NOT EXISTS Paths(PathID INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,desc TEXT,cmt TEXT,"
                    + "ptype TEXT,link TEXT,linktext TEXT,linktype TEXT,color INTEGER,active INTEGER DEFAULT 1,PathType TEXT,"
                    + "Points TEXT)",
            // Track order is TrackPointID order
            "CREATE TABLE IF NOT EXISTS TrackPoints(TrackPointID INTEGER PRIMARY KEY AUTOINCREMENT,PathID INTEGER,"
                    + "PredecessorID INTEGER,lon REAL,lat REAL,ele REAL,ttime INTEGER,fixtype TEXT,WayPointID INTEGER)",
            // Written by TrackOptimizer: bounds in degrees * TrackOptimizer.M, Buffer holds float lon,lat pairs
            "CREATE TABLE IF NOT EXISTS PSG(SegmentId INTEGER PRIMARY KEY AUTOINCREMENT,PathID INTEGER,Count INTEGER,"
                    + "MinLevel INTEGER,MaxLevel INTEGER,MinLon INTEGER,MaxLon INTEGER,MinLat INTEGER,MaxLat INTEGER,Buffer BLOB)",
            // Older segment table read by DatabaseRenderTask.plotAllTracks, bounds in degrees
            "CREATE TABLE IF NOT EXISTS PathSegments(SegmentId INTEGER PRIMARY KEY AUTOINCREMENT,PathID INTEGER,"
                    + "MinLevel INTEGER,MaxLevel INTEGER,MinLon REAL,MaxLon REAL,MinLat REAL,MaxLat REAL,Buffer BLOB)",
            // Stat is the JSON text of one track's statistics; TrackRecorder reads it as column 1
            "CREATE TABLE IF NOT EXISTS StatCollector(TrackID INTEGER PRIMARY KEY,Stat TEXT)",
            "CREATE TABLE IF NOT EXISTS NavStats(_id INTEGER PRIMARY KEY AUTOINCREMENT,Lat REAL,Lon REAL,Ele REAL,"
                    + "Heading REAL,Accuracy REAL,Speed REAL,TotalDistance REAL,MovingTime INTEGER,AvgMovingSpeed REAL,"
                    + "EleGain REAL,MaxSpeed REAL,MinEle REAL,MaxEle REAL,MinGrade REAL,MaxGrade REAL,StartTime INTEGER,"
                    + "StopTime INTEGER)"
    };

    static ConcurrentHashMap<String, BCNMapDatabase> alreadyOpened = new ConcurrentHashMap<>();

    public SQLiteDatabase db;
    private final String fileName;

    private BCNMapDatabase(String path) throws SQLiteException {
        fileName = path;
        db = SQLiteDatabase.openOrCreateDatabase(path, null);
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
    }

    /**
     * The folder of the trip files
     */
    public static String SD_CARD_PATH() {
        return BCNSettings.FileBase.get() + "/data";
    }

    /**
     * The folder exports are written to
     */
    public static String SD_CARD_PATH_OUT() {
        return BCNSettings.FileBase.get() + "/out";
    }

    /**
     * A trip name ("Lake loop") gives SD_CARD_PATH()/Lake loop.bcn; a path (with '/') is taken
     * as it is.
     */
    private static File tripFile(String trip) {
        if (trip.contains("/"))
            return new File(trip);
        return new File(SD_CARD_PATH(), trip + EXTENSION);
    }

    /**
     * The trip name of a name or a path: "/x/data/Lake loop.bcn" gives "Lake loop".
     */
    private static String tripName(String trip) {
        String name = new File(trip).getName();
        return name.endsWith(EXTENSION) ? name.substring(0, name.length() - EXTENSION.length()) : name;
    }

    /**
     * Returns the cached instance of the file while the file is still there, else opens it,
     * creating the file and its tables if needed. Returns null if it can't be opened.
     */
    private static synchronized BCNMapDatabase open(File file) {
        String path = file.getPath();
        BCNMapDatabase bdb = alreadyOpened.get(path);
        if (bdb != null && file.exists())
            return bdb;
        if (bdb != null)
            bdb.db.close();
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.exists())
                dir.mkdirs();
            bdb = new BCNMapDatabase(path);
            alreadyOpened.put(path, bdb);
            return bdb;
        } catch (Exception e) {
            Log.e(LOG_TAG, "error : " + e.getMessage() + " name=" + path);
            FirebaseCrashlytics.getInstance().log("Database Path:" + path);
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    /**
     * Opens the trip of this name (or trip file path), creating it if it does not exist yet
     */
    public static BCNMapDatabase openTrip(String trip) {
        return open(tripFile(trip));
    }

    public static BCNMapDatabase newOrExistingTrip(String trip) {
        return openTrip(trip);
    }

    /**
     * Creates the trip; returns null when a trip of that name already exists.
     */
    public static BCNMapDatabase newTrip(String trip) {
        File file = tripFile(trip);
        if (file.exists())
            return null;
        return open(file);
    }

    /**
     * Opens the trip file at this path (or of this trip name); returns null when there is no such
     * file.
     */
    public static BCNMapDatabase openExisting(String path) {
        File file = tripFile(path);
        if (!file.exists()) {
            Log.w(LOG_TAG, "No trip file " + path);
            return null;
        }
        return open(file);
    }

    /**
     * @return the names of all trips in SD_CARD_PATH(), sorted; empty when there are none.
     */
    public static String[] findExisting() {
        ArrayList<String> names = new ArrayList<>();
        File[] files = new File(SD_CARD_PATH()).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().endsWith(EXTENSION))
                    names.add(tripName(f.getName()));
            }
        }
        String[] result = names.toArray(new String[0]);
        Arrays.sort(result);
        return result;
    }

    /**
     * @param trip the current trip, as a name or a path
     * @return the names of all other trips
     */
    public static String[] findOtherExistingTrip(String trip) {
        String current = tripName(trip);
        ArrayList<String> names = new ArrayList<>();
        for (String name : findExisting()) {
            if (!name.equals(current))
                names.add(name);
        }
        return names.toArray(new String[0]);
    }

    public SQLiteDatabase getDb() {
        return db;
    }

    /**
     * @return the trip name, as openTrip takes it
     */
    public String getName() {
        return tripName(fileName);
    }

    /**
     * @return the path of the trip file, as openExisting takes it
     */
    public String getFileName() {
        return fileName;
    }

    // ---- Waypoints

    /**
     * Columns 0 PointID, 1 Longitude, 2 Latitude, 3 Name, 4 Description, 5 SymbolName of the
     * waypoints inside the box (edges included), nearest to position first.
     */
    public Cursor getNearbyWayPoints(Position position, CoordinateBoundingBox box) {
        String lon = String.valueOf(position.lon);
        String lat = String.valueOf(position.lat);
        return db.rawQuery("SELECT PointID,Longitude,Latitude,Name,Description,SymbolName FROM WayPoints"
                        + " WHERE Longitude BETWEEN ? AND ? AND Latitude BETWEEN ? AND ?"
                        + " ORDER BY (Longitude-?)*(Longitude-?)+(Latitude-?)*(Latitude-?)",
                new String[]{String.valueOf(box.minlon), String.valueOf(box.maxlon),
                        String.valueOf(box.minlat), String.valueOf(box.maxlat), lon, lon, lat, lat});
    }

    /**
     * A new waypoint with the default symbol, the current time and a name made by the waypoint
     * name setting: "number", "letter" (0 is A) or a time pattern such as "HH:mm".
     *
     * @return the new PointID, -1 if the insert failed
     */
    public long newWayPoint(double lon, double lat) {
        return db.insert("WayPoints", null, newWayPointValues(lon, lat));
    }

    public long newWayPoint(double lon, double lat, double ele) {
        ContentValues values = newWayPointValues(lon, lat);
        values.put("Elevation", ele);
        return db.insert("WayPoints", null, values);
    }

    private static ContentValues newWayPointValues(double lon, double lat) {
        String format = BCNSettings.waypointDefaultNameFormat.get();
        String name;
        if (format.equals("number")) {
            name = String.valueOf(BCNSettings.waypointSequenceNumber.get());
        } else if (format.equals("letter")) {
            // 0 A, 25 Z, 26 AA
            name = "";
            for (int n = BCNSettings.waypointSequenceLetter.get() + 1; n > 0; n = (n - 1) / 26)
                name = (char) ('A' + (n - 1) % 26) + name;
        } else {
            name = new SimpleDateFormat(format).format(new Date());
        }
        ContentValues values = new ContentValues();
        values.put("Name", name);
        values.put("Longitude", lon);
        values.put("Latitude", lat);
        values.put("SymbolName", BCNSettings.DefaultSymbol.get());
        values.put("ttime", System.currentTimeMillis());
        return values;
    }

    /**
     * @param values WayPoints columns
     * @return the new PointID, 0 if the insert failed
     */
    public long insertWayPoint(ContentValues values) {
        return Math.max(0, db.insert("WayPoints", null, values));
    }

    public Cursor getWayPoint(long id) {
        return db.rawQuery("SELECT * FROM WayPoints WHERE PointID=?", new String[]{String.valueOf(id)});
    }

    /**
     * Deletes the waypoint with its media rows
     */
    public void deleteWayPoint(long id) {
        String[] args = {String.valueOf(id)};
        db.delete("WayPointMedia", "PointID=?", args);
        db.delete("WayPoints", "PointID=?", args);
    }

    public void setWayPointSymbol(long id, String symbol) {
        ContentValues values = new ContentValues();
        values.put("SymbolName", symbol);
        db.update("WayPoints", values, "PointID=?", new String[]{String.valueOf(id)});
    }

    public Cursor findAllWayPoints() {
        return db.rawQuery("SELECT * FROM WayPoints ORDER BY PointID", null);
    }

    /**
     * @return the waypoint's PictureFile, null when it has none
     */
    public String queryPicturePath(long id) {
        String path = null;
        Cursor cursor = db.rawQuery("SELECT PictureFile FROM WayPoints WHERE PointID=?", new String[]{String.valueOf(id)});
        if (cursor.moveToFirst())
            path = cursor.getString(0);
        cursor.close();
        return path;
    }

    /**
     * @return the waypoint's media rows of this type (media_path), oldest first
     */
    public Cursor getWaypointMedia(long id, int type) {
        return db.rawQuery("SELECT * FROM WayPointMedia WHERE PointID=? AND media_type=? ORDER BY _id",
                new String[]{String.valueOf(id), String.valueOf(type)});
    }

    public long saveWaypointMedia(long id, int type, String path) {
        ContentValues values = new ContentValues();
        values.put("PointID", id);
        values.put("media_type", type);
        values.put("media_path", path);
        return db.insert("WayPointMedia", null, values);
    }

    /**
     * @return true when a media row was deleted
     */
    public boolean deleteMedia(long id, int type) {
        return db.delete("WayPointMedia", "PointID=? AND media_type=?",
                new String[]{String.valueOf(id), String.valueOf(type)}) > 0;
    }

    // ---- Tracks

    /**
     * Columns _pathID, _name, _desc of the tracks with a point inside the box (edges included),
     * the one with the point nearest to position first.
     */
    public Cursor getNearbyTracks(Position position, CoordinateBoundingBox box) {
        String lon = String.valueOf(position.lon);
        String lat = String.valueOf(position.lat);
        return db.rawQuery("SELECT Paths.PathID AS _pathID,Paths.name AS _name,Paths.desc AS _desc"
                        + " FROM Paths INNER JOIN TrackPoints ON Paths.PathID = TrackPoints.PathID"
                        + " WHERE lon BETWEEN ? AND ? AND lat BETWEEN ? AND ? GROUP BY Paths.PathID"
                        + " ORDER BY MIN((lon-?)*(lon-?)+(lat-?)*(lat-?))",
                new String[]{String.valueOf(box.minlon), String.valueOf(box.maxlon),
                        String.valueOf(box.minlat), String.valueOf(box.maxlat), lon, lon, lat, lat});
    }

    /**
     * Columns _tpID, lon, lat of the path's points inside the box (edges included), in track order
     */
    public Cursor getNearbyTrackPoints(long pathId, CoordinateBoundingBox box) {
        return db.rawQuery("SELECT TrackPointID AS _tpID,lon,lat FROM TrackPoints WHERE PathID=?"
                        + " AND lon BETWEEN ? AND ? AND lat BETWEEN ? AND ? ORDER BY TrackPointID",
                new String[]{String.valueOf(pathId), String.valueOf(box.minlon), String.valueOf(box.maxlon),
                        String.valueOf(box.minlat), String.valueOf(box.maxlat)});
    }

    /**
     * @return all TrackPoints columns of the path, in track order
     */
    public Cursor getTrackPoints(long pathId) {
        return db.rawQuery("SELECT * FROM TrackPoints WHERE PathID=? ORDER BY TrackPointID",
                new String[]{String.valueOf(pathId)});
    }

    /**
     * The path's points from the given point on (that point included, so a split track shares it),
     * in track order
     */
    public Cursor getTrackPointAfterTrackPointID(long pathId, long trackPointId) {
        return db.rawQuery("SELECT * FROM TrackPoints WHERE PathID=? AND TrackPointID>=? ORDER BY TrackPointID",
                new String[]{String.valueOf(pathId), String.valueOf(trackPointId)});
    }

    /**
     * @param placeholders "?,?,..." one per id
     * @return the number of points deleted
     */
    public int deletetTrackPoint(String placeholders, String[] ids) {
        return db.delete("TrackPoints", "TrackPointID IN (" + placeholders + ")", ids);
    }

    public Cursor getPath(long pathId) {
        return db.rawQuery("SELECT * FROM Paths WHERE PathID=?", new String[]{String.valueOf(pathId)});
    }

    /**
     * All Paths columns, with PathID also as _id for the list adapters
     */
    public Cursor findAllPaths() {
        return db.rawQuery("SELECT PathID AS _id,* FROM Paths ORDER BY PathID", null);
    }

    public Cursor findAllPathIds() {
        return db.rawQuery("SELECT PathID FROM Paths ORDER BY PathID", null);
    }

    /**
     * Deletes the path with its points, segments and statistics
     */
    public void deletePath(long pathId) {
        String[] args = {String.valueOf(pathId)};
        db.beginTransaction();
        try {
            db.delete("TrackPoints", "PathID=?", args);
            db.delete("PSG", "PathID=?", args);
            db.delete("PathSegments", "PathID=?", args);
            db.delete("StatCollector", "TrackID=?", args);
            db.delete("Paths", "PathID=?", args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * @return the path's color, the default track color when it has none
     */
    public int getPathColor(long pathId) {
        int color = BCNSettings.DefaultTrackColor.get();
        Cursor cursor = db.rawQuery("SELECT color FROM Paths WHERE PathID=?", new String[]{String.valueOf(pathId)});
        if (cursor.moveToFirst() && !cursor.isNull(0))
            color = cursor.getInt(0);
        cursor.close();
        return color;
    }

    public void setPathColor(long pathId, int color) {
        ContentValues values = new ContentValues();
        values.put("color", color);
        db.update("Paths", values, "PathID=?", new String[]{String.valueOf(pathId)});
    }

    /**
     * @return the number of paths changed
     */
    public int updateTrackActive(int pathId, int active) {
        ContentValues values = new ContentValues();
        values.put("active", active);
        return db.update("Paths", values, "PathID=?", new String[]{String.valueOf(pathId)});
    }

    public Cursor getPSG(long pathId) {
        return db.rawQuery("SELECT * FROM PSG WHERE PathID=? ORDER BY SegmentId", new String[]{String.valueOf(pathId)});
    }

    /**
     * @return true when segments were deleted
     */
    public boolean deletePSGByPathID(long pathId) {
        return db.delete("PSG", "PathID=?", new String[]{String.valueOf(pathId)}) > 0;
    }

    // ---- Statistics

    /**
     * @return the statistics JSON stored for the track, null when there is none
     */
    public String getTrackStatistics(long trackId) {
        String stat = null;
        Cursor cursor = db.rawQuery("SELECT Stat FROM StatCollector WHERE TrackID=?", new String[]{String.valueOf(trackId)});
        if (cursor.moveToFirst())
            stat = cursor.getString(0);
        cursor.close();
        return stat;
    }

    public long insertToStatics(long trackId, String stat) {
        ContentValues values = new ContentValues();
        values.put("TrackID", trackId);
        values.put("Stat", stat);
        return db.insert("StatCollector", null, values);
    }

    public int deleteStatistics(long trackId) {
        return db.delete("StatCollector", "TrackID=?", new String[]{String.valueOf(trackId)});
    }

    /**
     * Logs one navigation fix with the trip statistics so far (NavigatorPlus)
     */
    public long insertStats(ContentValues values) {
        return db.insert("NavStats", null, values);
    }
}

/*
 * Keeps a per-file SQLite record of downloaded map packages: one row per key with a display name
 * and a latitude/longitude. It shares one open handle per resolved path through a static cache.
 * getInstance resolves the path, opens or creates the database and makes sure the table exists
 * before caching it. Writes go through insertMP, which asks hasKey first and then either inserts a
 * row or updates only the coordinates of the existing one. Every public method catches its own
 * exceptions and logs them, then returns its default result (null, empty, zero or false) instead
 * of throwing.
 */
package com.garnevik.backcountrynavigator.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class MapPackageTrackerDatabase {
    private static final String TBL_NAME = "tbl_mptracker";
    private static final String LOG_TAG = MapPackageTrackerDatabase.class.getSimpleName();
    /**
     * Cache of opened instances keyed by the resolved path, not by the path the caller passed.
     * Entries are added only after table creation succeeds, and this class never removes them.
     */
    static ConcurrentHashMap<String, MapPackageTrackerDatabase> alreadyOpened = new ConcurrentHashMap<>();
    private  SQLiteDatabase sqlDbase;

    /**
     * getInstance of a Database using the filepath provide
     *
     * @param filepath - path of the tracker database file
     * @return the opened database, or null if it could not be opened
     */
    public static MapPackageTrackerDatabase getInstance(String filepath) {
        // Path resolution: if the given file is missing, try tracker.sqlite in the same folder,
        // then any .sqlite file there. For example, a missing /maps/area.sqlite becomes
        // /maps/tracker.sqlite; if that is also missing and the folder holds only region.sqlite,
        // the path becomes /maps/region.sqlite. If nothing matches, the tracker.sqlite path is
        // kept, and opening it below creates a new empty database.
        File dbFile = new File(filepath);
        if (!dbFile.exists()) {
            // fall back to tracker.sqlite in the same folder
            filepath = filepath.substring(0, filepath.lastIndexOf("/") + 1) + "tracker.sqlite";
            dbFile = new File(filepath);
            if (!dbFile.exists()) {
                String trackerFileName = scanTrackerNameOnFolder(filepath.substring(0, filepath.lastIndexOf("/") + 1));
                if (trackerFileName != null)
                    filepath = filepath.subSequence(0, filepath.lastIndexOf("/") + 1) + trackerFileName;
            }

        }

        // The cache lookup comes after resolution, so a fallback path shares its instance with
        // callers who asked for it directly. Every call still repeats the file-existence checks.
        if (MapPackageTrackerDatabase.alreadyOpened.containsKey(filepath)) {
            return MapPackageTrackerDatabase.alreadyOpened.get(filepath);
        }

        MapPackageTrackerDatabase database = null;

        try {
            // If opening throws, database stays null, so the finally block skips endTransaction
            // and null is returned.
            database = new MapPackageTrackerDatabase(filepath);
            database.sqlDbase.beginTransaction();

            // The table is created only if absent, inside a transaction that commits when
            // endTransaction runs after setTransactionSuccessful. If creation throws, the
            // transaction rolls back and the instance is returned without being cached.
            database.sqlDbase.execSQL("CREATE TABLE IF NOT EXISTS " + TBL_NAME + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,mkey TEXT,mdname TEXT,lat FLOAT,lon FLOAT)");

            database.sqlDbase.setTransactionSuccessful();
            alreadyOpened.put(filepath, database);
        } catch (SQLiteException sqlEx) {
            FirebaseCrashlytics.getInstance().log("Database Path:" + filepath);
            FirebaseCrashlytics.getInstance().recordException(sqlEx);

            Log.e(LOG_TAG, "error : " + sqlEx.getMessage() + " name=" + filepath);
        } catch (Exception e) {
            Log.e(LOG_TAG, "error : " + e.getMessage() + " name=" + filepath);
            FirebaseCrashlytics.getInstance().log("Database Path:" + filepath);
            FirebaseCrashlytics.getInstance().recordException(e);

        } finally {
            if (database != null)
                database.sqlDbase.endTransaction();
        }
        return database;
    }

    /**
     * Returns the name of a regular .sqlite file in the folder, or null if there is none or the
     * folder is missing. With several matches, the last one in listFiles order wins, and that
     * order is not specified.
     */
    private static String scanTrackerNameOnFolder(String mapPath) {
        File backcountryFolder = new File(mapPath);
        String trackerMDname = null;
        if (backcountryFolder.exists()) {
            for (File f : backcountryFolder.listFiles()) {
                if (f.isFile() && f.getName().endsWith(".sqlite"))
                    trackerMDname = f.getName();
            }
        }
        return trackerMDname;
    }

    /**
     * Opens the file directly and creates it if absent; failures reach getInstance as
     * SQLiteException.
     */
    private MapPackageTrackerDatabase(String name) throws SQLiteException {

        sqlDbase = SQLiteDatabase.openOrCreateDatabase(name, null);
    }

    /**
     * Insert properties of map package downloaded
     *
     * @param key,      shortname
     * @param mapLabel, displayname
     * @param lat,      latitude
     * @param lon,      longitude
     * @return id inserted row
     */
    public long insertMP(String key, String mapLabel, float lat, float lon) {
        ContentValues val = new ContentValues();
        val.put("mkey", key);
        val.put("mdname", mapLabel);
        val.put("lat", lat);
        val.put("lon", lon);

        long success = 0;
        try {
            // Through this method each key keeps one row. An existing key (a non-zero _id from
            // hasKey) gets only its lat/lon updated and keeps its old display name. The return
            // value differs by path: a new row yields its row id, or -1 from insert on failure,
            // while an update yields the count of changed rows.
            long existId = hasKey(key);
            if (existId == 0)
                success = sqlDbase.insert(TBL_NAME, null, val);
            else {
                success = updateMP(existId, lat, lon);//update
            }
        } catch (Exception e) {
            Log.e("MapPackageTrackerDB", "error : " + e.getMessage());
        }
        return success;
    }

    private int updateMP(long id, float lat, float lon) {
        ContentValues val = new ContentValues();
        val.put("lat", lat);
        val.put("lon", lon);

        String where = "_id=" + id;

        int result = 0;
        try {
            // Returns the number of rows changed, or 0 if the update threw.
            result = sqlDbase.update(TBL_NAME, val, where, null);
        } catch (Exception e) {
            Log.e(MapPackageTrackerDatabase.class.getSimpleName(), "error : " + e.getMessage());
        }
        return result;
    }

    /**
     * Obtain an Object of MapLabel & id
     *
     * @return HashMap < label,id >
     */
    public HashMap<String, Integer> getAllLabel() {
        // Maps display name to row id. Rows come back in no set order, and when two rows share a
        // display name, the row read last sets the id.
        HashMap<String, Integer> listLabel = new HashMap<String, Integer>();
        String sql = "SELECT _id, mdname FROM " + TBL_NAME;
        Cursor cursor = null;
        try {
            cursor = this.sqlDbase.rawQuery(sql, null);
            if (cursor.getCount() > 0) {
                int mdnameIndex = cursor.getColumnIndexOrThrow("mdname");
                int id = cursor.getColumnIndexOrThrow("_id");
                while (cursor.moveToNext()) {
                    listLabel.put(cursor.getString(mdnameIndex), cursor.getInt(id));
                }
            }
        } catch (Exception e) {
            Log.e(MapPackageTrackerDatabase.class.getSimpleName(), " error : " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return listLabel;
    }

    /**
     * Obtain an Object of MapLabel
     *
     * @return list of display names, newest first
     */
    public ArrayList<String> getAllDisplayName() {
        ArrayList<String> displayNameList = new ArrayList<>();
        // Newest first, because AUTOINCREMENT ids only grow; updated rows keep their original
        // position since update does not change _id.
        final String sql = "SELECT mdname FROM " + TBL_NAME + " ORDER BY _id DESC";
        Cursor cursor = null;
        try {
            cursor = this.sqlDbase.rawQuery(sql, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    displayNameList.add(cursor.getString(0));
                }
            }
        } catch (Exception e) {
            Log.e(MapPackageTrackerDatabase.class.getSimpleName(), " error : " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return displayNameList;
    }

    /**
     * @return list of short names (keys), newest first
     */
    public ArrayList<String> getAllShortName() {
        ArrayList<String> keyList = new ArrayList<String>();
        // Uses the same ordering as getAllDisplayName, so if nothing changes between the two
        // calls, the lists line up index by index.
        String sql = "SELECT mkey FROM " + TBL_NAME + " ORDER BY _id DESC";
        Cursor cursor = null;
        try {
            cursor = this.sqlDbase.rawQuery(sql, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    keyList.add(cursor.getString(0));
                }
            }
        } catch (Exception e) {
            Log.e(MapPackageTrackerDatabase.class.getSimpleName(), " error : " + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return keyList;
    }

    /**
     * Get specific detail of map source by its key
     *
     * @param key
     * @return String[] = [_id, key, mdname, lat, lon]
     */
    public String[] getSpecificRow(String key) {
        // Exact key match, and only the first row of the result is read; with no match every
        // element stays null. _id, lat and lon are read with getString, so they come back as
        // SQLite's text form of the stored numbers.
        String sql = "SELECT * FROM " + TBL_NAME + " WHERE mkey = ?";
        String[] result = new String[5];
        Cursor cursor = null;

        try {
            cursor = this.sqlDbase.rawQuery(sql, new String[]{String.valueOf(key)});
            if (cursor.getCount() > 0) {
                cursor.moveToNext();

                result[0] = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                result[1] = cursor.getString(cursor.getColumnIndexOrThrow("mkey"));
                result[2] = cursor.getString(cursor.getColumnIndexOrThrow("mdname"));
                result[3] = cursor.getString(cursor.getColumnIndexOrThrow("lat"));
                result[4] = cursor.getString(cursor.getColumnIndexOrThrow("lon"));
            }
        } catch (Exception e) {
            Log.e(MapPackageTrackerDatabase.class.getSimpleName(), "error : " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Delete row in mapsource table
     *
     * @param id
     * @return true when the deletion is successful
     */
    public boolean deleteMapSource(String id) {
        boolean success = false;
        try {
            // The id is bound as a parameter and must be the _id value as a string, such as the
            // first element from getSpecificRow. Success means exactly one row was removed; a
            // missing id deletes 0 rows and gives false.
            int delcount = sqlDbase.delete(TBL_NAME, "_id=?", new String[]{id});
            if (delcount == 1) {// success == 1 row deleted
                success = true;
            }
        } catch (Exception e) {
            Log.e(MapPackageTrackerDatabase.class.getSimpleName(), " error : " + e.getMessage());
        }
        return success;
    }

    /**
     * get id by Map Source key
     *
     * @param key
     * @return id of the first matching row, 0 if none was found
     */
    public long getMapSourceByKey(String key) {
        // Unlike hasKey, this is a substring match: key "nor" matches both "norway" and
        // "east_nor". With several matches the first row returned is used, and without ORDER BY
        // that row is not fixed. LIKE also ignores ASCII case and treats % or _ inside key as
        // wildcards.
        String sql = "SELECT _id FROM " + TBL_NAME + " WHERE mkey LIKE ?";
        Cursor cursor = null;
        long result = 0;
        try {
            cursor = this.sqlDbase.rawQuery(sql, new String[]{"%" + key + "%"});
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                result = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.e(MapPackageTrackerDatabase.class.getSimpleName(), "error : " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Check whether provide key exist or not
     *
     * @param key
     * @return id of the row with this key, 0 if it does not exist
     */
    public long hasKey(String key) {
        // Exact, case-sensitive match that insertMP uses to choose between insert and update. 0
        // means absent, because AUTOINCREMENT ids start at 1. The id is read with getInt and
        // widened to long.
        String sql = "SELECT _id FROM " + TBL_NAME + " WHERE mkey = ?";
        Cursor cursor = null;
        long result = 0;
        try {
            cursor = this.sqlDbase.rawQuery(sql, new String[]{String.valueOf(key)});
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                result = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.e(MapPackageTrackerDatabase.class.getSimpleName(), "error : " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    /***
     * Prepare an Array of hashmap - shortname, displayname, lat, lon
     */
    public ArrayList<HashMap<String, String>> getAllData() {
        // Each map holds mkey, mdname, lat and lon as strings. _id is left out, so a caller that
        // wants to delete a row must look up the id by key first.
        String sql = "SELECT * FROM " + TBL_NAME;
        ArrayList<HashMap<String, String>> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = this.sqlDbase.rawQuery(sql, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    HashMap<String,String> msPropsHM = new HashMap<>();
                    msPropsHM.put("mkey", cursor.getString(cursor.getColumnIndexOrThrow("mkey")));
                    msPropsHM.put("mdname", cursor.getString(cursor.getColumnIndexOrThrow("mdname")));
                    msPropsHM.put("lat",cursor.getString(cursor.getColumnIndexOrThrow("lat")));
                    msPropsHM.put("lon",cursor.getString(cursor.getColumnIndexOrThrow("lon")));
                    result.add(msPropsHM);
                }
            }
        } catch (Exception e) {
            Log.e(MapPackageTrackerDatabase.class.getSimpleName(), "error : " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }
}

/*
 * Keeps the app-wide list of trail map overlays and a static cache of open SQLite handles keyed by
 * file path. readFromPreferences first registers any folders dropped into the sideloader
 * directory, then rebuilds the records from the "trailmaps" preferences. Each id in the
 * "|"-separated "list" key names a folder; its data.tmd becomes the main record, and each other
 * .tmd file in that folder becomes an extra record. getOpenTrailMaps and the cursor helpers open
 * databases through openExisting, so each path is opened once and the handle is shared.
 * refreshDatabase closes and reopens the cached handles under a folder after its files change.
 */
package com.garnevik.backcountrynavigator.trailmaps;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class TrailMapFactory {

    static TrailMapFactory _instance;
    ArrayList<TrailMapRecord> records = new ArrayList<TrailMapRecord>();

    /**
     * Static, so every caller shares the same handles for as long as the process lives.
     */
    static ConcurrentHashMap<String, SQLiteDatabase> alreadyOpened = new ConcurrentHashMap<>();

    public static synchronized TrailMapFactory getInstance() {
        if (_instance == null) _instance = new TrailMapFactory();
        return _instance;
    }

    /**
     * Returns the databases of visible records only. A path that fails to open gives null and is
     * left out, so the result can be shorter than the number of visible records.
     */
    public synchronized List<SQLiteDatabase> getOpenTrailMaps() {
        ArrayList<SQLiteDatabase> v = new ArrayList<SQLiteDatabase>();
        for (TrailMapRecord r : records) {
            if (r.visible == true) {
                SQLiteDatabase d = openExisting(r.filename);
                if (d != null) v.add(d);
            }
        }
        return v;
    }
    public synchronized ArrayList<TrailMapRecord> getAllTrailMaps()
    {
        // Returns the live list, not a copy; readFromPreferences clears and refills this same
        // object.
        return records;
    }
    public synchronized int getNumberOfTrailMaps()
    {
        return records.size();
    }


    public synchronized List<String> getOpenTrailMapNames() {
        ArrayList<String> v = new ArrayList<String>();
        for (TrailMapRecord r : records) {
            if (r.visible == true) {

                v.add(r.title);

            }
        }
        return v;
    }


    public void readFromPreferences(final Context context) {
        FilenameFilter filter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                // Excludes the main data.tmd, which the loop adds separately, so that file is not
                // listed twice.
                if (name.toLowerCase().contains("data.tmd")) return false;
                if (name.toLowerCase().endsWith(".tmd"))
                    return true;
                else return false;
            }

        };

        // Sideloading runs first so that new folders are already in "list" when it is read below.
        sideloadtrailmaps(context);
        records.clear();


        SharedPreferences prefs = context.getSharedPreferences("trailmaps", Context.MODE_PRIVATE);
        String s = prefs.getString("list", null);
        records.clear();
        // With no "list" key, the records stay empty.
        if (s == null) return;
        String[] names = s.split("\\|");
        boolean vs;
        String t;
        String f;
        for (String se : names) {
            f = prefs.getString(se + ":file", null);
            vs = prefs.getBoolean(se + ":visible", true);
            t = prefs.getString(se + ":title", se);
            if (f != null) {
                TrailMapRecord r = new TrailMapRecord();
                r.id = se;
                // Starts as the data.png path. Below, data.png is renamed to data.tmd when only
                // the png exists. If the rename fails, the record keeps the png path. If neither
                // file exists, no main record is added, but the folder's other .tmd files are
                // still listed.
                r.filename = f + "/data.png";
                File x = new File(f + "/data.png");
                File y = new File(f + "/data.tmd");

                r.visible = vs;
                r.title = t;
                if (x.exists()&& !y.exists()) {
                    if (x.renameTo(y))
                        r.filename = y.getPath();

                    records.add(r);
                } else if (y.exists()) {
                    r.filename = y.getPath();
                    records.add(r);
                }
                File fi = new File(f);

                File[] files = fi.listFiles(filter);
                // listFiles returns null when the folder is missing or can't be read, and that
                // folder's extra files are then skipped.
                if (files == null) continue;
                for (File file : files) {
                    if (file.exists()) {
                        TrailMapRecord s2 = new TrailMapRecord();
                        String filename = file.getName();
                        // The filter guarantees a ".tmd" suffix, so lastIndexOf always finds a
                        // dot. Example: folder id "alps" holding "huts.tmd" gives id "alps:huts",
                        // title "<alps title>:huts" and its own key "alps:huts:visible".
                        String id2 = filename.substring(0, filename.lastIndexOf('.'));
                        s2.id = se + ":" + id2;
                        boolean miv = prefs.getBoolean(s2.id + ":visible", true);

                        s2.filename = file.getPath();

                        s2.visible = miv;
                        s2.title = t + ":" + id2;
                        records.add(s2);

                    }
                }


            }
        }

    }


    /**
     * Registers each subdirectory of FileBase/sideloader that is not yet named in "list". Its name
     * is appended to the list (for example "a" becomes "a|b"), its path is stored as ":file", and
     * it gets visible true and a title equal to the folder name. Entries already in the list are
     * left as they are, and s is updated locally so that each later folder appends to the grown
     * list.
     */
    void sideloadtrailmaps(Context context) {
        File sl = new File(BCNSettings.FileBase.get() + "/sideloader");
        if (!sl.exists()) return;
        File[] files = sl.listFiles();
        if (files == null) return;
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("trailmaps", Context.MODE_PRIVATE);
        String s = prefs.getString("list", null);
        if (files != null) for (File f : files) {
            if (f.isDirectory()) {
                String g = f.getName();
                if (s == null || !Arrays.asList(s.split("\\|")).contains(g)) {
                    SharedPreferences.Editor edit = prefs.edit();
                    if (s == null) s = g;
                    else s = s + "|" + g;
                    edit.putString("list", s);
                    edit.putString(g + ":file", f.getPath().toString());
                    edit.putBoolean(g + ":visible", true);
                    edit.putString(g + ":title", g);
                    edit.commit();
                }
            }
        }


    }


    /**
     * The id is the folder name for a main record or "folder:stem" for an extra file, and it is
     * also the prefix of the record's preference keys.
     */
    class TrailMapRecord {
        public String id;
        public boolean visible;
        public String filename;
        public String title = "";
    }


    /**
     * Returns the cached handle when the path was opened before; otherwise it opens the file
     * read-write and caches the handle. If opening fails, the error is logged, reported to
     * Crashlytics, and null is returned, so callers must accept null.
     */
    static public SQLiteDatabase openExisting(String filepath) {
        SQLiteDatabase d = null;
        try {
            if (alreadyOpened.containsKey(filepath)) d = alreadyOpened.get(filepath);
            else
            {
                d = SQLiteDatabase.openDatabase(filepath, null, SQLiteDatabase.OPEN_READWRITE);
                d.setLockingEnabled(false);
                alreadyOpened.put(filepath, d);
            }

        } catch (Exception e) {
            Log.e("Trail", "openExisting", e);
            FirebaseCrashlytics.getInstance().log("Problem opening addon at :" + filepath);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return d;
    }



    /**
     * Reopens every cached database whose path lies inside filepath, which is a folder. If the cached
     * file is missing, data.png is first renamed back to the cached name. Removing and putting
     * keys while looping is allowed by ConcurrentHashMap's weakly consistent iterator.
     */
    static public void refreshDatabase(String filepath) {
        try {
        for (String s :alreadyOpened.keySet())
        {
            // Appending "/" stops a folder such as "/maps/a" from matching paths under "/maps/ab".
            if (s.startsWith(filepath.endsWith("/") ? filepath : filepath + "/"))
            {

                File x = new File(s);
                File y = new File(filepath + "/data.png");
                if (y.exists() && !x.exists()) y.renameTo(x);

                if (alreadyOpened.containsKey(s)){
                    SQLiteDatabase d = alreadyOpened.get(s);
                    d.close();
                    alreadyOpened.remove(s);
                    // The old handle is closed and removed before reopening. If reopening throws,
                    // the entry stays removed, the rest of the loop is skipped and the exception
                    // is only logged.
                    d = SQLiteDatabase.openDatabase(s, null, SQLiteDatabase.OPEN_READWRITE);
                    d.setLockingEnabled(false);
                    alreadyOpened.put(s, d);
                }
            }
        }
      }
        catch (Exception e)
        {
            Log.e("Trail", "refresh database", e);
        }

    }


    public Cursor getTrailTrackPointDetail(long l, String file) {
        SQLiteDatabase t = openExisting(file);
        Cursor c = TrailMapQueries.getTrailTrackPoints(t, l);
        // Falls back to getTrailPSG when getTrailTrackPoints returns null; a null handle from
        // openExisting is passed on to both queries.
        if (c == null)
            c = TrailMapQueries.getTrailPSG(t, l);
        return c;
    }

    public Cursor getTrailDetailMap(long id, String file) {
        SQLiteDatabase t = openExisting(file);
        Cursor c = TrailMapQueries.getTrailDetailMap(t, id);
        return c;
    }
}

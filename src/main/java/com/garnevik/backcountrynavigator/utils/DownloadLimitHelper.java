/*
 * Keeps a per-key size figure in a SQLite file under the app's file base, stamped with the current
 * day, so callers can read the figure recorded for a key today. getInstance lazily builds one
 * shared instance, whose constructor makes sure the file exists, then opens it and creates the
 * table. doExist tells whether a key has any row, insertLimit adds a new row and updateLimit
 * overwrites an existing key's size and date.
 */
package com.garnevik.backcountrynavigator.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garnevik.backcountrynavigator.settings.BCNSettings;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// A local SQLite DB for monitoring tile download size limits per key and day.
public class DownloadLimitHelper {
    private static final String LOG_TAG = DownloadLimitHelper.class.getSimpleName();
    /**
     * Set by the first getInstance call and returned on every later call.
     */
    private static DownloadLimitHelper INSTANCE = null;

    private static final String DOWNLOAD_LIMIT_DB = "db_dl_track.data";
    private static final String TABLE_DL = "tbl_dl_limit";
    private String mLimitDBPath = null;
    private SQLiteDatabase mDbase = null;

    private DownloadLimitHelper() {
        // The path must be assigned before createDatabaseTracker opens it.
        mLimitDBPath = createFileTracker();
        createDatabaseTracker();
    }

    public static DownloadLimitHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DownloadLimitHelper();
        }

        return INSTANCE;
    }

    private String createFileTracker() {
        String dbTracker = BCNSettings.FileBase.get() + "/" + DOWNLOAD_LIMIT_DB;
        File file = new File(dbTracker);
        // An IOException from file creation is only logged, and the absolute path is returned
        // either way.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.e(LOG_TAG, e.getMessage() );
            }
        }

        return file.getAbsolutePath();
    }

    private void createDatabaseTracker() {
        mDbase = SQLiteDatabase.openOrCreateDatabase(mLimitDBPath, null);
        if (mDbase != null) {
            // IF NOT EXISTS lets this run on every start without failing once the table exists.
            final String create = "CREATE TABLE IF NOT EXISTS " + TABLE_DL + "(_id INTEGER PRIMARY KEY," +
                    "_key NVARCHAR(150)," +
                    "_size FLOAT," +
                    "_strdate NVARCHAR(10))";

            mDbase.execSQL(create);
        }
    }

    public void insertLimit(String key,  double size) {
        ContentValues cv = new ContentValues();
        cv.put("_key", key);
        cv.put("_size", size);
        cv.put("_strdate", getToday());

        Log.e(LOG_TAG, "@Insert | Key: " + key + "\nSize: " + size + "\nDate: " + getToday());
        mDbase.insert(TABLE_DL,null, cv);
    }

    public void updateLimit(String key,  double size) {
        ContentValues cv = new ContentValues();
        cv.put("_size", size);
        cv.put("_strdate", getToday());
        Log.i(LOG_TAG, "@Update | Key: " + key + "\nSize: " + size + "\nDate: " + getToday());
        // Matches every row with this key whatever its date, replacing its size and moving its
        // date to today; an unknown key changes nothing.
        mDbase.update(TABLE_DL, cv, "_key=?", new String[] {key});
    }

    public double retrieveLimit(String key) {
        // Filtering on today's date as well means a key last written yesterday yields 0.0 here.
        Cursor getKey = mDbase.query(TABLE_DL, null, "_key=? AND _strdate=?", new String[]{key, getToday()},
                null, null, null, null);

        if (getKey != null) {
            try {
                int count  = getKey.getCount();
                if (count > 0) {
                    // If several rows match, only the first one's size is returned.
                    if (getKey.moveToNext()) {
                        return getKey.getDouble(getKey.getColumnIndexOrThrow("_size"));
                    }
                }
            } finally {
                getKey.close();
            }
        }

        return 0.0d;
    }

    /**
     * True when any row holds the key, whatever its date.
     */
    public boolean doExist(String key) {
        Cursor getKey = mDbase.query(TABLE_DL, null, "_key=?", new String[]{key},
                null, null, null, null);

        if (getKey != null) {
            int count  = getKey.getCount();
            getKey.close();
            if (count > 0) {
                return true;
            }
        }

        return false;
    }

    public String getToday() {
        // Gives an eight-digit local-time day string, which is compared as text against _strdate.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        return format.format(new Date());
    }

    public String formatTwoDecimalValue(double value) {
        // Uses the default locale's separators, so 1234.567 becomes "1,234.57" under an English
        // locale.
        NumberFormat format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(2);

        return format.format(value);
    }
}

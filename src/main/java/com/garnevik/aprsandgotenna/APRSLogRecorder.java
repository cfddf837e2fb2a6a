/*
 * Keeps APRS message and location entries in one SQLite table, in a file under the configured base
 * folder's "logs" directory. The single instance opens or creates the database and table once, in
 * its constructor. If that fails, the error goes to Crashlytics and mSqlDB stays null, so each
 * method then returns false, 0 or null, or does nothing, instead of throwing. Location rows are
 * keyed by callsign through doCallSignExist, which callers use to choose between insert and
 * update.
 */
package com.garnevik.aprsandgotenna;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;

import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class APRSLogRecorder {
    private static final String FOLDER_NAME = "logs";
    private static final String APRS_LOG = "aprsdroid_logger.db";
    private static final String APRS_TABLE = "tbl_aprsdroidlog";

    /**
     * Values of the _type column that tell message rows from location rows.
     */
    public static final String APRSLOG_TYPE_MESSAGE = "msg";
    public static final String APRSLOG_TYPE_LOCATION = "loc";

    private static APRSLogRecorder INSTANCE = null;
    private SQLiteDatabase mSqlDB;

    private APRSLogRecorder()
    {
        init();
    }

    /**
     * Singleton instance
     */
    public static APRSLogRecorder getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new APRSLogRecorder();
        }
        return INSTANCE;
    }

    /**
     * Used to initialize the database if it does not exists.
     */
    private void init()
    {
        // For example, a base of "base" gives the folder "base/logs" and the file
        // "base/logs/aprsdroid_logger.db".
        String basePath = BCNSettings.FileBase.get() + "/" + FOLDER_NAME;
        File folder     = new File(basePath);

        if (!folder.exists())
        {
            // mkdir creates only the last folder level; if the base folder is missing this fails,
            // and the later file creation throws an IOException that is caught below.
            folder.mkdir();
        }

        try
        {
            File logFile    = new File(basePath+"/"+APRS_LOG);
            if (!logFile.exists())
            {
                // SQLite opens an empty file as a new database, so creating it first does not
                // break openOrCreateDatabase.
                logFile.createNewFile();
            }

            if (logFile.exists())
            {
                mSqlDB = SQLiteDatabase.openOrCreateDatabase(logFile.getAbsolutePath(), null);
                if(mSqlDB != null)
                {
                    // AUTOINCREMENT ids start at 1 and are never reused, so doCallSignExist can
                    // use 0 to mean "no row".
                    String query = "CREATE TABLE IF NOT EXISTS "+APRS_TABLE+"(_id INTEGER PRIMARY KEY AUTOINCREMENT"
                            +",_type NVARCHAR[3]"
                            +",_callsign NVARCHAR[100]"
                            +",_message TEXT"
                            +",_time INTEGER"
                            +",_latitude REAL"
                            +",_longitude REAL)";
                    mSqlDB.execSQL(query);
                }
            }
        }
        catch (SQLiteException sql)
        {
            FirebaseCrashlytics.getInstance().recordException(sql);
        }
        catch (IOException io)
        {
            FirebaseCrashlytics.getInstance().recordException(io);
        }
        catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Used for inserting the message content.
     */
    public boolean insertMessageLog(String callSign, String log)
    {
        boolean isSuccess = false;
        if(mSqlDB != null)
        {
            ContentValues values = new ContentValues();
            values.put("_type", APRSLOG_TYPE_MESSAGE);
            values.put("_callsign", callSign);
            values.put("_message", log);
            // Message rows store the insertion time in epoch milliseconds, while location rows
            // store the Location's own time.
            values.put("_time", new Date().getTime());
            long id = mSqlDB.insert(APRS_TABLE, null, values);
            // insert returns -1 on failure, so only a positive row id counts as success.
            isSuccess = id > 0;
        }
        return isSuccess;
    }

    /**
     * Inserting the aprs data into the database
     */
    public boolean insertLocationLog(String callsign, Location location)
    {
        boolean isSuccess = false;
        if(mSqlDB != null)
        {
            ContentValues values = new ContentValues();
            values.put("_type", APRSLOG_TYPE_LOCATION);
            values.put("_callsign", callsign);
            values.put("_latitude", location.getLatitude());
            values.put("_longitude", location.getLongitude());
            values.put("_time", location.getTime());
            long id = mSqlDB.insert(APRS_TABLE, null, values);
            isSuccess = id > 0;
        }
        return isSuccess;
    }

    /**
     * Used to update the location is the call sign is already exists in the database
     */
    public boolean updateLocationLog(long entryId, Location location)
    {
        boolean isSuccess = false;
        if(mSqlDB != null)
        {
            ContentValues values = new ContentValues();
            values.put("_latitude", location.getLatitude());
            values.put("_longitude", location.getLongitude());
            values.put("_time", location.getTime());
            // Only coordinates and time change; the row keeps its callsign, type and id.
            int result = mSqlDB.update(APRS_TABLE, values, "_id=?", new String[]{String.valueOf(entryId)});
            isSuccess = (result>0);
        }
        return isSuccess;
    }

    /**
     * Determine if the call sign is already exists on the data base.
     */
    public long doCallSignExist(String callsign)
    {
        long id = 0;
        if(mSqlDB != null)
        {
            // Matches rows of any type by callsign and takes the first row returned; with no
            // match, id stays 0.
            Cursor cursor = mSqlDB.query(APRS_TABLE, null, "_callsign=?", new String[]{callsign}, null, null, null);
            if (cursor != null)
            {
                try
                {
                    if (cursor.moveToFirst())
                    {
                        id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    }
                }
                finally
                {
                    cursor.close();
                }
            }
        }
        return id;
    }

    /**
     * Fetching the data from the database
     */
    public Cursor getAllLog(String aprsOption)
    {
        Cursor cursor = null;
        if (mSqlDB != null)
        {
            if (aprsOption == null)
            {
                // Newest 100 rows, by id in descending order.
                cursor = mSqlDB.query(APRS_TABLE, null, null, null, null, null, "_id DESC","100");
            }
            else
            {
                // The option is appended right after the table name, so it must begin with a
                // space, e.g. " WHERE _type='loc'" gives "SELECT * FROM tbl_aprsdroidlog WHERE
                // _type='loc' LIMIT 100"; the caller must close the returned cursor.
                aprsOption = "SELECT * FROM "+APRS_TABLE+aprsOption + " LIMIT 100";
                cursor = mSqlDB.rawQuery(aprsOption, null);
            }
        }
        return cursor;
    }

    public void deleteAllEntry()
    {
        if (mSqlDB != null)
        {
            // A null where clause removes every row; the AUTOINCREMENT counter is not reset, so
            // new ids keep rising.
            mSqlDB.delete(APRS_TABLE, null, null);
        }
    }
}

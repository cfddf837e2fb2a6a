/*
 * Answers polygon queries against the map database, where a polygon is any Paths row whose
 * PathType is neither 'track' nor 'route'. setDatabase must be called on the shared instance
 * first; until then every query returns 0, false or null. In countPolygon and isPolygon, SQLite
 * and other errors are reported to Crashlytics with the database file name, and the method returns
 * 0 or false.
 */
package com.garnevik.backcountrynavigator.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class PolygonDataHelper {
    private static PolygonDataHelper INSTANCE ;
    private BCNMapDatabase mDbase;

    private PolygonDataHelper(){}

    public static PolygonDataHelper getInstance(){
        if(INSTANCE == null)
            INSTANCE = new PolygonDataHelper();

        return INSTANCE;
    }

    /**
     * Replaces the database used by all later calls on the shared instance.
     */
    public void setDatabase(BCNMapDatabase bcnDb){
        mDbase = bcnDb;
    }

    public int countPolygon(){
        int count = 0;
        try {
            Cursor curPolygon = null;
            if(mDbase != null){
                // Only the row count is used, and the cursor is closed in the finally block even
                // if counting throws.
                curPolygon = mDbase.getDb().rawQuery("SELECT * FROM Paths WHERE Paths.PathType != 'track' AND Paths.PathType !='route'",null);

                if(curPolygon != null) {
                    try {
                        count = curPolygon.getCount();
                    } finally {
                        curPolygon.close();
                    }
                }
            }
        } catch (SQLiteException e) {
            FirebaseCrashlytics.getInstance().log("PolygonDataHelper : " + mDbase.getFileName());
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("PolygonDataHelper : " + mDbase.getFileName());
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return count;
    }

    public boolean isPolygon(long pathId){

        try {
            Cursor curPolygon = null;
            if(mDbase != null){
                // pathId is a long, so concatenating it puts a plain number into the SQL.
                String sql = "SELECT * FROM Paths WHERE Paths.PathID ="+pathId +" AND (Paths.PathType != 'track' AND Paths.PathType !='route')";
                curPolygon = mDbase.getDb().rawQuery(sql,null);

                if(curPolygon != null) {
                    try {
                        // Any matching row gives true, and the finally block still closes the
                        // cursor before the method returns.
                        if(curPolygon.getCount() > 0)
                            return true;
                    } finally {
                        curPolygon.close();
                    }
                }
            }
        } catch (SQLiteException e) {
            FirebaseCrashlytics.getInstance().log("PolygonDataHelper : " + mDbase.getFileName());
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch(Exception e) {
            FirebaseCrashlytics.getInstance().log("PolygonDataHelper : " + mDbase.getFileName());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return false;
    }

    /**
     * Returns the PSG table's rows for the path, and the caller owns the cursor and must close it.
     * Unlike the other queries, errors here are not caught.
     */
    public Cursor getPolygon(long pathId){
        if(mDbase != null){
            return mDbase.getDb().query("PSG",null,"PathID=?", new String[]{String.valueOf(pathId)},null,null,null);
        }

        return null;
    }

}

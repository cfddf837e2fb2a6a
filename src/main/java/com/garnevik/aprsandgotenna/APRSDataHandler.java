package com.garnevik.aprsandgotenna;

import android.database.Cursor;
import android.location.Location;
import android.util.Log;

import com.garnevik.backcountrynavigator.settings.BCNSettings;

import java.util.ArrayList;

/**
 * The class is used to handle and prepare the data for view or storage purpose.
 *
 */
public class APRSDataHandler {
    private static final String LOG_TAG = APRSDataHandler.class.getSimpleName();
    private static APRSDataHandler INSTANCE = null;
    private APRSLogRecorder mLogger;
    private APRSNewPositionListener mListener;

    private APRSDataHandler()
    {
        mLogger = APRSLogRecorder.getInstance();
    }

    /**
     * The function to ensure that only one instance is created.
     * @return APRSDataHandler
     */
    public static APRSDataHandler getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new APRSDataHandler();
        }
        return INSTANCE;
    }

    /**
     * The function will store/update the new data into the database.
     */
    public void insertOrUpdateEntry(String callSign, Location location)
    {
        boolean isSuccessful;
        boolean isNew = false;
        long logId = mLogger.doCallSignExist(callSign);
        if (logId > 0)
        {
            isSuccessful = mLogger.updateLocationLog(logId, location);
        }
        else
        {
            isNew = true;
            isSuccessful = mLogger.insertLocationLog(callSign, location);
        }
        Log.i(LOG_TAG,"Successful ? " + isSuccessful);
        Log.i(LOG_TAG,"New ? " + isNew);
        if (mListener != null && BCNSettings.isAPRSEnable.get()) //need to check if the APRS UI is displaying on the screen
        {
            mListener.newLocationReceived();
        }
    }

    /**
     * Used to determine what type of data to display in the UI
     */
    public ArrayList<APRSData> getAPRSLocations(String aprsOption)
    {
        ArrayList<APRSData> mList = new ArrayList<>();
        Cursor cursor = mLogger.getAllLog(aprsOption);
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                String callSign = cursor.getString(cursor.getColumnIndexOrThrow("_callsign"));
                double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("_latitude"));
                double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("_longitude"));
                long time = cursor.getLong(cursor.getColumnIndexOrThrow("_time"));
                mList.add(new APRSData(callSign,latitude, longitude, time));
            }
            cursor.close();
        }
        return mList;
    }

    /**
     * Function to delete all data.
     */
    public void clearData()
    {
        mLogger.deleteAllEntry();
    }

    /**
     * Used to refresh the view if APRS is displayed on the screen
     */
    public void refreshView()
    {
        if (mListener != null)
        {
            mListener.newLocationReceived();
        }
    }

    /**
     * Set and register the listener
     */
    public void setListener(APRSNewPositionListener listener) {
        mListener = listener;
    }
}

/*
 * Listens for APRSdroid broadcasts and hands each reported position to the shared APRSDataHandler,
 * which stores it by callsign. onCreate fetches the handler before any broadcast can arrive,
 * because the receiver is only registered in onStartCommand. The first start command registers one
 * receiver for the start, stop and position actions, and onDestroy unregisters it. Start and stop
 * broadcasts update a flag that bound clients read through the binder, together with whether a
 * start command has been received.
 */
package com.garnevik.aprsandgotenna;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.utils.NotificationCompatHelper;

import java.util.Date;
import java.util.Random;

/**
 * This service class is mainly responsible in capturing the APRS data from APRSDroid.
 * It stores the data as soon as it captures it.
 */
public class APRSEventReceiverService extends Service {
    private final static String LOG_TAG = APRSEventReceiverService.class.getSimpleName();

    /**
     * All three actions share the "org.aprsdroid.app." prefix, which onReceive strips to get the
     * short event name it switches on.
     */
    private final static String APRS_STARTED = "org.aprsdroid.app.SERVICE_STARTED";
    private final static String APRS_STOPPED = "org.aprsdroid.app.SERVICE_STOPPED";
    private final static String APRS_POSITION = "org.aprsdroid.app.POSITION";

    private BroadcastReceiver mAPRSReceiver;
    /**
     * Holds the last start or stop broadcast seen; it stays false until one arrives, so it cannot
     * show that APRSdroid was already running when the receiver was registered.
     */
    private boolean mIsRunning = false;
    /**
     * Set by every start command and cleared in onDestroy; a client that only binds never sets it.
     */
    private boolean mIsServiceRunning = false;

    private final IBinder mBinder = new APRSEventReceiverServiceBinder();
    private NotificationManager mNotiMngr;
    private APRSDataHandler mDataHandler;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(LOG_TAG,"APRS Servince onStartCommand");

        mIsServiceRunning = true;

        // Later start commands return here, so only one receiver is ever registered; a second one
        // would store every position twice and could not be unregistered, since the field would
        // lose it.
        if (mAPRSReceiver != null) {
            return super.onStartCommand(intent, flags, startId);
        }

        IntentFilter eventFilter = new IntentFilter();
        eventFilter.addAction(APRS_STARTED);
        eventFilter.addAction(APRS_STOPPED);
        eventFilter.addAction(APRS_POSITION);

        mAPRSReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!intent.getAction().startsWith("org.aprsdroid.app"))
                {
                    return;
                }

                // For example "org.aprsdroid.app.POSITION" becomes "POSITION"; actions not
                // matching a case are ignored.
                String event = intent.getAction().replace("org.aprsdroid.app.", "");

                switch (event)
                {
                    case "SERVICE_STARTED":
                        mIsRunning = true;
                        break;
                    case "SERVICE_STOPPED":
                        mIsRunning = false;
                        break;
                    case "POSITION":
                        String callSign = intent.getStringExtra("callsign");
                        Location location = intent.getParcelableExtra("location");
                        Log.e(LOG_TAG,"CallSign: "+callSign+" Location: "+location.toString());
                        // The receiver is registered without a handler, so this database write
                        // runs on the main thread; a later position for the same callsign updates
                        // the stored row instead of adding one.
                        mDataHandler.insertOrUpdateEntry(callSign, location);
                        break;
                }
            }
        };

        registerReceiver(mAPRSReceiver, eventFilter);


        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(LOG_TAG,"APRS Servince onCreate");
        mNotiMngr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mDataHandler = APRSDataHandler.getInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mIsServiceRunning = false;
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that case is logged so teardown still finishes.
            unregisterReceiver(mAPRSReceiver);
        } catch (IllegalArgumentException e)
        {
            Log.e(LOG_TAG, e.getMessage());
        }
        Log.e(LOG_TAG,"Broadcast Receiver APRS Unregistered.");
    }

    public boolean isAPRSDroidStarted()
    {
        return mIsRunning;
    }

    public boolean isServiceRunning()
    {
        return mIsServiceRunning;
    }

    /**
     * Local binder that returns the running service object, so clients in the same process call
     * its status methods directly.
     */
    public class APRSEventReceiverServiceBinder extends Binder {
        public APRSEventReceiverService getService() {
            return APRSEventReceiverService.this;
        }
    }

    /**
     * Posts seven synthetic positions for one callsign at 0, 2000, 4000 … 12000 ms on the calling
     * thread's looper; after the first insert, each later one updates the same row.
     */
    private void testData()
    {
        Handler delayHandler = new Handler();
        double []arrLat = {10.301640,10.302865,10.304416,10.305208,10.305525,10.305556,10.305176};
        double []arrLon = {123.896137,1234.895698,123.895215,123.895848,123.896620,123.897640,123.897994};
        for (int i = 0;i < 7;i++)
        {
            final int count = i;
            final Runnable r = new Runnable() {
                public void run() {
                    Date oneTime = new Date();
                    Location one = new Location("gps");
                    one.setLatitude(arrLat[count]);
                    one.setLongitude(arrLon[count]);
                    one.setTime(oneTime.getTime());
                    mDataHandler.insertOrUpdateEntry("CallSign 0",one);
                }
            };

            delayHandler.postDelayed(r, i * 2000);
        }

    }

    private void showNotification(String msg)
    {
        NotificationCompatHelper mNotiHelper = new NotificationCompatHelper(this, "aprs_event_receiver");
        mNotiHelper.setSmallIcon(R.drawable.ic_push_notification);
        mNotiHelper.setContentTitle(getString(R.string.application_name));
        mNotiHelper.setContentText(msg);
        mNotiHelper.setAutoCancel(true);
        mNotiHelper.setBigText(true);
        mNotiHelper.setPlaySound(true);
        // The channel is built before build() so the notification has a channel to post to.
        mNotiHelper.buildChannel(mNotiMngr);

        // The id is random in 0 to 99, so a new notification can replace an earlier one that drew
        // the same id.
        mNotiMngr.notify(new Random().nextInt(100),mNotiHelper.build());
    }

}

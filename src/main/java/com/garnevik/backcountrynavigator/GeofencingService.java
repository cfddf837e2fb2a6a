/*
 * Turns a geofence trigger into a notification for the user. The delivered intent is parsed as a
 * GeofencingEvent. A missing or failed event is logged and dropped, and any transition other than
 * entering is dropped without a log. On entry, a notification is posted that names the waypoint
 * from the intent extra, plays a sound and cancels itself when tapped.
 */
package com.garnevik.backcountrynavigator;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.util.Log;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.utils.NotificationCompatHelper;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Receives the geofence transitions of the goto proximity alert that GOTOOptionActivity registers
 * (extras waypoint_name, lon, lat) and tells the user that the destination is near.
 */
public class GeofencingService extends IntentService {
    private static final String TAG = "GeofencingService";

    public GeofencingService() {
        // IntentService handles each intent in turn on one worker thread, and this name is given
        // to that thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null || event.hasError()) {
            // Nothing is posted on error. Only the status code from Play services is logged.
            Log.e(TAG, "Geofencing error " + (event == null ? "no event" : event.getErrorCode()));
            return;
        }
        // Dwell and exit transitions end here without a notification.
        if (event.getGeofenceTransition() != Geofence.GEOFENCE_TRANSITION_ENTER)
            return;

        String name = intent.getStringExtra("waypoint_name");
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The notification is built under the channel id goto_proximity_alert. buildChannel is
        // given the same manager that posts the notification below.
        NotificationCompatHelper notification = new NotificationCompatHelper(this, "goto_proximity_alert");
        notification.setSmallIcon(R.drawable.icn_goto_dark);
        notification.setContentTitle(getString(R.string.goto_proximity_alert_title));
        notification.setContentText(getString(R.string.goto_proximity_alert_text, name));
        notification.setPlaySound(true);
        notification.setAutoCancel(true);
        notification.buildChannel(manager);
        // Because the id is fixed at 3, a later alert replaces one that is still showing instead
        // of stacking next to it.
        manager.notify(3, notification.build());
    }
}

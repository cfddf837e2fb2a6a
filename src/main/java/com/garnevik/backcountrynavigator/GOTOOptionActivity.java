/*
 * Lets the user choose, for a destination given by the "lat", "lon" and "destination" extras,
 * between going there now and being alerted on arrival within a chosen radius. "Now" returns the
 * coordinates to the caller as the activity result. "When" saves the chosen radius index and
 * registers an enter geofence with Play services location, whose PendingIntent starts
 * GeofencingService. The GoogleApiClient is built in onCreate, connected in onStart and
 * disconnected in onStop, and geofences are only added while it is connected. The "when" state,
 * the last radius index, the show-this-choice flag and the geofence request id live in default
 * shared preferences. A failed geofence request is reported as a notification.
 */
package com.garnevik.backcountrynavigator;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.utils.NotificationCompatHelper;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;
import com.garnevik.backcountrynavigator.view.EditCoordinate;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

// Activity to popup when user choose Goto destination.

public class GOTOOptionActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status>{

    /**
     * Keys into default shared preferences; this activity reads and writes all four.
     */
    public static final String SHOW_GOTO_OPTION_KEY = "show_goto_option_key";
    public static final String IS_WHEN_KEY = "is_when_key";
    public static final String RADIUS_LAST_SELECTED_INDEX_KEY = "radius_last_selected_index_key";
    public static final String GEOFENCE_REQUEST_ID_KEY = "geofence_request_key";

    /**
     * Radii from the when_goto_options_value resource, indexed by the selected list position and
     * passed as the geofence radius in metres.
     */
    private int[] whenOptions;

    private static final String TAG = "GOTOOptionActivity";
    private EditText edWaypoint;
    private EditText edCoordinate;
    private RadioButton rdBtnNow;
    private RadioButton rdBtnWhen;
    private ListView listWhenOption;

    /**
     * Replaced in onCreate by the saved index (default 3) and changed only by taps on the list.
     */
    private int selectedIndex = -1;

    private boolean mIsWhen = false;
    private Position mPos;
    private String  mWaypointName;
    private SharedPreferences mPref;
    private GoogleApiClient mGoogleApiClient;
    private ArrayList<Geofence> mGeofenceList;
    private PendingIntent mPendingIntent;
    private Geofence mGeofence;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        ThemeHelper.getInstance().setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goto_option_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // If the extras are missing, the coordinates fall back to 45.0 and -120.0.
        double lat = intent.getDoubleExtra("lat", 45.0);
        double lon = intent.getDoubleExtra("lon", -120.0);
        mWaypointName = intent.getStringExtra("destination");

        // Position takes longitude first.
        mPos = new Position(lon, lat);

        whenOptions = getResources().getIntArray(R.array.when_goto_options_value);
        mGeofenceList = new ArrayList<>();
        // This must run after mPos is set, because the geofence it builds uses mPos.
        populateList();

        mPref = PreferenceManager.getDefaultSharedPreferences(this);

        listWhenOption = (ListView) findViewById(R.id.list_goto_option_options);
        rdBtnNow       = (RadioButton) findViewById(R.id.rdbtn_goto_option_now);
        rdBtnWhen      = (RadioButton) findViewById(R.id.rdbtn_goto_option_when);
        edWaypoint     = (EditText) findViewById(R.id.ed_goto_option_name);
        edCoordinate   = (EditText) findViewById(R.id.ed_goto_option_coordinate);

        // EditCoordinate is used here only to format mPos as display text.
        EditCoordinate ecurrCoord = new EditCoordinate(this);
        ecurrCoord.setPosition(mPos);
        edWaypoint.setText(mWaypointName);
        edCoordinate.setText(String.valueOf(ecurrCoord.getText()));


        selectedIndex = mPref.getInt(RADIUS_LAST_SELECTED_INDEX_KEY, 3);
        mIsWhen = mPref.getBoolean(IS_WHEN_KEY, false);

        // Restores the last "when" choice by showing the list with the saved radius row checked.
        if (mIsWhen) {
            rdBtnWhen.setChecked(true);
            listWhenOption.setVisibility(View.VISIBLE);
            listWhenOption.setItemChecked(selectedIndex, true);
        }
        rdBtnWhen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    listWhenOption.setVisibility(View.VISIBLE);
                } else {
                    listWhenOption.setVisibility(View.GONE);
                }

                // commit writes synchronously, so the choice is stored before the listener
                // returns.
                SharedPreferences.Editor editor = mPref.edit();
                editor.putBoolean(IS_WHEN_KEY, isChecked);
                editor.commit();
            }
        });

        findViewById(R.id.btn_goto_option_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        listWhenOption.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                selectedIndex = position;
            }
        });
        findViewById(R.id.btn_goto_option_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // "Now" sends lat, lon, destination and now=true back through setResult and
                // finishes.
                if (rdBtnNow.isChecked()) {
                    Intent intent = new Intent();

                    intent.putExtra("lat", mPos.lat);
                    intent.putExtra("lon", mPos.lon);
                    intent.putExtra("destination", mWaypointName);
                    intent.putExtra("now", rdBtnNow.isChecked());

                    setResult(RESULT_OK, intent);
                    finish();
                }

                if (rdBtnWhen.isChecked()) {
                    // The index picks the radius; for example, the default index 3 gives
                    // whenOptions[3]. The index is saved before the geofence is requested, so the
                    // next visit preselects it.
                    int radius = whenOptions[selectedIndex];

                    SharedPreferences.Editor editor = mPref.edit();
                    editor.putInt(RADIUS_LAST_SELECTED_INDEX_KEY, selectedIndex);
                    editor.commit();

                    createNewGeofencing(radius);

                }
            }
        });

        CheckBox cb = (CheckBox) findViewById(R.id.chk_goto_option_show_this_choice);

        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = mPref.edit();
                editor.putBoolean(SHOW_GOTO_OPTION_KEY, isChecked);
                editor.commit();
            }
        });

        // Create an instance of GoogleAPIClient.
        buildGoogleApiClient();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mGoogleApiClient != null)
            mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
    }


    /**
     * Registers this activity for connection callbacks and adds the LocationServices API needed
     * for geofencing.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Adds the geofence and finishes straight away, before the result arrives, so onResult can
     * only report failure through a notification. A SecurityException (no location permission)
     * shows a toast and keeps the activity open. A disconnected client posts an error notification
     * with empty text.
     */
    private void createRequestAcceptDialog(int radius) {

        if (mGoogleApiClient.isConnected()) {
            Log.w(TAG, "LocationRequest");

            try {
                LocationServices.GeofencingApi.addGeofences(
                        mGoogleApiClient,
                        getGeofencingRequest(radius),
                        getGeofencingIntent()
                ).setResultCallback(this);
                finish();
            } catch (SecurityException ex) {
                Log.e(TAG, "SecurityException", ex);
                Toast.makeText(this, "Location permission is required", Toast.LENGTH_SHORT).show();
            }
        } else {

            sendNotificationError("");
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i(TAG, "Connected to google api client");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "Connection Suspended to google api client");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(TAG, "Connection failed to google api client");
    }

    /**
     * Receives the status of addGeofences. Failure codes become readable text and are posted as a
     * notification, because the activity may already be gone.
     */
    @Override
    public void onResult(Status status) {
        if (status.isSuccess()) {
            Log.i(TAG, "Successfully added");

        } else {
            final String errMessage = errorMessage(status.getStatusCode());
            sendNotificationError(errMessage);
            Log.e(TAG, errMessage);
        }
    }

    /**
     * If the client is not connected, the failure is only logged: the activity stays open and the
     * user sees nothing.
     */
    private void createNewGeofencing(int radius) {
        if (!mGoogleApiClient.isConnected()) {
            Log.e(TAG, "Not connected");
            return;
        }
        try {
            createRequestAcceptDialog(radius);

            Log.e(TAG, "Creating new geofencing.");

        } catch (SecurityException e) {
            Log.e(TAG, "SecurityException " + e.getMessage());
        }
        catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * INITIAL_TRIGGER_ENTER also fires right away if the device is already inside the region when
     * the geofence is added.
     */
    private GeofencingRequest getGeofencingRequest(int radius) {
        mGeofence = getGeofence(mWaypointName, mPos, radius);

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofence(mGeofence);
        return builder.build();
    }

    /**
     * The request id (default 1) is read and written back unchanged, so each geofence made here
     * uses the stored id. The region expires after 1000*60*60*12 = 43,200,000 ms and triggers only
     * on enter.
     */
    private Geofence getGeofence(String name, Position pos, int radius) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        int    pKeyID  = pref.getInt(GEOFENCE_REQUEST_ID_KEY, 1);

        Geofence.Builder builder = new Geofence.Builder()
                .setRequestId(String.valueOf(pKeyID))
                .setCircularRegion(pos.lat, pos.lon, radius)
                .setExpirationDuration(1000 * 60 * 60 * 12) // 12 Hours
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER);

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(GEOFENCE_REQUEST_ID_KEY, pKeyID);
        editor.commit();

        return builder.build();
    }

    /**
     * Builds a service PendingIntent carrying the waypoint name and coordinates. With request code
     * 0 and FLAG_UPDATE_CURRENT, a matching existing PendingIntent keeps its identity but gets
     * these extras.
     */
    private PendingIntent getGeofencingIntent() {
        if (mPendingIntent != null) {
            return mPendingIntent;
        }
        Intent intent = new Intent(this, GeofencingService.class);
        intent.putExtra("waypoint_name", mWaypointName);
        intent.putExtra("lon", mPos.lon);
        intent.putExtra("lat", mPos.lat);
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Maps the three known geofence status codes to their own strings; any other code gets the
     * generic unknown-error text.
     */
    private String errorMessage(int statusCode) {

        switch (statusCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return getString(R.string.geofence_not_available);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return getString(R.string.geofence_too_many);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return getString(R.string.geofence_to_many_pending_request);
            default:
                return getString(R.string.geofence_unknown_error);
        }
    }

    /**
     * Builds a 3000 m, 12-hour enter geofence around mPos into mGeofenceList. An
     * IllegalArgumentException from the builder, for example for out-of-range coordinates, shows a
     * toast instead.
     */
    private void populateList() {

        try {

            mGeofenceList.add(new Geofence.Builder()
                    .setRequestId("1")
                    .setCircularRegion(mPos.lat,
                            mPos.lon, 3000)
                    .setExpirationDuration(1000 * 60 * 60 * 12) // 12 Hours
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                    .build());

        } catch (IllegalArgumentException iex) {
            Toast.makeText(this, "Invalid coordinates", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The channel is built before notify so posting works where channels are required. The fixed
     * id 2 makes each new error replace the previous one, and auto-cancel removes it when tapped.
     */
    private void sendNotificationError(String text) {
        Log.w(TAG, "Send Error Notification");
        final String channelId = "goto_option_error";
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        NotificationCompatHelper notificationBuilder = new NotificationCompatHelper(this, channelId);
        notificationBuilder.setSmallIcon(R.drawable.icn_goto_dark);
        notificationBuilder.setContentTitle(getString(R.string.goto_geofencing_error_title));
        notificationBuilder.setContentText(text);
        notificationBuilder.setPlaySound(true);
        notificationBuilder.setAutoCancel(true);

        notificationBuilder.buildChannel(mNotifyMgr);
        mNotifyMgr.notify(2, notificationBuilder.build());
    }

    /**
     * For request code 100 with RESULT_OK, re-reads the saved radius index (default 3) and adds
     * the geofence without checking the client connection first. A SecurityException is only
     * logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Check which request it is that we're responding to
        if (requestCode == 100) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {

                try {

                    int radius = whenOptions[mPref.getInt(RADIUS_LAST_SELECTED_INDEX_KEY,3)];
                    LocationServices.GeofencingApi.addGeofences(
                            mGoogleApiClient,
                            getGeofencingRequest(radius),
                            getGeofencingIntent()
                    ).setResultCallback(this);

                } catch (SecurityException se) {

                    Log.e(TAG, se.getMessage());
                }
            }
        }
    }
}

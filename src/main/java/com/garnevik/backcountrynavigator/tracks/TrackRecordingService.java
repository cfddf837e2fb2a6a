package com.garnevik.backcountrynavigator.tracks;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.garnevik.backcountrynavigator.BackCountryActivity;
import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.nav.TrackRecorder;
import com.garnevik.backcountrynavigator.utils.BCHelper;
import com.garnevik.backcountrynavigator.utils.GPSNMEAParser;
import com.garnevik.backcountrynavigator.utils.NotificationCompatHelper;
import com.google.android.apps.mytracks.stats.TripStatistics;
import com.google.android.apps.mytracks.stats.TripStatisticsBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Service to record Tracks
 */
public class TrackRecordingService extends Service
		implements LocationListener {
	@SuppressWarnings("unchecked")
	private static final Class[] mStartForegroundSignature = new Class[]{
			int.class, Notification.class};
	@SuppressWarnings("unchecked")
	private static final Class[] mStopForegroundSignature = new Class[]{boolean.class};
	private static final Class<?>[] mSetForegroundSignature = new Class[]{
			boolean.class};
	private final String LOG_TAG = TrackRecordingService.class.getSimpleName();
	public static final String PREFS_NAME = "com.critermap.backcountrynavigator.MapPreferences";

	private static final String STATISTICS_ICON_URL = "http://maps.google.com/mapfiles/ms/micons/ylw-pushpin.png";
	private static final int TRACKRECORDING_ERROR_NOTIFICATIONID = 3002;
	private static final int TRACKRECORDING_START_NOTIFICATIONID = 3003;

	private PowerManager.WakeLock wakeLock;
	private NotificationManager notificationManager;

	/**
	 * The ID  form the database of the current track we are recording
	 */
	private long recordingTrackId = -1;


	private LocationManager locationManager;
	private OnNmeaMessageListener onNmeaMessageListener;

	/**
	 * we will use the ID from the base notification
	 */
	final int TRACKRECORDINGNOTIFICATIONID = 3001;

	/**
	 * Checked by checkLocationListener to spot a service running without onCreate.
	 */
	private boolean onCreateWasCalled = false;

	private final Handler handler = new Handler();
	private TripStatisticsBuilder statsBuilder = new TripStatisticsBuilder();
	private double length = 0;
	/**
	 * Interval at which location updates were last requested.
	 */
	private long currentRecordingInterval = 0;
	/**
	 * Checks that the service was created properly and logs whether it is still recording.
	 */
	private TimerTask checkLocationListener = new TimerTask() {

		@Override
		public void run() {
			if (!onCreateWasCalled) {
				Log.e(LOG_TAG,
						"TrackRecordingService is running, but onCreate not called.");
			}
			if (isRecording) {
				handler.post(new Runnable() {
					public void run() {
                Log.d(LOG_TAG,
                    "Re-registering location listener with TrackRecordingService.");
									}
				});
			} else {
				Log.w(LOG_TAG, "Track recording service is paused. That should not be.");
			}

		}
	};

	private final Timer timer = new Timer();
	private boolean isMoving = true;
	private Location lastLocation = null;
	/**
	 * Static, so it is shared across service instances and readable without binding.
	 */
	public static boolean isRecording = false;

	boolean flagForRefresh = false;
	public ArrayList<Location> locationList = new ArrayList<Location>();
	boolean hasLoggedNoRecorder = false;

	/**
	 * Class to create database TRACKS and TRACK_POINTS entries
	 */
	TrackRecorder recorder = null; //Handles writing tracks and points to the database
	BCNMapDatabase bdb = null;


	/**
	 * Wakes up wake lock.
	 */
	public void acquireWakeLock() {
		try {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (pm == null) {
				Log.e(LOG_TAG, "TrackRecordingService: Power manager not found!");
				return;
			}
			// The wake lock is created once and reused. It is acquired without a timeout, so it is
			// held until onDestroy releases it.
			if (wakeLock == null) {
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
				if (wakeLock == null) {
					Log.e(LOG_TAG,
							"TrackRecordingService: Could not create wake lock (null).");
					return;
				}
			}
			if (!wakeLock.isHeld()) {
				wakeLock.acquire();
				// acquire() returns nothing, so isHeld() is checked again to detect failure.
				if (!wakeLock.isHeld()) {
					Log.e(LOG_TAG, "TrackRecordingService: Could not acquire wake lock.");
				}
			}
		} catch (RuntimeException e) {
			Log.e(LOG_TAG,
					"TrackRecordingService: Caught unexpected exception: " + e.getMessage(), e);
		}
	}

	/**
	 * Alerts user that track recording is ongoing
	 *
	 */
	public void showNotification() {

		if (isRecording) {
			int icon = R.drawable.noti_tracking;
			Context context = this;
			Intent i = new Intent (this, BackCountryActivity.class);
			PendingIntent notificationIntent = PendingIntent.getActivity(context, 0, i, 0);
			final NotificationCompatHelper cn = new NotificationCompatHelper (getApplicationContext (),
					"track_recording_service");
			cn.setSmallIcon (icon);
			cn.setPendingIntent (notificationIntent);
			cn.setWhen (System.currentTimeMillis ());
			cn.setOngoing(true);
			cn.setContentTitle(getString(R.string.application_name));
			cn.setContentText(getString(R.string.recording_your_track));
			cn.setRemoteView (null);
			cn.buildChannel (this.notificationManager);
			startForegroundCompat (TRACKRECORDINGNOTIFICATIONID, cn.build ());
		} else {
			stopForegroundCompat (TRACKRECORDINGNOTIFICATIONID);
		}
	}

	/**
	 * Written by the NMEA callback and read in onLocationChanged. Holds the last altitude string
	 * parsed, or null before the first one.
	 */
	String nmeaAltitude = null;
	/**
	 * Enables location updates
	 */
	public void registerLocationListener() {
		long desiredRecordingInterval = 1000L;

		if (locationManager == null) {
			Log.e(LOG_TAG, "TrackRecordingService: Do not have any location manager.");
			return;
		}
		Log.d(LOG_TAG, "Preparing to register location listener w/ TrackRecordingService...");
		try {
			// GPS only, at a 1000 ms and 5 metre minimum. The service itself is the listener,
			// which is why removeUpdates(this) detaches it.
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 1000, 5, this);
			// NMEA sentences are only listened to on API 24+. Below that, nmeaAltitude stays null
			// and recordLocation gets a null altitude.
			if (BCHelper.isAndroid24orHigher ()) {
				if (onNmeaMessageListener != null) {
					locationManager.removeNmeaListener (onNmeaMessageListener);
				}
				onNmeaMessageListener = new OnNmeaMessageListener () {

					@Override
					public void onNmeaMessage(String message, long timestamp) {
						if (message != null) {
							String alt = GPSNMEAParser.getNmeaAltitude (message);

							// Sentences without an altitude leave the previous value in place, so
							// a fix may carry an altitude from an earlier sentence.
							if (alt != null) {
								// Set Altitude for Current Location (Only Available on API 24+)
								nmeaAltitude = alt;
							}
						}
					}

				};
				locationManager.addNmeaListener (onNmeaMessageListener);
			}
			// Takes down the "initializing" foreground notification before showNotification
			// decides, from isRecording as it stands right now, between the ongoing one and none.
			stopForegroundCompat (TRACKRECORDING_START_NOTIFICATIONID);
			showNotification ();
			currentRecordingInterval = desiredRecordingInterval;
			Log.d(LOG_TAG, "...location listener now registered w/ TrackRecordingService @ "
					+ currentRecordingInterval);

		} catch (SecurityException e) {
			Log.e(LOG_TAG, "Location permission missing, could not register location listener: "
					+ e.getMessage(), e);
		} catch (RuntimeException e) {
			Log.e(LOG_TAG, "Could not register location listener: " + e.getMessage(),
					e);
		}
	}

	/**
	 * Unregister listeners for data changes.
	 * Call this code on stop recording
	 */
	public void unregisterLocationListener() {
		try {
			if (locationManager == null) {
				Log.e(LOG_TAG, "TrackRecordingService: Do not have any location manager.");
				return;
			}
			Log.d ("trackrecordingservice","Unregistering location Listener");
			locationManager.removeUpdates(this);
			if (BCHelper.isAndroid24orHigher ()) {
				locationManager.removeNmeaListener (onNmeaMessageListener);
			}
			Log.d(LOG_TAG, "Location listener now unregistered w/ TrackRecordingService.");
		} catch (SecurityException e) {
			// Cannot happen.
		}
	}


	/**
	 * Flag set by a location changed event
	 * And reset after function is called
	 * @return
	 */
	public boolean shouldRefresh(){
		// This is a one-shot flag. Many recorded fixes between two calls still yield a single
		// true.
		if (flagForRefresh){
			flagForRefresh = false; //reset flag so we don't keep refreshing the map
			return true;
		}
		return false;
	}


	/**
	 * When a new location message is received from Location services do some common things:  We capture altitiude if needed and add
	 * a record to the sqldb
	 * @param location
	 */
	@Override
	public void onLocationChanged(Location location) {
		// A fix at exactly 0,0 latitude and longitude is treated as no fix and dropped, so a real
		// point at that spot is never recorded.
		if (location.getLatitude() == 0.0 && location.getLongitude() == 0.0) {
			return;
		}
		if (recorder!= null){
			String alt = getNmeaAltitude ();
			boolean wasRecorded = recorder.recordLocation (location,alt);
			if (wasRecorded){
				// Only fixes the recorder accepted are kept here. When the size is over 200, the
				// oldest is dropped before adding, so the list tops out at 201 (201 → remove → 200
				// → add → 201).
				if (locationList.size() > 200){ //setting a maximum size for locationList so we don't run out of memory
					locationList.remove (0);
				}
				locationList.add (location);
				flagForRefresh = true;
			}
		}else {
			// The missing-recorder report is sent once per service instance, not once per fix.
			if (!hasLoggedNoRecorder) {
				FirebaseCrashlytics.getInstance ().setCustomKey ("Warning", "TRackRecordingService Location received");
				FirebaseCrashlytics.getInstance ().recordException (new Exception ("TrackRecordingService: location listener started without TrackRecorder"));
				hasLoggedNoRecorder = true;
			}
		}
	}

	public void onProviderDisabled(String arg0) {
	}

	public void onProviderEnabled(String arg0) {
	}

	public void onSharedPreferenceChanged(String key) {

		Log.d(LOG_TAG, "TrackRecordingService.onSharedPreferenceChanged");
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		onCreateWasCalled = true;
		notificationManager = (NotificationManager) getSystemService (NOTIFICATION_SERVICE);
		locationManager = (LocationManager) getSystemService(
				Context.LOCATION_SERVICE);



		try {
			// getMethod also finds public inherited methods, so these resolve against Service. If
			// either is missing, both are nulled and the setForeground path is used.
			mStartForeground = getClass ().getMethod ("startForeground",
					mStartForegroundSignature);
			mStopForeground = getClass ().getMethod ("stopForeground",
					mStopForegroundSignature);
		} catch (NoSuchMethodException e) {
			// Running on an older platform.
			mStartForeground = mStopForeground = null;
		}
		// onCreate throws only if neither setForeground nor startForeground is found.
		try {
			mSetForeground = getClass ().getMethod ("setForeground",
					mSetForegroundSignature);
		} catch (NoSuchMethodException e) {
			if (mStartForeground == null) {
				throw new IllegalStateException (
						"OS doesn't have Service.startForeground OR Service.setForeground!");
			}
		}
		/*set up our services related resources*/
		onSharedPreferenceChanged(null);
		/*Let us try to register a listener */
		registerLocationListener();
		/*make sure we stay alive*/
		acquireWakeLock();
        /*We will start up as active*/
		isRecording = true;

	}

	@Override
	public void onDestroy() {
		Log.d(LOG_TAG, "TrackRecordingService.onDestroy");

		/* If the wake lock is still held, release it */
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}

		// Must precede showNotification so it takes the stop-foreground branch.
		isRecording = false;
		showNotification ();
		unregisterLocationListener();
		timer.cancel ();
		super.onDestroy();



	}
	/*
	 *  Here we get service specific binding to the service.*/
	public class TrackRecordingServiceBinder extends Binder {
		/**
		 * Hands out the live service instance, so callers must be in the same process.
		 */
		public TrackRecordingService getService() {
			return TrackRecordingService.this;
		}
	}

	private final IBinder binder = new TrackRecordingServiceBinder();

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(LOG_TAG, "TrackRecordingService.onBind");
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(LOG_TAG, "TrackRecordingService.onUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public boolean stopService(Intent intent) {
		Log.d(LOG_TAG, "TrackRecordingService.stopService");
		// Location updates are removed before the stop request is passed on.
		unregisterLocationListener();
		return super.stopService(intent);
	}


	/**
	 * Initializes and creates a new track
	 */
	public void startTrack(String dbName, String trackName){
		initialNotification();


		bdb = BCNMapDatabase.openExisting(dbName);


		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The preferences are stored as strings. A non-numeric value makes parseInt throw
		// NumberFormatException. The defaults are 5000 ms, 5 m and 200.
		int track_interval = Integer.parseInt (sharedPrefs.getString("track_interval_preference", "5000"));
		int track_mindistance = Integer.parseInt (sharedPrefs.getString("track_mindistance_preference", "5"));
		int track_minaccuracy = Integer.parseInt (sharedPrefs.getString("track_accuracy_preference", "200"));
		Log.e ("","-------------------------------------------------------------");
		Log.e ("","Tracks values : "+track_interval+", "+track_mindistance+", "+track_minaccuracy);
		Log.e ("","-------------------------------------------------------------");
		// The order interval, minimum distance, minimum accuracy is what TrackRecorder receives
		// positionally.
		int[] propValue = {track_interval,track_mindistance,track_minaccuracy};
		recorder = new TrackRecorder(propValue);

		recorder.startRecording (bdb,trackName);
		// Set before registering so showNotification posts the ongoing recording notification.
		isRecording = true;
		registerLocationListener();

		// Reset pauseTrackRecord preferences
		SharedPreferences pref = this.getSharedPreferences("pauseTrackRecord",0);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear ();
		editor.commit ();

	}

	/**
	 * Stops recording process and closes track database to
	 * write and clean up corrupt tracks
	 */
	public void endCurrentTrack(){
		// The listener is removed before the recorder is cleared so later fixes do not reach the
		// null-recorder branch of onLocationChanged.
		unregisterLocationListener ();
		if (recorder!= null){
			recorder.stopRecording ();
			recorder = null; /*we have no active track recording*/
		}
		isRecording = false;
		showNotification ();
		// A cancelled java.util.Timer cannot schedule again, and the field is final, so this
		// instance's timer is unusable from here on.
		timer.cancel ();

	}

	/**
	 * Stops recording temporally
	 */
	public void pauseTrack() {
		/*track is recording and we have a recorder*/
		if (isRecording && recorder!= null){
			/*Get the track info, save it so it can be continued later*/
			SharedPreferences recording = this.getSharedPreferences("pauseTrackRecord",0);
			SharedPreferences.Editor editor = recording.edit();
			long trackId = recorder.pauseRecording ();
			String pauseName = bdb.getFileName ();
			// The pause is saved only with a positive track id and a database file name. Otherwise
			// nothing is stored, and continueTrack later logs instead of resuming.
			if (trackId >0 && pauseName != null) {
				editor.putLong ("pausetrackid", trackId);
				editor.putString ("pausedatabase", pauseName);
				editor.commit ();
			}
		}
		unregisterLocationListener ();
		// isRecording stays true while paused, so the ongoing notification remains.
		isRecording = true;
		showNotification ();
		timer.cancel ();

	}

	/**
	 * Continues with a already stopped track
	 */
	public  void continueTrack(){
		SharedPreferences pausedTrackInfo = this.getSharedPreferences("pauseTrackRecord",0);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		int track_interval = Integer.parseInt (sharedPrefs.getString("track_interval_preference", "5000"));
		int track_mindistance = Integer.parseInt (sharedPrefs.getString("track_mindistance_preference", "5"));
		int track_minaccuracy = Integer.parseInt (sharedPrefs.getString("track_accuracy_preference", "200"));
		int[] propValue = {track_interval,track_mindistance,track_minaccuracy};
		if (recorder == null) recorder = new TrackRecorder(propValue);
		String pausePath = pausedTrackInfo.getString ("pausedatabase",null);
		// 0 is the "nothing paused" default. Only positive ids are resumed.
		long pauseId = pausedTrackInfo.getLong ("pausetrackid",0);
		if (pausePath != null && pauseId >0) {
			bdb = BCNMapDatabase.openExisting (pausePath);
			recorder = new TrackRecorder(propValue);
			recorder.continueRecording (bdb,pauseId);
			isRecording = true;
			showNotification ();
			registerLocationListener ();
			// The pause record is removed after resuming so the same pause cannot be continued
			// twice.
			SharedPreferences.Editor editor = pausedTrackInfo.edit ();
			editor.clear ();
			editor.commit ();
		}else{
			FirebaseCrashlytics.getInstance().log("TrackRecordingService Unable to continue. Path= "+pausePath+" : Track id : "+pauseId);
		}
	}

	/**
	 * Retrieves the trip statistics of the track we are currently recording.
	 */
	TripStatistics getTripStatistics() {
		return statsBuilder.getStatistics();
	}


	/**
	 * @return The last Location Object seen by the statsBuilder
	 */
	Location getLastLocation() {
		return lastLocation;
	}

	long getRecordingTrackId() {
		return recordingTrackId;
	}
	public boolean isRecording() {
		return isRecording;
	}
	private Method mStartForeground;
	private Method mStopForeground;
	/**
	 * These argument arrays are reused on every call and filled just before each invoke.
	 */
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	private Object[] mSetForegroundArgs = new Object[1];

	private Method mSetForeground;

	void startForegroundCompat(int id, Notification notification) {
		// If we have the new startForeground API, then use it.
		if (mStartForeground != null) {
			mStartForegroundArgs[0] = Integer.valueOf (id);
			mStartForegroundArgs[1] = notification;
			try {
				mStartForeground.invoke (this,
						mStartForegroundArgs);
			} catch (InvocationTargetException e) {
				// Should not happen.
				Log.w ("TRackRecordingService",
						"Unable to invoke startForeground",
						e);
			} catch (IllegalAccessException e) {
				// Should not happen.
				Log.w ("TrackRecordingService",
						"Unable to invoke startForeground",
						e);
			}
			return;
		}

		// Fall back on the old API.
		mSetForegroundArgs[0] = Boolean.TRUE;
		invokeMethod (mSetForeground, mSetForegroundArgs);
		// Older path: foreground state is set first, then the notification is posted under the
		// same id.
		notificationManager.notify (id, notification);
	}
	private void invokeMethod(Method method, Object[] args) {
		try {
			method.invoke (this, args);
		} catch (InvocationTargetException e) {
			// Should not happen.
			Log.w ("ApiDemos", "Unable to invoke method", e);
		} catch (IllegalAccessException e) {
			// Should not happen.
			Log.w ("ApiDemos", "Unable to invoke method", e);
		}
	}

	void stopForegroundCompat(int id) {
		// If we have the new stopForeground API, then use it.
		if (mStopForeground != null) {
			// On this path the id is not passed; stopForeground(true) removes whatever foreground
			// notification the service holds.
			mStopForegroundArgs[0] = Boolean.TRUE;
			try {
				mStopForeground.invoke (this, mStopForegroundArgs);
			} catch (InvocationTargetException e) {
				// Should not happen.
				Log.w ("ApiDemos", "Unable to invoke stopForeground", e);
			} catch (IllegalAccessException e) {
				// Should not happen.
				Log.w ("ApiDemos", "Unable to invoke stopForeground", e);
			}
			return;
		}

		// Fall back on the old API.  Note to cancel BEFORE changing the
		// foreground state, since we could be killed at that point.
		notificationManager.cancel (id);
		mSetForegroundArgs[0] = Boolean.FALSE;
		invokeMethod (mSetForeground, mSetForegroundArgs);
	}

	public String getNmeaAltitude(){
		return nmeaAltitude;
	}



	private void initialNotification(){

		int icon = R.drawable.noti_tracking;

		final NotificationCompatHelper cn = new NotificationCompatHelper (getApplicationContext (),"trackrecording_service_init");
		cn.setSmallIcon (icon);
		cn.setWhen (System.currentTimeMillis ());
		cn.setOngoing(false);
		cn.setContentTitle(getString(R.string.application_name));
		cn.setContentText(getString(R.string.initializing_track_recording));
		cn.buildChannel (this.notificationManager);
		// Shows a non-ongoing "initializing" notification in foreground until
		// registerLocationListener replaces it.
		startForegroundCompat (TRACKRECORDING_START_NOTIFICATIONID, cn.build ());
	}


}

/*
 * Keeps the device's latest location and compass heading and tells observers when they change,
 * passing LOCATION, ANGLE or GPSSTATUS as the notification argument. GPS fixes and GNSS status
 * arrive through start()/stop(), while sensor readings and the binding to TrackRecordingService
 * are switched on by resume() and off by pause(). Each accepted fix updates the current location,
 * the declination, the distance and bearing to an optional goto position, and running trip totals
 * that count from the last clear(). Recording requests go to the bound service; if it is not bound
 * yet, the request is stored and carried out once the service connects.
 */
package com.garnevik.backcountrynavigator.nav;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.garnevik.backcountrynavigator.R;
import com.garnevik.backcountrynavigator.tracks.TrackRecordingService;
import com.garnevik.backcountrynavigator.utils.BCHelper;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

/**
 * Get and maintain GPS location and Compass information.
 * Manage recording of movements to Tracks.
 */
public class Navigator extends Observable implements SensorEventListener, GpsStatus.Listener, LocationListener
{
	/**
	 * Notification tokens passed to notifyObservers, so observers can tell a location update, a
	 * heading change and a GPS status event apart.
	 */
	public static final Integer	LOCATION = new Integer(0),
								ANGLE = new Integer(1),
								GPSSTATUS = new Integer(2);

	public static final int DEFAULT_MIN_REQUIRED_ACCURACY = 200;
	public static final int DEFAULT_MIN_RECORDING_INTERVAL = 0;
	public static final int DEFAULT_SPLIT_FREQUENCY = 0;
	public static final int DEFAULT_MIN_RECORDING_DISTANCE = 5;
	public static final int DEFAULT_MAX_RECORDING_DISTANCE = 200;
	public static final int DEFAULT_ANNOUNCEMENT_FREQUENCY = -1;
	
	private float mValues[];
	LocationManager mLocationManager;
	Context mContext;
	SensorManager mSensorManager;
	private List<Sensor> sensorslist;
	boolean bRegistered=false;
	/**
	 * True until the GPS reports its first fix; while true, network-provider fixes are also
	 * accepted as the current location.
	 */
	boolean mAcceptNetworkLocation=true;
	private Navigator theInstance = null;
	int sensorfrequency = SensorManager.SENSOR_DELAY_NORMAL;

	boolean useOrientation = true;
	public class NavStat {
		public NavStat(String labelstring, String factstring) {
		}
		public String label;
		public String fact;
	}

	
	Location currentLocation=null;
	Location lastLocation=null;
	private Position lastPos=null;
	float declination=0.0f;
	float gotoBearing = 0.0f;
	float gotoDistance = 0.0f;
	GpsStatus gpsStatus = null;
	private boolean acquiring = false;
	ArrayList<NavStat> statList = new ArrayList<NavStat>();
	/**
	 * Guards start() against registering the GPS listeners a second time; stop() clears it.
	 */
	boolean started;
	/**
	 * Stays null until the first accepted fix or an explicit clear(); distance and altitude totals
	 * only accumulate once it is set.
	 */
	Date startTime = null;

	Position mGotoPos = null;
	String mGotoDestination = "";

	/*
	 * Cumulative nav stats while moving.
	 */
    double distanceTravelled;
    private int minRecordingInterval = DEFAULT_MIN_RECORDING_INTERVAL;
    private int minRecordingDistance = DEFAULT_MIN_RECORDING_DISTANCE;
    private int maxRecordingDistance = DEFAULT_MAX_RECORDING_DISTANCE;
    private int minRequiredAccuracy = DEFAULT_MIN_REQUIRED_ACCURACY;
    private long recordingTrackId = -1L;

    long numRecordings = 0;
    double altitudeClimbed;
    double altitudeDescended;
    double averageSpeedWhenMoving;
    long timeMoving;
    long timeStopped;
    
	public Navigator(Context context) {
		mContext=context;
        mLocationManager =
            (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
		mLocationManager.getAllProviders();

	}

	/**
	 * Registers for GNSS status events (or legacy GpsStatus events) and GPS fixes at most every
	 * 1000 ms or 4 m. Any call, first or repeated, re-announces an existing location so a newly
	 * added observer gets it at once.
	 */
	public void start() {
		if (!started) {
			if (BCHelper.isAndroid24orHigher()) {
				// GpsStatus listeners are refused from Android 12 on; GNSS status brings the same events.
				gnssStatusCallback = new GnssStatusForwarder();
				mLocationManager.registerGnssStatusCallback(gnssStatusCallback);
			} else
				mLocationManager.addGpsStatusListener(this);
			mLocationManager.getProvider(LocationManager.GPS_PROVIDER);
			mLocationManager.requestLocationUpdates(
				LocationManager.GPS_PROVIDER,
				1000,4,
				this);
			started = true;
			mAcceptNetworkLocation = true;
		}

		// Runs on every call, not only the first, so observers are brought up to date even when
		// the GPS was already registered.
		if (currentLocation!=null) {
			setChanged();
			notifyObservers(LOCATION);
		}
	}

    /**
     * Returns the newer of the last GPS and network fixes by getTime(), with a tie going to the
     * network fix; returns either one alone, or null when neither exists. If the GPS lookup
     * throws, both stay null.
     */
    private Location findRecentLocation() 
    {
		Location gpsL = null, netL = null;
		try {
			gpsL = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			netL = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
			Log.e("Navigator", "findrecentLocation", ex);
        }
        
		if (gpsL != null && netL != null) {
			gpsL = (gpsL.getTime() > netL.getTime()) ? gpsL : netL;
		} else if (gpsL == null) {
			if (netL != null) gpsL = netL;
			else gpsL = null;
		}
		return gpsL;
	}
	
	/**
	 * Registers the compass sensors and binds the recording service; the counterpart of pause().
	 */
	public void resume() {
		if (mSensorManager==null) {
			mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
		}
		if (mSensorManager != null) {
			sensorslist = mSensorManager.getSensorList(Sensor.TYPE_ALL);
			// Either the single legacy orientation sensor, or the magnetic, gravity, accelerometer
			// and rotation-vector sensors whose raw values onSensorChanged combines itself.
			if (useOrientation) {
				mSensorManager.registerListener(this,
					mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
					sensorfrequency);
			} else {
				mSensorManager.registerListener(this,
					mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
					sensorfrequency);
				mSensorManager.registerListener(this,
					mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY),
					sensorfrequency);
				mSensorManager.registerListener(this,
					mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					sensorfrequency);
				mSensorManager.registerListener(this,
					mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
					sensorfrequency);
			}
			// Binding is retried on every resume, because pause() clears the service reference.
			if (trackRecordingService == null) {
				tryBindTrackRecordingService();
			}
        }
	}
	
	/**
	 * Unregisters every sensor this object listens to and drops the manager, so resume() fetches
	 * it again.
	 */
	public void pause() {
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this);
			mSensorManager = null;
        }
		if (trackRecordingService != null) {
			tryUnbindTrackRecordingService();
			// Cleared so resume() binds again; an explicit unbind does not call onServiceDisconnected.
			trackRecordingService = null;
		}
	}

	public boolean isStarted() {
		return started;
	}
	/**
	 * Undoes start(): the GNSS callback if one was registered, else the legacy status listener on
	 * older systems, then the location updates.
	 */
	public void stop() {
		if (gnssStatusCallback != null)
			mLocationManager.unregisterGnssStatusCallback(gnssStatusCallback);
		else if (!BCHelper.isAndroid24orHigher())
			mLocationManager.removeGpsStatusListener(this);
		mLocationManager.getProvider(LocationManager.GPS_PROVIDER);
		mLocationManager.removeUpdates(this);
		started = false;
		acquiring = false;
	}

	int accuracy;

	public int getAccuracy() {
		return accuracy;
	}

	/**
	 * Speed in metres per second (the unit of Location.getSpeed) above which the GPS course
	 * replaces the compass for the map bearing; 0.444 m/s is 1.6 km/h.
	 */
	static final float THRESHSPEED = 0.44444445f;
	public Location getCurrentLocation() {
		return currentLocation;
	}

	/**
	 * The distance and altitude totals grow only when a previous fix exists and clear() has set
	 * startTime. Example: altitudes 100 m then 110 m add 10 to altitudeClimbed; 110 m then 104 m
	 * add 6 to altitudeDescended.
	 */
	protected void setCurrentLocation(Location newLocation) {
		if (currentLocation != null
				&& startTime != null) {
			distanceTravelled += newLocation.distanceTo(currentLocation);
			if (currentLocation.hasAltitude() && newLocation.hasAltitude()) {
				double diff = newLocation.getAltitude()-currentLocation.getAltitude();
				if (diff > 0) altitudeClimbed += diff;
				else altitudeDescended -= diff;
			}
		}
		currentLocation = newLocation;

		// Declination is recomputed for every new fix, so getTrueBearing and
		// getGotoMagneticBearing follow the user's position.
		declination=(float) Declination.declination(
						currentLocation.getLongitude(),
						currentLocation.getLatitude());

		// distanceBetween fills results[0] with the distance in metres and results[1] with the
		// initial true bearing in degrees.
		if (hasGotoPos()) {
			float results[] = new float[3];
			Location.distanceBetween(
				currentLocation.getLatitude(),
				currentLocation.getLongitude(),
				mGotoPos.lat,
				mGotoPos.lon,
				results);
			gotoDistance = results[0];
			gotoBearing = results[1];
		}
		
	}
	public Position getLastPos() {
		return lastPos;
	}

	public void setLastPos(Position lastPos) {
		this.lastPos = lastPos;
	}
	
	/**
	 * Keeps the sensor accuracy reported by the system; onSensorChanged also overwrites it with
	 * each event's own accuracy.
	 */
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		this.accuracy=accuracy;
	}
	/**
	 * Last announced heading in degrees; it is changed only by a move of at least 1 degree or by
	 * setCompassBearing.
	 */
	float compassBearing=0.0f;
	static final int ORBUFFERSIZE = 7;
	LinkedList<Float> orQueue = new LinkedList<Float>();
	private float averageAngleIn(SensorEvent orevent) {
		float f = orevent.values[0];
		if (orQueue.size() >= ORBUFFERSIZE-1) {
			orQueue.removeFirst();
		}
		orQueue.add(f);
		float answer = 0, N = orQueue.size();
		float denom = (N+1) *N/2.0f;
		for (int i=0;i<orQueue.size();i++) {
			answer += (orQueue.get(i)*(i+1))/denom;
		}
		return (float)Math.rint(answer);
	}

	static final int MATRIX_SIZE = 9;
    private float[] mGravityValues;
    private float[] mMagneticValues;
    private float[] mAccelerometerValues;
    private float mPitch;
    private float mRoll;
    private float mAzimuth;

	/**
	 * Works out a heading in degrees from either the orientation sensor or the stored
	 * accelerometer/gravity and magnetic readings, then announces ANGLE when it differs from the
	 * last heading by at least 1 degree.
	 */
	public void onSensorChanged(SensorEvent orevent)
	{
		mValues=orevent.values;
		
		// Try to cut down on spurious events from sensors
		// Ignore event older than 1 second
		long nowtimestamp = System.nanoTime();
		// Drops events whose timestamp is more than 1,000,000,000 ns (1 s) behind
		// System.nanoTime().
		if (nowtimestamp - orevent.timestamp > 1000000000) return;

		 float newf = 0;
		 // The latest reading of each raw sensor is copied and kept, so a magnetic event can be
		 // combined with an accelerometer event that came earlier; synchronized keeps the copies
		 // and the matrix computation together.
		 if (!useOrientation) {
			// keep the latest accelerometer, magnetic and gravity values
			 synchronized(this) {
				 switch(orevent.sensor.getType()) {
				 case Sensor.TYPE_ACCELEROMETER:
					 mAccelerometerValues=orevent.values.clone(); break;
				 case Sensor.TYPE_MAGNETIC_FIELD:
					 mMagneticValues=orevent.values.clone(); break;
				 case Sensor.TYPE_GRAVITY:
					 mGravityValues=orevent.values.clone(); break;
				 }
			 	// The accelerometer is preferred over gravity as the down vector; with no magnetic
			 	// reading, or no down vector, the event is dropped before any notification.
			 	if (mMagneticValues != null && mAccelerometerValues != null) {
			 		// compute rotation matrix
			 		float rotation[] = new float[MATRIX_SIZE];
			 		SensorManager.getRotationMatrix(rotation, null, mAccelerometerValues,
			 			mMagneticValues);

			 		// compute device's orientation
			 		float orientation[] = new float[3];
			 		SensorManager.getOrientation(rotation, orientation);
			 		 mAzimuth = orientation[0]; // orientation contains: azimuth, pitch and roll
			 		 mPitch  = orientation[1];
			 		 mRoll  = orientation[2];
					 // Azimuth from getOrientation is in radians; for example π/2 becomes 90
					 // degrees.
					 newf=(float) (180.0f*(mAzimuth)/Math.PI);
			 	}
			 	else {
			 		if (mMagneticValues != null && mGravityValues!=null) {
			 			// compute rotation matrix
			 			float rotation[] = new float[MATRIX_SIZE];
			 			SensorManager.getRotationMatrix(rotation, null, mGravityValues,
			 				mMagneticValues);

			 			// compute device's orientation
			 			float orientation[] = new float[3];
			 			SensorManager.getOrientation(rotation, orientation);
			 			mAzimuth = orientation[0]; // orientation contains: azimuth, pitch and roll
			 			mPitch  = orientation[1];
			 			mRoll  = orientation[2];
			 			newf=(float) (180.0f*(mAzimuth)/Math.PI);
			 		} else {
			 			return;
			 		}
				}
			 }
		 } else {
			 // In this branch only an orientation event sets the heading; any other sensor type
			 // leaves newf at 0.
			 switch(orevent.sensor.getType()) {
				 case Sensor.TYPE_ORIENTATION:
					 newf = mValues[0];
					 break;
			 }
		 }
		// The difference is not wrapped, so 359.5 to 0.2 gives 359.3 and is announced, while 10.0
		// to 10.6 gives 0.6 and is not.
		float diff = Math.abs(newf-compassBearing);
		accuracy=orevent.accuracy;
		if (diff>=1.0f) {
			compassBearing=newf;
			setChanged();
			notifyObservers(new Integer(ANGLE));
		}
	}

	public float getDeclination()
	{
		return declination;
	}

	/**
	 * Uses the GPS course when the fix has a speed above THRESHSPEED and a bearing; otherwise the
	 * compass heading plus declination. isMapBearingFromCompass tests the same condition.
	 */
	public float getMapBearing() {
		Location loc = getCurrentLocation();
		if (loc != null) {
			if (
				loc.hasSpeed()
				&& loc.getSpeed() > THRESHSPEED
				&& loc.hasBearing()
			) {
				return loc.getBearing();
			}
		}
		return  getCompassBearing() + getDeclination();
	}

	public float getCompassBearing()
	{
		return compassBearing;
	}

	public void setCompassBearing(float compassBearing) {
		this.compassBearing = compassBearing;
	}

	public float getTrueBearing()
	{
		return compassBearing + declination;
	}

	/**
	 * IEEEremainder returns a value between -180 and 180, which is then moved into 0..360.
	 * Examples: 370 gives 10, 190 gives -170 and then 190, -90 gives 270.
	 */
	float normalize(float bearingIn) {
		float bearingOut = (float)Math.IEEEremainder(bearingIn,360.0);
		if (bearingOut < 0) bearingOut += 360.0;
		return bearingOut;
	}
	
	public float getGotoBearing() {
		return normalize(gotoBearing);
	}
	
	/**
	 * Converts the true goto bearing to a magnetic one; gotoBearing 10 with declination 15 gives
	 * -5, normalized to 355.
	 */
	public float getGotoMagneticBearing() {
		return normalize(gotoBearing-declination);
	}

	public float getGotoDistance() {
		return gotoDistance;
	}

	/**
	 * Set only by start() on newer systems; its presence makes stop() and onGpsStatusChanged use
	 * the GNSS path instead of GpsStatus.
	 */
	GnssStatus.Callback gnssStatusCallback = null;

	/**
	 * Hands the GNSS status events to onGpsStatusChanged as the GpsStatus events they replace.
	 */
	class GnssStatusForwarder extends GnssStatus.Callback {
		@Override
		public void onStarted() { onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED); }
		@Override
		public void onStopped() { onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED); }
		/**
		 * timeToFirstFix is stored before forwarding, because onGpsStatusChanged reads it from
		 * getGpsStatus only on the legacy path.
		 */
		@Override
		public void onFirstFix(int ttffMillis) { timeToFirstFix = ttffMillis; onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX); }
		@Override
		public void onSatelliteStatusChanged(GnssStatus status) { onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS); }
	}

	/**
	 * Handles both legacy and forwarded GNSS events. Every event, satellite updates included, ends
	 * with a GPSSTATUS notification.
	 */
	public void onGpsStatusChanged(int event) {
		// getGpsStatus is passed the previous object, which it refills in place when it is not
		// null.
		if (gnssStatusCallback == null) {
			gpsStatus = mLocationManager.getGpsStatus(gpsStatus);
			timeToFirstFix = gpsStatus.getTimeToFirstFix();
		}
		switch(event) {
		case GpsStatus.GPS_EVENT_STARTED:
			setAcquiring(true);
			break;
		case GpsStatus.GPS_EVENT_STOPPED:
			setAcquiring(false);
			break;
		// Once the GPS has fixed, later network fixes are ignored by onLocationChanged.
		case GpsStatus.GPS_EVENT_FIRST_FIX:
			mAcceptNetworkLocation = false;
			setAcquiring(false);
			break;
		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			break;
		}
		setChanged();
		notifyObservers(GPSSTATUS);
	}

	public void setAcquiring(boolean acquiring) {
		this.acquiring = acquiring;
	}

	public boolean isAcquiring() {
		return acquiring;
	}

	public GpsStatus getGpsStatus() {
		return gpsStatus;
	}

	int timeToFirstFix;

	/**
	 * Milliseconds the GPS took to its first fix, 0 before it.
	 */
	public int getTimeToFirstFix() {
		return timeToFirstFix;
	}

	public void onLocationChanged(Location loc) {
		// Accepts any fix that is not from the network provider, including one with a null
		// provider, and network fixes only until the first GPS fix.
		if (
				loc.getProvider() == null
				|| !loc.getProvider().equals(LocationManager.NETWORK_PROVIDER)
				|| mAcceptNetworkLocation
			) {
			setCurrentLocation(loc);
			// the trip computer's totals since its last reset (NavStatUpdater)
			StatCollector.getInstance().addToStatistics(loc, getNmeaAltitude());
			// On the first accepted fix, setCurrentLocation has already stored it as the baseline;
			// clear() then starts the trip totals from that point.
			if (startTime == null) {
				clear();
			}
			setChanged();
			notifyObservers(LOCATION);
		}
	}

	public void onProviderDisabled(String arg0) {}

	public void onProviderEnabled(String arg0) {}

	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {}


	/**
	 * Starts a new trip: zeroes distance and altitude totals and sets startTime to now. Observers
	 * are told only when the GPS is started and a location exists.
	 */
	public void clear() {
		distanceTravelled = 0.0;
		altitudeClimbed = 0.0;
		altitudeDescended = 0.0;
		startTime = new Date(); // Now
		if (isStarted() && currentLocation != null) {
	    	setChanged();
	    	notifyObservers(LOCATION);
		}
	}

	void updateStats() {
    	if (currentLocation != null) {
		}
    }
	
	/**
	 * The distance and bearing are computed at once if a fix exists; otherwise they are filled by
	 * the next fix through setCurrentLocation. A null pos keeps the old distance and bearing, but
	 * hasGotoPos becomes false.
	 */
	public void setGotoPos(Position pos, String destination) {
		mGotoPos = pos;
		mGotoDestination = destination;
		if (pos != null && currentLocation != null) {
			float results[] = new float[3];
			Location.distanceBetween(
				currentLocation.getLatitude(),
				currentLocation.getLongitude(),
				pos.lat,
				pos.lon,
				results);
			gotoDistance = results[0];
			gotoBearing = results[1];
		}
		if (isStarted() && currentLocation != null) {
			setChanged();
			notifyObservers(LOCATION);
		}
	}

	public Position getGotoPos() {
		return mGotoPos;
	}

	public String getGotoDestination() {
		return mGotoDestination;
	}

	public void clearGotoPos() {
		mGotoPos = null;
		if (isStarted() && currentLocation != null) {
	    	setChanged();
	    	notifyObservers(LOCATION);
		}
	}

	public boolean hasGotoPos() {
		return mGotoPos!= null;
	}

	/**
	 * Built from the most recent last-known fix, so it can answer before start() has delivered any
	 * location; null if none is known.
	 */
	public Position getRecentPosition() {
		Location loc = findRecentLocation();
		return loc != null ? new Position(loc.getLongitude(), loc.getLatitude()) : null;
	}

	void startTrackRecording() {
	}

	void stopTrackRecording() {
	}

	/**
	 * Counts recordings made in this object's lifetime; nothing here resets it.
	 */
	public void onRecordingMade() {
		numRecordings++;
	}

	public long getNumRecordings() {
		return numRecordings;
	}

	/**
	 * The altitude of the last NMEA sentence the recording service read, null without one.
	 */
	public String getNmeaAltitude() {
		return trackRecordingService != null ? trackRecordingService.getNmeaAltitude() : null;
	}

	public boolean shouldRefresh() {
		return trackRecordingService != null ? trackRecordingService.shouldRefresh() : false;
	}
	
	/**
	 * True when there is no fix, no speed, a speed of THRESHSPEED or less, or no bearing, which
	 * are exactly the cases where getMapBearing falls back to the compass.
	 */
	public boolean isMapBearingFromCompass() {
		Location loc = getCurrentLocation();
		if (loc == null
			|| !loc.hasSpeed()
			|| !(loc.getSpeed() > THRESHSPEED)
			|| !loc.hasBearing()
		) return true;
		return false;
	}
	
	/**
	 * The bound track recording service, or null when not connected.
	 */
	TrackRecordingService trackRecordingService = null;
	protected boolean startNewTrackRequested = false;
	protected boolean continueTrackRequested = false;
	String startNewTrackIn = null;
	String startNewTrackName = null;

	/**
	 * On connection, runs whichever start or continue request was stored while unbound, clearing
	 * its flag so it runs once. It also starts the GPS if the service is already recording.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d("Navigator", "Track Recording Service now connected.");

			// Cast the binder to get direct access to the service.
			TrackRecordingService.TrackRecordingServiceBinder binder = (TrackRecordingService.TrackRecordingServiceBinder) service;
			trackRecordingService = binder.getService();
			if (startNewTrackRequested) {
				startNewTrackRequested = false;
				trackRecordingService.startTrack(startNewTrackIn, startNewTrackName);
				Toast.makeText(mContext, R.string.status_now_recording, Toast.LENGTH_SHORT).show();
			}
			if (continueTrackRequested) {
				continueTrackRequested = false;
				trackRecordingService.continueTrack();
				Toast.makeText(mContext, R.string.status_now_recording, Toast.LENGTH_SHORT).show();
			}
			
			// A service that is still recording from earlier needs fixes, so the GPS is started
			// even if nothing else asked for it.
			if (trackRecordingService.isRecording() && !isStarted()) {
				Navigator.this.start();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.d("Navigator", "MyTracks: Service now disconnected.");
			trackRecordingService = null;
		}
	};

  /**
   * Tries to bind to the track recording service. Make sure to call
   * {@link #tryUnbindTrackRecordingService} to unbind when done.
   */
  private void tryBindTrackRecordingService() {
    Log.d("Navigator", "Trying to bind to track recording service...");
    // Flags 0 do not include BIND_AUTO_CREATE, so the binding connects only to a service that is
    // running; startRecording and continueRecording call startService first for that reason.
    mContext.bindService(new Intent(mContext, TrackRecordingService.class),
        serviceConnection, 0);
  }
  
  /**
   * Unbinds from the track recording service.
   */
  private void tryUnbindTrackRecordingService() {
    Log.d("Navigator", "Trying to unbind from track recording service...");
    try {
      mContext.unbindService(serviceConnection);
    } catch (IllegalArgumentException e) {
        // Thrown when the service was not registered.
        Log.d("Navigator", 
            "MyTracks: Tried unbinding, but service was " + 
            "not registered.", e);
    }
  }

  public boolean isRecording() {
	return trackRecordingService == null ? false : trackRecordingService.isRecording();
  }


  /**
   * When unbound, the path and name are stored and the service is started and bound;
   * onServiceConnected then starts the track. When bound, the track starts at once.
   */
  public void startRecording(String path, String trackName) {
	if (this.trackRecordingService == null) {
		startNewTrackRequested = true;
		startNewTrackIn = path;
		startNewTrackName = trackName;
	    Intent startIntent = new Intent(mContext, TrackRecordingService.class);
	    mContext.startService(startIntent);
		tryBindTrackRecordingService();
	} else {
		trackRecordingService.startTrack(path, trackName);
		Toast.makeText(
				mContext,
				mContext.getString(
					R.string.status_now_recording),
				Toast.LENGTH_SHORT).show();
	}
  }

  /**
   * Stops recording the current track. Also stops the {@link TrackRecordingService}, even
   * if there was no recording in progress.
   */
  public void stopRecording() {
    // The track is ended only if the service is bound; the unbind and stopService calls below run
    // in either case.
    if (trackRecordingService != null) {
    	trackRecordingService.endCurrentTrack();
    	Toast.makeText(mContext,
				R.string.status_stopped_recording,
				Toast.LENGTH_SHORT).show();
    }
    // Unbinding before stopService and then clearing the reference means resume() will bind
    // afresh.
    tryUnbindTrackRecordingService();
    try {
    	mContext.stopService(new Intent(mContext, TrackRecordingService.class));
    } catch (SecurityException e) {
      Log.e("MyTracks", "Encountered a security exception when trying to stop service.", e);
    }
    trackRecordingService = null;
  }

  /**
   * Pauses the current recording. Use {@link #continueRecording(String)} to resume.
   * Also stops the {@link TrackRecordingService}, even if there was no 
   * recording in progress.
   */
  public void pauseRecording() {
    if (trackRecordingService != null) {
    	trackRecordingService.pauseTrack();
    	Toast.makeText(mContext,
				R.string.status_pause_recording,
				Toast.LENGTH_SHORT).show();
    }
    tryUnbindTrackRecordingService();
    try {
    	mContext.stopService(new Intent(mContext, TrackRecordingService.class));
    } catch (SecurityException e) {
      Log.e("MyTracks", "Encountered a security exception when trying to stop service.", e);
    }
    trackRecordingService = null;
  }
  
  /**
   * Continues recording (where one paused using {@link #pauseRecording}). 
   */
  public void continueRecording(String path) {
	// The start-new flag is cleared so onServiceConnected continues the paused track rather than
	// beginning a new one.
	if (this.trackRecordingService == null) {
		startNewTrackRequested = false;
		startNewTrackIn = path;
		continueTrackRequested = true;
	    Intent startIntent = new Intent(mContext, TrackRecordingService.class);
	    mContext.startService(startIntent);
		tryBindTrackRecordingService();
	} else {
		trackRecordingService.continueTrack();
		Toast.makeText(
				mContext,
				mContext.getString(
					R.string.status_now_recording),
				Toast.LENGTH_SHORT).show();
	}
  }

  /**
   * Returns the service's stored locations as interleaved longitude, latitude floats; three
   * locations give a buffer of 6 values: lon0, lat0, lon1, lat1, lon2, lat2. Returns null when
   * unbound or when fewer than two locations are stored.
   */
  public FloatBuffer getRecentTrackPoints() {
	  FloatBuffer fbuf = null;
	  if (trackRecordingService != null) {
		  if(trackRecordingService.locationList.size()>=2) {
			  fbuf = FloatBuffer.allocate(trackRecordingService.locationList.size()*2);
			  for (Location loc : trackRecordingService.locationList) {
				  fbuf.put((float)loc.getLongitude());
				  fbuf.put((float)loc.getLatitude());
			  }
		  }
	  }
	  // The puts advance the buffer position to its capacity, so a reader must rewind or flip it
	  // before reading from the start.
	  return fbuf;
  }
}

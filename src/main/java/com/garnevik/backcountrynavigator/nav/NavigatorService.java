/*
 * Bound Android service that wraps LocationManager for GPS navigation and relays its callbacks to
 * at most one listener of each kind. A client binds, gets the instance through
 * NavigatorServiceBinder.getService, sets its listeners, then calls startNavigation. That call
 * registers for GPS fixes, GPS status and, on Android 7.0 and later, NMEA sentences, and moves the
 * service to the foreground with an ongoing notification. stopNavigation and onDestroy undo those
 * registrations. onCreate must run before the other methods because it fetches the LocationManager
 * they all use.
 */
package com.garnevik.backcountrynavigator.nav;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.garnevik.backcountrynavigator.BackCountryActivity;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.utils.BCHelper;

public class NavigatorService extends Service implements LocationListener, GpsStatus.Listener 
{
	private static final String LOG_TAG = NavigatorService.class.getSimpleName();	

	/**
	 * A single binder is returned to every client. It hands back the service object itself, so
	 * clients call its methods directly.
	 */
	private final IBinder mBinder = new NavigatorServiceBinder();

	private static final int NOTI_ID = 149;

	private LocationManager mLocMngr;

	private NavServiceLocListener mLocListener;

	private NavServiceGPSStatListener mGPSStatListener;
	private NavServiceNmeaListener mNmeaListener;
    /**
     * Kept in a field so the same instance can be unregistered in stopNavigation and onDestroy.
     */
    OnNmeaMessageListener NMEAListener;

	public interface NavServiceLocListener
	{
		public void onNavServiceLocationChange(Location loc);
	}

	public interface NavServiceGPSStatListener
	{
		public void onNavServiceGPSStatChange(int mInt);
	}
	public interface NavServiceNmeaListener
	{
		public void onNavServiceNmeaListener(long timestamp, String nmea);
	}

	public class NavigatorServiceBinder extends Binder
	{	
		public NavigatorService getService()
		{
			return NavigatorService.this;
		}	
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		mLocMngr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	}
		
	@Override
	public void onDestroy()
	{
		// Removes the registrations that startNavigation may have made, so LocationManager keeps
		// no callbacks into the destroyed service.
		mLocMngr.removeUpdates(this);
		mLocMngr.removeGpsStatusListener(this);
        if (BCHelper.isAndroid24orHigher())
			mLocMngr.removeNmeaListener(NMEAListener);

		super.onDestroy();
	}

	@Override
	public void onProviderDisabled(String provider) 
	{

	}

	@Override
	public void onProviderEnabled(String provider) 
	{

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{

	}

	@Override
	public void onLocationChanged(Location location) 
	{
		/*
		 * Pass the location on to the registered listener
		 */
		if(mLocListener != null && location != null)
		{
			mLocListener.onNavServiceLocationChange(location);
		}
	}	

	@Override
	public void onGpsStatusChanged(int event)
	{
		if(mGPSStatListener != null)
			mGPSStatListener.onNavServiceGPSStatChange(event);
	}
	
	public void startNavigation()
	{
		try 
		{
			if (BCHelper.isAndroid24orHigher()) {
                // The anonymous listener forwards each sentence with its arguments reordered to
                // the (timestamp, sentence) order of NavServiceNmeaListener.
                NMEAListener = new OnNmeaMessageListener() {
					@Override
					public void onNmeaMessage(String s, long l) {
						if(mNmeaListener!=null)
							mNmeaListener.onNavServiceNmeaListener(l,s);
					}
				};
				mLocMngr.addNmeaListener(NMEAListener);
			}
			mLocMngr.addGpsStatusListener(this);
			mLocMngr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 4, this); // 1sec or 4 meters
			// Foreground start comes last, so it is skipped when a registration throws
			// SecurityException because location permission is missing; the catch only logs the
			// error.
			startForeground(NOTI_ID, startNavigationNotification());
		} 
		catch(SecurityException ex) 
		{
			Log.e(LOG_TAG, ex.getMessage());
		}
		
	}
	
	public void stopNavigation()
	{
		mLocMngr.removeUpdates(this);
		if (BCHelper.isAndroid24orHigher())
			mLocMngr.removeNmeaListener(NMEAListener);

		mLocMngr.removeGpsStatusListener(this);
		// Passing true also removes the ongoing notification posted by startForeground.
		stopForeground(true);
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		return mBinder;
	}
	
	private Notification startNavigationNotification()
	{
		// On Android 8.0 and later, a notification is shown only on an existing channel, so a
		// channel with this ID is created before the notification is returned. Creating it again
		// on later starts with the same ID does not add a duplicate.
		String CHANNEL_ID="navigator_service_start";
		// Tapping the notification opens BackCountryActivity.
		PendingIntent contentIntent = PendingIntent.getActivity(
				this, 0, new Intent(this, BackCountryActivity.class), 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this,CHANNEL_ID);
		builder.setOngoing(true);
		builder.setContentTitle(getString(R.string.navigating))
		.setContentText(getString(R.string.navigating_progress))
		.setSmallIcon(R.drawable.ic_action_moving)
		.setContentIntent(contentIntent);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.navigating),
					NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription(getString(R.string.navigating_progress));
			mNotificationManager.createNotificationChannel(channel);
		}

		Notification note = builder.build();
		return(note);
	}

	/**
	 * Each setter replaces the previous listener of its kind; passing null stops forwarding of
	 * that kind.
	 */
	public void setNavServiceLocationListener(NavServiceLocListener listener)
	{
		mLocListener = listener;
	}

	public void setNavServiceGPSStatusListener(NavServiceGPSStatListener listener)
	{
		mGPSStatListener = listener;
	}
	public void setNavServiceNmeaListener(NavServiceNmeaListener listener)
	{
		mNmeaListener = listener;
	}
}

/*
 * Extends Navigator so that each LOCATION notification first records the fix and the running trip
 * statistics, and only then tells the observers. A TripStatisticsBuilder created in the
 * constructor accumulates statistics from each location. Its output and the raw fix values are
 * copied into package fields and written as one row to BCNMapDatabase. The getters only read those
 * cached fields, which change only during notifyObservers and only when a database was supplied.
 */
package com.garnevik.backcountrynavigator.nav;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.google.android.apps.mytracks.stats.TripStatistics;
import com.google.android.apps.mytracks.stats.TripStatisticsBuilder;

public class NavigatorPlus extends Navigator {
	private static final String tag = NavigatorPlus.class.getSimpleName();

	/**
	 * Created and resumed in the constructor, so the first location passed to addLocation already
	 * counts toward the trip.
	 */
	private TripStatisticsBuilder tripStatsBuilder;

    private BCNMapDatabase bdb;


	public NavigatorPlus(Context context, BCNMapDatabase bdb) {
		super(context);
		this.bdb = bdb;
		tripStatsBuilder = new TripStatisticsBuilder();
		tripStatsBuilder.resume();
	}

	
	public TripStatisticsBuilder getTripStatsBuilder() {
		return tripStatsBuilder;
	}
	
	/**
	 * Statistics are stored before super.notifyObservers, so observers that read the getters see
	 * values from this fix. data must be non-null because equals is called on it.
	 */
	@Override
	public void notifyObservers (Object data) {
		// Save location and statistics to database
		if (data.equals(Navigator.LOCATION)) {
 			if (bdb != null) {
                // Read once and used both for choosing the elevation and for addLocation, so both
                // work from the same NMEA altitude string.
                String nmeaAlt=getNmeaAltitude();

				// Update stats in tripStatsBuilder and db
				ContentValues cv = new ContentValues();
				Location l = currentLocation;
				lat = l.getLatitude();
				cv.put("Lat", lat);
				lon = l.getLongitude();
				cv.put("Lon", lon);
                // The NMEA altitude is used only when the setting is on and a value is present;
                // otherwise the Location altitude is used. parseDouble throws
                // NumberFormatException on a non-numeric string.
                if(BCNSettings.nmeaenable.get() && nmeaAlt!=null)
                    ele = Double.parseDouble(nmeaAlt);
                else
				    ele = l.getAltitude();
				cv.put("Ele", ele);
				heading = l.getBearing();
				cv.put("Heading", heading);
				cv.put("Accuracy", l.getAccuracy());
				speed = l.getSpeed();
				cv.put("Speed", speed);
				
				// provide new location and update stats
				if (tripStatsBuilder.addLocation(l, System.currentTimeMillis(), nmeaAlt)) {
					// Save new stats to db
					TripStatistics stats = tripStatsBuilder.getStatistics();
					totalDistance = stats.getTotalDistance();
					cv.put("TotalDistance", totalDistance);
					movingTime = stats.getMovingTime();
					cv.put("MovingTime", movingTime);
					avgMovingSpeed = stats.getAverageMovingSpeed();
					cv.put("AvgMovingSpeed", avgMovingSpeed);
					eleGain = stats.getTotalElevationGain();
					cv.put("EleGain", eleGain);
					maxSpeed = stats.getMaxSpeed();
					cv.put("MaxSpeed", maxSpeed);
					minEle = stats.getMinElevation();
					cv.put("MinEle", minEle);
					maxEle = stats.getMaxElevation();
					cv.put("MaxEle", maxEle);
					minGrade = stats.getMinGrade();
					cv.put("MinGrade", minGrade);
					maxGrade = stats.getMaxGrade();
					cv.put("MaxGrade", maxGrade);
					startTime = stats.getStartTime();
					cv.put("StartTime", startTime);
					stopTime = stats.getStopTime();
					cv.put("StopTime", stopTime);
				}
				if (bdb == null) {
					Log.v(tag, "bdb is null");
				}
				// Inserts one row per processed fix, with columns named by the keys put into cv.
				bdb.insertStats(cv);
		}
	  }
	super.notifyObservers(data);
	
	}
	
	// - Getters -
	public double getLat() {
		return this.lat;
	}
	
	public double getLon() {
		return this.lon;
	}
	
	public double getEle() {
		return this.ele;
	}

	public double getTotalDistance() {
		return this.totalDistance;
	}
	
	public double getAvgMovingSpeed() {
		return this.avgMovingSpeed;
	}
	
	public double getEleGain() {
		return this.eleGain;
	}
	
	public double getMaxSpeed() {
		return this.maxSpeed;
	}
	
	public double getMinEle() {
		return this.minEle;
	}
	
	public double getMaxEle() {
		return this.maxEle;
	}
	
	public double getMinGrade() {
		return this.minGrade;
	}

	public double getMaxGrade() {
		return this.maxGrade;
	}
	
	public float getHeading() {
		return heading;
	}
	
	public float getSpeed() {
		return speed;
		
	}
	
	public long getMovingTime() {
		return this.movingTime;
	}
	
	public long getStartTime() {
		return this.startTime;
	}
	
	public long getStopTime() {
		return this.stopTime;
	}

	/**
	 * Cached values from the latest processed fix. They stay 0 until the first LOCATION
	 * notification arrives with a database present.
	 */
	double lat;
	double lon;
	double ele;
	double totalDistance;
	long movingTime;
	double avgMovingSpeed;
	double eleGain;
	double maxSpeed;
	double minEle;
	double maxEle;
	double minGrade;
	double maxGrade;
	long startTime;
	long stopTime;
	float heading;
	float speed;
	
}

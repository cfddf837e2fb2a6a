package com.garnevik.backcountrynavigator.nav;

import android.hardware.GeomagneticField;

import java.util.Date;

/**
 * 
 * Provides program wide access to lookup Declination values from a given
 * location
 * 
 * Uses Google supplied routines on the API
 * 
 */

public class Declination {

	/**
	 * Arguments come lon first, but GeomagneticField takes latitude first. The result is the
	 * declination in degrees at sea level for the current time.
	 */
	public static double declination(double lon, double lat) {
		double latitude = lat;
		double longitude = lon;
		GeomagneticField gmf = new GeomagneticField((float) latitude, (float) longitude, (float) 0.0, new Date().getTime());

		return gmf.getDeclination();
	}

	/**
	 * Same as the double overload, without the float casts.
	 */
	public static double declination(float lon, float lat) {
		float latitude = lat;
		float longitude = lon;
		GeomagneticField gmf = new GeomagneticField(latitude, longitude, (float) 0.0, new Date().getTime());
		return gmf.getDeclination();
	}
}

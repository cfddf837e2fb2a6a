package com.raldalin.app.interfaces;

/**
 * A latitude/longitude pair sent to the watch. Gson serializes it by field name.
 */
public class Position {

	private double latitude;
	private double longitude;

	public Position(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}

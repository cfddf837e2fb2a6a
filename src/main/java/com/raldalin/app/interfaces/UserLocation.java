/*
 * A plain holder of display-ready text fields plus a numeric heading and a Position, set field by
 * field before the object is serialized.
 */
package com.raldalin.app.interfaces;

/**
 * The user's current location as sent to the watch. Gson serializes this class by field name;
 * values are preformatted strings, and any unset field is left null.
 */
public class UserLocation {

	private String title;
	private String description;
	private String elevation;
	private String speed;
	private String accuracy;
	private String declinationValue;
	/**
	 * The only primitive field: it is 0.0 rather than null when never set, so it always has a
	 * value, unlike the text fields.
	 */
	private double heading;
	/**
	 * A nested object holding latitude and longitude; it is null until setPosition is called.
	 */
	private Position position;

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getElevation() {
		return elevation;
	}
	public void setElevation(String elevation) {
		this.elevation = elevation;
	}
	public String getSpeed() {
		return speed;
	}
	public void setSpeed(String speed) {
		this.speed = speed;
	}
	public String getAccuracy() {
		return accuracy;
	}
	public void setAccuracy(String accuracy) {
		this.accuracy = accuracy;
	}
	public String getDeclinationValue() {
		return declinationValue;
	}
	public void setDeclinationValue(String declinationValue) {
		this.declinationValue = declinationValue;
	}
	public double getHeading() {
		return heading;
	}
	public void setHeading(double heading) {
		this.heading = heading;
	}
	public Position getPosition() {
		return position;
	}
	public void setPosition(Position position) {
		this.position = position;
	}
}

package com.raldalin.app.interfaces;

/**
 * A waypoint (goto target, radar or nearby waypoint) as sent to the watch. Gson serializes this
 * class by field name; any unset field is left null.
 */
public class Waypoint {

	private String id;
	private String name;
	private String description;
	private String htmlDescription;
	private double distanceTo;
	private double bearing;
	private Position position;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getHtmlDescription() {
		return htmlDescription;
	}
	public void setHtmlDescription(String htmlDescription) {
		this.htmlDescription = htmlDescription;
	}
	public double getDistanceTo() {
		return distanceTo;
	}
	public void setDistanceTo(double distanceTo) {
		this.distanceTo = distanceTo;
	}
	public double getBearing() {
		return bearing;
	}
	public void setBearing(double bearing) {
		this.bearing = bearing;
	}
	public Position getPosition() {
		return position;
	}
	public void setPosition(Position position) {
		this.position = position;
	}
}

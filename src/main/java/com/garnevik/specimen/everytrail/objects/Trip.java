/*
 * Holds one trip's fields, set one by one while an answer is parsed. Text fields start as "" and
 * the picture list exists from construction, so a field that is never set reads as "" or an empty
 * list rather than null.
 */
package com.garnevik.specimen.everytrail.objects;

import java.util.ArrayList;

/**
 * An EveryTrail trip as the API's XML answers describe it. The length is in metres
 * (length_units tells what the service said), text fields are never null.
 */
public class Trip {

	/**
	 * Numeric fields start at 0, so an unset id, length or position reads as 0.
	 */
	private int id;
	private int userId;
	private String username = "";
	private String name = "";
	private String description = "";
	private String tips = "";
	private String date = "";
	/**
	 * last_updated, like userId, duration and visibility, has a setter but no getter here, so
	 * nothing read through this class exposes it.
	 */
	private String last_updated = "";
	private double length;
	private String length_units = "";
	private String duration = "";
	private String visibility = "";
	private float rating;
	private double latitude;
	private double longitude;
	private String location = "";
	private String gpx = "";
	private String kml = "";
	private String activity = "";
	private ArrayList<Picture> pictures = new ArrayList<Picture>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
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

	public String getTips() {
		return tips;
	}

	public void setTips(String tips) {
		this.tips = tips;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setLast_updated(String last_updated) {
		this.last_updated = last_updated;
	}

	/**
	 * The stored number is returned as is, with no unit conversion here.
	 */
	public double getLength() {
		return length;
	}

	public void setLength(double length) {
		this.length = length;
	}

	public String getLength_units() {
		return length_units;
	}

	public void setLength_units(String length_units) {
		this.length_units = length_units;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public void setVisibility(String visibility) {
		this.visibility = visibility;
	}

	public float getRating() {
		return rating;
	}

	public void setRating(float rating) {
		this.rating = rating;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getGpx() {
		return gpx;
	}

	public void setGpx(String gpx) {
		this.gpx = gpx;
	}

	public String getKml() {
		return kml;
	}

	public void setKml(String kml) {
		this.kml = kml;
	}

	public String getActivity() {
		return activity;
	}

	public void setActivity(String activity) {
		this.activity = activity;
	}

	/**
	 * The live list is returned, not a copy, so changes made by the caller change the trip.
	 */
	public ArrayList<Picture> getPictures() {
		return pictures;
	}

	/**
	 * Adds one picture to the trip's pictures.
	 */
	public void setPictures(Picture picture) {
		// Each call appends, so passing the same picture twice lists it twice; nothing here clears
		// the list.
		pictures.add(picture);
	}
}

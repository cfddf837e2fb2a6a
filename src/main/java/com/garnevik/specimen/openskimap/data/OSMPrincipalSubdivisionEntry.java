/*
 * A subdivision node of the region tree, adding a position and its ski areas to the common fields;
 * of its four type flags only isSubdivision is true.
 */
package com.garnevik.specimen.openskimap.data;

import java.util.ArrayList;

/**
 * A region of a country (state, province) with its position and its ski areas.
 */
public class OSMPrincipalSubdivisionEntry extends OSMEntry implements iOSMType {

	private double latitude;
	private double longitude;
	/**
	 * Starts empty and stays non-null unless replaced; the getter hands out this list itself, so
	 * callers add to it in place.
	 */
	private ArrayList<OSMSkiAreaEntry> skiAreasList = new ArrayList<>();

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public ArrayList<OSMSkiAreaEntry> getSkiAreasList() {
		return skiAreasList;
	}

	public void setSkiAreasList(ArrayList<OSMSkiAreaEntry> skiAreasList) {
		this.skiAreasList = skiAreasList;
	}

	@Override
	public boolean isCountry() {
		return false;
	}

	@Override
	public boolean isLandmass() {
		return false;
	}

	@Override
	public boolean isSubdivision() {
		return true;
	}

	@Override
	public boolean isSkiArea() {
		return false;
	}
}

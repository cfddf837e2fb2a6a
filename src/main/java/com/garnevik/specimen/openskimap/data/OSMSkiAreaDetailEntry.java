/*
 * Holds one ski area's website, owner and region besides the common fields, plus two lists of ids
 * filled after construction.
 */
package com.garnevik.specimen.openskimap.data;

import java.util.ArrayList;

/**
 * The details of one ski area: its ski map ids and its OpenSkiMap entries ("id%date").
 */
public class OSMSkiAreaDetailEntry extends OSMEntry {

	private String website;
	private String owner;
	private String region;
	/**
	 * Both lists start empty and their getters return them as they are, so a parser can append to
	 * them without calling the setters.
	 */
	private ArrayList<String> skiMapsIds = new ArrayList<>();
	private ArrayList<String> openSkiMaps = new ArrayList<>();

	public void setWebsite(String website) {
		this.website = website;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public ArrayList<String> getSkiMapsIds() {
		return skiMapsIds;
	}

	public void setSkiMapsIds(ArrayList<String> skiMapsIds) {
		this.skiMapsIds = skiMapsIds;
	}

	public ArrayList<String> getOpenSkiMaps() {
		return openSkiMaps;
	}

	public void setOpenSkiMaps(ArrayList<String> openSkiMaps) {
		this.openSkiMaps = openSkiMaps;
	}
}

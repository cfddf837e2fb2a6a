package com.garnevik.specimen.openskimap.data;

/**
 * A ski area of a country or subdivision, or of a search result: its id opens its details.
 */
public class OSMSkiAreaEntry extends OSMEntry implements iOSMType {

	private String region;

	public void setRegion(String region) {
		this.region = region;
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
		return false;
	}

	@Override
	public boolean isSkiArea() {
		return true;
	}
}

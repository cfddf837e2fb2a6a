/*
 * Top node of the region tree, holding the countries read from a landmass's nested regions. Of the
 * four type flags, only isLandmass returns true.
 */
package com.garnevik.specimen.openskimap.data;

import java.util.ArrayList;

public class OSMLandmassEntry extends OSMEntry implements iOSMType {

	 /**
	  * Starts empty, so a landmass without nested regions still returns a non-null list.
	  */
	 private ArrayList<OSMCountryEntry> countryList = new ArrayList<>();
	 
	 public OSMLandmassEntry() {}
	 
	
	 public ArrayList<OSMCountryEntry> getCountryList() {
		return countryList;
	 }
	
	 public void setCountryList(ArrayList<OSMCountryEntry> countryList) {
		this.countryList = countryList;
	 }

	@Override
	public boolean isCountry() {
		return false;
	}

	@Override
	public boolean isLandmass() {
		return true;
	}

	@Override
	public boolean isSubdivision() {
		return false;
	}

	@Override
	public boolean isSkiArea() {
		return false;
	}
	 
}

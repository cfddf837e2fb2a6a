/*
 * Country node of the region tree. It holds its ski areas, its subdivisions and a capital name. Of
 * the four type flags, only isCountry returns true.
 */
package com.garnevik.specimen.openskimap.data;

import java.util.ArrayList;

public class OSMCountryEntry extends OSMEntry implements iOSMType {

	/**
	 * Both lists start empty, so the getters return a non-null list until a setter replaces it.
	 * The setters store the caller's list itself.
	 */
	private ArrayList<OSMSkiAreaEntry> skiAreasList = new ArrayList<>();
	private ArrayList<OSMPrincipalSubdivisionEntry> regionsList = new ArrayList<>();
	
	private String capitalName = null;
	
	
	public OSMCountryEntry() {}
	
	
	public ArrayList<OSMSkiAreaEntry> getSkiAreasList() {
		return skiAreasList;
	}
	public void setSkiAreasList(ArrayList<OSMSkiAreaEntry> skiAreasList) {
		this.skiAreasList = skiAreasList;
	}
	public String getCapitalName() {
		return capitalName;
	}
	public void setCapitalName(String capitalName) {
		this.capitalName = capitalName;
	}
	public ArrayList<OSMPrincipalSubdivisionEntry> getRegionsList() {
		return regionsList;
	}
	public void setRegionsList(ArrayList<OSMPrincipalSubdivisionEntry> regionsList) {
		this.regionsList = regionsList;
	}
	@Override
	public boolean isCountry() {
		return true;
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
		return false;
	}
	
}

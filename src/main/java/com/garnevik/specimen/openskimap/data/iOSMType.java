/*
 * Type flags by which each region tree entry reports its level.
 */
package com.garnevik.specimen.openskimap.data;

public interface iOSMType {

	public boolean isCountry();
	public boolean isLandmass();
	public boolean isSubdivision();
	public boolean isSkiArea();
	
}

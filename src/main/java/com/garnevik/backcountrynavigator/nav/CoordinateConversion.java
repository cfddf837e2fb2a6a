package com.garnevik.backcountrynavigator.nav;

import uk.me.jstott.jcoord.LatLng;

/**
 * Formats a WGS84 latitude/longitude (decimal degrees) as a UTM or an MGRS grid reference for
 * display, through jcoord.
 */
public class CoordinateConversion {

    /**
     * @return for example "10 T 601234 5039123": zone, band, easting, northing (whole metres)
     */
    public String latLon2UTM(double latitude, double longitude) {
        return new LatLng(latitude, longitude).toUTMRef().toString();
    }

    /**
     * @return for example "10TFR 01234 39123": zone, band, 100 km square, easting, northing (1 m)
     */
    public String latLon2MGRUTM(double latitude, double longitude) {
        return new LatLng(latitude, longitude).toMGRSRef().toString();
    }
}

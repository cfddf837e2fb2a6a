/*
 * Small replacement for jcoord (uk.me.jstott.jcoord), which is not served on Maven: a UTM
 * reference (zone, latitude band, easting, northing) on a datum.
 */
package uk.me.jstott.jcoord;

import uk.me.jstott.jcoord.datum.Datum;

public class UTMRef {
    static final double SCALE = 0.9996;
    static final double FALSE_EASTING = 500000;
    static final double FALSE_NORTHING_SOUTH = 10000000;
    /** Latitude bands from 80S, 8 degrees each (X is 12), without I and O. */
    static final String BANDS = "CDEFGHJKLMNPQRSTUVWX";

    final int zone;
    final char band;
    final double easting;
    final double northing;
    final Datum datum;

    public UTMRef(int zone, char band, double easting, double northing, Datum datum) {
        band = Character.toUpperCase(band);
        if (zone < 1 || zone > 60 || BANDS.indexOf(band) < 0) {
            throw new IllegalArgumentException("Invalid UTM zone/band: " + zone + band);
        }
        this.zone = zone;
        this.band = band;
        this.easting = easting;
        this.northing = northing;
        this.datum = datum;
    }

    static char bandOf(double latitude) {
        return BANDS.charAt(Math.min((int) Math.floor((latitude + 80) / 8), BANDS.length() - 1));
    }

    /** Latitude/longitude on this reference's datum. */
    public LatLng toLatLng() {
        double[] ll = LatLng.unproject(easting, northing, datum, SCALE, 0, zone * 6 - 183,
                FALSE_EASTING, band < 'N' ? FALSE_NORTHING_SOUTH : 0);
        return new LatLng(ll[0], ll[1], datum);
    }

    /** For example "10 T 601234 5039123": zone, band, easting and northing in whole metres. */
    @Override
    public String toString() {
        return zone + " " + band + " " + Math.round(easting) + " " + Math.round(northing);
    }
}

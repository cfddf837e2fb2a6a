/*
 * Small replacement for jcoord (uk.me.jstott.jcoord), which is not served on Maven: a latitude and
 * longitude (degrees) on a datum, with datum shifts and the Transverse Mercator projection that
 * UTMRef, MGRSRef and OSRef use. Written from the standard TM series (Redfearn / Ordnance Survey
 * "A guide to coordinate systems in Great Britain", annex C).
 */
package uk.me.jstott.jcoord;

import uk.me.jstott.jcoord.datum.Datum;
import uk.me.jstott.jcoord.datum.WGS84Datum;

public class LatLng {
    private double latitude;
    private double longitude;
    private Datum datum;

    public LatLng(double latitude, double longitude) {
        this(latitude, longitude, WGS84Datum.getInstance());
    }

    public LatLng(double latitude, double longitude, Datum datum) {
        if (!(latitude >= -90 && latitude <= 90) || !(longitude >= -180 && longitude <= 180)) {
            throw new IllegalArgumentException("latitude=" + latitude + " longitude=" + longitude);
        }
        this.latitude = latitude;
        this.longitude = longitude;
        this.datum = datum;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Datum getDatum() {
        return datum;
    }

    /** Converts this position in place to the given datum. */
    public void toDatum(Datum d) {
        if (d.getName().equals(datum.getName())) {
            return;
        }
        double[] w = datum.toWGS84(latitude, longitude);
        double[] r = d.fromWGS84(w[0], w[1]);
        latitude = r[0];
        longitude = r[1];
        datum = d;
    }

    public void toWGS84() {
        toDatum(WGS84Datum.getInstance());
    }

    /** UTM reference on this position's own datum (its ellipsoid). */
    public UTMRef toUTMRef() {
        if (latitude < -80 || latitude > 84) {
            throw new IllegalArgumentException("Latitude outside UTM: " + latitude);
        }
        int zone = (int) Math.floor((longitude + 180) / 6) + 1;
        if (zone > 60) {
            zone = 60;
        }
        // Exceptions of the grid: south-west Norway and Svalbard
        if (latitude >= 56 && latitude < 64 && longitude >= 3 && longitude < 12) {
            zone = 32;
        } else if (latitude >= 72) {
            if (longitude >= 0 && longitude < 9) zone = 31;
            else if (longitude >= 9 && longitude < 21) zone = 33;
            else if (longitude >= 21 && longitude < 33) zone = 35;
            else if (longitude >= 33 && longitude < 42) zone = 37;
        }
        double[] en = project(latitude, longitude, datum, UTMRef.SCALE, 0, zone * 6 - 183,
                UTMRef.FALSE_EASTING, latitude < 0 ? UTMRef.FALSE_NORTHING_SOUTH : 0);
        return new UTMRef(zone, UTMRef.bandOf(latitude), en[0], en[1], datum);
    }

    public MGRSRef toMGRSRef() {
        return new MGRSRef(toUTMRef());
    }

    /**
     * Transverse Mercator: latitude/longitude (degrees) to {easting, northing} on the datum's
     * ellipsoid, with scale f0 on the central meridian lon0, true origin lat0, false origin e0/n0.
     */
    static double[] project(double lat, double lon, Datum d, double f0, double lat0, double lon0,
                            double e0, double n0) {
        double a = d.a, b = d.b;
        double phi = Math.toRadians(lat), phi0 = Math.toRadians(lat0);
        double dl = Math.toRadians(lon - lon0);
        double e2 = (a * a - b * b) / (a * a);
        double sin = Math.sin(phi), cos = Math.cos(phi), tan = Math.tan(phi);
        double nu = a * f0 / Math.sqrt(1 - e2 * sin * sin);
        double rho = a * f0 * (1 - e2) / Math.pow(1 - e2 * sin * sin, 1.5);
        double eta2 = nu / rho - 1;
        double t2 = tan * tan, t4 = t2 * t2;
        double cos3 = cos * cos * cos, cos5 = cos3 * cos * cos;
        double i = meridionalArc(phi, phi0, a, b, f0) + n0;
        double ii = nu / 2 * sin * cos;
        double iii = nu / 24 * sin * cos3 * (5 - t2 + 9 * eta2);
        double iiia = nu / 720 * sin * cos5 * (61 - 58 * t2 + t4);
        double iv = nu * cos;
        double v = nu / 6 * cos3 * (nu / rho - t2);
        double vi = nu / 120 * cos5 * (5 - 18 * t2 + t4 + 14 * eta2 - 58 * t2 * eta2);
        double dl2 = dl * dl;
        double n = i + dl2 * (ii + dl2 * (iii + dl2 * iiia));
        double e = e0 + dl * (iv + dl2 * (v + dl2 * vi));
        return new double[] {e, n};
    }

    /** Inverse Transverse Mercator: easting/northing to {latitude, longitude} in degrees. */
    static double[] unproject(double e, double n, Datum d, double f0, double lat0, double lon0,
                              double e0, double n0) {
        double a = d.a, b = d.b;
        double phi0 = Math.toRadians(lat0);
        double e2 = (a * a - b * b) / (a * a);
        double phi = (n - n0) / (a * f0) + phi0;
        double m = meridionalArc(phi, phi0, a, b, f0);
        for (int k = 0; k < 100 && Math.abs(n - n0 - m) >= 1e-5; k++) {
            phi += (n - n0 - m) / (a * f0);
            m = meridionalArc(phi, phi0, a, b, f0);
        }
        double sin = Math.sin(phi), cos = Math.cos(phi), tan = Math.tan(phi), sec = 1 / cos;
        double nu = a * f0 / Math.sqrt(1 - e2 * sin * sin);
        double rho = a * f0 * (1 - e2) / Math.pow(1 - e2 * sin * sin, 1.5);
        double eta2 = nu / rho - 1;
        double t2 = tan * tan, t4 = t2 * t2, t6 = t4 * t2;
        double nu3 = nu * nu * nu, nu5 = nu3 * nu * nu, nu7 = nu5 * nu * nu;
        double vii = tan / (2 * rho * nu);
        double viii = tan / (24 * rho * nu3) * (5 + 3 * t2 + eta2 - 9 * t2 * eta2);
        double ix = tan / (720 * rho * nu5) * (61 + 90 * t2 + 45 * t4);
        double x = sec / nu;
        double xi = sec / (6 * nu3) * (nu / rho + 2 * t2);
        double xii = sec / (120 * nu5) * (5 + 28 * t2 + 24 * t4);
        double xiia = sec / (5040 * nu7) * (61 + 662 * t2 + 1320 * t4 + 720 * t6);
        double de = e - e0, de2 = de * de;
        double lat = phi - de2 * (vii - de2 * (viii - de2 * ix));
        double lon = Math.toRadians(lon0) + de * (x - de2 * (xi - de2 * (xii - de2 * xiia)));
        return new double[] {Math.toDegrees(lat), Math.toDegrees(lon)};
    }

    /** Developed meridional arc from latitude phi0 to phi (radians), scaled by f0. */
    private static double meridionalArc(double phi, double phi0, double a, double b, double f0) {
        double n = (a - b) / (a + b), n2 = n * n, n3 = n2 * n;
        double dp = phi - phi0, sp = phi + phi0;
        return b * f0 * ((1 + n + 1.25 * n2 + 1.25 * n3) * dp
                - (3 * n + 3 * n2 + 21.0 / 8 * n3) * Math.sin(dp) * Math.cos(sp)
                + (15.0 / 8 * n2 + 15.0 / 8 * n3) * Math.sin(2 * dp) * Math.cos(2 * sp)
                - 35.0 / 24 * n3 * Math.sin(3 * dp) * Math.cos(3 * sp));
    }
}

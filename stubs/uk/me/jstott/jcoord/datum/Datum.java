/*
 * Small replacement for jcoord (uk.me.jstott.jcoord), which is not served on Maven: a geodetic
 * datum, i.e. an ellipsoid plus the seven-parameter Helmert transformation from WGS84 to it.
 * Written from the standard formulas (geodetic <-> Earth-centred cartesian, Helmert shift).
 */
package uk.me.jstott.jcoord.datum;

public abstract class Datum {
    private final String name;
    /** Semi-major and semi-minor axes of the ellipsoid, metres. */
    public final double a;
    public final double b;
    /**
     * True for datums on the Clarke 1866 family of ellipsoids, whose MGRS 100 km row letters use
     * the older lettering (shifted by ten letters).
     */
    public final boolean oldMGRSLettering;
    /** Helmert parameters WGS84 -> this datum: metres, ppm, arc seconds. */
    private final double tx, ty, tz, s, rx, ry, rz;

    protected Datum(String name, double a, double b, boolean oldMGRSLettering,
                    double tx, double ty, double tz, double sPpm,
                    double rxSec, double rySec, double rzSec) {
        this.name = name;
        this.a = a;
        this.b = b;
        this.oldMGRSLettering = oldMGRSLettering;
        this.tx = tx;
        this.ty = ty;
        this.tz = tz;
        this.s = sPpm * 1e-6;
        this.rx = Math.toRadians(rxSec / 3600.0);
        this.ry = Math.toRadians(rySec / 3600.0);
        this.rz = Math.toRadians(rzSec / 3600.0);
    }

    public String getName() {
        return name;
    }

    /** Latitude/longitude (degrees) on this datum to latitude/longitude on WGS84. */
    public double[] toWGS84(double lat, double lon) {
        double[] c = helmert(toCartesian(lat, lon, a, b), -1);
        WGS84Datum w = WGS84Datum.getInstance();
        return fromCartesian(c, w.a, w.b);
    }

    /** Latitude/longitude (degrees) on WGS84 to latitude/longitude on this datum. */
    public double[] fromWGS84(double lat, double lon) {
        WGS84Datum w = WGS84Datum.getInstance();
        double[] c = helmert(toCartesian(lat, lon, w.a, w.b), 1);
        return fromCartesian(c, a, b);
    }

    /** Helmert transformation (small angles); sign -1 applies the reverse shift. */
    private double[] helmert(double[] p, int sign) {
        double sc = 1 + sign * s, rx = sign * this.rx, ry = sign * this.ry, rz = sign * this.rz;
        return new double[] {
                sign * tx + sc * p[0] - rz * p[1] + ry * p[2],
                sign * ty + rz * p[0] + sc * p[1] - rx * p[2],
                sign * tz - ry * p[0] + rx * p[1] + sc * p[2]};
    }

    private static double[] toCartesian(double lat, double lon, double a, double b) {
        double phi = Math.toRadians(lat), lam = Math.toRadians(lon);
        double e2 = (a * a - b * b) / (a * a);
        double nu = a / Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi));
        return new double[] {
                nu * Math.cos(phi) * Math.cos(lam),
                nu * Math.cos(phi) * Math.sin(lam),
                (1 - e2) * nu * Math.sin(phi)};
    }

    /** Cartesian to latitude/longitude (degrees) on this ellipsoid, by iteration. */
    private static double[] fromCartesian(double[] c, double a, double b) {
        double e2 = (a * a - b * b) / (a * a);
        double p = Math.sqrt(c[0] * c[0] + c[1] * c[1]);
        double phi = Math.atan2(c[2], p * (1 - e2));
        for (int i = 0; i < 10; i++) {
            double nu = a / Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi));
            phi = Math.atan2(c[2] + e2 * nu * Math.sin(phi), p);
        }
        return new double[] {Math.toDegrees(phi), Math.toDegrees(Math.atan2(c[1], c[0]))};
    }
}

/*
 * Small replacement for jcoord (uk.me.jstott.jcoord), which is not served on Maven: the WGS84
 * datum (WGS84 ellipsoid, no shift).
 */
package uk.me.jstott.jcoord.datum;

public class WGS84Datum extends Datum {
    private static final WGS84Datum INSTANCE = new WGS84Datum();

    private WGS84Datum() {
        // f = 1/298.257223563
        super("WGS84", 6378137.0, 6378137.0 * (1 - 1 / 298.257223563), false, 0, 0, 0, 0, 0, 0, 0);
    }

    public static WGS84Datum getInstance() {
        return INSTANCE;
    }
}

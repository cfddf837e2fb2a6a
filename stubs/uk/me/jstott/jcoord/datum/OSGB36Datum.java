/*
 * Small replacement for jcoord (uk.me.jstott.jcoord), which is not served on Maven: the OSGB36
 * datum of the British National Grid (Airy 1830 ellipsoid; Ordnance Survey's Helmert parameters
 * WGS84 -> OSGB36, good to a few metres).
 */
package uk.me.jstott.jcoord.datum;

public class OSGB36Datum extends Datum {
    private static final OSGB36Datum INSTANCE = new OSGB36Datum();

    private OSGB36Datum() {
        super("OSGB36", 6377563.396, 6356256.909, false,
                -446.448, 125.157, -542.060, 20.4894, -0.1502, -0.2470, -0.8421);
    }

    public static OSGB36Datum getInstance() {
        return INSTANCE;
    }
}

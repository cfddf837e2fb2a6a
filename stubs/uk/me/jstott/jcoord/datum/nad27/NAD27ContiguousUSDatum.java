/*
 * Small replacement for jcoord (uk.me.jstott.jcoord), which is not served on Maven: the NAD27
 * datum for the contiguous United States (Clarke 1866 ellipsoid; mean three-parameter shift,
 * NAD27 -> WGS84 = -8, +160, +176 m).
 */
package uk.me.jstott.jcoord.datum.nad27;

import uk.me.jstott.jcoord.datum.Datum;

public class NAD27ContiguousUSDatum extends Datum {
    private static final NAD27ContiguousUSDatum INSTANCE = new NAD27ContiguousUSDatum();

    private NAD27ContiguousUSDatum() {
        super("NAD27 (Contiguous US)", 6378206.4, 6356583.8, true, 8, -160, -176, 0, 0, 0, 0);
    }

    public static NAD27ContiguousUSDatum getInstance() {
        return INSTANCE;
    }
}

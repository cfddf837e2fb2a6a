/*
 * Small replacement for jcoord (uk.me.jstott.jcoord), which is not served on Maven: a reference on
 * the Ordnance Survey National Grid of Great Britain (Transverse Mercator on the Airy 1830
 * ellipsoid, OSGB36 datum; true origin 49N 2W, scale 0.9996012717, false origin -400 km E,
 * +100 km N). Grid letters: a 5 x 5 block of letters A-Z without I, first letter for the 500 km
 * square (SV is at the false origin), second for the 100 km square inside it.
 */
package uk.me.jstott.jcoord;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.me.jstott.jcoord.datum.OSGB36Datum;

public class OSRef {
    private static final double F0 = 0.9996012717;
    private static final String LETTERS = "ABCDEFGHJKLMNOPQRSTUVWXYZ";
    private static final Pattern FORMAT = Pattern.compile("([A-HJ-Z])([A-HJ-Z])(\\d*)");

    private final double easting;
    private final double northing;

    /** Grid reference of a position; a position not on OSGB36 is converted first. */
    public OSRef(LatLng ll) {
        if (!ll.getDatum().getName().equals(OSGB36Datum.getInstance().getName())) {
            ll = new LatLng(ll.getLatitude(), ll.getLongitude(), ll.getDatum());
            ll.toDatum(OSGB36Datum.getInstance());
        }
        double[] en = LatLng.project(ll.getLatitude(), ll.getLongitude(), OSGB36Datum.getInstance(),
                F0, 49, -2, 400000, -100000);
        checkRange(en[0], en[1]);
        this.easting = en[0];
        this.northing = en[1];
    }

    public OSRef(double easting, double northing) {
        checkRange(easting, northing);
        this.easting = easting;
        this.northing = northing;
    }

    /** Parses a letter reference such as "NN166712" (six figures, or any even number of them). */
    public OSRef(String ref) {
        Matcher m = FORMAT.matcher(ref.replaceAll("\\s", "").toUpperCase(Locale.US));
        if (!m.matches() || m.group(3).length() % 2 != 0 || m.group(3).length() > 10) {
            throw new IllegalArgumentException("Invalid OS grid reference: " + ref);
        }
        int first = LETTERS.indexOf(m.group(1).charAt(0));
        int second = LETTERS.indexOf(m.group(2).charAt(0));
        String digits = m.group(3);
        int half = digits.length() / 2;
        double scale = Math.pow(10, 5 - half);
        double e = (first % 5 - 2) * 500000.0 + (second % 5) * 100000.0;
        double n = (3 - first / 5) * 500000.0 + (4 - second / 5) * 100000.0;
        if (half > 0) {
            e += Integer.parseInt(digits.substring(0, half)) * scale;
            n += Integer.parseInt(digits.substring(half)) * scale;
        }
        checkRange(e, n);
        this.easting = e;
        this.northing = n;
    }

    /** Parses the form toLongString writes, e.g. "NN 16645 71248". */
    public static OSRef createFromLongString(String ref) {
        return new OSRef(ref);
    }

    private static void checkRange(double e, double n) {
        if (!(e >= 0 && e < 700000 && n >= 0 && n < 1300000)) {
            throw new IllegalArgumentException("Outside the National Grid: " + e + "," + n);
        }
    }

    public double getEasting() {
        return easting;
    }

    public double getNorthing() {
        return northing;
    }

    private String letters() {
        int e5 = (int) Math.floor(easting / 500000), n5 = (int) Math.floor(northing / 500000);
        int e1 = (int) Math.floor(easting / 100000) % 5, n1 = (int) Math.floor(northing / 100000) % 5;
        return "" + LETTERS.charAt((3 - n5) * 5 + e5 + 2) + LETTERS.charAt((4 - n1) * 5 + e1);
    }

    /** 100 m reference, e.g. "NN166712". */
    public String toSixFigureString() {
        int e = (int) Math.floor(easting % 100000 / 100), n = (int) Math.floor(northing % 100000 / 100);
        return String.format(Locale.US, "%s%03d%03d", letters(), e, n);
    }

    /** 1 m reference, e.g. "NN 16645 71248". */
    public String toLongString() {
        int e = (int) Math.floor(easting % 100000), n = (int) Math.floor(northing % 100000);
        return String.format(Locale.US, "%s %05d %05d", letters(), e, n);
    }

    /** Latitude/longitude on OSGB36. */
    public LatLng toLatLng() {
        double[] ll = LatLng.unproject(easting, northing, OSGB36Datum.getInstance(), F0, 49, -2,
                400000, -100000);
        return new LatLng(ll[0], ll[1], OSGB36Datum.getInstance());
    }
}

/*
 * Small replacement for jcoord (uk.me.jstott.jcoord), which is not served on Maven: a Military Grid
 * Reference System reference (UTM zone and band, 100 km square letters, easting and northing
 * within the square, 1 m), written from the MGRS lettering rules.
 */
package uk.me.jstott.jcoord;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.me.jstott.jcoord.datum.Datum;

public class MGRSRef {
    /** Column letters of the 100 km squares: zones 1, 4, 7... use the first set, and so on. */
    private static final String[] COLUMNS = {"ABCDEFGH", "JKLMNPQR", "STUVWXYZ"};
    /** Row letters cycle every 2,000 km. */
    private static final String ROWS = "ABCDEFGHJKLMNPQRSTUV";
    private static final Pattern FORMAT =
            Pattern.compile("(\\d{1,2})([C-HJ-NP-X])([A-HJ-NP-Z])([A-HJ-NP-V])(\\d*)");

    private final int zone;
    private final char band;
    private final char column;
    private final char row;
    private final int easting;
    private final int northing;
    private final Datum datum;

    MGRSRef(UTMRef utm) {
        zone = utm.zone;
        band = utm.band;
        datum = utm.datum;
        int e100k = (int) Math.floor(utm.easting / 100000);
        int n100k = (int) Math.floor(utm.northing / 100000);
        column = COLUMNS[(zone - 1) % 3].charAt(e100k - 1);
        row = ROWS.charAt((n100k + rowOffset()) % ROWS.length());
        easting = (int) Math.floor(utm.easting - e100k * 100000.0);
        northing = (int) Math.floor(utm.northing - n100k * 100000.0);
    }

    /** Parses e.g. "10TFR0123439123", "10TFR 01234 39123" or "10T FR 01234 39123" (any even number of digits). */
    public MGRSRef(String ref, Datum datum) {
        Matcher m = FORMAT.matcher(ref.replaceAll("\\s", "").toUpperCase(Locale.US));
        if (!m.matches() || m.group(5).length() % 2 != 0 || m.group(5).length() > 10) {
            throw new IllegalArgumentException("Invalid MGRS reference: " + ref);
        }
        zone = Integer.parseInt(m.group(1));
        band = m.group(2).charAt(0);
        column = m.group(3).charAt(0);
        row = m.group(4).charAt(0);
        if (zone < 1 || zone > 60 || COLUMNS[(zone - 1) % 3].indexOf(column) < 0) {
            throw new IllegalArgumentException("Invalid MGRS reference: " + ref);
        }
        String digits = m.group(5);
        int half = digits.length() / 2;
        int scale = (int) Math.pow(10, 5 - half);
        easting = half == 0 ? 0 : Integer.parseInt(digits.substring(0, half)) * scale;
        northing = half == 0 ? 0 : Integer.parseInt(digits.substring(half)) * scale;
        this.datum = datum;
    }

    /** Even zones start their rows at F; the old lettering (Clarke 1866) shifts them by ten more. */
    private int rowOffset() {
        return (zone % 2 == 0 ? 5 : 0) + (datum.oldMGRSLettering ? 10 : 0);
    }

    public LatLng toLatLng() {
        double e = (COLUMNS[(zone - 1) % 3].indexOf(column) + 1) * 100000.0 + easting;
        int rowIndex = (ROWS.indexOf(row) - rowOffset() + 2 * ROWS.length()) % ROWS.length();
        // The row letters repeat every 2,000 km: take the northing nearest to the middle of the band
        double bandSouth = -80 + 8 * UTMRef.BANDS.indexOf(band);
        double bandMiddle = band == 'X' ? 78 : bandSouth + 4;
        double middleNorthing = LatLng.project(bandMiddle, 0, datum, UTMRef.SCALE, 0, 0,
                UTMRef.FALSE_EASTING, band < 'N' ? UTMRef.FALSE_NORTHING_SOUTH : 0)[1];
        double n = rowIndex * 100000.0 + northing;
        n += Math.round((middleNorthing - n) / 2000000.0) * 2000000.0;
        return new UTMRef(zone, band, e, n, datum).toLatLng();
    }

    /**
     * For example "10TFR 01234 39123": three tokens, so EditCoordinate.parseCoordinate does not take
     * it for UTM (four tokens), and NavStatAdapter splits it at the last space.
     */
    @Override
    public String toString() {
        return String.format(Locale.US, "%d%c%c%c %05d %05d", zone, band, column, row, easting, northing);
    }
}

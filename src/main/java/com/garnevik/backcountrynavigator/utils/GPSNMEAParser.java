package com.garnevik.backcountrynavigator.utils;

/**
 * Reads values out of the NMEA sentences the GPS reports (OnNmeaMessageListener).
 */
public class GPSNMEAParser {

    /**
     * The altitude above mean sea level, in metres, of a GGA sentence with a fix, e.g.
     * "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47" gives "545.4".
     *
     * @return null for other sentences, sentences without a fix and empty altitudes
     */
    public static String getNmeaAltitude(String nmea) {
        String sentence = nmea.trim();
        int star = sentence.indexOf('*');
        if (star >= 0)
            sentence = sentence.substring(0, star);
        String[] fields = sentence.split(",", -1);
        // $GPGGA, $GNGGA, ...: talker id, then GGA
        if (fields.length < 11 || !fields[0].startsWith("$") || !fields[0].endsWith("GGA"))
            return null;
        // fix quality 0 is no fix
        if (fields[6].isEmpty() || fields[6].equals("0"))
            return null;
        // altitude, then its unit M
        if (fields[9].isEmpty())
            return null;
        return fields[9];
    }
}

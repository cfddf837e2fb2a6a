package com.garnevik.backcountrynavigator.data;

import android.content.Context;
import android.location.Location;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.nav.CoordinateConversion;
import com.garnevik.backcountrynavigator.settings.BCNSettings;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Converts metre and metre-per-second values into the user's chosen unit system and formats
 * coordinates and display strings. The constructor reads the metric flag and coordinate format
 * from BCNSettings once, so an instance keeps those choices even if the settings change later.
 * Each getter branches on that flag: imperial gives miles, feet and mph, while metric gives
 * kilometres, metres and kph. The to* helpers apply the bare factors without looking at the
 * setting.
 */
public class MetricUtils {
    private static final int KPH = 1;
    private static final int MPH = 2;
    private static final int FEET = 3;
    private static final int MILES = 4;
    private static final int KMS = 5;
    /**
     * Factors from SI units: 3600 s/h ÷ 1000 m/km = 3.6 for kph, and 3600 ÷ 1609.344 m/mile ≈
     * 2.2369363 for mph.
     */
    static final float KPHFROMMETERSPERSECOND = 3.6f;
    static final float MPHFROMMETERSPERSECOND = 2.2369363f;
    /**
     * The same factor at two precisions, one for each toFeet overload; 1 ÷ 1609.344 ≈ 0.0006213712
     * gives miles.
     */
    static final double FEETFROMMETERS = 3.2808399;
    public static final float FEETFROMMETERSFLOAT = 3.28084f;
    public static final float MILESFROMMETERS = .0006213712f;
    public static final float KMSFROMMETERS = .001f;
    private static final String[] formats = {"yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd HH:mm:ss.SSSZ", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ssZ", "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH:mmZ"};
    private static final int TIMEOFFSET = getTimeZone();
    private static final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
    private static final CoordinateConversion converter = new CoordinateConversion();
    private boolean metric;
    private final int format;
    NumberFormat degreeFormat = NumberFormat.getInstance();
    NumberFormat oneFractionFormat = NumberFormat.getInstance();
    NumberFormat fourFractionFormat = NumberFormat.getInstance();
    private Context con;

    /**
     * Raw offset of the default zone in milliseconds, not counting daylight saving, computed once
     * when the class loads.
     */
    private static int getTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        return tz.getRawOffset();
    }

    public MetricUtils(Context con) {
        metric = BCNSettings.MetricDisplay.get();
        format = BCNSettings.CoordinateFormat.get();
        this.con = con;
        // The three formats use the default locale's separators and round to 0, 1 and 4 fraction
        // digits.
        degreeFormat.setMaximumFractionDigits(0);
        oneFractionFormat.setMaximumFractionDigits(1);
        fourFractionFormat.setMaximumFractionDigits(4);
    }

    public String getMetricCoordinates(double latitude, double longitude) {
        // Formats numbered below UTMCOORDINATES are passed to Location.convert as its output
        // format code. UTM and MGRS go through the shared converter, and any other value returns
        // null.
        if (format < BCNSettings.UTMCOORDINATES) {
            return Location.convert(latitude, format) + "," + Location.convert(longitude, format);
        } else if (format == BCNSettings.UTMCOORDINATES) {
            return converter.latLon2UTM(latitude, longitude);
        } else if (format == BCNSettings.MGRSCOORDINATES) {
            return converter.latLon2MGRUTM(latitude, longitude);
        }
        return null;
    }

    public float getMetricSpeed(float speed) {
        if (!metric) {
            return (speed * MPHFROMMETERSPERSECOND);
        } else {
            return (speed * KPHFROMMETERSPERSECOND);
        }
    }

    public MetricObject getMetricObjectSpeed(float speed) {
        MetricObject metricObject = new MetricObject();
        if (!metric) {
            metricObject.setFloatValue(speed * MPHFROMMETERSPERSECOND);
            metricObject.setMetricType("mph");
        } else {
            metricObject.setFloatValue(speed * KPHFROMMETERSPERSECOND);
            metricObject.setMetricType("kph");
        }

        return metricObject;
    }

    public String getMetricSpeedString(float speed) {
        String speedstring = null;
        if (metric) {
            // For example, 5 m/s becomes 18 and prints as "18" followed by the kph resource label.
            return (oneFractionFormat.format(getMetricSpeed(speed)) + con.getResources().getString(R.string.kilometers_per_hour));
        }
        return speedstring;
    }

    public double getMetricAltitude(double altitude) {
        if (!metric) {
            return toFeet(altitude);
        } else {
            return (altitude);
        }
    }

    /**
     * Returns only the unit label; the altitude argument does not affect the result.
     */
    public String getMetricAltitudeV(double altitude) {
        String metricAltString = "m";
        if (!metric) {
            metricAltString = con.getResources().getString(R.string.feet);
        } else {
            metricAltString = con.getResources().getString(R.string.meter);
        }
        return metricAltString;
    }

    /**
     * Rounded to whole units: 1000 m prints as 3,281 plus the feet label in imperial (1000 ×
     * 3.2808399 = 3280.84), or as 1,000 plus the meter label in metric, with grouping per the
     * default locale.
     */
    public String getMetricAltitudeString(double altitude) {
        String altString = "--";
        if (!metric) {
            altString = degreeFormat.format(getMetricAltitude(altitude)) + con.getResources().getString(R.string.feet);
        } else {
            altString = degreeFormat.format(altitude) + con.getResources().getString(R.string.meter);
        }
        return altString;
    }

    /**
     * Picks the unit by size in metres: imperial switches from feet to miles above 400 m, and
     * metric from metres to kilometres above 1000 m. For example, 400 m gives 1312.3 ft, 500 m
     * about 0.31 miles, 2500 m gives 2.5 km and 800 m stays 800. The result carries no unit, so
     * labelling it needs the same thresholds.
     */
    public float getRange(float range) {
        if (!metric) {
            if (range > 400) {
                range *= MILESFROMMETERS;
            } else {
                range *= FEETFROMMETERSFLOAT;
            }
        } else {
            if (range > 1000) {
                range *= KMSFROMMETERS;
            }
        }
        return (range);
    }

    /**
     * Uses the same thresholds as getRange but returns the value together with its unit name.
     */
    public MetricObject getMetricObjectRange(float range) {

        MetricObject metricObject = new MetricObject();
        if (!metric) {
            if (range > 400) {
                metricObject.setFloatValue(range * MILESFROMMETERS);
                metricObject.setMetricType("miles");
            } else {
                metricObject.setFloatValue(range * FEETFROMMETERSFLOAT);
                metricObject.setMetricType("feet");
            }
        } else {
            if (range > 1000) {
                metricObject.setFloatValue(range * KMSFROMMETERS);
                metricObject.setMetricType("kms");
            } else {
                metricObject.setFloatValue(range);
                metricObject.setMetricType("meters");
            }
        }


        return (metricObject);
    }

    /**
     * No threshold here: vertical distances stay in feet or metres however large, so 1500 m gives
     * 4921.3 ft.
     */
    public MetricObject getMetricObjectVerticalRange(float range) {

        MetricObject metricObject = new MetricObject();
        if (!metric) {

            metricObject.setFloatValue(range * FEETFROMMETERSFLOAT);
            metricObject.setMetricType("feet");

        } else {

            metricObject.setFloatValue(range);
            metricObject.setMetricType("meters");


        }


        return (metricObject);
    }

    /**
     * Shares getRange's thresholds so the suffix matches the converted value, with one fraction
     * digit; 2500 m gives "2.5 k" in metric.
     */
    public String getRangeString(float range) {
        if (!metric) {
            if (range > 400) {
                return (oneFractionFormat.format(getRange(range)) + con.getResources().getString(R.string.mile));
            } else {
                return (oneFractionFormat.format(getRange(range)) + " ft");
            }
        } else {
            if (range > 1000) {
                return (oneFractionFormat.format(getRange(range)) + " k");
            } else {
                return (oneFractionFormat.format(range) + " m");
            }
        }
    }

    public double toFeet(double meters) {
        double ft = FEETFROMMETERS * meters;
        return (ft);
    }

    public float toFeet(float meters) {
        float ft = FEETFROMMETERSFLOAT * meters;
        return (ft);
    }

    public float toKms(float meters) {
        return (KMSFROMMETERS * meters);
    }

    public float toKph(float metersPerSecond) {
        return (KPHFROMMETERSPERSECOND * metersPerSecond);
    }

    public float toMiles(float meters) {
        return (MILESFROMMETERS * meters);
    }

    public float toMph(float metersPerSecond) {
        return (MPHFROMMETERSPERSECOND * metersPerSecond);
    }
}

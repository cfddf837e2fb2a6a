/*
 * Converts metric distances, speeds and areas to nautical miles, knots, hectares and acres,
 * formatted as display strings with a unit suffix. One shared formatter, built in the private
 * constructor, rounds to at most one decimal in the default locale.
 */
package com.garnevik.backcountrynavigator.utils;

import java.text.NumberFormat;

public class UnitConversionHelper {
    private static UnitConversionHelper INSTANCE;
    NumberFormat oneFractionFormat;

    private static final float KNOTFROMMETERPERSEC = 1.9438444F;
    private static final float METERTONAUTICALMILE = 0.0005399568F;
    private static final float SQMETER_PER_HECTARE = 10000.0f;
    private static final float SQMETER_PER_ACRE = 4046.8564F;

    public static final String NAUTICALMILEKNOT_PREFERENCE_KEY = "show_nauticalmile_preference";
    public static final String NAUTICALMILE_SYMBOL = " nm";
    public static final String KNOT_SYMBOL = " kn";
    public static final String HECTARE_SYMBOL = " ha";
    public static final String ACRE_SYMBOL = " acre";



    private UnitConversionHelper()
    {
        oneFractionFormat = NumberFormat.getInstance();
        // With no minimum fraction digits and no grouping, 10 m/s gives "19.4 kn", 1852 m gives "1
        // nm" and 25000 m² gives "2.5 ha"; the decimal separator follows the locale.
        oneFractionFormat.setMaximumFractionDigits(1);
        oneFractionFormat.setGroupingUsed(false);
    }

    public static UnitConversionHelper getINSTANCE()
    {
        if (INSTANCE == null) {
            INSTANCE = new UnitConversionHelper();
        }
        return INSTANCE;
    }

    public String toNauticalMiles( double meters) {
        double nauticalDist = meters * METERTONAUTICALMILE;
        return oneFractionFormat.format(nauticalDist) + NAUTICALMILE_SYMBOL;
    }

    public String toKnots(double metersPerSec)
    {
        double knots = metersPerSec * KNOTFROMMETERPERSEC;
        return oneFractionFormat.format(knots) + KNOT_SYMBOL;
    }

    public String toHectareFromSqMeter(double sqMeter)
    {
        double hectare = sqMeter / SQMETER_PER_HECTARE;
        return oneFractionFormat.format(hectare) + HECTARE_SYMBOL;
    }

    public String toAcreFromSqMeter(double sqMeter)
    {
        double acre = sqMeter / SQMETER_PER_ACRE;
        return oneFractionFormat.format(acre) + ACRE_SYMBOL;
    }

    /**
     * Same factor as toNauticalMiles, but unrounded and without a unit suffix.
     */
    public double toNauticalMilesNoneFormat(double meters)
    {
        double nauticalDist = meters * METERTONAUTICALMILE;
        return nauticalDist;
    }
}

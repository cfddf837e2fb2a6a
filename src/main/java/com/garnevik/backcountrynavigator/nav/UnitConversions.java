package com.garnevik.backcountrynavigator.nav;

/**
 * Unit conversions.
 */
public abstract class UnitConversions {

    // KM/H to MPH
    public static final double KMH_TO_MPH = 0.6213711931818182;

    // KM to Miles
    public static final double KM_TO_MI = 0.621371192;

    // Miles to Feet
    public static final double MI_TO_FEET = 5280;

    // Miles to meters
    public static final double MI_TO_M = 1609.344;

    // Meters to feet
    public static final double M_TO_FT = 3.2808399; // 100 / 30.48;

    // Degrees to Radians
    public static final double TO_RADIANS = (Math.PI / 180.0);

    /**
     * Abstract class with a protected constructor, so it cannot be instantiated directly. It only
     * holds constants.
     */
    protected UnitConversions() {
    }
}

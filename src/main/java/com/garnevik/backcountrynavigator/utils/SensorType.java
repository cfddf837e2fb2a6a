/*
 * String constants only: one named as a key and four named as sensor modes, with no behaviour.
 */
package com.garnevik.backcountrynavigator.utils;

public class SensorType
{
    public final static String SENSOR_TYPE_KEY = "compass_algorithm_choice";
    public final static String ORIENTATION = "orientation";
    public final static String MAGNETIC_ACCELEROMETER = "magnetic_accelerometer";
    public final static String MAGNETIC_GRAVITY = "magnetic_gravity";
    public final static String ROTATION_VECTOR = "rotation_vector";
}

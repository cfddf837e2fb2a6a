package com.github.mikephil.charting.data;

/**
 * Replacement for MPAndroidChart's Entry (not served): one x/y point of a chart line. Written from
 * the project's callers.
 */
public class Entry {
    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}

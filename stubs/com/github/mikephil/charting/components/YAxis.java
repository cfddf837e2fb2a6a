package com.github.mikephil.charting.components;

/**
 * Replacement for MPAndroidChart's YAxis (not served): whether the axis labels are drawn.
 * Written from the project's callers.
 */
public class YAxis {
    private boolean drawLabels = true;

    public void setDrawLabels(boolean enabled) {
        this.drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }
}

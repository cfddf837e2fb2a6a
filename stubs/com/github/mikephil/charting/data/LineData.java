package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

/**
 * Replacement for MPAndroidChart's LineData (not served): the lines of a chart and whether the
 * point values are written next to the points. Written from the project's callers.
 */
public class LineData {
    final List<LineDataSet> dataSets;
    boolean drawValues = true;

    public LineData(LineDataSet... dataSets) {
        this.dataSets = Arrays.asList(dataSets);
    }

    public void setDrawValues(boolean enabled) {
        this.drawValues = enabled;
    }

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }
}

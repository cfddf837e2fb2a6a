package com.garnevik.backcountrynavigator.data;

/**
 * A value converted to the unit the settings ask for, with the unit's name (see MetricUtils).
 */
public class MetricObject {
    private float floatValue;
    private String metricType;

    public void setFloatValue(float floatValue) {
        this.floatValue = floatValue;
    }

    public String getMetricType() {
        return metricType;
    }

    public void setMetricType(String metricType) {
        this.metricType = metricType;
    }
}

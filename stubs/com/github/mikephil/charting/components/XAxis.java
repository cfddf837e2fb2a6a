package com.github.mikephil.charting.components;

/**
 * Replacement for MPAndroidChart's XAxis (not served): where the x axis labels are drawn.
 * Written from the project's callers.
 */
public class XAxis {
    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }
}

package com.github.mikephil.charting.components;

/**
 * Replacement for MPAndroidChart's Description (not served): the text a chart writes in its
 * lower right corner. Written from the project's callers.
 */
public class Description {
    private String text = "";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}

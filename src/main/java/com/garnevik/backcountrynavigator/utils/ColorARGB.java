package com.garnevik.backcountrynavigator.utils;

/**
 * A colour split into its alpha, red, green and blue parts. KML writes colours as aabbggrr, so a
 * KML colour parsed as ARGB has red and blue swapped; getABGR swaps them back.
 */
public class ColorARGB {
    private int alpha;
    private int red;
    private int green;
    private int blue;

    public ColorARGB() {
    }

    public void setColor(int color) {
        alpha = (color >>> 24) & 0xff;
        red = (color >> 16) & 0xff;
        green = (color >> 8) & 0xff;
        blue = color & 0xff;
    }

    /**
     * The colour with red and blue exchanged, e.g. 0xff0000ff (KML red read as ARGB) gives
     * 0xffff0000.
     */
    public int getABGR() {
        return (alpha << 24) | (blue << 16) | (green << 8) | red;
    }
}

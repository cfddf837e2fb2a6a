/*
 * Immutable zoom level and x,y tile index, usable as a hash key because equality and hash code
 * both use all three values.
 */
package com.garnevik.backcountrynavigator.tile;

/**
 * Class for holding Z,X,Y tile designations.
 */

public class TileID {
    public final int level;
    public final int x;
    public final int y;

    public String toString() {
        return "[" + this.level + ":" + this.x + "," + this.y + "]";
    }

    public int hashCode() {
        final int prime = 31;
        int result = 1;
        Integer hl = this.level;
        Integer hx = this.x;
        Integer hy = this.y;
        // Integer.hashCode is the value itself, so level 1, x 2, y 3 gives (32*31+2)*31+3 = 30817.
        result = prime * result + hl.hashCode();
        result = prime * result + hx.hashCode();
        result = prime * result + hy.hashCode();
        return result;
    }

    public boolean equals(Object o) {
        TileID other = (TileID) o;
        if (level != other.level) return false;
        if (x != other.x) return false;
        return (y == other.y);
    }


    public TileID(int zoom, int x, int y) {
        this.level = zoom;
        this.x = x;
        this.y = y;
    }
}

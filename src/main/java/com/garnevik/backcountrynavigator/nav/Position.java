/*
 * A mutable point made of a longitude and a latitude; the constructor takes longitude first.
 */
package com.garnevik.backcountrynavigator.nav;

public class Position {
    public double lon;
    public double lat;

    public Position(double lon, double lat) {
        this.lon = lon;
        this.lat = lat;
    }
}

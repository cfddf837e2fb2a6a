/*
 * Pairs a map source name with a subfolder name.
 */
package com.garnevik.firebase.data;

public class MapList {

    private String mapsource;
    private String subfolder;


    public MapList() {

    }

    public MapList(String mapsource, String subfolder) {
        this.mapsource = mapsource;
        this.subfolder = subfolder;

    }

    public String getMapSource() {
        return mapsource;
    }

    public String getSubFolder() {
        return subfolder;
    }

    @Override
    public String toString() {
        // Formats as "source = subfolder", for example "topo = north"; a null field prints as
        // "null".
        return mapsource + " = " + subfolder;
    }
}

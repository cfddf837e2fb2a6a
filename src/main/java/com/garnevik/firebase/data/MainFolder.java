package com.garnevik.firebase.data;

/**
 * A top folder of the map source catalogue. Its list key names the map list (maplist child) that
 * holds its entries; lat and lon are where the map centers when one of them is opened.
 */
public class MainFolder {

    private String name;
    private String desc;
    private String image;
    private String list;
    private double lat;
    private double lon;

    public MainFolder() {
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public String getImage() {
        return image;
    }

    public String getMapListKey() {
        return list;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}

/*
 * Describes a folder entry with a name, description, image, list and a latitude and longitude. It
 * reports true from isFolder, so it is the branch side of ISource.
 */
package com.garnevik.firebase.data;

public class SubFolder implements ISource {

    private String name;
    private String desc;
    private String image;
    private String list;
    /**
     * No constructor or setter here assigns lat or lon, so a SubFolder built with either
     * constructor reports 0 for both.
     */
    private float lat;
    private float lon;

    public SubFolder() {
    }

    public SubFolder(String name, String desc, String image, String list) {
        this.name = name;
        this.desc = desc;
        this.image = image;
        this.list = list;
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

    public String getList() {
        return list;
    }

    public float getLat() {
        return lat;
    }

    public float getLon() {
        return lon;
    }

    @Override
    public boolean isFolder() {
        return true;
    }
}

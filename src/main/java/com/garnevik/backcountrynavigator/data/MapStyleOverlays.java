/*
 * Read-only holder for one map style overlay's id, name and enabled and visible flags, which are
 * set once in the constructor and have no setters.
 */
package com.garnevik.backcountrynavigator.data;

public class MapStyleOverlays {
    private String mId;
    private String mName;
    private boolean mIsEnable;
    private boolean mIsVisible;
    public MapStyleOverlays(String id, String name, boolean isEnable, boolean isVisible) {
        this.mId = id;
        this.mName = name;
        this.mIsEnable = isEnable;
        this.mIsVisible = isVisible;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public boolean isEnable() {
        return mIsEnable;
    }

    public boolean isVisible() {
        return  mIsVisible;
    }
}

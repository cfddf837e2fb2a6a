package com.garnevik.backcountrynavigator;

import android.content.Intent;

/**
 * One entry of the proximity list: a nearby waypoint, track, trail or point of interest, with the
 * intent that opens it.
 */
public class ProximityListBean {
    private long id;
    private String name;
    private String comment;
    private String symbol;
    private Intent intent;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    /**
     * The list row shows this text.
     */
    @Override
    public String toString() {
        return name == null ? "" : name;
    }
}

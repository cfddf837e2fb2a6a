/*
 * Describes a named combination of Combo layers, with a key, name, subtitle, description and image
 * URL. It is filled either through a constructor or through the empty constructor followed by
 * setters. The image URL is set only through setImageUrl. The combo list is kept by reference, so
 * later changes the caller makes to that list show through getCombo.
 */
package com.garnevik.firebase.data;

import java.util.ArrayList;

public class ComboInfo {

    private String mKey;
    private String mName;
    private String mSub;
    private String mDesc;
    private String mImageUrl;
    private ArrayList<Combo> mCombos;

    public ComboInfo() {
    }

    public void setCombos(ArrayList<Combo> combos) {
        mCombos = combos;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setKey(String key) {
        this.mKey = key;
    }

    public String getDesc() {
        return mDesc;
    }

    public void setDesc(String desc) {
        this.mDesc = desc;
    }

    /**
     * Leaves mSub and mImageUrl null.
     */
    public ComboInfo(String key, String name, ArrayList<Combo> combo, String desc) {
        mKey = key;
        mName = name;
        mCombos = combo;
        mDesc = desc;
    }

    /**
     * Same as the four-argument form, but also sets the subtitle.
     */
    public ComboInfo(String key, String name, ArrayList<Combo> combo, String desc, String sub) {
        mKey = key;
        mName = name;
        mCombos = combo;
        mDesc = desc;
        mSub = sub;
    }

    public ArrayList<Combo> getCombo() {
        return mCombos;
    }

    public String getName() {
        return mName;
    }

    public String getKey() {
        return mKey;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public String getSub() {
        return mSub;
    }

    public void setSub(String sub) {
        mSub = sub;
    }
}

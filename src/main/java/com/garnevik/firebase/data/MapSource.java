/*
 * Holds a string-to-string map of source entries. It reports false from isFolder, so callers that
 * branch on it treat it as a leaf.
 */
package com.garnevik.firebase.data;

import java.util.HashMap;

public class MapSource implements ISource{

    /**
     * Kept by reference; null after the empty constructor until setHashMapSource is called.
     */
    private HashMap<String, String> mHashMapSource;

    public MapSource() {
    }

    public MapSource(HashMap<String, String> hashMapSource) {
        mHashMapSource = hashMapSource;
    }

    public HashMap<String, String> getHashMapSource() {
        return mHashMapSource;
    }

    public void setHashMapSource(HashMap<String, String> hashMapSource) {
        mHashMapSource = hashMapSource;
    }

    @Override
    public boolean isFolder() {
        return false;
    }
}

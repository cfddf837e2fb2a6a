package com.garnevik.firebase.util;

/**
 * Keys of the catalogue's map source entries.
 */
public class BCNFirebaseConstant {
    /**
     * Comma-separated add-on (subscription) names that unlock a source; the same key
     * TileSource.isPaidFor reads.
     */
    public static final String KEY_SUBSCRIPTION = "subscription";
}

/*
 * Holds shared constants: the database child names read by the realtime database cache, a topic
 * name, image folder names, and the preferences file and key where the notification manager keeps
 * its list.
 */
package com.garnevik.firebase;

public class FirebaseSetting {

    /**
     * Child of the database root; every other database tag here names a child of this node.
     */
    public static final String DATABASE_ROOT_TAG = "rootmapsources";
    public static final String MAINFOLDER_TAG = "mainfolder";
    public static final String MAPLIST_TAG = "maplist";
    public static final String MAPCOMBO_TAG = "combo";
    public static final String MAPSOURCE_TAG = "mapsource";
    public static final String PAID_TAG = "paid";
    public static final String SUBFOLDER_TAG = "subfolder";

    public static final String ALL_TOPIC_KEY = "alldevices";

    public static final String FIREBASE_HOST_IMAGE_ROOT = "https://image-host.example/";


    public static final String LARGE_IMAGE_FOLDER = "images/";
    public static final String THUMBNAIL_IMAGE_FOLDER = "thumb/";

    public static final String CACHE_FOLDER = "cache";


    public static final String IMAGE_FOLDER = "image";

    //Firebase Push Notification Data
    public static final String FIREBASE_PUSH_PREFS_NOTI = "com.garnevik.backcountrynavigator.firebasenoti.message";
    /**
     * The whole notification list is stored under this single key as one JSON array string.
     */
    public static final String FIREBASE_PUSH_KEY_NOTI = "notification";
    public static final String SAVED_NOTI_SEPARATOR = "~#";
}

/*
 * Builds the shared test trip in a fresh trip database and provides a wait helper for asynchronous
 * work. Waypoints go through the database's insert method; tracks are written straight into the
 * Paths and TrackPoints tables. The ids and orders the tests expect come from the fixed order of
 * the inserts here.
 */
package com.garnevik.backcountrynavigator.trips;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;

import com.garnevik.backcountrynavigator.data.BCNMapDatabase;

import java.util.function.BooleanSupplier;

/**
 * Trips made for the tests: "Lake loop" with 3 waypoints near 45.5,-121.7 and 2 tracks.
 */
class TripFixture {
    /**
     * Base time in milliseconds; every waypoint and point time is an offset from it.
     */
    static final long T0 = 1700000000000L;

    /**
     * Every waypoint gets a fixed elevation of 1200 m. The return value is the result of
     * insertWayPoint.
     */
    static long waypoint(BCNMapDatabase bdb, String name, String desc, double lat, double lon, String symbol, long time) {
        ContentValues v = new ContentValues();
        v.put("Name", name);
        v.put("Description", desc);
        v.put("Latitude", lat);
        v.put("Longitude", lon);
        v.put("Elevation", 1200.0);
        v.put("SymbolName", symbol);
        v.put("ttime", time);
        return bdb.insertWayPoint(v);
    }

    /** A track of n points going north from lat,lon, 0.0005 degrees (55.6 m) and 10 s apart, climbing 5 m a point. */
    static long track(BCNMapDatabase bdb, String name, String desc, double lat, double lon, int n) {
        ContentValues p = new ContentValues();
        p.put("name", name);
        p.put("desc", desc);
        p.put("color", 0xFF000066);
        p.put("PathType", "track");
        long id = bdb.getDb().insert("Paths", null, p);
        for (int i = 0; i < n; i++) {
            ContentValues t = new ContentValues();
            t.put("PathID", id);
            t.put("lat", lat + i * 0.0005);
            t.put("lon", lon);
            t.put("ele", 1000 + i * 5);
            // The ten-second spacing gives the five-point tracks a total time of 40 s.
            t.put("ttime", T0 + i * 10000L);
            bdb.getDb().insert("TrackPoints", null, t);
        }
        return id;
    }

    /**
     * The insert order fixes the ids: North camp 1, Lake view 2, South summit 3, Shore path 1 and
     * Ridge climb 2. The times sort the waypoints North camp, South summit, Lake view, which
     * differs from both the insert order and the distance order.
     */
    static BCNMapDatabase lakeLoop() {
        BCNMapDatabase bdb = BCNMapDatabase.newTrip("Lake loop");
        waypoint(bdb, "North camp", "tent site", 45.51, -121.70, "summit", T0);
        waypoint(bdb, "Lake view", "rest stop", 45.502, -121.70, "summit", T0 + 2000);
        waypoint(bdb, "South summit", "top", 45.492, -121.70, "summit", T0 + 1000);
        track(bdb, "Shore path", "along the water", 45.5, -121.7, 5);
        // Ridge climb starts 0.1 degrees from Shore path, so boxes around 45.5,-121.7 never hold
        // its points.
        track(bdb, "Ridge climb", "steep", 45.6, -121.8, 5);
        return bdb;
    }

    /** Runs the main looper until the condition holds (background loaders, filters and tasks post to it). */
    static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}

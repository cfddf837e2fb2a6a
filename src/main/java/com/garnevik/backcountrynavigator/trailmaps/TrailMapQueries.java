package com.garnevik.backcountrynavigator.trailmaps;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.tile.CoordinateBoundingBox;
import com.garnevik.backcountrynavigator.tracks.TrackOptimizer;

/**
 * Queries on a trail map (.tmd) database. A trail map holds its trails as Paths with PSG segments
 * (bounds in degrees * TrackOptimizer.M, the segment's levels in MinLevel..MaxLevel) and, in some
 * maps, TrackPoints; its points of interest are a WayPoints table like a trip's.
 */
public class TrailMapQueries {
    private static final String LOG_TAG = TrailMapQueries.class.getSimpleName();

    private static final String[] PATH_COLUMNS = {"name", "desc", "PathID"};
    private static final String[] POI_COLUMNS = {"PointID", "Longitude", "Latitude", "Name", "Description", "SymbolName"};

    /**
     * Trails with a segment drawn at this zoom level that overlaps the box (edges included), one
     * row each. Columns 0 name, 1 desc, 2 PathID. Empty when the map has no trails.
     */
    public static Cursor getNearbyPaths(SQLiteDatabase db, CoordinateBoundingBox box, String zoom) {
        String[] args = {zoom, zoom,
                String.valueOf((int) (box.minlon * TrackOptimizer.M)), String.valueOf((int) (box.maxlon * TrackOptimizer.M)),
                String.valueOf((int) (box.minlat * TrackOptimizer.M)), String.valueOf((int) (box.maxlat * TrackOptimizer.M))};
        try {
            return db.rawQuery("SELECT Paths.name,Paths.desc,Paths.PathID FROM Paths INNER JOIN PSG ON Paths.PathID = PSG.PathID"
                    + " WHERE MinLevel < ? AND MaxLevel >= ? AND MaxLon >= ? AND MinLon <= ? AND MaxLat >= ? AND MinLat <= ?"
                    + " GROUP BY Paths.PathID ORDER BY Paths.name", args);
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "getNearbyPaths " + e.getMessage());
            return new MatrixCursor(PATH_COLUMNS);
        }
    }

    /**
     * Points of interest inside the box (edges included), nearest to position first. Columns
     * 0 PointID, 1 Longitude, 2 Latitude, 3 Name, 4 Description, 5 SymbolName. Empty when the map
     * has no points.
     */
    public static Cursor getNearbyPOIs(SQLiteDatabase db, Position position, CoordinateBoundingBox box) {
        String lon = String.valueOf(position.lon);
        String lat = String.valueOf(position.lat);
        try {
            return db.rawQuery("SELECT PointID,Longitude,Latitude,Name,Description,SymbolName FROM WayPoints"
                            + " WHERE Longitude BETWEEN ? AND ? AND Latitude BETWEEN ? AND ?"
                            + " ORDER BY (Longitude-?)*(Longitude-?)+(Latitude-?)*(Latitude-?)",
                    new String[]{String.valueOf(box.minlon), String.valueOf(box.maxlon),
                            String.valueOf(box.minlat), String.valueOf(box.maxlat), lon, lon, lat, lat});
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "getNearbyPOIs " + e.getMessage());
            return new MatrixCursor(POI_COLUMNS);
        }
    }

    /**
     * The trail's points (columns lon, lat) in track order; null when the map has no TrackPoints
     * or none for this trail, so the caller can fall back to its PSG segments.
     */
    public static Cursor getTrailTrackPoints(SQLiteDatabase db, long pathId) {
        try {
            Cursor c = db.rawQuery("SELECT lon,lat FROM TrackPoints WHERE PathID=? ORDER BY TrackPointID",
                    new String[]{String.valueOf(pathId)});
            if (c.getCount() > 0)
                return c;
            c.close();
        } catch (SQLiteException e) {
            Log.w(LOG_TAG, "getTrailTrackPoints " + e.getMessage());
        }
        return null;
    }

    /**
     * The trail's PSG segments, all columns (MinLon, MaxLon, MinLat, MaxLat in degrees *
     * TrackOptimizer.M).
     */
    public static Cursor getTrailPSG(SQLiteDatabase db, long pathId) {
        return db.rawQuery("SELECT * FROM PSG WHERE PathID=?", new String[]{String.valueOf(pathId)});
    }

    /**
     * The trail's Paths row with all its attribute columns (name, desc, cmt and whatever else the
     * map has).
     */
    public static Cursor getTrailDetailMap(SQLiteDatabase db, long pathId) {
        return db.rawQuery("SELECT * FROM Paths WHERE PathID=?", new String[]{String.valueOf(pathId)});
    }
}

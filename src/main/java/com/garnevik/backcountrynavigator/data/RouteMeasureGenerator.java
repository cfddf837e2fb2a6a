/*
 * Saves a measured line of positions as a route, on a background thread. doInBackground inserts
 * one Paths row, then one TrackPoints row per position in list order. Each point is linked to the
 * row before it through PredecessorID, and every point is also fed to a TrackOptimizer.
 * setCurrentDatabase must be called before execution because the database is used there.
 * setMapView is optional, but without it onPostExecute does not finish the optimizer, refresh the
 * map or show a message.
 */
package com.garnevik.backcountrynavigator.data;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Color;
import android.util.Log;
import android.widget.Toast;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.map.view.BCNMapView;
import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.tracks.TrackOptimizer;
import com.garnevik.os.AsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Saves a measured list of positions as a route in the map database.
 */
public class RouteMeasureGenerator extends AsyncTask<Void, Void, Void> {


    private Activity mActivity;
    private ArrayList<Position> measuredList;
    private ArrayList<Double> elevations;
    private BCNMapDatabase bdb;
    /**
     * Row id of the last inserted point. 0 means no point yet, so the first point gets no
     * PredecessorID.
     */
    private long lastRowID = 0;
    private BCNMapView bview;
    private TrackOptimizer optimizer;

    public RouteMeasureGenerator(Activity activity, ArrayList<Position> positions, ArrayList<Double> elevations) {
        this.mActivity = activity;
        measuredList = new ArrayList<Position>();
        this.measuredList = positions;
        this.elevations = elevations;
    }

    public void setCurrentDatabase(BCNMapDatabase bdb) {
        this.bdb = bdb;
    }

    public void setMapView(BCNMapView mapView) {
        this.bview = mapView;
    }

    @Override
    protected Void doInBackground(Void... params) {
        //create a new path record for the route.
        Date d = new Date();
        // The name uses the date pattern from settings, giving "Route " followed by the current
        // time.
        SimpleDateFormat sdf = new SimpleDateFormat(BCNSettings.trackDefaultNameFormat.get());
        String neName = "Route "+sdf.format(d);
        ContentValues pathRecord = new ContentValues();
        pathRecord.put("name", neName);
        pathRecord.put("color", Color.RED);
        pathRecord.put("PathType", "route");

        // The new row id becomes the PathID of every point inserted below.
        long pathID = bdb.getDb().insert(
                "Paths",
                "name",
                pathRecord);
        // Setup our Track Optimizer
        optimizer = new TrackOptimizer(bdb, pathID);
        optimizer.setRecordingMode(5.0f);
        int count =0;
        for (Position p : measuredList) {
            ContentValues val = new ContentValues();
            // Coordinates are stored as floats, which keep about seven significant digits.
            float lon = (float) p.lon;
            float lat = (float) p.lat;
            // add this position to our Track Optimizer
            optimizer.add(lon, lat);

            val.put("lon", lon);
            val.put("lat", lat);
            // ttime is the time of insertion, not of measurement, so all points get nearly the
            // same time.
            val.put("ttime", new Date().getTime());
            // Elevations are matched by index: with 3 positions and 2 elevations, the third point
            // is stored without ele.
            if (elevations != null && elevations.size() >0 && elevations.size() > count){
                val.put("ele", elevations.get(count));
            }
            val.put("PathID", pathID);
            if (lastRowID != 0) {
                val.put("PredecessorID",
                        lastRowID);
            }
            // SQLiteDatabase.insert returns -1 on failure, and that -1 would then be stored as the
            // next point's PredecessorID.
            lastRowID = bdb.getDb()
                    .insert("TrackPoints",
                            "lon", val);
            count++;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        Log.i(RouteMeasureGenerator.class.getSimpleName(),"DONE CREATING ROUNT");
        if(bview!=null) {
            // done is reached only when a map view was set.
            optimizer.done();
            bview.refresh();
            Toast.makeText(mActivity,mActivity.getString(R.string.str_success_creating_route),Toast.LENGTH_SHORT).show();
        }
    }
}

/*
 * Copies a list of paths from one trip database to another, together with each path's track
 * points, stored statistics and PSG rows. The constructor shows a horizontal, non-cancelable
 * progress dialog at once. doInBackground then handles the path ids passed as its first argument
 * and calls publishProgress once per id, and onProgressUpdate turns each call into a one-step
 * advance of the bar. onPostExecute replaces the progress dialog with a success message, and
 * onCancelled only dismisses it.
 */
package com.garnevik.backcountrynavigator.tracks;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;

import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.os.AsyncTask;

import java.util.ArrayList;

public class TracksCopying extends AsyncTask<ArrayList<Long>, Void, Void> {
    private Context context;
    private ProgressDialog progress;
    /**
     * Names passed to BCNMapDatabase.openTrip for the source trip (currentDb) and the target trip
     * (selectedDb).
     */
    private String currentDb = null;
    private String selectedDb = null;

    /**
     * maxProgress sets the bar's maximum. Because one step is published per path id, passing the
     * size of the id list makes the bar end full, for example 4 ids and a maximum of 4.
     */
    public TracksCopying(Context context, String currentDb, String selectedDb, int maxProgress) {
        // store context to be used in this class
        this.context = context;

        this.currentDb = currentDb;
        this.selectedDb = selectedDb;
        // create the progress that will be used to notify the user of the progress
        initProgress(maxProgress);
    }

    private void initProgress(int maxProgress) {
        // create the progress dialog that will be updated
        progress = new ProgressDialog(context);
        // Non-cancelable, so the back button or a tap outside cannot close the dialog while rows
        // are written.
        progress.setCancelable(false);
        progress.setTitle(context.getString(R.string.copying));
        progress.setMessage(context.getString(R.string.copying_in_progress));
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setProgress(0);
        progress.setMax(maxProgress);
        progress.show();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Only the dialog is closed; nothing already inserted into the target trip is removed.
        progress.dismiss();
    }

    @Override
    protected Void doInBackground(ArrayList<Long>... param) {
        // Only the first argument is read; any further lists passed in are ignored.
        ArrayList<Long> pathIds = param[0];

        // This local variable hides the currentDb name field for the rest of the method.
        BCNMapDatabase currentDb = BCNMapDatabase.openTrip(this.currentDb);

        for (Long pathID : pathIds) {
            Cursor p = currentDb.getPath(pathID);
            // A path id that yields no row is skipped but still counts as one progress step.
            if (p != null && p.moveToNext()) {
                // get all the column values from the Path
                String name = p.getString(p.getColumnIndexOrThrow("name"));
                String PathType = p.getString(p.getColumnIndexOrThrow("PathType"));
                String cmt = p.getString(p.getColumnIndexOrThrow("cmt"));
                String desc = p.getString(p.getColumnIndexOrThrow("desc"));
                String ptype = p.getString(p.getColumnIndexOrThrow("ptype"));
                String link = p.getString(p.getColumnIndexOrThrow("link"));
                String linkText = p.getString(p.getColumnIndexOrThrow("linktext"));
                String linkType = p.getString(p.getColumnIndexOrThrow("linktype"));
                int color = p.getInt(p.getColumnIndexOrThrow("color"));
                int active = p.getInt(p.getColumnIndexOrThrow("active"));
                String points = p.getString(p.getColumnIndexOrThrow("Points"));
                // The source PathID is read back from the row and used for the point, PSG and
                // statistics lookups; the copy gets a new id from the insert.
                long sourcePathID = p.getLong(p.getColumnIndexOrThrow("PathID"));


                // create the path
                ContentValues pathValues = new ContentValues();
                pathValues.put("name", name);
                // Text columns are added only when they are non-null, so a null in the source
                // leaves that column out of the insert; name, color and active are always written.
                if (PathType != null)
                    pathValues.put("PathType", PathType);
                if (cmt != null)
                    pathValues.put("cmt", cmt);
                if (desc != null)
                    pathValues.put("desc", desc);
                if (ptype != null)
                    pathValues.put("ptype", ptype);
                if (link != null)
                    pathValues.put("link", link);
                if (linkText != null)
                    pathValues.put("linktext", linkText);
                if (linkType != null)
                    pathValues.put("linktype", linkType);
                pathValues.put("color", color);
                pathValues.put("active", active);
                if (points != null)
                    pathValues.put("Points", points);
                // get the TrackPoints for the Path
                Cursor tp = currentDb.getTrackPoints(sourcePathID);
                Cursor psg = currentDb.getPSG(sourcePathID);
                String trackStatistics = currentDb.getTrackStatistics(sourcePathID);

                // The target trip is opened once for each path found.
                BCNMapDatabase selectedDb = BCNMapDatabase.openTrip(this.selectedDb);

                long newPathID = selectedDb.getDb().insert("Paths", null, pathValues);//one record
                // Points, statistics and PSG rows are copied only when the path insert returned a
                // positive row id, so all of them are stored under newPathID.
                if (newPathID > 0) {// We have a new Path added.
                    // Statistics and PSG rows are copied only when the track point cursor is
                    // non-null.
                    if (tp != null) {
                        // loop through all coordinates
                        while (tp.moveToNext()) {


                            ContentValues trackPoints = new ContentValues();
                            trackPoints.put("PathID", newPathID);// PathID
                            // PredecessorID and WayPointID are copied as they are read from the
                            // source row, and ttime and fixtype are read as strings.
                            trackPoints.put("PredecessorID", tp.getInt(tp.getColumnIndexOrThrow("PredecessorID")));
                            trackPoints.put("lon", tp.getDouble(tp.getColumnIndexOrThrow("lon")));
                            trackPoints.put("lat", tp.getDouble(tp.getColumnIndexOrThrow("lat")));
                            trackPoints.put("ele", tp.getDouble(tp.getColumnIndexOrThrow("ele")));
                            trackPoints.put("ttime", tp.getString(tp.getColumnIndexOrThrow("ttime")));
                            trackPoints.put("fixtype", tp.getString(tp.getColumnIndexOrThrow("fixtype")));
                            trackPoints.put("WayPointID", tp.getInt(tp.getColumnIndexOrThrow("WayPointID")));

                            selectedDb.getDb().insert("TrackPoints", null, trackPoints);
                        }
                        if (trackStatistics != null) {
                            selectedDb.insertToStatics(newPathID, trackStatistics);
                        }
                        if (psg != null) {
                            while (psg.moveToNext()) {
                                int count = psg.getInt(psg.getColumnIndexOrThrow("Count"));
                                int minLevel = psg.getInt(psg.getColumnIndexOrThrow("MinLevel"));
                                int maxLevel = psg.getInt(psg.getColumnIndexOrThrow("MaxLevel"));
                                // PSG bounds are read as integers and written back under the same
                                // column names, and the Buffer blob is passed through as read.
                                int SW_lon = psg.getInt(psg.getColumnIndexOrThrow("MinLon"));
                                int NE_lon = psg.getInt(psg.getColumnIndexOrThrow("MaxLon"));
                                int SW_lat = psg.getInt(psg.getColumnIndexOrThrow("MinLat"));
                                int NE_lat = psg.getInt(psg.getColumnIndexOrThrow("MaxLat"));
                                byte[] buffer = psg.getBlob(psg.getColumnIndexOrThrow("Buffer"));

                                ContentValues psgValues = new ContentValues();
                                psgValues.put("PathID", newPathID);
                                psgValues.put("Count", count);
                                psgValues.put("MinLevel", minLevel);
                                psgValues.put("MaxLevel", maxLevel);
                                psgValues.put("MinLon", SW_lon);
                                psgValues.put("MaxLon", NE_lon);
                                psgValues.put("MinLat", SW_lat);
                                psgValues.put("MaxLat", NE_lat);
                                psgValues.put("Buffer", buffer);

                                selectedDb.getDb().insert("PSG", null, psgValues);
                            }
                        }
                    }
                }
                // Both child cursors are closed whatever the insert outcome, and then the path
                // cursor is closed.
                if (tp != null)
                    tp.close();
                if (psg != null)
                    psg.close();
            }
            if (p != null)
                p.close();

            // Runs for every id, found or not, so the progress count matches how many ids have
            // been handled.
            publishProgress();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // The progress bar is closed before the completion message appears; that message has a
        // single OK button that only closes it.
        progress.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
                .setTitle(context.getString(R.string.copying))
                .setMessage(context.getString(R.string.str_copying_success))
                .setNeutralButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create()
                .show();
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);

        // One step per handled path id, matching the single publishProgress call in the loop.
        progress.incrementProgressBy(1);
    }
}

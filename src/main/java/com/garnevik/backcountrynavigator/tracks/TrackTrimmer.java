/*
 * Edits one stored track in the background, using a bounding box to pick a pin point on it. It
 * either deletes the points before or after that pin, or moves the points after it into a new
 * track. doInBackground dispatches on the action constant given to the constructor, and every
 * action first calls getPinTrackPointId, which takes the middle row of the track points the
 * database finds inside the box. After points leave the original path, recomputePSG clears and
 * rebuilds that path's PSG rows through a TrackOptimizer and drops its stored statistics. An
 * indeterminate progress dialog is shown before the work and dismissed afterwards, and then the
 * listener is told the task has finished.
 */
package com.garnevik.backcountrynavigator.tracks;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.tile.CoordinateBoundingBox;
import com.garnevik.os.AsyncTask;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Trims the beginning or end or splits a track in two.
 * <p>
 * Must be called from the UI thread.
 */
public class TrackTrimmer extends AsyncTask<Void, Void, Void> {

    /**
     * Action codes passed as trimAction to the constructor and matched in doInBackground; any
     * other value makes the task do no database work.
     */
    public static final int TRIM_TRACK_BEFORE = 0;
    public static final int TRIM_TRACK_AFTER = 1;
    public static final int SPLIT_TRACK = 2;
    private static final String LOG_TAG = TrackTrimmer.class.getSimpleName();
    private Context mContext;
    private TrackTrimmerListener mListener = null;
    private BCNMapDatabase mBCNdbase;
    /**
     * Area around the spot on the track; the track points the database finds inside it decide
     * where the track is cut.
     */
    private CoordinateBoundingBox mBox;
    private ProgressDialog mProgress;
    private long mPathID = 0;
    private int mTrimAction = TRIM_TRACK_BEFORE;

    /**
     * Only stores its arguments; nothing is read from the database until the task runs.
     */
    public TrackTrimmer(Context context, long pathID, TrackTrimmerListener listener, BCNMapDatabase BCNdb, CoordinateBoundingBox box, int trimAction) {
        mContext = context;
        mListener = listener;
        mBCNdbase = BCNdb;
        mBox = box;
        mTrimAction = trimAction;
        mPathID = pathID;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        mProgress = new ProgressDialog(mContext);
        mProgress.setTitle(mContext.getString(R.string.track_trimming_title));
        mProgress.setMessage(mContext.getString(R.string.track_trimming_progress));
        // Indeterminate because no step reports how far the trimming has got.
        mProgress.setIndeterminate(true);
        mProgress.show();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The null and isShowing checks avoid dismissing a dialog that was never created or is
        // already gone.
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }

        // The listener is optional and is called only after the dialog has been dismissed.
        if (mListener != null) {
            mListener.finishTask();
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // perform the chosen action
        switch (mTrimAction) {
            case TRIM_TRACK_BEFORE:
                trimTrackBefore();
                break;
            case TRIM_TRACK_AFTER:
                trimTrackAfter();
                break;
            case SPLIT_TRACK:
                splitTrack();
                break;
        }

        return null;
    }

    /**
     * Deletes every point of the path whose TrackPointID is lower than the pin's, so it compares
     * ids, not positions along the track. If at least one row is deleted, the path's PSG and
     * statistics are rebuilt.
     */
    private boolean trimTrackBefore() {
        long pinID = getPinTrackPointId();
        Cursor cTP = mBCNdbase.getTrackPoints(mPathID);
        try {
            if (cTP.getCount() > 0) {
                // loop through all TrackPoints
                String placeholders = null;
                List<String> tpIDs = new ArrayList<String>();
                while (cTP.moveToNext()) {
                    long tpID = cTP.getLong(cTP.getColumnIndexOrThrow("TrackPointID"));
                    if (tpID < pinID) {
                        // Adds one ? per matched id to build an SQL IN list; with ids 3, 4 and 7
                        // below a pin of 8 this gives "?,?,?" and the arguments {"3","4","7"}.
                        placeholders = (placeholders == null) ? "?" : placeholders + ",?";
                        tpIDs.add(String.valueOf(tpID));
                    }
                }
                String[] in = tpIDs.toArray(new String[tpIDs.size()]);
                // The PSG is rebuilt only when the delete reports removed rows, so a track that
                // did not change keeps its existing PSG.
                if (mBCNdbase.deletetTrackPoint(placeholders, in) > 0) {
                    recomputePSG(mPathID);
                }
            }
        } catch (SQLiteException e) {
            // Database errors are reported to Crashlytics and logged, and the finally block still
            // closes the cursor.
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(LOG_TAG, e.getMessage());
        } finally {
            if (cTP != null && !cTP.isClosed()) {
                cTP.close();
            }
        }

        return false;
    }

    /**
     * Counterpart of trimTrackBefore that keeps points up to and including the pin and deletes
     * those with a higher id. Unlike trimTrackBefore, it returns at once when no pin was found
     * (pinID 0), before it opens the track cursor.
     */
    private boolean trimTrackAfter() {
        long pinID = getPinTrackPointId();
        if (pinID <= 0) {
            return false;
        }
        Cursor cTP = mBCNdbase.getTrackPoints(mPathID);
        Log.w(LOG_TAG, "TrackPointID: " + pinID);
        try {
            if (cTP.getCount() > 0) {
                // loop through all TrackPoints
                String placeholders = null;
                List<String> tpIDs = new ArrayList<String>();
                while (cTP.moveToNext()) {
                    long tpID = cTP.getLong(cTP.getColumnIndexOrThrow("TrackPointID"));
                    if (tpID > pinID) {
                        placeholders = (placeholders == null) ? "?" : placeholders + ",?";
                        Log.e(LOG_TAG, "TPID : " + tpID + " Track ID: " + mPathID);
                        tpIDs.add(String.valueOf(tpID));
                    }
                }
                String[] in = tpIDs.toArray(new String[tpIDs.size()]);
                if (mBCNdbase.deletetTrackPoint(placeholders, in) > 0) {
                    recomputePSG(mPathID);
                }
            }
        } catch (SQLiteException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(LOG_TAG, e.getMessage());
        } finally {
            if (cTP != null && !cTP.isClosed()) {
                cTP.close();
            }
        }

        return false;
    }

    /**
     * Copies the points after the pin into a new track path that has the default track colour and
     * the original name with "_2" appended, for example "Ridge walk" becomes "Ridge walk_2". It
     * also removes the moved points from the original. Returns true only when the new path was
     * created and at least one point followed the pin; otherwise it returns false.
     */
    private boolean splitTrack() {
        long pinID = getPinTrackPointId();

        long newPathId = 0;
        if (pinID > 0) {
            // get the track to split
            Cursor cP = mBCNdbase.getPath(mPathID);

            try {
                // create the new Path
                cP.moveToNext();
                // Only the first row of the path cursor is read, and the result of moveToNext is
                // not checked before the name is read.
                String name = cP.getString(cP.getColumnIndexOrThrow("name")) + "_2";
                ContentValues values = new ContentValues();
                values.put("name", name);
                values.put("color", BCNSettings.DefaultTrackColor.get());
                values.put("PathType", "track");
                newPathId = mBCNdbase.getDb().insert("Paths", "name", values);
            } catch (SQLiteException e) {
                Log.e(LOG_TAG, e.getMessage());
            } finally {
                if (cP != null && !cP.isClosed()) {
                    cP.close();
                }
            }

            if (newPathId > 0) {
                // loop through all TrackPoints for the new Track
                Cursor cTP = null;
                try {
                    cTP = mBCNdbase.getTrackPointAfterTrackPointID(mPathID, pinID);
                    if (cTP != null && cTP.getCount() > 0) {
                        // use the TrackOptimizer to insert the new Track
                        TrackOptimizer opt = new TrackOptimizer(mBCNdbase, newPathId);
                        // The new path gets its PSG from a TrackOptimizer fed with each copied
                        // point, using the same mode value as recomputePSG.
                        opt.setRecordingMode(5.0F);
                        long predecessorID = 0;
                        int count = 0;
                        // loop through the remaining TrackPoints
                        while (cTP.moveToNext()) {
                            ContentValues value = new ContentValues();
                            value.put("PathID", newPathId);
                            float lon = cTP.getFloat(cTP.getColumnIndexOrThrow("lon"));
                            float lat = cTP.getFloat(cTP.getColumnIndexOrThrow("lat"));
                            opt.add(lon, lat);
                            value.put("lon", lon);
                            value.put("lat", lat);
                            // The first inserted point has no PredecessorID. Each later point is
                            // linked to the row id returned by the previous insert, which chains
                            // the new track in cursor order.
                            if (predecessorID > 0) {
                                value.put("PredecessorID", predecessorID);
                                count = 1;
                            }
                            value.put("ele", cTP.getDouble(cTP.getColumnIndexOrThrow("ele")));
                            value.put("ttime", cTP.getLong(cTP.getColumnIndexOrThrow("ttime")));

                            predecessorID = mBCNdbase.getDb().insert("TrackPoints", "lon", value);
                            // count is still 0 while the first row is handled, so that row is
                            // copied but stays in the original path. Each later row is deleted
                            // from the original after its copy is inserted. For a tail of points
                            // A, B and C, all three go to the new path, and only B and C leave the
                            // old one.
                            if (count != 0) {
                                long trackPointId = cTP.getLong(cTP.getColumnIndexOrThrow("TrackPointID"));
                                mBCNdbase.getDb().delete("TrackPoints", "TrackPointID=?", new String[]{String.valueOf(trackPointId)});
                            }
                        }
                        // done() follows the last add, and only after that is the shortened
                        // original's PSG rebuilt.
                        opt.done();

                        recomputePSG(mPathID);
                        return true;
                    }
                } catch (SQLiteException e) {
                    Log.e(LOG_TAG, e.getMessage());
                } finally {
                    if (cTP != null && !cTP.isClosed()) {
                        cTP.close();
                    }
                }
            }
        }

        return false;
    }

    /**
     * Rebuilds a path's PSG rows from its current track points. The old rows are deleted first,
     * and only if that delete reports success are the points fed in order to a TrackOptimizer;
     * after that the path's statistics are deleted. Returns true only when this whole sequence ran
     * on a non-empty track. Any exception is reported to Crashlytics and yields false.
     */
    private boolean recomputePSG(long PathID) {

        Cursor cTP = null;
        try {
            boolean deletedPSG = mBCNdbase.deletePSGByPathID(PathID);
            if (deletedPSG) {
                cTP = mBCNdbase.getTrackPoints(PathID);
                if (cTP != null && cTP.getCount() > 0) {
                    // use the TrackOptimizer to create the new PSG
                    TrackOptimizer opt = new TrackOptimizer(mBCNdbase, PathID);
                    opt.setRecordingMode(5.0F);
                    // loop through the remaining TrackPoints
                    while (cTP.moveToNext()) {
                        opt.add(cTP.getFloat(cTP.getColumnIndexOrThrow("lon")),
                                cTP.getFloat(cTP.getColumnIndexOrThrow("lat")));
                    }
                    opt.done();

                    // The statistics are removed after the rebuild, since they were derived from
                    // the points before the edit.
                    mBCNdbase.deleteStatistics(PathID);

                    return true;
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (cTP != null && !cTP.isClosed()) {
                cTP.close();
            }
        }

        return false;
    }

    /**
     * Returns the TrackPointID (column _tpID) of the middle point among the path's points inside
     * mBox. Returns 0 when no point is inside or the query fails. The middle is row count/2 in
     * cursor order: with 5 rows it is the third (index 2), with 4 rows it is also the third (index
     * 2), and with 1 row it is the only one.
     */
    private long getPinTrackPointId() {
        long pinID = 0;

        Cursor cTP = mBCNdbase.getNearbyTrackPoints(mPathID, mBox);

        try {
            int count = cTP.getCount();
            if (count > 0) {
                int mid = count / 2;
                int i = 0;
                // The whole cursor is walked, although only row mid is read.
                while (cTP.moveToNext()) {
                    if (mid == i) {
                        pinID = cTP.getLong(cTP.getColumnIndexOrThrow("_tpID"));
                        Log.w(LOG_TAG, "TrackPointID: " + pinID);
                    }
                    i++;
                }
            }
        } catch (SQLiteException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(LOG_TAG, e.getMessage());
        } finally {
            if (cTP != null && !cTP.isClosed()) {
                cTP.close();
            }
        }

        return pinID;
    }


    /**
     * Callback that onPostExecute runs after the progress dialog has been dismissed.
     */
    public interface TrackTrimmerListener {
        void finishTask();
    }
}

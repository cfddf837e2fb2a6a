/*
 * Supplies the cursor behind a trail list read from a trail-map database, for the first background
 * load and for later text filtering. The constructor opens the database, and init creates the
 * adapter, makes this object its filter query provider and starts loader 1, whose background load
 * calls runQuery without a constraint. runQuery picks one of two SQL forms depending on whether a
 * TrackPoints table can be read, adds an optional LIKE filter on name and description, orders rows
 * by an approximate squared distance, and caps the result at 100 rows. Loader results and search
 * results both end up in the same adapter.
 */
package com.garnevik.backcountrynavigator.tracks;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.garnevik.backcountrynavigator.customadapter.TrailListCursorAdapter;
import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.tile.CoordinateBoundingBox;
import com.garnevik.backcountrynavigator.trailmaps.TrailMapFactory;
import com.garnevik.backcountrynavigator.utils.SimpleCursorLoader;

public class TrailQueryFilterProvider implements LoaderManager.LoaderCallbacks<Cursor>,
        FilterQueryProvider {

    private static final String LOG_TAG = TrailQueryFilterProvider.class.getSimpleName();

    /**
     * Equals 4194304; box degrees are multiplied by it to match the scale of MinLon and MinLat in
     * the PSG ordering, so 10.5 degrees becomes 44040192.
     */
    private static final double COORD_SCALE = Math.pow(2.0, 22);
    /**
     * Already has a WHERE clause that keeps rows whose level range spans 15, so a text filter must
     * be joined with AND.
     */
    private static final String TRAIL_QUERY_PSG_WITH = "SELECT name,desc,Paths.PathID AS _id FROM "
            + "Paths"
            + " INNER JOIN "
            + "PSG"
            + " ON Paths.PathID = PSG.PathID WHERE MinLevel < 15 AND MaxLevel > 15";
    /**
     * Has no WHERE clause, so a text filter starts one; it yields one row per track point until it
     * is grouped.
     */
    private static final String TRAIL_QUERY_WITH = "SELECT Paths.PathID as _id,Paths.name as name,Paths.desc as desc,Paths.color as color,TrackPoints.lon,TrackPoints.lat,TrackPoints.ele,Paths.active as active FROM Paths INNER JOIN TrackPoints "
            + "ON Paths.PathID = TrackPoints.PathID";
    private SQLiteDatabase mDbase;
    private CoordinateBoundingBox mBox;
    private Context mContext;
    private LoaderManager mLoaderManager;
    private TrailListCursorAdapter mAdapter;
    private ListView mListview;
    private String mFileName;
    private Position mPosition;
    private ProgressBar mProgress;

    public TrailQueryFilterProvider(Context context, ListView listview, Position cPosition,
            String fileName, LoaderManager manager, CoordinateBoundingBox box, ProgressBar progress) {
        mContext = context;
        mListview = listview;
        mPosition = cPosition;
        mFileName = fileName;
        mLoaderManager = manager;
        mProgress = progress;
        mBox = box;
        // Opened once; every query this object runs uses this connection.
        mDbase = TrailMapFactory.openExisting(fileName);
        init();
    }

    private void init() {
        // Starts with no cursor until the loader or a filter delivers one.
        mAdapter = new TrailListCursorAdapter(mContext, null, true);
        mAdapter.setFilterQueryProvider(this);
        // Loader id 1 must match the id onCreateLoader checks, or no loader is created.
        mLoaderManager.initLoader(1, null, this);
        if (mListview != null) {
            mListview.setAdapter(mAdapter);
        }
    }

    /**
     * Determine if the database has a table providing track points.
     *
     * @return true if the track points table can be queried
     */
    private boolean isTrackPointExist() {
        try {
            // Querying a table that does not exist throws SQLiteException, which yields false;
            // this check runs on each runQuery call.
            Cursor cursor = mDbase.rawQuery("SELECT * FROM " + "TrackPoints", null);
            if (cursor != null) {
                cursor.close();
                return true;
            }
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return false;
    }

    @Override
    public Cursor runQuery(CharSequence constraint) {

        boolean isTrackPoint = isTrackPointExist();
        StringBuilder sb;
        if (isTrackPoint) {
            sb = new StringBuilder(TRAIL_QUERY_WITH);
        } else {
            sb = new StringBuilder(TRAIL_QUERY_PSG_WITH);
        }
        String[] selectionArgs = null;
        // A null or empty constraint adds no filter and leaves selectionArgs null.
        if (constraint != null) {
            if (constraint.length() > 0) {
                if (isTrackPoint) {
                    sb.append(" WHERE (Paths.Name LIKE ?");
                } else {
                    sb.append(" AND (Paths.Name LIKE ?");
                }
                sb.append(" OR Paths.desc LIKE ?)");
                // A term such as "lake" becomes "%lake%" and is bound twice, once for name and
                // once for description, as query arguments rather than SQL text.
                String pattern = "%" + constraint.toString() + "%";
                selectionArgs = new String[] { pattern, pattern };
            }
        }
        if (isTrackPoint) {
            if (mPosition != null) {
                // cos squared of the latitude shrinks longitude differences as the latitude grows:
                // at 60 degrees cos is 0.5 and ky is 0.25; the sum is a squared distance, which
                // orders rows the same as the distance itself.
                double ky = Math.pow(Math.cos(Math.toRadians(mPosition.lat)), 2);
                double centerLon = mPosition.lon;
                double centerLat = mPosition.lat;
                // GROUP BY leaves one row per path, and the ordering uses that row's lon and lat
                // against the center position.
                sb.append(" GROUP BY Paths.PathID ORDER BY ").append(ky).append("*(")
                        .append(centerLon).append("-lon)*(").append(centerLon)
                        .append("-lon) + (").append(centerLat).append("-lat)*(").append(centerLat)
                        .append("-lat)");
            } else {
                sb.append(" GROUP BY Paths.PathID");
            }

        } else {
            // Without a box the PSG query gets neither grouping nor ordering.
            if (mBox != null) {
                // scale the box's minimum corner to the database's integer coordinates
                int centerLon = (int) (this.mBox.minlon * COORD_SCALE);
                int centerLat = (int) (this.mBox.minlat * COORD_SCALE);

                double ky = Math.pow(Math.cos(Math.toRadians(this.mBox.minlat)), 2);

                sb.append(" GROUP BY Paths.PathID ORDER BY ").append(ky).append("*(")
                        .append(centerLon).append("-MinLon)*(").append(centerLon)
                        .append("-MinLon) + (").append(centerLat).append("-MinLat)*(")
                        .append(centerLat).append("-MinLat)");
            }
        }
        // The limit applies after ordering, so with a position or box these are the 100 nearest
        // paths.
        sb.append(" LIMIT 100");
        Cursor c = mDbase.rawQuery(sb.toString(), selectionArgs);

        return c;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.w(LOG_TAG, "onCreateLoader");
        // Any other loader id gets no loader.
        if (id == 1) {
            return new TrailCursorLoader(mContext, this);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.w(LOG_TAG, "onLoadFinished");

        mProgress.setVisibility(View.GONE);

        // When the loader yields no cursor, the adapter's filter is run with no term instead,
        // which asks runQuery again.
        if (mAdapter != null && data != null) {
            mAdapter.swapCursor(data);
            Log.w(LOG_TAG, "swapCursor");
        } else {
            if (mAdapter != null) {
                mAdapter.getFilter().filter(null);
                Log.w(LOG_TAG, "filter");
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.w(LOG_TAG, "onLoadReset");
        if (mAdapter != null) {
            // Detaches the cursor so the adapter no longer reads from it after the reset.
            mAdapter.swapCursor(null);
        }
    }

    /**
     * A static nested class, so it holds only the explicit provider reference passed in.
     */
    private static class TrailCursorLoader extends SimpleCursorLoader {
        private TrailQueryFilterProvider mTrailQuery;

        public TrailCursorLoader(Context context, TrailQueryFilterProvider trailQuery) {
            super(context);
            mTrailQuery = trailQuery;
        }

        @Override
        public Cursor loadInBackground() {
            Log.e(LOG_TAG, "Load in background.");
            // Runs on the loader's background thread with no text filter.
            Cursor cursor = mTrailQuery.runQuery(null);
            Log.w(LOG_TAG, "Count:" + cursor.getCount());
            return cursor;
        }
    }

    /**
     * Filters the trail list by a keyword matched against the trail name or description.
     *
     * @param term the keyword to match
     */
    public void search(String term) {
        if (mAdapter != null) {
            // The adapter's filter is set to use this object's runQuery, so the term becomes the
            // LIKE constraint.
            mAdapter.getFilter().filter(term);
        }

    }

    private void refresh() {
        if (mAdapter != null) {
            // A null term reruns the query with no text filter.
            mAdapter.getFilter().filter(null);
        }

    }

}

/*
 * Supplies the Cursor behind a track list, acting as both the LoaderManager callbacks and the
 * adapter's FilterQueryProvider. setDatabase stores the database and position and calls
 * executeLoader, which attaches a TracksListAdapter registered with this provider and starts
 * loader 1. That loader's background load calls runQuery(null), and finished cursors are swapped
 * into the adapter. Searches go through the adapter's filter with the text as constraint.
 * isPolygon switches between tracks joined with their track points and non-track paths joined with
 * PSG segment bounds.
 */
package com.garnevik.backcountrynavigator.tracks;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.widget.FilterQueryProvider;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.utils.SimpleCursorLoader;

import java.util.concurrent.atomic.AtomicReference;

public class TrackQueryFilterProvider implements LoaderManager.LoaderCallbacks<Cursor>, FilterQueryProvider {

    //It manages the ListView containing all of the tracks
    //It executes the query on a background thread through a loader
    //and interfaces with the ListView to load the data as needed.

    private static final String LOG_TAG = TrackQueryFilterProvider.class.getSimpleName();

    private Context mContext = null;

    private BCNMapDatabase bdb = null;


    /**
     * runQuery reads this on the loader's background thread while setDatabase writes it from the
     * caller; the AtomicReference makes that write visible there.
     */
    private AtomicReference<BCNMapDatabase> database = new AtomicReference<BCNMapDatabase>(null);

    /**
     * Used for distance sorting and as the adapter's centre; when null, position sorting falls
     * back to no ordering.
     */
    Position mPosition = null;


    TracksListAdapter mAdapter = null;

    private Location mLocation;

    private boolean isPolygon = false;

    ListView mListView;

    private LoaderManager mLoaderManager;

    /**
     * Nothing is queried until setDatabase receives a database.
     */
    public TrackQueryFilterProvider(Context context, ListView listView, LoaderManager loaderManager, boolean isPolygon) {
        mContext = context;
        mListView = listView;
        mLoaderManager = loaderManager;
        this.isPolygon = isPolygon;
    }

    /**
     * The database and position stored here are not what the query uses: loadInBackground calls
     * the provider's runQuery, which reads the provider's current database and position.
     */
    public static final class TrackCursorLoader extends SimpleCursorLoader {

        BCNMapDatabase bdb = null;
        Position position = null;
        TrackQueryFilterProvider trackQuery;

        public TrackCursorLoader(Context context, BCNMapDatabase bdb, Position position, TrackQueryFilterProvider trackQuery) {
            super(context);
            this.bdb = bdb;
            this.position = position;
            this.trackQuery = trackQuery;
        }

        @Override
        public Cursor loadInBackground() {

            Log.v(TrackQueryFilterProvider.class.getName(), "RUN QUERY IN BACKGROUND");

            Cursor data = trackQuery.runQuery(null);
            return data;

        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        if (id == 1) {
            loader = new TrackCursorLoader(mContext, database.get(), mPosition, this);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (mAdapter != null && !data.isClosed()) {
            mAdapter.swapCursor(data);
        } else {
            if (mAdapter != null) mAdapter.getFilter().filter(null);
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so it no longer reads one the loader is releasing.
        if (mAdapter != null) mAdapter.swapCursor(null);
    }


    @Override
    public Cursor runQuery(CharSequence constraint) {

        if (database.get() == null) {
            Log.w(LOG_TAG, "Unexpected: bdb==null");
            return null;
        }

        Log.i(LOG_TAG, "RUNNING QUERY");

        StringBuilder query = new StringBuilder();
        String[] selectionArgs = null;
        if (!isPolygon) query.append(TRACKSQUERYWITH);
        else query.append(POLYGON_QUERY_WITH);
        if (constraint != null && constraint.length() > 0) {
            // The polygon query already has a WHERE clause; the search text is bound as arguments
            query.append(isPolygon ? " AND (" : " WHERE ");
            query.append("Paths.Name LIKE ?");
            query.append(" OR Paths.desc LIKE ?");
            // Without the parentheses AND would bind before OR, and description matches would
            // bypass the PathType condition.
            if (isPolygon) query.append(")");
            // The text is wrapped for a substring match, so "lake" becomes %lake%, and is bound as
            // an argument instead of being pasted into the SQL.
            String pattern = "%" + constraint.toString() + "%";
            selectionArgs = new String[]{pattern, pattern};
        }

        // Add query ordering
        if (!isPolygon) {
            if (BCNSettings.twsort.get().equalsIgnoreCase("pos")) {
                if (mPosition != null) {
                    // Orders by squared flat-earth distance, with longitude gaps scaled by cos² of
                    // latitude: at 60° one degree of longitude counts 0.25 against 1 for a degree
                    // of latitude. Under GROUP BY, lon and lat come from one of the path's track
                    // points chosen by SQLite.
                    double cosphi = Math.cos(Math.toRadians(mPosition.lat));
                    cosphi *= cosphi;  //square it
                    double x = mPosition.lon;
                    double y = mPosition.lat;
                    query.append(" GROUP BY Paths.PathID ORDER BY ");
                    query.append(new StringBuilder().append(cosphi)
                            .append("*(").append(x).append("-lon)")
                            .append("*(").append(x).append("-lon) + ")
                            .append("(").append(y).append("-lat)")
                            .append("*(").append(y).append("-lat)")
                            .toString());
                } else {
                    // Without a position the rows are grouped per path but left in no set order.
                    query.append(" GROUP BY Paths.PathID");
                }
            } else if (BCNSettings.twsort.get().equalsIgnoreCase("alpha")) {
                query.append(" GROUP BY Paths.PathID ORDER BY Paths.name COLLATE NOCASE ASC");
            } else {
                query.append(" GROUP BY Paths.PathID ORDER BY TrackPoints.ttime ASC");
            }
        } else {
            // Polygon lists are alphabetical, one row per path, whatever the sort setting.
            query.append(" GROUP BY Paths.PathID ORDER BY Paths.name COLLATE NOCASE ASC");
        }
        String queryString = query.toString();
        Cursor resultSet = database.get().getDb().rawQuery(queryString, selectionArgs);

        return resultSet;

    }

    /**
     * A null database clears the adapter's contents, drops the adapter and empties the list; a
     * non-null one starts or refreshes loading through executeLoader.
     */
    public void setDatabase(BCNMapDatabase pbdb, Position ppos) {
        mPosition = ppos;
        if (pbdb == null) {
            database.set(null);
            if (mAdapter != null) {
                mAdapter.getFilter().filter(null);
                mAdapter = null;
                if (mListView != null) mListView.setAdapter(mAdapter);
            }
        } else {
            database.set(pbdb);
            executeLoader();
        }
    }

    /**
     * The inner join leaves out paths with no track points, and yields one row per point until
     * GROUP BY is added.
     */
    final static String TRACKSQUERYWITH =
            "SELECT Paths.PathID as _id," +
                    "Paths.name as name," +
                    "Paths.desc as desc," +
                    "Paths.color as color," +
                    "TrackPoints.lon," +
                    "TrackPoints.lat," +
                    "TrackPoints.ele," +
                    "Paths.active as active " +
                    "FROM Paths INNER JOIN TrackPoints ON Paths.PathID = TrackPoints.PathID";

    /**
     * Only paths with PSG segments and a PathType other than 'track' appear; a NULL PathType is
     * left out too, since != with NULL is not true.
     */
    private static final String POLYGON_QUERY_WITH =
            "SELECT Paths.PathID as _id," +
                    "Paths.name as name," +
                    "Paths.desc as desc," +
                    "Paths.color as color," +
                    "Paths.active as active," +
                    "PSG.MinLon," +
                    "PSG.MaxLon," +
                    "PSG.MinLat," +
                    "PSG.MaxLat," +
                    "PSG.MinLevel," +
                    "PSG.MaxLevel " +
                    "FROM Paths INNER JOIN PSG ON Paths.PathID = PSG.PathID WHERE Paths.PathType !='track'";


    /**
     * Filters only when the adapter already has rows; searchTrack filters even an empty list.
     */
    public void searchWaypoint(String searchText) {
        if (mAdapter != null && mAdapter.getCount() > 0) {
            mAdapter.getFilter().filter(searchText);
        }
    }


    /**
     * Rows the adapter holds now, so this reflects any active search, unlike countTrack.
     */
    public long getTrackCount() {
        if (mAdapter != null)
            return mAdapter.getCount();
        else
            return 0;
    }

    /**
     * Creates and attaches a new adapter and starts loader 1 when there is no adapter or the
     * current one is empty or has no filter; otherwise it reruns the unfiltered query through the
     * filter. initLoader reuses a loader already registered under id 1 instead of creating one.
     */
    private void executeLoader() {
        if (mAdapter == null) {
            mAdapter = new TracksListAdapter(mContext, null, true, database.get());
            mAdapter.setFilterQueryProvider(this);
            mAdapter.centerPosition = mPosition;
            if (mListView != null) mListView.setAdapter(mAdapter);

            mLoaderManager.initLoader(1, null, this);
        } else if (mAdapter.getFilter() == null || mAdapter.getCount() == 0) {
            mAdapter = new TracksListAdapter(mContext, null, true, database.get());
            mAdapter.setFilterQueryProvider(this);
            mAdapter.centerPosition = mPosition;
            mListView.setAdapter(mAdapter);

            mLoaderManager.initLoader(1, null, this);
        } else {
            mAdapter.getFilter().filter(null);
        }
    }


    /**
     * Counts every row of Paths on the calling thread, ignoring isPolygon and any search; gives 0
     * with no database or on error.
     */
    public long countTrack() {
        Cursor countCursor = null;
        long trackCount = 0;

        try {
            if (database.get() != null) {
                String sql = "SELECT COUNT(*) FROM Paths";
                countCursor = database.get().getDb().rawQuery(sql, null);
                if (countCursor.getCount() > 0) {
                    countCursor.moveToFirst();
                    trackCount = countCursor.getLong(0);
                }

            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, " Track count : " + ex.getMessage());
        } finally {

            if (countCursor != null && countCursor.isClosed() == false) {
                countCursor.close();
            }

        }
        return trackCount;
    }

    /**
     * Destroying loader 1 and clearing the adapter makes executeLoader build a fresh adapter and
     * loader, so the new mode's query runs instead of a reused result.
     */
    public void setIsPolygon(boolean isPolygon) {
        this.isPolygon = isPolygon;
        mAdapter = null;
        mLoaderManager.destroyLoader(1);
        executeLoader();
    }

    public boolean isPolygon() {
        return isPolygon;
    }

    /**
     * Reruns the query with no constraint, so any search text is dropped.
     */
    public void refresh() {
        if (mAdapter != null && mListView != null) {
            mAdapter.getFilter().filter(null);
        }
    }

    /**
     * Null or empty text lists every track.
     */
    public void searchTrack(String searchText) {
        if (mAdapter != null)
            mAdapter.getFilter().filter(searchText);
    }


}

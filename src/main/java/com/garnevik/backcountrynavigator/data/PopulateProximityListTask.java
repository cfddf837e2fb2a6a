/*
 * Gathers the items near a position on a background thread and shows them in a list.
 * doInBackground opens the map database named by its first argument. It collects waypoints, then
 * tracks, then the POIs and then the paths of each open trail map, and the list keeps that order.
 * Every item carries an Intent for its detail screen: waypoints and tracks open
 * ListTrackAndWaypointActivity, while POIs and paths open AttributesDisplayActivity with the trail
 * map's file path. onPostExecute then binds the collected list to the ListView.
 */
package com.garnevik.backcountrynavigator.data;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.garnevik.backcountrynavigator.AttributesDisplayActivity;
import com.garnevik.backcountrynavigator.ListTrackAndWaypointActivity;
import com.garnevik.backcountrynavigator.ProximityListAdapter;
import com.garnevik.backcountrynavigator.ProximityListBean;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.tile.CoordinateBoundingBox;
import com.garnevik.backcountrynavigator.trailmaps.TrailMapFactory;
import com.garnevik.backcountrynavigator.trailmaps.TrailMapQueries;
import com.garnevik.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class PopulateProximityListTask extends AsyncTask<String, Void, List<ProximityListBean>> {

    private ListView mListView;
    private Context mContext;
    private CoordinateBoundingBox mBox;
    private Position mPosition;
    private ProximityListAdapter.ProximitiyListAdapterListener mListener;
    private static final String LOG_TAG = PopulateProximityListTask.class.getSimpleName();

    public PopulateProximityListTask(Context context, ListView listView, CoordinateBoundingBox box, Position position,
                                     ProximityListAdapter.ProximitiyListAdapterListener listener) {
        this.mListView = listView;
        this.mContext = context;
        this.mBox = box;
        this.mPosition = position;
        this.mListener = listener;
    }


    /**
     * Builds the adapter even for an empty result, but hides the ListView in that case so that it
     * takes no space in the layout.
     */
    @Override
    protected void onPostExecute(List<ProximityListBean> proximityListBeans) {
        final ProximityListAdapter adapter = new ProximityListAdapter(mContext, R.layout.proximity_list_item,
                R.id.proximity_item_name, proximityListBeans, mListener);
        if (proximityListBeans.size() == 0) {
            mListView.setVisibility(View.GONE);
        } else {
            mListView.setVisibility(View.VISIBLE);
        }
        mListView.setAdapter(adapter);
    }

    @Override
    protected List<ProximityListBean> doInBackground(String... params) {
        ArrayList<ProximityListBean> proximityList = new ArrayList<ProximityListBean>();
        BCNMapDatabase bdb = BCNMapDatabase.openExisting(params[0]);
        queryWaypoints(mBox, mPosition, bdb, proximityList);
        queryTracks(mBox, mPosition, bdb, proximityList);
        // Each open trail map adds its POIs and then its paths, in the order getOpenTrailMaps
        // returns the maps.
        for (SQLiteDatabase trailMapDb : TrailMapFactory.getInstance().getOpenTrailMaps()) {
            queryPOIs(mBox, mPosition, proximityList, trailMapDb);
            queryPaths(mBox, mPosition, proximityList, trailMapDb);
        }
        return proximityList;
    }

    private void queryPaths(CoordinateBoundingBox boundingBox, Position position, List<ProximityListBean> proximityList,
                            SQLiteDatabase trailMap) {
        Cursor c = TrailMapQueries.getNearbyPaths(trailMap, boundingBox, "4");
        // moveToFirst returns false for an empty cursor, so nothing is added; otherwise the
        // do-while reads each row once.
        if (c.moveToFirst()) {
            do {
                ProximityListBean bean = new ProximityListBean();
                // Columns are read by position: 0 name, 1 comment, 2 id. Each path gets the fixed
                // symbol "trail".
                bean.setName(c.getString(0));
                bean.setComment(c.getString(1));
                bean.setId(c.getInt(2));
                bean.setSymbol("trail");
                Intent intent = new Intent(mContext, AttributesDisplayActivity.class);
                // The detail screen receives the trail map's file path, with the id under key
                // "trail".
                intent.putExtra("Path", trailMap.getPath());
                intent.putExtra("trail", bean.getId());
                bean.setIntent(intent);
                proximityList.add(bean);
            } while (c.moveToNext());
        }
        c.close();
    }

    private void queryPOIs(CoordinateBoundingBox boundingBox, Position position, List<ProximityListBean> proximityList,
                           SQLiteDatabase trailMap) {
        Cursor c = TrailMapQueries.getNearbyPOIs(trailMap, position, boundingBox);
        if (c.moveToFirst()) {
            do {
                ProximityListBean bean = new ProximityListBean();
                // The column positions differ from the path query: 0 id, 3 name, 4 comment, 5
                // symbol.
                bean.setName(c.getString(3));
                bean.setComment(c.getString(4));
                bean.setId(c.getInt(0));
                bean.setSymbol(c.getString(5));
                Intent intent = new Intent(mContext, AttributesDisplayActivity.class);
                intent.putExtra("Path", trailMap.getPath());
                // The same Path extra as for paths, but with the id under key "poi" instead of
                // "trail".
                intent.putExtra("poi", bean.getId());
                bean.setIntent(intent);
                proximityList.add(bean);
            } while (c.moveToNext());
        }
        c.close();
    }

    private void queryWaypoints(CoordinateBoundingBox boundingBox, Position position, BCNMapDatabase bdb,
                                List<ProximityListBean> proximityList) {
        Cursor c = bdb.getNearbyWayPoints(position, boundingBox);
        if (c.moveToFirst()) {
            do {
                ProximityListBean bean = new ProximityListBean();
                // Same column layout as the POI query: 0 id, 3 name, 4 comment, 5 symbol.
                bean.setName(c.getString(3));
                bean.setComment(c.getString(4));
                bean.setId(c.getInt(0));
                bean.setSymbol(c.getString(5));
                Intent intent = new Intent(mContext, ListTrackAndWaypointActivity.class);
                // Reads the mPosition field rather than the position argument; when called from
                // doInBackground, both are the same object.
                intent.putExtra("lat", mPosition.lat);
                intent.putExtra("lon", mPosition.lon);
                intent.putExtra("dbname", bdb.getName());
                // display is 1 for a waypoint; queryTracks sends 2 with the same other extras.
                intent.putExtra("display", 1);
                intent.putExtra("id", bean.getId());
                bean.setIntent(intent);
                proximityList.add(bean);
            } while (c.moveToNext());
        }
        c.close();
    }

    private void queryTracks(CoordinateBoundingBox boundingBox, Position position, BCNMapDatabase bdb,
                             List<ProximityListBean> proximityList) {
        String columnName;
        Cursor c = bdb.getNearbyTracks(position, boundingBox);
        try {
            // A fresh cursor starts before the first row, so moveToNext alone visits every row and
            // adds nothing when the cursor is empty.
            while (c.moveToNext()) {
                ProximityListBean bean = new ProximityListBean();
                columnName = "_name";
                // Columns are looked up by name. getColumnIndexOrThrow throws
                // IllegalArgumentException for a missing name, and the catch below does not cover
                // that exception.
                bean.setName(c.getString(c.getColumnIndexOrThrow(columnName)));
                columnName = "_desc";
                bean.setComment(c.getString(c.getColumnIndexOrThrow(columnName)));
                columnName = "_pathID";
                // The id is read as a long here, while the other queries read it as an int.
                bean.setId(c.getLong(c.getColumnIndexOrThrow(columnName)));
                bean.setSymbol("tracks");
                Intent intent = new Intent(mContext, ListTrackAndWaypointActivity.class);
                intent.putExtra("lat", mPosition.lat);
                intent.putExtra("lon", mPosition.lon);
                intent.putExtra("dbname", bdb.getName());
                intent.putExtra("display", 2);
                intent.putExtra("id", bean.getId());
                bean.setIntent(intent);
                proximityList.add(bean);
            }

        }
       catch (SQLiteException e) {
        Log.e(LOG_TAG, e.getMessage());
        }
        finally {
            // The finally block closes the cursor on normal exit and after any exception.
            if (c != null && !c.isClosed()) {
                c.close();
            }

        }
    }
}

/*
 * Loads the waypoint list and answers text searches against it. A LoaderManager loader with id 0
 * runs the unfiltered query in the background and hands the cursor to the adapter, while the
 * adapter's filter calls runQuery with the search text. Both paths build the same SELECT, adding a
 * WHERE clause only for non-empty text and an ORDER BY chosen from the sort setting. setDatabase
 * stores the current database and position, then creates, attaches or drops the adapter depending
 * on whether a database is present.
 */
package com.garnevik.backcountrynavigator.waypoint;

import android.content.Context;
import android.database.Cursor;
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

public class WaypointQueryFilterProvider implements
		LoaderManager.LoaderCallbacks<Cursor>, FilterQueryProvider {

	private Context mContext = null;
	private WaypointSymbolFactory mSymbolFactory;
	private WaypointListAdapter mAdapter = null;
	ListView mListView;
	private LoaderManager mLoaderManager;

	final static String WAYPOINTSQUERY = "SELECT PointID as _id,Longitude,Latitude,Elevation,Name,Description,SymbolName,ttime FROM WayPoints";
	/**
	 * runQuery reads this from the loader and filter paths while setDatabase replaces it.
	 */
	private AtomicReference<BCNMapDatabase> database = new AtomicReference<BCNMapDatabase>(
			null);
	Position mPosition = null;

	public WaypointQueryFilterProvider(Context context,
			WaypointSymbolFactory symbolFactory, ListView listView,
			LoaderManager loadermanager) {
		mContext = context;
		mSymbolFactory = symbolFactory;
		mListView = listView;
		mLoaderManager = loadermanager;
		// No filter provider is attached to this adapter here; setDatabase attaches one.
		mAdapter = new WaypointListAdapter(mContext, null, true, mSymbolFactory);
	}

	public WaypointQueryFilterProvider() {
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Only loader id 0 is handled; any other id yields null.
		if (id == 0) {
			return new WaypointCursorLoader(mContext, database.get(),
					mPosition, this);
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// A usable cursor replaces the adapter's cursor. A null or closed one instead triggers a
		// filter rerun and is closed here.
		if ((data != null) && (mAdapter != null) && (!data.isClosed())) {
			mAdapter.swapCursor(data);
		} else {
			if (mAdapter != null)
				mAdapter.getFilter().filter(null);
			if (data != null)
				data.close();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (mAdapter != null)
			mAdapter.swapCursor(null);
	}

	@Override
	public Cursor runQuery(CharSequence filter) {
		if (database.get() == null) {
			Log.w("WayPointFilter", "Unexpected: bdb==null");
			return null;
		}
		String querystring = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(WAYPOINTSQUERY);
			String[] selectionArgs = null;
			if (filter != null && filter.length() > 0) {
				// The search text is bound as two selection arguments matching anywhere in name or
				// description; "lake" becomes "%lake%".
				sb.append(" WHERE Name LIKE ? OR Description LIKE ?");
				String pattern = "%" + filter.toString() + "%";
				selectionArgs = new String[] { pattern, pattern };
			}

			// ORDER BY
			if (BCNSettings.twsort.get().equalsIgnoreCase("pos")) {
				if (mPosition != null) {
					// Orders by a squared flat-map distance in which longitude differences are
					// scaled by cos² of the current latitude. At latitude 60, k is 0.25, so a
					// degree of longitude weighs a quarter of a degree of latitude. Without a
					// position no ORDER BY is added.
					double k = Math
							.pow(
									Math.cos(Math
											.toRadians(mPosition.lat)), 2);
					double x = mPosition.lon;
					double y = mPosition.lat;
					 sb.append(" ORDER BY ");
					 sb.append(k);
					 sb.append("*(");
					 sb.append(x);
					 sb.append("-Longitude)*(");
					 sb.append(x);
					 sb.append("-Longitude) + (");
					 sb.append(y);
					 sb.append("-Latitude)*(");
					 sb.append(y);
					 sb.append("-Latitude)");

				}
			} else if (BCNSettings.twsort.get().equalsIgnoreCase("alpha")) {
				sb.append(" ORDER BY Name COLLATE NOCASE ASC");
			} else
				sb.append(" ORDER BY ttime ASC");
			querystring = sb.toString();
			return database.get().getDb().rawQuery(querystring, selectionArgs);
		} catch (Exception e) {
			// Any query failure is logged and yields a null cursor.
			Log.e("ERROR", "Exception : " + e.getMessage());
			return null;
		}
	}

	public static final class WaypointCursorLoader extends SimpleCursorLoader {

		BCNMapDatabase bdb = null;
		Position position = null;
		WaypointQueryFilterProvider waypointQuery;

		public WaypointCursorLoader(Context context, BCNMapDatabase bdb,
				Position position, WaypointQueryFilterProvider wq) {
			super(context);
			this.bdb = bdb;
			this.position = position;
			waypointQuery = wq;
		}

		@Override
		public Cursor loadInBackground() {
			// Runs the unfiltered query, so a background load does not apply any current search
			// text.
			return waypointQuery.runQuery(null);
		}
	}
	
	public void setDatabase(BCNMapDatabase bdb, Position mPosition) {
		this.mPosition = mPosition;
		// A null database drops the adapter and detaches it from the list before the loader is
		// initialized again.
		if (bdb == null) {
			this.database.set(null);
			if (mAdapter != null) {
				mAdapter.getFilter().filter(null);
				mAdapter = null;
				if (mListView != null)
					mListView.setAdapter(null);
				mLoaderManager.initLoader(0, null, WaypointQueryFilterProvider.this);
			}
		} else {
			this.database.set(bdb);
			// For the first database, builds the adapter, makes this its filter provider and
			// starts the loader.
			if (mAdapter == null) {
				mAdapter = new WaypointListAdapter(mContext, null, true, mSymbolFactory);
				mAdapter.setFilterQueryProvider(this);
				mAdapter.centerPosition = this.mPosition;
				if (mListView != null) {
					mListView.setAdapter(mAdapter);
				}
				mLoaderManager.initLoader(0, null, WaypointQueryFilterProvider.this);
			} else {
				// Position is applied in both cases. The adapter is reattached when it is empty;
				// otherwise only the filter reruns.
				if (mAdapter.getFilter() == null
						|| mAdapter.getCount() == 0) {
					mAdapter.setFilterQueryProvider(this);
					mAdapter.centerPosition = this.mPosition;
					mListView.setAdapter(mAdapter);
					mLoaderManager.initLoader(0, null, WaypointQueryFilterProvider.this);
				} else {
					mAdapter.centerPosition = this.mPosition;
					mAdapter.getFilter().filter(null);
				}
			}
		}
	}

	public void searchWaypoint(String query) {
		if (mAdapter != null)
			mAdapter.getFilter().filter(query);
	}

	public long getWaypointCount() {
		return mAdapter != null ? mAdapter.getCount() : 0;
	}

	public void refresh() {
		if (mAdapter == null)
			return;
		mAdapter.getFilter().filter(null);
		mListView.setAdapter(mAdapter);
	}

	public void resetListView() {
		if (mAdapter != null && mListView != null)
			mListView.setAdapter(mAdapter);
	}

	/**
	 * Returns 0 when no database is set or the count query fails; the cursor is closed whenever
	 * one was opened.
	 */
	public long countWaypoint(){
		Cursor cursor = null;
		long count = 0;
		try{
		if(database.get() != null){
		cursor = database.get().getDb()
		.rawQuery("SELECT COUNT(*) FROM WayPoints", null);

		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			count = cursor.getLong(0);
		}

		}
		}catch(Exception e){
			Log.e("WaypointQueryFilterProvider"," Error : "+ e.getMessage());
		}finally{
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}

		return count;
	}

}

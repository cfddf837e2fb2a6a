/*
 * Shows a marked map position with a list of nearby waypoints, trail-map points of interest and
 * paths, and reports the user's choice back to the caller as the activity result. onCreate reads
 * the marked position, a GPS position and a bounding box from intent extras, sets up the buttons
 * and action bar, then starts a background task. The task opens the trip database at the given
 * path, turns each query row into a bean carrying its own intent, and puts the finished list into
 * the ListView adapter. Button clicks finish with the clicked view's id as the result code, and
 * list picks finish with R.id.activity_result_view_existing plus the bean's intent. The fields
 * position and box are set in onCreate before the task starts and are read by the query helpers
 * from the task.
 */
package com.garnevik.backcountrynavigator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.tile.CoordinateBoundingBox;
import com.garnevik.backcountrynavigator.trailmaps.TrailMapFactory;
import com.garnevik.backcountrynavigator.trailmaps.TrailMapQueries;
import com.garnevik.backcountrynavigator.utils.HelpActivityLauncher;
import com.garnevik.backcountrynavigator.view.EditCoordinate;
import com.garnevik.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class MarkActivity extends AppCompatActivity implements
		AdapterView.OnItemSelectedListener, View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * PopulateProximityListTask runs in the background to query the database and
	 * create the list of beans that will be used to populate the proximity list
	 */
	private class PopulateProximityListTask extends
			AsyncTask<String, Void, List<ProximityListBean>> {

		@Override
		protected void onPostExecute(List<ProximityListBean> result) {
			ProximityListAdapter adapter = new ProximityListAdapter(ctx,
					R.layout.proximity_list_item,
					R.id.proximity_item_name,
					result, null);
			setListAdapter(adapter);
		}

		@Override
		protected List<ProximityListBean> doInBackground(String... path) {
			// List order follows query order: all waypoints first, then each open trail map's POIs
			// followed by its paths.
			List<ProximityListBean> beanList = new ArrayList<ProximityListBean>();
			// Only path[0] is used; onCreate passes the "TripPath" extra here.
			BCNMapDatabase db = BCNMapDatabase.openExisting(path[0]);

			queryWaypoints(box, position, db, beanList);
			// Every open trail map is queried with the same box and position, so results from
			// several maps end up in one list.
			for (SQLiteDatabase trailMap : TrailMapFactory.getInstance()
					.getOpenTrailMaps()) {
				queryPOIs(box, position, beanList, trailMap);
				queryPaths(box, position, beanList, trailMap);
			}

			// can any one of these get deleted while running?
			return beanList;
		}
	}

	private TextView mCoordView;
	private TextView mCoordGPSView;
	private View mNewWayPointButton;
	private View mNewWayPointCenterButton;
	private View mNewWayPointGPSButton;
	private ListView mListView;
	private ActionBar actionBar;
	private Menu menu;
	/**
	 * Package-private so the inner task can read it; assigned in onCreate before the task is
	 * started.
	 */
	Position position;
	CoordinateBoundingBox box;
	/**
	 * Holds this activity so the inner task can build its adapter with it.
	 */
	private Context ctx;
	ImageButton close;

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.measure_routes_menu, menu);
		// Kept so the custom action bar view's click handler can look up the measure item.
		this.menu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The item id itself becomes the result code, so the caller can tell this choice apart
		// from the button results set in onClick.
		if (item.getItemId() == R.id.measure_and_create_routes) {
			setResult(R.id.measure_and_create_routes);
			finish();
			return true;
		} else if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else if (item.getItemId() == R.id.menu_help) {
			// Uses the same help key that isFirstCheck checks.
			HelpActivityLauncher.launchHelp(this,
					new String[] { "help_markactivity" },
					10005);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mark_screen);

		ctx = this;

		this.actionBar = getSupportActionBar();
		View ab = getLayoutInflater().inflate(
				R.layout.action_measure_and_create_routes, null);

		// By default, remove the title
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.setCustomView(ab);
		actionBar.setDisplayShowCustomEnabled(true);
		// Tapping the custom title view behaves exactly like choosing the measure menu item.
		actionBar.getCustomView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MenuItem item = menu.findItem(R.id.measure_and_create_routes);
				onOptionsItemSelected(item);
			}
		});



		close = (ImageButton) findViewById(R.id.btn_toolbar_close);
		// This id is looked up again below as mNewWayPointCenterButton, so both fields refer to
		// the same view.
		mNewWayPointButton = MarkActivity.this
				.findViewById(R.id.mark_new_waypoint);
		close.setOnClickListener(this);
		mNewWayPointButton.setOnClickListener(this);
		

		mCoordView = (TextView) findViewById(R.id.mark_coordinate);
		mListView = (ListView) findViewById(R.id.list_nearby);

		Intent i = getIntent();

		String path = i.getStringExtra("TripPath");
		// Missing extras default to 0, so an absent position becomes (0, 0) and an absent box has
		// zero size.
		double lon = i.getDoubleExtra("lon", 0);
		double lat = i.getDoubleExtra("lat", 0);
		double maxlon = i.getDoubleExtra("maxlon", 0);
		double minlon = i.getDoubleExtra("minlon", 0);
		double maxlat = i.getDoubleExtra("maxlat", 0);
		double minlat = i.getDoubleExtra("minlat", 0);
		// Argument order is min lon, min lat, max lon, max lat.
		box = new CoordinateBoundingBox(minlon, minlat, maxlon, maxlat);
		position = new Position(lon, lat);
		mCoordView.setText(EditCoordinate.formatPosition(position));
		double gpslon, gpslat;
		gpslon = i.getDoubleExtra("gpslon", 0);
		gpslat = i.getDoubleExtra("gpslat", 0);
		mCoordGPSView = (TextView) MarkActivity.this
				.findViewById(R.id.mark_gpscoordinate);
		mNewWayPointGPSButton = MarkActivity.this
				.findViewById(R.id.mark_new_gpswaypoint);
		mNewWayPointCenterButton = MarkActivity.this
				.findViewById(R.id.mark_new_waypoint);
		mNewWayPointGPSButton.setOnClickListener(this);
		mNewWayPointCenterButton.setOnClickListener(this);

		boolean centered = false;
		Position pgps = new Position(gpslon, gpslat);
		mCoordGPSView.setText(EditCoordinate.formatPosition(pgps));
		centered = i.getBooleanExtra("centered", false);

		// A GPS position of exactly (0, 0) counts as no fix, so only the centre button is offered;
		// with a fix, the GPS button shows and the centre button is hidden only when "centered" is
		// true.
		if (gpslon == 0 && gpslat == 0) {
			mNewWayPointGPSButton.setVisibility(View.GONE);
			mNewWayPointCenterButton.setVisibility(View.VISIBLE);
		} else {
			mNewWayPointGPSButton.setVisibility(View.VISIBLE);
			if (centered) {
				mNewWayPointCenterButton.setVisibility(View.GONE);
			}else{
				mNewWayPointCenterButton.setVisibility(View.VISIBLE);
			}
		}

		// query waypoints, POIs and paths in the background

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// On Honeycomb and later the thread-pool executor is named explicitly; older versions
			// use plain execute.
			new PopulateProximityListTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, path);
		} else {
			new PopulateProximityListTask().execute(path);
		}

		mListView.setOnItemSelectedListener(this);
		mListView.setOnItemClickListener(this);

		// In measure mode the action bar, with its custom view and menu, is hidden.
		if (i.getBooleanExtra("ismeasure", false)) {
			actionBar.hide();
		} else {
			actionBar.show();
		}
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Help is skipped after a recreation, because onSaveInstanceState always stores helpshowed
		// as true. It is also skipped when the global disable setting is on, and isFirstCheck then
		// applies the per-screen flag.
		if (savedInstanceState == null
				|| !savedInstanceState.getBoolean("helpshowed")) {
			if (!prefs.getBoolean("disable_help_screen",
					false)) {
				isFirstCheck();
			}
		}
	}

	/**
	 * Query for paths intersecting the given bounding box
	 * 
	 * @param box
	 * @param beanList
	 * @param db
	 */
	private void queryPaths(CoordinateBoundingBox box, Position position,
			List<ProximityListBean> beanList, SQLiteDatabase db) {
		// Paths are queried at a fixed zoom level passed as the string "4".
		String zoom = "4";
		Cursor cur = TrailMapQueries.getNearbyPaths(db, box, zoom);

		if (cur.moveToFirst()) {
			do {

				ProximityListBean bean = new ProximityListBean();
				// Path rows use column 0 for the name, 1 for the comment and 2 for the id, unlike
				// the POI and waypoint queries.
				bean.setName(cur.getString(0));
				bean.setComment(cur.getString(1));
				bean.setId(cur.getInt(2));
				// TODO make a constant for this
				bean.setSymbol("trail");
				// The intent is stored on the bean and returned as result data when the row is
				// picked; it names the trail-map file and the trail id.
				Intent i = new Intent(getApplicationContext(),
						AttributesDisplayActivity.class);
				i.putExtra("Path", db.getPath());
				i.putExtra("trail", bean.getId());
				bean.setIntent(i);
				beanList.add(bean);
			} while (cur.moveToNext());
		}
		// With an empty cursor, moveToFirst fails, nothing is added and the cursor is still
		// closed.
		cur.close();
	}

	/**
	 * Queries for POIs intersecting the box
	 * 
	 * @param box
	 * @param beanList
	 * @param db
	 */
	private void queryPOIs(CoordinateBoundingBox box, Position position,
			List<ProximityListBean> beanList, SQLiteDatabase db) {
		Cursor cur = TrailMapQueries.getNearbyPOIs(db, position, box);
		if (cur.moveToFirst()) {
			do {
				ProximityListBean bean = new ProximityListBean();
				// POI rows use column 0 for the id, 3 for the name, 4 for the comment and 5 for
				// the symbol.
				bean.setName(cur.getString(3));
				bean.setComment(cur.getString(4));
				bean.setId(cur.getInt(0));
				bean.setSymbol(cur.getString(5));
				Intent i = new Intent(getApplicationContext(),
						AttributesDisplayActivity.class);
				i.putExtra("Path", db.getPath());
				i.putExtra("poi", bean.getId());
				bean.setIntent(i);
				beanList.add(bean);
			} while (cur.moveToNext());
		}
		cur.close();
	}

	/**
	 * Queries the waypoints database for the waypoints that intersect the box.
	 * 
	 * @param box
	 * @param db
	 * @param beanList
	 */
	private void queryWaypoints(CoordinateBoundingBox box, Position position,
			final BCNMapDatabase db, List<ProximityListBean> beanList) {
		Cursor cur = db.getNearbyWayPoints(position, box);
		if (cur.moveToFirst()) {
			do {
				ProximityListBean bean = new ProximityListBean();
				bean.setName(cur.getString(3));
				bean.setComment(cur.getString(4));
				bean.setId(cur.getInt(0));
				bean.setSymbol(cur.getString(5));
				// The intent carries the activity's own position field, which is the same object
				// passed in as the position argument.
				Intent intent = new Intent(this, ListTrackAndWaypointActivity.class);
				intent.putExtra("lat", this.position.lat);
				intent.putExtra("lon", this.position.lon);
				// Identifies the waypoint database by name rather than by file path, unlike the
				// trail-map intents.
				intent.putExtra("dbname", db.getName());
				intent.putExtra("display", 1);
				intent.putExtra("id", bean.getId());
				bean.setIntent(intent);
				beanList.add(bean);
			} while (cur.moveToNext());
		}
		cur.close();
	}

	private void setListAdapter(ProximityListAdapter adapter) {
		mListView.setAdapter(adapter);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view,
			int position, long id) {

		// Relies on the row view's tag holding its bean. If there is none, the activity still
		// finishes, but no result is set here.
		ProximityListBean bean = (ProximityListBean) view.getTag();
		if (bean != null) {
			setResult(R.id.activity_result_view_existing, bean.getIntent());
		}
		finish();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// nothing to do
	}

	@Override
	public void onClick(View view) {
		// The result code is the clicked view's id, which is the close button, the new-waypoint
		// button or the new-GPS-waypoint button.
		setResult(view.getId());
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ProximityListBean bean = (ProximityListBean) view.getTag();
		// Returns the same result code for waypoints, POIs and paths; the bean's intent tells them
		// apart by its target activity and extras.
		setResult(R.id.activity_result_view_existing, bean.getIntent());
		finish();
	}

	private void isFirstCheck() {
		SharedPreferences helpPrefs = getSharedPreferences(
				"help_preference", 0);
		// The flag is read from the separate "help_preference" file under the same key passed to
		// launchHelp.
		boolean dontShowAgain = helpPrefs.getBoolean(
				"help_markactivity", false);
		if (!dontShowAgain) {
			HelpActivityLauncher
					.launchHelp(this, new String[] { "help_markactivity" },
							10005);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Always true once state is saved, which is what suppresses the help screen when onCreate
		// runs again.
		savedInstanceState.putBoolean("helpshowed",true);
	}

}

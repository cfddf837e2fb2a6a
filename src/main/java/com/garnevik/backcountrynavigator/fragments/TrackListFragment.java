/*
 * Shows the tracks and polygons of one trip database as a list, and routes selections either to a
 * detail pane beside the list or to a separate detail activity. onCreateView opens the trip named
 * in the arguments or saved state, then hands it to the query filter provider that fills the list.
 * onActivityCreated decides dual-pane mode and wires the click handlers. mCurTrackId is shared by
 * the click handlers, the menus, the action mode callback and the delete task, with -1 meaning no
 * track. Long-pressing a row starts a contextual action mode for multi-select, and deletions run
 * in a background task that shows a progress dialog.
 */
package com.garnevik.backcountrynavigator.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.garnevik.backcountrynavigator.ExportFileActivity;
import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.data.ExportTaskTrack;
import com.garnevik.backcountrynavigator.dialog.ColorPickerDialog;
import com.garnevik.backcountrynavigator.graphchart.GraphActivity;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.tracks.TrackQueryFilterProvider;
import com.garnevik.backcountrynavigator.tracks.TracksCopying;
import com.garnevik.backcountrynavigator.tracks.TracksListAdapter;
import com.garnevik.backcountrynavigator.utils.PolygonDataHelper;
import com.garnevik.os.AsyncTask;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class TrackListFragment extends Fragment implements TrackDetailFragment.TrackDetailListener {
	/**
	 * Result code that the detail activity can return. onActivityResult finishes the hosting
	 * activity when it sees this code.
	 */
	public static final int REQUEST_BACK_HOME_SCREEN = 2001;
	private static final String LOG_TAG = TrackListFragment.class.getSimpleName();
	/**
	 * Request code that ties results from the detail activity back to onActivityResult.
	 */
	private static final int REQUEST_CODE_FOR_DETAIL = 1;
	private BCNMapDatabase bdb;
	private ListView trackList;
	private TrackQueryFilterProvider tqfp;
	/**
	 * Id of the track being shown or acted on, or -1 for none. The menus treat only values above
	 * zero as a chosen track.
	 */
	private long mCurTrackId = 0;
	private TextView tvMessage;
	public TrackDetailFragment details;
	private DeleteTrackTask mTask;
	private ExportTaskTrack mETask;
	private String dbname = null;
	public TrackListFragmentListener mListener;
	private Position position;
	/**
	 * Incremented on each state save and reset to zero when single-pane showDetails runs.
	 */
	public int count = 0;
	/**
	 * Taken from the "display" argument. A value of 2 makes single-pane mode open the detail
	 * screen for mCurTrackId at once.
	 */
	private int mDisplay;
	/**
	 * True when the layout has a visible details frame next to the list. It is set in
	 * onActivityCreated, so it is false until then.
	 */
	private boolean mDualPane;
	private TextView tvPolygonLink;
	private PolygonDataHelper mPolygonDataHelper;
	/**
	 * Non-null only while the multi-select action mode is on screen. The click handlers use it to
	 * choose between opening a track and toggling its selection.
	 */
	private ActionMode mActionMode;
	/**
	 * From the Map it will have back to the map instead of tracklist
	 */
	private boolean mBackToHomeScreen=false;

	/**
	 * Host-side receiver of the current track id, told whenever this fragment changes or saves it.
	 */
	public interface TrackListFragmentListener {
		public void setCurrentTrackId(long id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
						 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.tracklist_layout_fragment, container, false);
		trackList = (ListView) v.findViewById(R.id.lv_fragment_tracklist);

		// A first creation reads the fragment arguments, where the track id key is "tid". A
		// recreation reads the keys that onSaveInstanceState wrote, where it is "curTrackId". When
		// either key is missing, the track id defaults to -1, and lon/lat fall back to -120.0 and
		// 45.0.
		if (savedInstanceState == null) {
			Bundle bundle = getArguments();
			mCurTrackId = bundle.getLong("tid", (long) -1);
			dbname = bundle.getString("dbname");
			bdb = BCNMapDatabase.openTrip(dbname);
			position = new Position(bundle.getDouble("lon", -120.0),
					bundle.getDouble("lat", 45.0));
			mDisplay = bundle.getInt("display", -1);
			if (bundle.containsKey("backtohomescreen")){
				mBackToHomeScreen=bundle.getBoolean("backtohomescreen");
			}
		} else {
			mCurTrackId = savedInstanceState.getLong("curTrackId", -1);
			dbname = savedInstanceState.getString("dbname");
			bdb = BCNMapDatabase.openTrip(dbname);
			mDisplay = savedInstanceState.getInt("display", -1);
			position = new Position(savedInstanceState.getDouble("lon",
					-120.0), savedInstanceState.getDouble("lat", 45.0));
			if (savedInstanceState.containsKey("backtohomescreen")){
				mBackToHomeScreen=savedInstanceState.getBoolean("backtohomescreen");
			}
		}
		// The filter provider owns the list's loader and adapter. The getAdapter casts to
		// TracksListAdapter elsewhere in this class rely on it having set that adapter.
		tqfp = new TrackQueryFilterProvider(getActivity(), trackList,
			getActivity().getSupportLoaderManager(), false);
		tqfp.setDatabase(bdb, position);

		// The helper is a shared instance, so this points it at the current trip's database before
		// any polygon count or lookup.
		mPolygonDataHelper = PolygonDataHelper.getInstance();
		mPolygonDataHelper.setDatabase(bdb);

		tvMessage = (TextView) v.findViewById(R.id.tv_fragment_track_msg);
		tvPolygonLink = (TextView) v.findViewById(R.id.tv_tracklist_polygon);

		// Must run after tqfp is created, because it asks the provider for the track count.
		noTrackDisplayMessage();
		setHasOptionsMenu(true);
		trackList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The polygon count is read once here. The label text and the toggle below reuse this
		// value and do not re-query it.
		final int polygonCount = mPolygonDataHelper.countPolygon();

		if (polygonCount > 0) {
			tvPolygonLink.setVisibility(View.VISIBLE);
			tvPolygonLink.setText(getString(R.string.view_polygon, String.valueOf(polygonCount)));
		} else {
			tvPolygonLink.setVisibility(View.GONE);
		}

		tvPolygonLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The toggle state comes from the current label text. While the label holds the
				// polygon string, a click switches the list to polygons and relabels it. Otherwise
				// it switches back to tracks and restores the polygon count label.
				if (tvPolygonLink.getText().toString().contains("Polygon")) {
					tvPolygonLink.setText("View Tracks");
					tqfp.setIsPolygon(true);
				} else {
					tvPolygonLink.setText(getString(R.string.view_polygon, String.valueOf(polygonCount)));
					tqfp.setIsPolygon(false);
				}
			}
		});

		return v;
	}

	/**
	 * Shows the "no tracks" message only when the provider reports zero tracks, and hides it
	 * otherwise.
	 */
	private void noTrackDisplayMessage() {
		if (tqfp.countTrack() == 0) {
			tvMessage.setVisibility(View.VISIBLE);
		} else {
			tvMessage.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
		View detailsFrame = getActivity().findViewById(R.id.fl_fragment_trackdetails);
		// Dual-pane mode depends on the activity layout containing the details frame and that
		// frame being visible. A frame that exists but is hidden still means single-pane.
		mDualPane = (detailsFrame != null) && (detailsFrame.getVisibility() == View.VISIBLE);			
		
		// Dual-pane always fills the detail pane, even with id -1. Single-pane opens the detail
		// activity only when a track id was passed and the display argument is 2.
		if (mDualPane) {
			trackList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			showDetails(mCurTrackId,mBackToHomeScreen);		
		} else if (!mDualPane && mCurTrackId > -1 && mDisplay == 2) {
			showDetails(mCurTrackId,mBackToHomeScreen);
		}
		registerForContextMenu(trackList);

		trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, final int position, long id) {
				// With no action mode, a tap makes the row the current track and opens it. During
				// multi-select, a tap only toggles the row's selection, and onListSelect then
				// updates or ends the action mode.
				if (mActionMode == null) {
					mCurTrackId = arg0.getAdapter().getItemId(position);
					getActivity().supportInvalidateOptionsMenu();
					showDetails(mCurTrackId,mBackToHomeScreen);
				} else {
					TracksListAdapter adapter = (TracksListAdapter) arg0.getAdapter();
					adapter.toggleSelection((int) arg0.getAdapter().getItemId(position));
					onListSelect();
				}

			}
		});

		
		trackList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View v, int position, long id) {
				// Returning false while an action mode is already running leaves the event to the
				// list. Otherwise the long-pressed row becomes selected, and onListSelect starts
				// the action mode.
				if (mActionMode != null) {
					return false;
				}
				mCurTrackId = arg0.getAdapter().getItemId(position);
				TracksListAdapter adapter = (TracksListAdapter) arg0.getAdapter();
				adapter.toggleSelection((int) mCurTrackId);
				onListSelect();
				return true;
			}
		});
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys are the ones the savedInstanceState branch of onCreateView reads back.
		outState.putLong("curTrackId", mCurTrackId);
		outState.putString("dbname", dbname);
		outState.putDouble("lat", position.lat);
		outState.putDouble("lon", position.lon);
		outState.putInt("display", mDisplay);
		outState.putBoolean("backtohomescreen", mBackToHomeScreen);

		if (mListener != null) {
			mListener.setCurrentTrackId(mCurTrackId);
		}
		count++;
	}
	
	/**
	 * In dual-pane mode this replaces the details frame with a new detail fragment for trackId,
	 * and the back stack entry lets Back return to the previous pane. In single-pane mode it
	 * starts the detail activity for any id of 0 or more, then resets mCurTrackId to -1. The list
	 * then holds no current track until onActivityResult reads the "tid" extra.
	 */
	void showDetails(long trackId,boolean backtomapscreen) {
		mCurTrackId = trackId;

		if (mDualPane) {				
			details = (TrackDetailFragment) getFragmentManager().findFragmentById(R.id.fl_fragment_trackdetails);
			// With the ids this class passes (-1 or above), this condition holds on every call, so
			// a fresh fragment is committed each time.
			if (details == null || mCurTrackId >= -1) {
				details = new TrackDetailFragment();
				Bundle args = new Bundle();
				args.putLong("trackId", trackId);
				args.putString("dbname", dbname);
				args.putBoolean("dualpane", mDualPane);
				args.putBoolean("backmapscreen", backtomapscreen);
				details.setArguments(args);
				// Registers this fragment so the detail fragment can report id changes through
				// setCurrentTrackId.
				details.setTrackDetailListener(this);
				if (mListener != null) {
					mListener.setCurrentTrackId(trackId);	
				}
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.fl_fragment_trackdetails, details);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.addToBackStack(null);
				ft.commit();
			}			
		} else {
			count=0;
			if (trackId >= 0) {
				Intent intent = new Intent(getActivity(),TrackDetailsFragmentActivity.class);				
				intent.putExtra("trackId", mCurTrackId);
				intent.putExtra("dbname", dbname);	
				intent.putExtra("dualpane", false);
				intent.putExtra("backmapscreen", backtomapscreen);
				startActivityForResult(intent,REQUEST_CODE_FOR_DETAIL);
				// Cleared right after launch, so -1 is what the listener hears. No id is sent for
				// the track being opened.
				mCurTrackId = -1;
				if (mListener != null) {
					mListener.setCurrentTrackId(mCurTrackId);
				}
			}		
			
		}	
	}
	
	/**
	 * Passes the search text to the filter provider. It does nothing until onCreateView has
	 * created the provider.
	 */
	public void searchTrack(String searchNameString) {
		if (tqfp != null) {
			tqfp.searchTrack(searchNameString);
		}
	}
	
	public void selectAll() {
		TracksListAdapter adapter = (TracksListAdapter) trackList.getAdapter();
		if (adapter != null) {
			// Marks every row and refreshes the action mode. If nothing was selected before, this
			// also starts the action mode.
			adapter.isSelectAll(true);
			onListSelect();
		}
	}
	
	/**
	 * Asks the adapter to show each id, then redraws the list once after the loop.
	 */
	private void showSelectedIds(ArrayList<Long> array) {
		TracksListAdapter adapter = (TracksListAdapter) trackList.getAdapter();
		if (adapter != null && array != null ) {
			for (Long id : array) {
				adapter.showSelectedId(id);
			}
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Unlike showSelectedIds, this does not notify the adapter itself. The action mode handler
	 * refreshes the provider right after calling it.
	 */
	private void hideSelectedIds(ArrayList<Long> array) {
		TracksListAdapter adapter = (TracksListAdapter) trackList.getAdapter();
		if (adapter != null && array != null) {
			for (Long id : array) {
				adapter.hideSelectedId(id);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any return from the detail screen reloads the list first. The track id then comes from
		// the "tid" extra, and the result code is matched against the context menu ids. For
		// example, a result of itemTListCtxCenter with tid 12 centers on track 12.
		if (requestCode == REQUEST_CODE_FOR_DETAIL) {
			tqfp.refresh();
			if(data != null) {
				mCurTrackId = data.getLongExtra("tid", -1);
			}
			if (resultCode == R.id.itemTListCtxCenter) {
				centerToTrack();
			} else if(resultCode ==  R.id.itemTListCtxColor) {
				changeTrackColor();
			} else if(resultCode ==  REQUEST_BACK_HOME_SCREEN) {
				getActivity().finish();
			} else {				
				noTrackDisplayMessage();				
			}
		}
	}
	
	/**
	 * The picker opens with the current track's color. On confirm, the new color is written to
	 * every selected id, or only to mCurTrackId when nothing is selected, and then the list
	 * reloads.
	 */
	private void changeTrackColor() {
		int color = bdb.getPathColor(mCurTrackId);

		ColorPickerDialog picker = new ColorPickerDialog(getActivity(), new ColorPickerDialog.OnColorChangedListener() {

			@Override
			public void colorChanged(int color) {
				ArrayList<Long> selectedIds = new ArrayList<Long>();
				if (trackList != null) {
					TracksListAdapter adapter = (TracksListAdapter) trackList.getAdapter();
					selectedIds = adapter.getSelectedIds();
				}
				if (selectedIds != null && selectedIds.size() > 0) {
					for (long id : selectedIds) {
						bdb.setPathColor(id, color);
					}
				} else {
					bdb.setPathColor(mCurTrackId, color);
				}
				tqfp.refresh();
				getActivity().supportInvalidateOptionsMenu();

			}
		}, color);

		picker.show();
	}
	
	/**
	 * Sends the chosen track's location back to the calling activity under the itemTListCtxCenter
	 * result code, then finishes the activity. Polygons send their bounding box, and tracks send
	 * their first point. Nothing is sent or finished when the cursor is empty.
	 */
	private void centerToTrack() {
		Intent intent = new Intent();

		if (mPolygonDataHelper.isPolygon(mCurTrackId)) {
			Cursor cursor = mPolygonDataHelper.getPolygon(mCurTrackId);			
			if (cursor != null && cursor.getCount() > 0) {

				try {
					cursor.moveToFirst();
					// Stored bounds are divided by 1024 * 4096 (4194304) before being sent. A
					// stored MinLon of 503316480, for example, becomes 120.0.
					double minlon = cursor.getDouble(cursor.getColumnIndexOrThrow("MinLon")) / (1024 * 4096f);
					double minlat = cursor.getDouble(cursor.getColumnIndexOrThrow("MinLat")) / (1024 * 4096f);
					double maxlon = cursor.getDouble(cursor.getColumnIndexOrThrow("MaxLon")) / (1024 * 4096f);
					double maxlat = cursor.getDouble(cursor.getColumnIndexOrThrow("MaxLat")) / (1024 * 4096f);

					intent.putExtra("minlon", minlon);
					intent.putExtra("minlat", minlat);
					intent.putExtra("maxlon", maxlon);
					intent.putExtra("maxlat", maxlat);
					getActivity().setResult(R.id.itemTListCtxCenter, intent);
					getActivity().finish();
				} finally {
					// The finally block closes the cursor even when a column lookup throws.
					if (!cursor.isClosed()) {
						cursor.close();
					}
				}
			}
		} else {

			// Only the first row of the track's points is used. The extras here are
			// "Longitude"/"Latitude", unlike the polygon branch's bounding-box keys.
			Cursor cc = bdb.getTrackPoints(mCurTrackId);
			int lat_index = cc.getColumnIndex("lat");
			int lon_index = cc.getColumnIndex("lon");
			try {
				if (cc.getCount() > 0) {
					cc.moveToFirst();
					double lon = cc.getDouble(lon_index);
					double lat = cc.getDouble(lat_index);

					intent.putExtra("Longitude", lon);
					intent.putExtra("Latitude", lat);
					getActivity().setResult(R.id.itemTListCtxCenter, intent);
					getActivity().finish();
				}
			} catch (NullPointerException e) {
				Log.e(LOG_TAG, e.getMessage());
			} catch (Exception e) {
				Log.e(LOG_TAG, e.getMessage());
			} finally {
				if (cc != null && !cc.isClosed()) {
					cc.close();
				}
			}
		}
	}
	
	/**
	 * Reloads the list through the filter provider without changing selection or the current
	 * track.
	 */
	public void resetTrackList() {
		tqfp.refresh();
	}
	/**
	 * Offers the other trips as a single-choice list. Tapping a trip starts the copy at once and
	 * closes the dialog, so there is no separate confirm button.
	 */
	private void loadTrip() {
		String[] dbwoexit = BCNMapDatabase.findOtherExistingTrip(dbname);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.str_copy_title))
				.setSingleChoiceItems(dbwoexit, 0, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						ArrayList<Long> selectedIds = new ArrayList<Long>();
						int selectedCount = 0;
						if (trackList != null) {
							TracksListAdapter adapter = (TracksListAdapter) trackList.getAdapter();
							selectedIds = adapter.getSelectedIds();
							selectedCount = adapter.getSelectedCount();
						}
						// With no rows selected, the current track is copied instead. For example,
						// with mCurTrackId 7 the list becomes [7], while selectedCount stays 0.
						if (selectedIds.size() <= 0) {
							//If selected ids are equal to zero then add the current selected track id
							selectedIds.add(mCurTrackId);
						}
						
						String destDb = dbwoexit[arg1];
						TracksCopying tc = new TracksCopying(getActivity(), dbname, destDb, selectedCount);
						tc.execute(selectedIds);
						arg0.dismiss();
					}

				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				}).create();

		builder.show();
	}
	
	/**
	 * Only dual-pane mode adjusts the menu. A track id above zero shows the track actions and
	 * hides search, add waypoint, sort and delete-all. Otherwise the list actions show and the
	 * track actions hide.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (mDualPane) {
			MenuItem search = menu.findItem(R.id.listTW_search_menu_item);
			MenuItem addwaypoint = menu.findItem(R.id.listTW_addwaypoint_menu_item);
			MenuItem sort = menu.findItem(R.id.listTW_sort_menu_item);
			MenuItem deleteall = menu.findItem(R.id.listTW_deleteall_menu_item);
			MenuItem save = menu.findItem(R.id.itemListCtxSave);
			MenuItem center = menu.findItem(R.id.itemListCtxCenter);
			MenuItem gotoMap = menu.findItem(R.id.itemListCtxGoto);
			MenuItem delete = menu.findItem(R.id.itemListCtxDelete);
			MenuItem copy = menu.findItem(R.id.itemListCtxCopy);
			MenuItem cancel = menu.findItem(R.id.itemListCtxCancel);
			gotoMap.setVisible(false);
			MenuItem color = menu.findItem(R.id.itemTListCtxColor);
			MenuItem graph = menu.findItem(R.id.itemTListCtxGraph);
			MenuItem export = menu.findItem(R.id.itemTListCtxExport);

			if (mCurTrackId > 0) {				
				if (search != null) search.setVisible(false);
				if (addwaypoint != null) addwaypoint.setVisible(false);
				if (sort != null) sort.setVisible(false);
				if (deleteall != null) deleteall.setVisible(false);
				if (save != null)save.setVisible(true);				
				if (center != null)center.setVisible(true);
				if (delete != null) delete.setVisible(true);
				if (copy != null) copy.setVisible(true);
				if (cancel != null) cancel.setVisible(true);
				if (color != null) color.setVisible(true);
				if (graph != null) graph.setVisible(true);
				if (export != null) export.setVisible(true);
			} else {
				if (search != null) search.setVisible(true);
				if (addwaypoint != null) addwaypoint.setVisible(true);
				if (sort != null) sort.setVisible(true);				
				if (save != null) save.setVisible(false);
				if (center != null) center.setVisible(false);
				if (delete != null) delete.setVisible(false);
				if (copy != null) copy.setVisible(false);
				if (cancel != null) cancel.setVisible(false);
				if (color != null) color.setVisible(false);
				if (graph != null) graph.setVisible(false);
				if (export != null) export.setVisible(false);
			}
		}
	}
	
	/**
	 * Does nothing without a detail fragment. Otherwise it saves the detail form, blanks the form
	 * with id -1, reloads the list and rebuilds the menu for the no-track state.
	 */
	public void saveTrack() {
		if (details != null) {
			details.saveDialog();
			mCurTrackId = -1;
			details.fillDialog(-1);
			tqfp.refresh();
			getActivity().supportInvalidateOptionsMenu();
		}
	}
	public void centerTrack() {
		centerToTrack();
	}
	
	public void colorTrack() {
		changeTrackColor();
	}
	
	/**
	 * Opens the graph screen for the current track, identified by the database file name and the
	 * track id.
	 */
	public void graphTrack() {
		Intent i = new Intent(getActivity(), GraphActivity.class);
		i.putExtra("DBFileName", bdb.getFileName());
		i.putExtra("trackid", mCurTrackId);
		startActivity(i);
	}
	
	/**
	 * Exports the selected rows, or the current track when nothing is selected and its id is above
	 * zero. The export can therefore start with an empty id array. The ids are copied into a long
	 * array for the intent, and this activity finishes after the export screen starts.
	 */
	public void exportTrack() {
		
		ArrayList<Long> selectedIds = new ArrayList<Long>();
		if (trackList != null) {
			TracksListAdapter adapter = (TracksListAdapter) trackList.getAdapter();
			selectedIds = adapter.getSelectedIds();
		}
		if (selectedIds.size() == 0 && mCurTrackId > 0) {
			selectedIds.add(mCurTrackId);
		}
		long[] ids = new long[selectedIds.size()];
		int i = 0;
		for( long id :selectedIds) {
			ids[i] = id;
			i++;
		}
		
		Intent intent = new Intent(getActivity(),
				ExportFileActivity.class);
		intent.putExtra("dbname", bdb.getName());
		intent.putExtra("selected_ids",ids);
		startActivity(intent);
		
		getActivity().finish();
	}
	
	/**
	 * Confirms before deleting. On "yes", the selected ids are deleted, or just the current track
	 * if none are selected. The given action mode is passed to the task so it can be closed when
	 * the delete finishes.
	 */
	public void deleteTrack(final ActionMode mode) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		alertBuilder.setCancelable(false)
				.setMessage(getString(R.string.d_deletetrack_explanation))
				.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						TracksListAdapter adapter = (TracksListAdapter) trackList.getAdapter();
						ArrayList<Long> selectedIds = adapter.getSelectedIds();
						if (selectedIds.size() == 0) {
							selectedIds.add(mCurTrackId);
						}
						mTask = new DeleteTrackTask(selectedIds, mode);
						executeTask();
						dialog.dismiss();
					}
				});
		AlertDialog alert = alertBuilder.create();
		alert.show();
		// This runs as soon as the dialog is shown, before the user answers. The delete task
		// repeats this check when it finishes.
		noTrackDisplayMessage();
	}
	
	public void copyTrack() {
		loadTrip();
	}
	public void cancelTrack() {
		if (details != null) {
			details.cancelDiscardChangesDialog();
		}
	}

	/**
	 * Clears the current track and blanks the detail form, if one exists.
	 */
	public void resetSelectedTrack() {
		mCurTrackId = -1;
		if (details != null) {
			details.fillDialog(mCurTrackId);
		}
	}
	
	/**
	 * In dual-pane mode with a track open, Back/Up first closes the track. It asks to discard when
	 * the form has unsaved changes, and clears it otherwise. With no track open, it finishes the
	 * activity or navigates up, depending on activityfinish. Single-pane mode always finishes.
	 */
	public void backAndUpPress(boolean activityfinish) {
		if (mDualPane) {
			if (mCurTrackId > 0) {
				if (details != null) {
					if (details.doHaveChanges()) {
						details.cancelDiscardChangesDialog();
					} else {
						details.clearFieldsAndId();
						mCurTrackId = -1;
					}						
				}
				getActivity().supportInvalidateOptionsMenu();
			} else {
				if (activityfinish)  {
					getActivity().finish();
				} else {
					NavUtils.navigateUpFromSameTask(getActivity());
				}				
			}
		} else {
			getActivity().finish();	
		}
	}

	/**
	 * Handles the multi-select action bar. When exactly one row is selected, that row becomes
	 * mCurTrackId, so edit, center, color and graph act on it.
	 */
	private ActionMode.Callback mActionModeCallBack = new ActionMode.Callback() {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			TracksListAdapter adapter = (TracksListAdapter) trackList.getAdapter();
			ArrayList<Long> selected = adapter.getSelectedIds();
			if (selected != null && selected.size() == 1) {
				mCurTrackId = selected.get(0);
			}
			if (item.getItemId() == R.id.itemTListCtxEdit) {
				showDetails(mCurTrackId,mBackToHomeScreen);
				return true;
			} else if (item.getItemId() == R.id.itemTListCtxDelete) {
				deleteTrack(mode);
				return true;
			} else if (item.getItemId() == R.id.itemTListCtxCenter) {
				centerToTrack();
				return true;
			} else if (item.getItemId() == R.id.itemTListCtxColor) {
				changeTrackColor();
				return true;
			} else if (item.getItemId() == R.id.itemTListCtxGraph) {
				graphTrack();
				return true;
			} else if (item.getItemId() == R.id.itemTListCtxExport) {				
				exportTrack();
				return true;
			} else if (item.getItemId() == R.id.itemTListCtxCopy) {
				loadTrip();
				return true;
			} else if (item.getItemId() == R.id.itemTListCtxSelectAll) {
				adapter.isSelectAll(true);
				onListSelect();
				return true;
			} else if (item.getItemId() == R.id.itemTListCtxDeselectAll) {
				adapter.isSelectAll(false);
				onListSelect();
				return true;
			} else if (item.getItemId() == R.id.itemTListCtxShowAll) {
				//Get all the selected ids and show them
				showSelectedIds(adapter.getSelectedIds());
				//Refresh list and finish action mode
				tqfp.refresh();
				mActionMode.finish();
				return true;
			} else if (item.getItemId() == R.id.itemTListCtxHideAll) {
				//Get all the selected ids and hide them
				hideSelectedIds(adapter.getSelectedIds());
				//Refresh list and finish action mode
				tqfp.refresh();
				mActionMode.finish();
				return true;
			}
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.trackslistcontextmenu, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Cleared first so that later taps go back to opening tracks. In dual-pane mode, the
			// detail pane is then reset to id -1 before the selection is cleared.
			mActionMode = null;
			if (mDualPane) {
				//When pressing close button from tracklist
				showDetails(-1l,mBackToHomeScreen);
			}
			TracksListAdapter adapter = (TracksListAdapter) trackList.getAdapter();
			adapter.clearSelection();
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			
			// Returning false tells the framework the menu was not changed here. Item visibility
			// is set in onListSelect instead.
			return false;
		}
		
	};
	
	/**
	 * Keeps the action mode in step with the selection. It starts the mode on the first selected
	 * row, finishes it when the last row is deselected, and then sets item visibility and the "N
	 * selected" title.
	 */
	private void onListSelect() {
		TracksListAdapter adapter = (TracksListAdapter) trackList.getAdapter();
		boolean hasCheckedItems = adapter.getSelectedCount() > 0;
		if (hasCheckedItems && mActionMode == null) {
			mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallBack);
		} else if (!hasCheckedItems && mActionMode != null)
			mActionMode.finish();
		if (mActionMode != null) {
			Menu menu = mActionMode.getMenu();
			MenuItem edit = menu.findItem(R.id.itemTListCtxEdit);
			MenuItem center = menu.findItem(R.id.itemTListCtxCenter);
			MenuItem graph = menu.findItem(R.id.itemTListCtxGraph);
			MenuItem selectall = menu.findItem(R.id.itemTListCtxSelectAll);
			MenuItem deselectall = menu.findItem(R.id.itemTListCtxDeselectAll);
			MenuItem showAll = menu.findItem(R.id.itemTListCtxShowAll);
			MenuItem hideAll = menu.findItem(R.id.itemTListCtxHideAll);
			// If more than one item is selected then hide Edit, zoom to extent
			// of track and graph
			if (!mDualPane) {
				// Edit, center and graph act on one track, so they hide once two or more rows are
				// selected. For example, with 3 of 5 rows selected they hide, and both select-all
				// and show/hide all stay visible.
				if (adapter.getSelectedCount() > 1) {
					edit.setVisible(false);
					center.setVisible(false);
					graph.setVisible(false);
				} else {
					edit.setVisible(true);
					center.setVisible(true);
					graph.setVisible(true);
				}
				showAll.setVisible(true);
				hideAll.setVisible(true);
				if (adapter.getCount() == adapter.getSelectedCount()) {
					selectall.setVisible(false);
					deselectall.setVisible(true);
				} else {
					selectall.setVisible(true);
				}
			} else {
				// In dual-pane mode, edit, center and graph stay hidden however many rows are
				// selected.
				edit.setVisible(false);
				center.setVisible(false);
				graph.setVisible(false);
				showAll.setVisible(true);
				hideAll.setVisible(true);
				if (adapter.getCount() == adapter.getSelectedCount()) {
					selectall.setVisible(false);
					deselectall.setVisible(true);
				} else {
					selectall.setVisible(true);
				}
			}
		}
		if (mActionMode != null){
			mActionMode.setTitle(adapter.getSelectedCount() + " " + getString(R.string.selected));
		}
		
	}
	
	/**
	 * Confirms, then deletes every row the adapter currently holds, in the background.
	 */
	public void deleteAllTrack() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		alertBuilder.setCancelable(false)
				.setMessage(getString(R.string.d_all_deletetrack_explanation))
				.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						TracksListAdapter adapter = (TracksListAdapter) trackList.getAdapter();
						mTask = new DeleteTrackTask(adapter);
						executeTask();						
						dialog.dismiss();
					}
				});
		AlertDialog alert = alertBuilder.create();
		alert.show();
	}
	@Override
	public void setCurrentTrackId(long trackId) {
		getActivity().supportInvalidateOptionsMenu();
		mCurTrackId = trackId;		
	}
	public void setTrackListListener(TrackListFragmentListener listener) {
		this.mListener = listener;		
	}
	
	/**
	 * Cancels a delete still running when the fragment leaves its activity, and closes its
	 * progress dialog.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		if (mTask != null) {
			//Cancel any task if it is still running
			mTask.cancel(true);
			mTask.progressDialog.dismiss();
		}
	}

	/**
	 * Runs the task on the thread pool executor instead of the default serial one.
	 */
	private void executeTask() {
		if (mTask != null) {
			mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}
		
	}

	/**
	 * Deletes tracks off the UI thread. It either deletes a given id list or deletes every row of
	 * an adapter, depending on the constructor used. The progress dialog's maximum equals the
	 * number of deletions, and each deletion advances it by one.
	 */
	class DeleteTrackTask extends AsyncTask<Void, Void, Void> {
		private ArrayList<Long> mSelectedIds = null;
		private ActionMode mode=null;
		private TracksListAdapter adapter;
		private ProgressDialog progressDialog;

		public DeleteTrackTask(TracksListAdapter adapter) {
			this.adapter = adapter;
			this.mSelectedIds = null;
			// The dialog is created and shown in the constructor, before the task is started.
			initProgresss(adapter.getCount());
		}
		
		public DeleteTrackTask(ArrayList<Long> selected, ActionMode mode) {
			this.mSelectedIds = selected;
			this.adapter = null;
			this.mode = mode;
			initProgresss(selected.size());
		}

		private void initProgresss(int total) {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle(getString(R.string.deleting));
			progressDialog.setMessage(getString(R.string.deleting_in_progress));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setProgress(0);
			progressDialog.setMax(total);
			progressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (mSelectedIds != null) {
					// Each id is deleted and then reported as one progress step.
					for(long id : mSelectedIds) {
						bdb.deletePath(id);
						publishProgress();
					}
				}
				
				if (adapter != null) {
					// The row count is read once before the loop, and each row's id is taken from
					// the adapter by position.
					int count = adapter.getCount();
					for (int i = 0; i < count; i++) {
						bdb.deletePath(adapter.getItemId(i));
						publishProgress();
					}
				}
			} catch (SQLiteException e) {
				FirebaseCrashlytics.getInstance().recordException(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// UI cleanup runs only when the fragment is still attached to an activity that is not
			// finishing. In that case it ends the action mode, clears the detail form and
			// selection, resets the current track to -1, reloads the list and closes the dialog.
			if (getActivity() != null && !getActivity().isFinishing()) {				
				if (mode != null){
					this.mode.finish();
				}
				
				if (details != null) {
					details.clearFieldsAndId();
				}
				
				TracksListAdapter adapter = (TracksListAdapter) trackList.getAdapter();
				adapter.clearSelection();
				
				mCurTrackId = -1;
				tqfp.refresh();
				getActivity().supportInvalidateOptionsMenu();
				noTrackDisplayMessage();
				progressDialog.dismiss();
			}		
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			progressDialog.incrementProgressBy(1);
		}
	}
}

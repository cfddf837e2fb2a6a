/*
 * Binds waypoint rows from a database cursor into list items showing name, description and a
 * symbol icon. When a center position is set, each row also shows the distance and bearing from
 * that position. Units follow the display settings: meters or kilometers, feet, statute or
 * nautical miles, and degrees or mils. Selected row ids are kept in a list apart from the cursor.
 * Toggling, selecting all or clearing that list changes row backgrounds on the next bind,
 * triggered through notifyDataSetChanged.
 */
package com.garnevik.backcountrynavigator.waypoint;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.utils.LRUBitmapCaching;
import com.garnevik.backcountrynavigator.utils.UnitConversionHelper;

import java.util.ArrayList;

public class WaypointListAdapter extends CursorAdapter {

	private static final String LOG_TAG = WaypointListAdapter.class.getSimpleName();
	WaypointSymbolFactory mSymbolFactory;

	/**
	 * Column indexes, looked up again on every fillData call.
	 */
	int idxDesc;
	int idxElev;
	int idxlat;
	int idxlon;
	int idxName;
	int idxSymbol;
	int idxTime;
	private LayoutInflater mInflater;
	private ArrayList<Long> mAllIds;
	/**
	 * Ids of highlighted rows, kept independently of the cursor contents.
	 */
	private ArrayList<Long> mSelectedIds;
	private int mPosition = 0;
	private LRUBitmapCaching lruBitmapCaching;

	public WaypointListAdapter(Context context, Cursor c, boolean autoquery,
			WaypointSymbolFactory symbolFactory) {
		// The autoquery argument is not used; false here turns off the CursorAdapter's automatic
		// requery.
		super(context, c, false);
		mSymbolFactory = symbolFactory;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSelectedIds = new ArrayList<Long>();
		mPosition = 0;
		lruBitmapCaching = LRUBitmapCaching.getINSTANCE(context);
	}

	Location mLocation, lastLocation;
	/**
	 * Reference point for distance and bearing; when null the distance text is left empty. The
	 * query provider sets it.
	 */
	Position centerPosition = null;

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		fillData(view, context, cursor);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// use our own layout for list items
		View v = mInflater.inflate(R.layout.waypoint_item, null);
		// Rows are filled when created, and bindView fills them again.
		fillData(v, context, cursor);
		return v;
	}

	double normalize(double in) {
		// Maps a bearing into 0..360 degrees. IEEEremainder yields -180..180, so -90 becomes 270
		// and 90 stays 90.
		double rc = Math.IEEEremainder(in, 360.0);
		if (rc < 0)
			rc += 360.0;
		return rc;
	}

	void fillData(View view, Context context, Cursor cursor) {
		// Get the indexes we want to get at
		idxTime = cursor.getColumnIndexOrThrow("ttime");
		idxlon = cursor.getColumnIndexOrThrow("Longitude");
		idxlat = cursor.getColumnIndexOrThrow("Latitude");
		idxElev = cursor.getColumnIndexOrThrow("Elevation");
		idxName = cursor.getColumnIndexOrThrow("Name");
		idxDesc = cursor.getColumnIndexOrThrow("Description");
		idxSymbol = cursor.getColumnIndexOrThrow("SymbolName");

		// Get the view objects from our display view
		TextView textName = (TextView) view
				.findViewById(R.id.waypointslist_item_name);
		TextView textDescription = (TextView) view
				.findViewById(R.id.waypointslist_item_description);
		TextView textDistance = (TextView) view
				.findViewById(R.id.waypointslist_item_distance);

		ImageView icon = (ImageView) view
				.findViewById(R.id.waypointslist_item_icon);

		String unit = "";
		// Set the text fields
		textName.setText(cursor.getString(idxName));
		textDescription.setText(cursor.getString(idxDesc));
		// Unknown symbol names fall back to a fixed default icon.
		String sn = mSymbolFactory.getSymbol(cursor.getString(idxSymbol));
		if (sn != null)
			icon.setImageBitmap(lruBitmapCaching.getSymbolNoneScale(sn));
		else
			icon.setImageBitmap(lruBitmapCaching
					.getSymbolNoneScale("s_triangle_red"));

		double b;
		double d;
		double lon = cursor.getDouble(idxlon);
		double lat = cursor.getDouble(idxlat);
		if (centerPosition != null) {
			{
				float results[] = new float[3];
				Location.distanceBetween(
						centerPosition.lat,
						centerPosition.lon, lat, lon, results);

				// distanceBetween stores the distance in meters in results[0] and the initial
				// bearing in degrees in results[1].
				d = results[0];
				b = normalize(results[1]);

				if (BCNSettings.MetricDisplay.get()) {
					// Over a kilometer the figure switches to kilometers, so 2500 m shows as 2.50
					// with the kilometer string; shorter distances stay in meters.
					if (d > 1000) {
						d /= 1000;
						unit = context.getString(R.string.kilometer);
					} else
						unit = context.getString(R.string.meter);
				} else {
					// Imperial display switches from feet to miles above one statute mile, using
					// nautical miles when that setting is on; 100 m shows as 328.08 feet.
					if (d > 1609.344) {
						if (BCNSettings.nauticalMile.get()) {
							unit = " nm";
							d = UnitConversionHelper.getINSTANCE()
									.toNauticalMilesNoneFormat(d);
						} else {
							d /= 1609.344; // meters/mile
							unit = context.getString(R.string.mile);
						}
					} else {
						d *= 3.2808399; // feet/meters
						unit = context.getString(R.string.feet);
					}
				}
				// Mils use about 17.78 per degree (6400 per circle), so a 90 degree bearing prints
				// as 1600.
				if (BCNSettings.showMilsBearing.get())
					textDistance.setText(String.format("%.2f %s @%.0f", d,
							unit, b * 17.78));
				else
					textDistance.setText(String.format("%.2f %s @%.0f\u00b0", d,
							unit, b));
			}
		} else {
			textDistance.setText("");
		}
		long waypointId = cursor
				.getLong(cursor.getColumnIndexOrThrow("_id"));
		
		// Every branch sets the background, because a recycled view would otherwise keep the
		// highlight of the row it showed before.
		if(mSelectedIds.size()>0){
			if (mSelectedIds.contains(waypointId)) {
				view.setBackgroundColor(mContext.getResources().getColor(
						R.color.bcn_primary_dark));
			} else {
				view.setBackgroundColor(Color.TRANSPARENT);
			}
		}else{
			view.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	public void toggleSelection(long waypointId) {
		// value is true when the id is already selected, and selectView treats true as a request
		// to deselect.
		boolean value = mSelectedIds.size() > 0 ? mSelectedIds
				.contains(waypointId) : false;
		selectView(waypointId, value);
	}

	public void selectView(long waypointId, boolean value) {

		// Split item selection or deselection
		if (!value) {
			// False means the id was not selected, so it is added.
			mSelectedIds.add(waypointId);
		} else {
			// If value was previously true but is not anymore then we need to
			// remove the item from the list of selected items
			 if(mSelectedIds.size()>0) mSelectedIds.remove(waypointId);
		}
		// Swapping in the same cursor and then notifying makes the visible rows rebind with their
		// new backgrounds.
		swapCursor(mCursor);
		notifyDataSetChanged();
	}

	public int getSelectedCount() {
		return mSelectedIds.size();
	}

	public ArrayList<Long> getSelectedIds() {
		// Returns the field itself, so a caller's changes to the list change the selection.
		return mSelectedIds;
	}

	public void isSelectAll(boolean value) {
		if (value) {
			// The id list is built afresh on each select-all, so it matches the current cursor.
			getAllIds();
			// Copies the ids, so the selection list and mAllIds are separate lists.
			mSelectedIds = new ArrayList<Long>(mAllIds);
			notifyDataSetChanged();
		} else {
			clearSelection();
		}
	}
	
	private void getAllIds(){
		mAllIds = new ArrayList<Long>();
		int count = getCount();
		for (int i = 0; i < count; i++) {
			// getItemId reads the _id column of row i in the current cursor.
			long id = getItemId(i);
			mAllIds.add(id);
		}
	}
	
	public void clearSelection() {
		if (mSelectedIds != null) {
			mSelectedIds.clear();
		}
		notifyDataSetChanged();
	}
}

/*
 * Shows every trail map overlay in a checkable list. Ticking a row's box stores that overlay's
 * visibility in the "trailmaps" preferences, while tapping the row itself returns the chosen map
 * to the caller. The rows come straight from TrailMapFactory's record list, so the factory must
 * have loaded its records with readFromPreferences before this screen opens, or the list is empty.
 * Visibility written here uses the same "<id>:visible" keys that the factory reads back when it
 * rebuilds its records.
 */
package com.garnevik.backcountrynavigator.trailmaps;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;

import java.util.ArrayList;

public class ActiveOverlaysActivity extends AppCompatActivity implements
		AdapterView.OnItemClickListener {

	ListView listView;
	MultiSelectAdapter mAdapter; // Adapter used to display data
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so that the views inflated
		// afterwards pick it up.
		ThemeHelper.getInstance().setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activeoverlays_layout);
		listView = (ListView) findViewById(R.id.list);
		mAdapter = new MultiSelectAdapter(this);
		listView.setAdapter(mAdapter);
		// Lets focusable children, such as the row checkbox, take focus inside each row.
		listView.setItemsCanFocus(true);
		listView.setOnItemClickListener(this);

	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		MultiSelectAdapter ma = (MultiSelectAdapter) adapter.getAdapter();
		final Intent intent = new Intent();
		// The row's record supplies the id and file path that the caller reads from the "trailid"
		// and "trailfile" extras.
		com.garnevik.backcountrynavigator.trailmaps.TrailMapFactory.TrailMapRecord t = (TrailMapFactory.TrailMapRecord) ma.getItem(position);
		intent.putExtra("trailid", t.id);
		intent.putExtra("trailfile", t.filename);
		setResult(RESULT_OK, intent);
		finish();
	}

	// adapter class

	class MultiSelectAdapter extends BaseAdapter {
		/**
		 * Replaced in the constructor by the factory's own record list, which getAllTrailMaps
		 * returns directly rather than as a copy, so changes made in the factory show here on the
		 * next redraw.
		 */
		ArrayList<TrailMapFactory.TrailMapRecord> mList = new ArrayList<>();
		private final SharedPreferences prefs;

		MultiSelectAdapter(Context context) {
			prefs = context.getApplicationContext().getSharedPreferences("trailmaps", Context.MODE_PRIVATE);
			mList = TrailMapFactory.getInstance().getAllTrailMaps();
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids, so an id belongs to a row only as long as the list order
			// stays the same.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			final ViewHandler viewHandler;

			// A null view means no recycled row is available, so a new one is inflated and its
			// views are cached in a ViewHandler tag; a recycled row reuses the cached views.
			if (view == null) {

				viewHandler = new ViewHandler();
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.list_addon_overlay_layout, null);

				viewHandler.mTvAddonName = (TextView) view
						.findViewById(R.id.list_tv_addon_name);
				viewHandler.mChkActivie = (CheckBox) view
						.findViewById(R.id.list_chk_addon_active);
				view.setTag(viewHandler);
			}
			else {

			// else get the viewHandler that is stored in the tag
				viewHandler = (ViewHandler) view.getTag();
			}

			// show the overlay's visibility and title using the viewHandler
			TrailMapFactory.TrailMapRecord t = mList.get(position);
			final String tid=t.id;
			// A missing key defaults to visible, the same default the factory uses when it loads
			// records.
			boolean vs =prefs.getBoolean(tid+":visible", true);
			viewHandler.mChkActivie.setChecked(vs);
			viewHandler.mTvAddonName.setText(t.title);

			// The listener is replaced on every bind so that a recycled checkbox writes to the id
			// of the row it now shows, not the row it showed before.
			viewHandler.mChkActivie.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// the click has already toggled the box, so store its new state
					if (!viewHandler.mChkActivie.isChecked()) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean(tid+":visible",false);
						// commit writes synchronously, so the value is stored before the next
						// readFromPreferences reads it.
						editor.commit();
					}
					else {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean(tid+":visible",true);
						editor.commit();
					}
				}

			});

			return view;
		}

	}

	/*
	 * This is the "viewHandler". Its purpose is to hold each of your views so
	 * that you don't have to call "findViewById" over and over again.
	 */
	public static class ViewHandler {

		TextView mTvAddonName;

		CheckBox mChkActivie;

	}

}

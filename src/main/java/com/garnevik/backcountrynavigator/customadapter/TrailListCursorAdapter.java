/*
 * Shows trail rows from a database cursor, each with the row's "name" column as its title and the
 * same "trail" waypoint symbol as its icon. newView and bindView both call fillView, so new rows
 * and reused rows are filled the same way.
 */
package com.garnevik.backcountrynavigator.customadapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.utils.LRUBitmapCaching;
import com.garnevik.backcountrynavigator.waypoint.WaypointSymbolFactory;

public class TrailListCursorAdapter extends CursorAdapter {
	private final LayoutInflater mInflater;
	private final WaypointSymbolFactory mSymbolFactory;
	private final LRUBitmapCaching lruBitmapCaching;
	
	public TrailListCursorAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);

		// Symbol bitmaps are passed through the shared LRU bitmap cache instance, and the unscaled
		// variant is used.
		lruBitmapCaching = LRUBitmapCaching.getINSTANCE(context);
		mSymbolFactory = new WaypointSymbolFactory(context);
		
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View vw = mInflater.inflate(R.layout.list_addon_overlay_traillist_layout, null);
		fillView(vw,cursor);
		return vw;
	}

	@SuppressWarnings("ConstantConditions")
	private void fillView(View vw, Cursor cursor) {
		// With a null cursor the row is left exactly as it was inflated.
		if (cursor != null) {
			ImageView img =  vw.findViewById(R.id.list_img_traillist_icon);
			// getColumnIndexOrThrow throws IllegalArgumentException if the cursor has no "name"
			// column.
			String trailName =cursor.getString(cursor.getColumnIndexOrThrow("name"));
			TextView tvTitle = vw.findViewById(R.id.list_tv_traillist_title);
			tvTitle.setText(trailName);

			img.setImageBitmap(lruBitmapCaching.getSymbolNoneScale(mSymbolFactory.getSymbol("trail")));
		}
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		fillView(view,cursor);
	}
}

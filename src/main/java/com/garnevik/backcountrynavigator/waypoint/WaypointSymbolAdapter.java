package com.garnevik.backcountrynavigator.waypoint;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.utils.LRUBitmapCaching;

/**
 * The cells of the symbol chooser grid: one symbol image per entry of
 * WaypointSymbolFactory.getSymbolList(), recent symbols first. A cell's tag is the symbol name
 * (the key stored in WayPoints.SymbolName); "empty" entries are blank padding cells.
 */
public class WaypointSymbolAdapter extends BaseAdapter {
    private final WaypointSymbolFactory.SymbolEntry[] mEntries;
    private final Context mContext;
    private final LRUBitmapCaching mBitmapCaching;
    private final int mSize;

    public WaypointSymbolAdapter(WaypointSymbolFactory symbolFactory, Context context) {
        mContext = context;
        mEntries = symbolFactory.getSymbolList();
        mBitmapCaching = LRUBitmapCaching.getINSTANCE(context);
        mSize = context.getResources().getDimensionPixelSize(R.dimen.bcn_svg_none_scale_default_size);
    }

    @Override
    public int getCount() {
        return mEntries.length;
    }

    @Override
    public Object getItem(int position) {
        return mEntries[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * @return the symbol name of the cell, "empty" for a padding cell
     */
    public String getItemKeyString(int position) {
        return mEntries[position].key;
    }

    /**
     * @return the symbol file of the cell, as LRUBitmapCaching loads it
     */
    public String getItemString(int position) {
        return mEntries[position].value;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView instanceof ImageView) {
            imageView = (ImageView) convertView;
        } else {
            imageView = new ImageView(mContext);
            imageView.setLayoutParams(new AbsListView.LayoutParams(mSize * 2, mSize * 2));
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        WaypointSymbolFactory.SymbolEntry entry = mEntries[position];
        if ("empty".equals(entry.key)) {
            imageView.setImageBitmap(null);
        } else {
            imageView.setImageBitmap(mBitmapCaching.getSymbolNoneScale(entry.value));
        }
        imageView.setContentDescription(entry.key);
        imageView.setTag(entry.key);
        return imageView;
    }
}

/*
 * Fills a grid of navigation statistics in which each cell shows a label and its value, taken from
 * a map that callers replace with setStatValues. The labels are fixed at construction. getView
 * reuses cells through a ViewHandler kept in the view's tag, and on every call it refreshes the
 * title, the value and the line layout. Grids shown on the map get white titles.
 */
package com.garnevik.backcountrynavigator.customadapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garnevik.backcountrynavigator.library.R;

import java.util.ArrayList;
import java.util.HashMap;

public class NavStatGridAdapter extends BaseAdapter {
  private static final String LOG_TAG = NavStatGridAdapter.class.getSimpleName();

  private ArrayList<String> mStatLabel;
  private HashMap<String, String> mStatValues = null;
  private Activity mContext;
  /**
   * When true, the title is tinted white once, at the time each new cell is inflated.
   */
  private boolean mIsOnMap = false;

  private LayoutInflater inflater;

  public NavStatGridAdapter(Activity context, ArrayList<String> labels, boolean isOnMap) {
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mStatLabel = labels;
    mContext = context;
    mIsOnMap = isOnMap;
  }

  public void setStatValues(HashMap<String, String> values) {
    mStatValues = values;
  }

  @Override
  public int getCount() {
    return mStatLabel.size();
  }

  @Override
  public Object getItem(int position) {
    // Items are not exposed here; getView reads labels by position directly.
    return null;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHandler holder;

    if (convertView == null) {
      convertView = inflater.inflate(R.layout.grid_item_stat, null);

      // init holder
      holder = new ViewHandler();
      holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_grid_item_stat_title);
      holder.tvValue = (TextView) convertView.findViewById(R.id.tv_grid_item_stat_value);
      if (mIsOnMap) {
        holder.tvTitle.setTextColor(mContext.getResources().getColor(R.color.dashboard_white));
      }

      convertView.setTag(holder);
    } else {
      holder = (ViewHandler) convertView.getTag();
    }

    String label = mStatLabel.get(position);
    // Underscores are shown as spaces, but the value is looked up with spaces turned into
    // underscores. So "max speed" and "max_speed" both read the key "max_speed".
    holder.tvTitle.setText(label.replace("_", " "));

    // Values are written only when the map has entries. Otherwise the reused cell keeps its
    // current value text.
    if (mStatValues != null && mStatValues.size() > 0) {
      Log.w(LOG_TAG, label);
      holder.tvValue.setText(mStatValues.get(label.replace(" ", "_")));
    }

    // The title is hidden and the value gets a two-line minimum only for a "location" label (in
    // any case) whose exact label is a key in the map and only when not in landscape. Every other
    // cell shows its title with a one-line minimum. Both branches set visibility and line count
    // because cells are recycled.
    if (!label.equalsIgnoreCase("location") || mStatValues == null || !mStatValues.containsKey(label) ||
            mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      holder.tvTitle.setVisibility(View.VISIBLE);
      holder.tvValue.setMinLines(1);
    } else {
      holder.tvTitle.setVisibility(View.GONE);
      holder.tvValue.setMinLines(2);
    }

    return convertView;
  }


  private static class ViewHandler {
    public TextView tvTitle;
    public TextView tvValue;
  }


}

/*
 * Binds rows of a tracks cursor to list items showing name, description, a color swatch and a
 * visibility checkbox, and writes checkbox clicks straight to the track's active flag in the
 * database. Each row's last clicked state is kept in listState and overrides the cursor's active
 * value until showSelectedId or hideSelectedId clears it. A separate list of selected item ids
 * drives row highlighting, and every change to that selection triggers a redraw.
 */
package com.garnevik.backcountrynavigator.tracks;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.nav.Position;

import java.util.ArrayList;
import java.util.HashMap;

public class TracksListAdapter extends CursorAdapter {

    private static final String LOG_TAG = TracksListAdapter.class.getSimpleName();
    private LayoutInflater mInflater;
    BCNMapDatabase bdb = null;
    Location lastLocation;
    Location mLocation;
    private int mPosition = 0;
    private ArrayList<Long> mSelectedIds = null;
    private ArrayList<Long> mAllIds = null;
    /**
     * Track id to the checkbox state last clicked in this adapter; while an entry exists it wins
     * over the cursor's active column on each bind.
     */
    private HashMap<Integer, Boolean> listState;
    public Position centerPosition = null;
    /**
     * Column indexes, looked up again on every fillData call from whatever cursor is being bound.
     */
    int idName;
    int idDesc;
    int idColor;
    int idActive;
    int idPathID;

    public TracksListAdapter(Context context, Cursor c, boolean autoRequery, BCNMapDatabase b) {
        super(context, c, autoRequery);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bdb = b;
        mSelectedIds = new ArrayList<>();
        mPosition = 0;
        listState = new HashMap<>();

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        fillData(view, context, cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.mytracks_list_item, null);
        fillData(view, context, cursor);
        return view;
    }

    /**
     * IEEEremainder returns a value in [-180, 180] and negatives get 360 added, so the result lies
     * in [0, 360): -90 gives 270, and 540 gives -180, which becomes 180.
     */
    double normalize(double alfa) {
        double value = Math.IEEEremainder(alfa, 360.0);
        if (value < 0.0) {
            value += 360.0;
        }
        return (value);
    }

    void fillData(View view, Context context, Cursor cursor) {
        // A cursor missing any required column throws IllegalArgumentException, which is caught at
        // the end and logged, leaving the row only partly filled.
        try {

            idName = cursor.getColumnIndexOrThrow("name");
            idDesc = cursor.getColumnIndexOrThrow("desc");
            idColor = cursor.getColumnIndexOrThrow("color");
            idActive = cursor.getColumnIndexOrThrow("active");
            idPathID = cursor.getColumnIndexOrThrow("_id");

            TextView tvName = (TextView) view.findViewById(R.id.trackdetails_item_name);
            TextView tvDesc = (TextView) view.findViewById(R.id.trackdetails_item_description);
            TextView tvColor = (TextView) view
                    .findViewById(R.id.track_color);
            final CheckBox chkVisible = (CheckBox) view.findViewById(R.id.track_visibility);
            // A non-numeric _id makes parseInt throw NumberFormatException, a subclass of
            // IllegalArgumentException, so it also ends in the catch below.
            final String id = cursor.getString(idPathID);
            tvName.setText(cursor.getString(idName));
            tvDesc.setText(cursor.getString(idDesc));

            // Captured per row so the click listener records its state against this row's
            // track id.
            final int trackId = Integer.parseInt(id);
            // A new listener is set on each bind, so a recycled view always acts on the track it
            // currently shows.
            chkVisible.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int active = 0;
                    if (chkVisible.isChecked()) {
                        active = 1;
                    }
                    if (bdb != null) {
                        // Stores 1 when checked and 0 when unchecked; the returned count is only
                        // logged.
                        int res = bdb.updateTrackActive(Integer.parseInt(id), active);
                        Log.w("TrackListAdapter", " Result " + res);
                    }
                    // Saved so that later binds of this row show the clicked state even if the
                    // cursor still holds the old active value.
                    listState.put(trackId, chkVisible.isChecked());
                }
            });
            // Only the value 1 checks the box; any other value leaves it unchecked.
            int activeColumn = cursor.getInt(idActive);

            if (activeColumn == 1) {
                chkVisible.setChecked(true);
            } else {
                chkVisible.setChecked(false);
            }

            if (listState.containsKey(trackId)) {
                boolean state = listState.get(trackId);
                chkVisible.setChecked(state);

            }
            tvColor.setBackgroundColor(cursor.getInt(idColor));
            // The color integer is also shown as text, for example -65536; the swatch is hidden
            // only when the column reads as empty.
            tvColor.setText(cursor.getString(idColor));
            if (tvColor.getText().length() < 1) {
                tvColor.setVisibility(View.GONE);
            } else {
                tvColor.setVisibility(View.VISIBLE);
            }

            final long itemId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

            // Rows whose _id is in the selection get the highlight color; all others are
            // transparent.
            if (mSelectedIds.size() > 0) {
                view.setBackgroundColor(mSelectedIds.contains(itemId) ? mContext.getResources()
                        .getColor(R.color.bcn_primary_dark) : Color.TRANSPARENT);
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        } catch (IllegalArgumentException ie) {
            Log.e(TracksListAdapter.class.getSimpleName(), "IllegalArgumentException : " + ie.getMessage());
        }

    }

    public void toggleSelection(final long id) {

        // Passes whether the id is already selected, so selectView removes a selected id and adds
        // one that is not.
        selectView(id, mSelectedIds.size() > 0 ? mSelectedIds.contains(id) : false);

    }

    public void selectView(final long id, final boolean value) {
        if (!value) {
            mSelectedIds.add(id);
        } else {
            if (mSelectedIds.size() > 0) {
                // A long argument boxes to Long, so this removes the id by value rather than by
                // index.
                mSelectedIds.remove(id);
            }
        }
        swapCursor(mCursor);

        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return mSelectedIds.size();
    }

    public void isSelectAll(final boolean selectall) {
        if (selectall) {
            // Ids are collected afresh on each select-all, so they match the current cursor.
            getAllIds();
            // A copy, so later selection changes leave mAllIds untouched.
            mSelectedIds = new ArrayList<Long>(mAllIds);
            notifyDataSetChanged();
        } else {
            clearSelection();
        }

    }

    private void getAllIds() {
        mAllIds = new ArrayList<Long>();
        // Collects the _id of every row position in the current cursor.
        for (int i = 0; i < getCount(); i++) {
            mAllIds.add(getItemId(i));
        }

    }

    public void showSelectedId(final long id) {

        if (bdb != null) {
            int res = bdb.updateTrackActive((int) id, 1);
            Log.w(LOG_TAG, " Result " + res);
        }
        // The int cast makes the key box to Integer, matching the map's keys; after removal the
        // cursor's active value decides the checkbox again.
        listState.remove((int) id);

    }

    public void hideSelectedId(final long id) {
        if (bdb != null) {
            int res = bdb.updateTrackActive((int) id, 0);
            Log.w(LOG_TAG, " Result " + res);
        }
        listState.remove((int) id);
    }

    @Override
    public int getCount() {
        // A missing cursor counts as an empty list.
        if (getCursor() != null)
            return getCursor().getCount();
        else
            return 0;
    }

    public ArrayList<Long> getSelectedIds() {
        // Returns the live list, not a copy.
        return mSelectedIds;
    }

    public void clearSelection() {
        if (mSelectedIds.size() > 0) {
            mSelectedIds.clear();
        }
        notifyDataSetChanged();
    }
}

/*
 * Shows the tracks stored in a database file, whose path arrives in the launching intent's
 * "DBFileName" extra, and offers a menu of actions when a row is tapped. A tap stores the row
 * position, building the context menu turns that position into a track id, and the menu handler
 * acts on that id. The actions open the details or graph screen, recolor the track, delete it
 * after confirmation, return its first point as the activity result, or ask for an export file
 * name. Recolor and delete write through the shared database object and then requery the shared
 * tracks cursor so the list redraws.
 */
package com.garnevik.backcountrynavigator.tracks;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.dialog.ColorPickerDialog;
import com.garnevik.backcountrynavigator.graphchart.GraphActivity;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;

public class TracksList extends ListActivity implements View.OnClickListener {
    private String dbPath;
    /**
     * Row index of the last tapped item; -1 until the first tap.
     */
    private int contextPosition = -1;
    /**
     * Track id of the tapped row, set while the context menu is built and read by every menu
     * action and dialog callback.
     */
    private long trackId = -1;
    private BCNMapDatabase bdb;
    private ListView listView = null;
    private boolean metricUnits = true;
    private Cursor tracksCursor = null;
    private long recordingTrackId = -1;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            contextPosition = position;
            // Registering only around openContextMenu lets a plain tap show the menu, while the
            // list stays unregistered the rest of the time, so a long press opens nothing.
            registerForContextMenu(listView);
            openContextMenu(listView);
            unregisterForContextMenu(listView);
        }
    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        Adapter a = listView.getAdapter();
        // The adapter is a cursor adapter, so the item id at a position is that row's _id, which
        // is the track id the actions use.
        trackId = a.getItemId(contextPosition);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.trackslistcontextmenu, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Items the superclass handles stop here with false; only unhandled items reach the track
        // actions below.
        boolean retValue = super.onMenuItemSelected(featureId, item);
        if (retValue)
            return false;

        if (item.getItemId() == R.id.itemTListCtxEdit) {
            // launch a detail display activity for this track
            Intent dtl = new Intent(this, TracksDetails.class);
            // The database path and track id together let the started screen open the same file
            // and find this track.
            dtl.putExtra("DBFileName", this.dbPath);
            dtl.putExtra("trackid", this.trackId);
            startActivity(dtl);
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
            return true;
        }
        else if (item.getItemId() == R.id.itemTListCtxColor) {
            // build a choose color dialog
            int currentColor = bdb.getPathColor(this.trackId);
            // The picker opens on the stored color; its callback saves the new color and requeries
            // so the row's swatch shows it.
            ColorPickerDialog cpd = new ColorPickerDialog(this,
                    new ColorPickerDialog.OnColorChangedListener() {
                        @Override
                        public void colorChanged(int color) {
                            bdb.setPathColor(trackId, color);
                            tracksCursor.requery();
                        }
                    }, currentColor);
            cpd.show();
            return true;
        }
        else if (item.getItemId() == R.id.itemTListCtxGraph) {
            // launch a graph activity for this track
            Intent gd = new Intent(this, GraphActivity.class);
            gd.putExtra("DBFileName", this.dbPath);
            gd.putExtra("trackid", this.trackId);
            startActivity(gd);
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
            return true;
        }
        else if (item.getItemId() == R.id.itemTListCtxDelete) {
            // The track is deleted only on the positive button; cancel just dismisses the dialog.
            new AlertDialog.Builder(this).setIcon(R.drawable.sculpt)
                    .setMessage(R.string.d_deletetrack_explanation)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            bdb.deletePath(trackId);
                            tracksCursor.requery();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).create().show();
            return true;
        }
        else if (item.getItemId() == R.id.itemTListCtxCenter) {
            // reopen the database and read the first point of the track
            bdb = BCNMapDatabase.openExisting(dbPath);

            // Both stay 0 when the track has no points or reading them throws, so the caller then
            // receives 0, 0.
            double lat = 0;
            double lon = 0;
            Cursor c = bdb.getTrackPoints(trackId);
            int latColumn = c.getColumnIndex("lat");
            int lonColumn = c.getColumnIndex("lon");
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    lon = c.getDouble(lonColumn);
                    lat = c.getDouble(latColumn);
                }
            } catch (NullPointerException e) {
                // Nothing to do at this point
            } catch (Exception e) {
                // Nothing to do at this point
            } finally {
                // Runs on every path, including after a swallowed exception, so the point cursor
                // is always released.
                if (c != null && !c.isClosed())
                    c.close();
            }
            Intent intent = new Intent();
            intent.putExtra("Longitude", lon);
            intent.putExtra("Latitude", lat);
            // The menu item id serves as the result code, so the caller can tell this centering
            // result apart; finish then hands the longitude and latitude back.
            setResult(item.getItemId(), intent);
            finish();
            return true;
        }
        else if (item.getItemId() == R.id.itemTListCtxExport) {
            final LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated with no parent because it becomes the dialog's custom content view.
            final View oView = inflater.inflate(R.layout.export_file_entry, null);

            final EditText filenameEdit = (EditText) oView.findViewById(R.id.filename_edit);
            TextView explanation = (TextView) oView.findViewById(R.id.new_file_explanation);
            explanation.setText(getString(R.string.d_gpx_export_explanation_track));

            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_menu_save)
                    .setTitle(R.string.d_choose_existing)
                    .setView(oView)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    filenameEdit.getText().toString();
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).create().show();
            return true;
        }
        // Any other menu item is reported as handled.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mytracks_list);
        listView = getListView();
        listView.setOnItemClickListener(itemClickListener);

        // The unit setting is read once, when the screen is created.
        metricUnits = BCNSettings.MetricDisplay.get();

        // open the database
        this.dbPath = getIntent().getStringExtra("DBFileName");
        bdb = BCNMapDatabase.openExisting(dbPath);

        // Kept in a field so the color and delete callbacks can requery the same cursor the
        // adapter shows.
        tracksCursor = bdb.findAllPaths();
        // The adapter also receives the database so its visibility checkboxes can write to it
        // directly.
        TracksListAdapter adapter = new TracksListAdapter(this, tracksCursor, true, bdb);
        listView.setAdapter(adapter);
    }

    /**
     * Alternative binding through SimpleCursorAdapter, with a view binder for the color column.
     */
    private void setListAdapter() {
        SimpleCursorAdapter sca = new SimpleCursorAdapter(TracksList.this,
                R.layout.mytracks_list_item, tracksCursor, new String[] { "name",
                        "desc", "color" }, new int[] {
                                R.id.trackdetails_item_name,
                                R.id.trackdetails_item_description,
                                R.id.track_color, R.id.track_visibility });

        // Looked up once here, so the binder can tell the color column apart from the text
        // columns.
        final int colorIdx = tracksCursor.getColumnIndexOrThrow("color");
        sca.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // sets title.
                TextView tv01 = (TextView) view;
                // The color column paints the swatch background as an integer color and sets no
                // text.
                if (columnIndex == colorIdx) {
                    int color = cursor.getInt(colorIdx);
                    tv01.setBackgroundColor(color);
                } else {
                    tv01.setText(cursor.getString(columnIndex));
                    // An empty name or description is set to GONE, so it takes up no space in the
                    // row.
                    if (tv01.getText().length() < 1) {
                        tv01.setVisibility(View.GONE);
                    } else {
                        tv01.setVisibility(View.VISIBLE);
                    }
                }
                // Returning true tells SimpleCursorAdapter that this binder has handled the view
                // itself.
                return true;
            }
        });
        setListAdapter(sca);
    }

    @Override
    public void onClick(View v) {
    }

}

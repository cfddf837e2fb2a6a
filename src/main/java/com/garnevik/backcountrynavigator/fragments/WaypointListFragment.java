/*
 * Lists the waypoints of one trip database and opens a chosen waypoint for editing. On wide
 * layouts the editor is a side-pane fragment that is replaced in place; otherwise it is a separate
 * detail activity started for a result. onCreateView must run first: it restores the trip name,
 * reference position, selected id and unsaved edits from the arguments or saved state and opens
 * the database. onActivityCreated then uses these to pick one- or two-pane mode and to wire list
 * clicks. The shared waypointId field tracks the current waypoint, with -1 meaning none, and long
 * presses start a contextual action mode for bulk delete, copy, center and goto.
 */
package com.garnevik.backcountrynavigator.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.utils.WaypointSequenceHelper;
import com.garnevik.backcountrynavigator.waypoint.WaypointListAdapter;
import com.garnevik.backcountrynavigator.waypoint.WaypointQueryFilterProvider;
import com.garnevik.backcountrynavigator.waypoint.WaypointSymbolFactory;
import com.garnevik.os.AsyncTask;

import java.util.ArrayList;

/**
 * This fragment contains two sections; a ListView and waypoint details.
 * In one pane mode, the ListView will contain all waypoints.
 * When a user clicks on the waypoint name, it will open the waypoint details with replacing the ListView.
 * In two panes mode, the ListView and waypoint details fragments will show side by side.
 */
public class WaypointListFragment extends Fragment implements WaypointDetailFragment.WaypointDetailFragmentListener {
    /**
     * Request code for the detail activity launched in single-pane mode; onActivityResult ignores
     * results that carry any other request code.
     */
    private static final int REQUEST_CODE = 10001;
    /**
     * Result code the detail activity can return to make this fragment finish its host activity
     * too; onActivityResult compares it against resultCode alongside the menu item ids that also
     * serve as result codes.
     */
    public static final int BACKTO_HOME_SCREEN = 100001;
    /**
     * Trip database opened in onCreateView from dbname; every lookup, insert and delete in this
     * fragment goes through it.
     */
    private BCNMapDatabase bdb;
    /**
     * Reference position read from the arguments or saved state; newWaypoint creates waypoints
     * here, and the query filter provider receives it together with the database.
     */
    private Position position;
    private ListView waypointList;
    private WaypointQueryFilterProvider wqfp;
    private WaypointSymbolFactory waypointSymbolFactory;
    /**
     * True when the layout has a visible details container. It is decided once in
     * onActivityCreated and chooses between replacing the side pane and starting a detail
     * activity.
     */
    private boolean mDualPane;
    /**
     * Display mode taken from the arguments; in single-pane mode a value of 2 stops
     * onActivityCreated from opening the detail activity for a preset waypoint id.
     */
    private int mDisplay;
    private TextView tvMessage;
    /**
     * Optional host callback that is told which waypoint id is shown, or -1 when the selection is
     * cleared; most uses check it for null first.
     */
    private ListListener mListListener;
    /**
     * Detail fragment placed in the side pane; only the dual-pane branch of showDetails assigns
     * it, so save, cancel, delete and the keep-changes getters do nothing until then.
     */
    public WaypointDetailFragment details;
    /**
     * Id of the waypoint being shown or selected, -1 when none; in single-pane mode it is reset to
     * -1 right after the detail activity is launched.
     */
    private long waypointId;
    private String dbname = null;
    /**
     * Public counter that showDetails resets to 0 in single-pane mode; nothing else in this class
     * changes it.
     */
    public int count = 0;
    /**
     * Only round-trips through saved state under the "display" key; on first creation the
     * arguments' "display" value goes into mDisplay instead.
     */
    private int typedisplay = 0;
    /**
     * Whether the fragment was opened to create a waypoint; it is forwarded to the details, and
     * after a save result it makes onActivityResult finish the host activity.
     */
    private boolean isNewWaypoint = false;
    /**
     * Set when the arguments or saved state contain an "ele" key; it decides whether newWaypoint
     * stores an elevation.
     */
    public boolean hasAltitude = false;
    private double ele = 0;
    /**
     * Unsaved name and description edits that are carried across recreation and handed to the next
     * details screen; a list click clears both so they are not applied to another waypoint.
     */
    private String wpNameKeepChanges = null;
    private String wpDescKeepChanges = null;
    public void setListListener(ListListener listListener) {
        mListListener = listListener;
    }

    /**
     * Implemented by the host to learn which waypoint id the details show; -1 signals that nothing
     * is selected.
     */
    public interface ListListener {
        public void onItemClickListener(long id);
    }

    /**
     * Runs after onCreateView has opened the database and found the list, so those fields and
     * waypointId are ready here. It detects the pane mode from the host layout, opens any preset
     * waypoint and installs the click handlers.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View detailsFrame = getActivity().findViewById(R.id.fl_fragment_waypointdetails);
        // Two-pane mode needs the host layout to contain the details container and that container
        // to be visible; a hidden container counts as single-pane.
        mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
        if (!mDualPane) {
            // In single-pane mode a preset id of 0 or more, from the arguments or saved state,
            // launches the detail activity at once, unless mDisplay is 2.
            if (waypointId >= 0 && mDisplay != 2) {
                showDetails(waypointId, bdb.getName(), isNewWaypoint);
            }
        }
        if (mDualPane) {
            // In dual-pane mode, the list view highlights the selected item.
            waypointList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Dual-pane mode calls showDetails on every creation, so even with id -1 a detail
            // fragment is put into the side pane.
            showDetails(waypointId, dbname, isNewWaypoint);
        }
        registerForContextMenu(waypointList);
        // Shows or hides the empty-list message based on the provider's current waypoint count.
        noWaypointMessage();

        waypointList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                // Each click starts without carried-over edits, so text restored for one waypoint
                // is not passed into another.
                wpNameKeepChanges = null;
                wpDescKeepChanges = null;
                // With no action mode active, a click opens the waypoint. While the mode is
                // active, a click only toggles that row's selection, and onListSelect ends the
                // mode when the count drops to zero.
                if (actionModeList == null) {
                    waypointId = arg0.getAdapter().getItemId(position);
                    // Rebuilds the options menu so onPrepareOptionsMenu can switch to the
                    // per-waypoint actions for the new id.
                    getActivity().supportInvalidateOptionsMenu();
                    showDetails(waypointId, bdb.getName(), isNewWaypoint);
                } else {
                    WaypointListAdapter waypointListAdapter = (WaypointListAdapter) waypointList.getAdapter();
                    long selectedId = waypointListAdapter.getItemId(position);
                    waypointListAdapter.toggleSelection(selectedId);
                    onListSelect();
                }
            }
        });

        waypointList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long id) {
                // While an action mode is running, long presses return false and are not consumed
                // here, so selection changes come from regular clicks.
                if (actionModeList != null) return false;
                // The long-pressed row becomes the first selected row; onListSelect then starts
                // the action mode because the selected count is now one.
                waypointId = (int) arg0.getAdapter().getItemId(position);
                ((WaypointListAdapter) waypointList.getAdapter()).toggleSelection(waypointId);
                onListSelect();
                return true;
            }
        });


    }

    /**
     * Restores state from the saved instance state when there is one, and otherwise from the
     * arguments. It then opens the trip database and attaches the query filter provider to the
     * list; getArguments must return non-null on first creation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup con,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, con, savedInstanceState);
        View v = inflater.inflate(R.layout.waypointlist_layout_fragment, con, false);
        waypointList = v.findViewById(R.id.lv_fragment_waypointlist);
        if (savedInstanceState == null) {
            Bundle bundle = getArguments();
            dbname = bundle.getString("dbname");
            // Missing coordinates default to lon -125 and lat 45, and a missing id defaults to -1,
            // meaning no waypoint is preselected.
            position = new Position(bundle.getDouble("lon", -125), bundle.getDouble("lat", 45));
            waypointId = bundle.getLong("id", -1);
            isNewWaypoint = bundle.getBoolean("isnewwaypoint");
            mDisplay = bundle.getInt("display");
            // Elevation is optional: the presence of the key, not its value, marks the elevation
            // as known.
            hasAltitude = bundle.containsKey("ele");
            if (hasAltitude) {
                ele = bundle.getDouble("ele");
            }
            if(bundle.containsKey("wp_new_name")){
                wpNameKeepChanges = bundle.getString("wp_new_name");
            }
            if(bundle.containsKey("wp_new_description")){
                wpDescKeepChanges = bundle.getString("wp_new_description");
            }
        } else {
            // Saved state uses its own keys: the id under curWaypointId, the trip under curdbname,
            // and the two display values stored separately.
            waypointId = savedInstanceState.getLong("curWaypointId", -1);
            dbname = savedInstanceState.getString("curdbname");
            position = new Position(savedInstanceState.getDouble("lon", -125), savedInstanceState.getDouble("lat", 45));
            typedisplay = savedInstanceState.getInt("display");
            mDisplay = savedInstanceState.getInt("mdisplay");
            isNewWaypoint = savedInstanceState.getBoolean("isnewwaypoint");
            hasAltitude = savedInstanceState.containsKey("ele");
            if (hasAltitude) {
                ele = savedInstanceState.getDouble("ele");
            }
            if(savedInstanceState.containsKey("wp_new_name")){
                wpNameKeepChanges = savedInstanceState.getString("wp_new_name");
            }
            if(savedInstanceState.containsKey("wp_new_description")){
                wpDescKeepChanges = savedInstanceState.getString("wp_new_description");
            }
        }
        // The database must be opened before the provider receives it; every later use of bdb
        // depends on this line.
        bdb = BCNMapDatabase.openTrip(dbname);
        setHasOptionsMenu(true);
        waypointSymbolFactory = new WaypointSymbolFactory(getActivity());
        // Other methods cast the list's adapter to WaypointListAdapter, so whatever adapter is set
        // on waypointList must be of that type.
        wqfp = new WaypointQueryFilterProvider(getActivity(),waypointSymbolFactory,waypointList,getActivity().getSupportLoaderManager());
        wqfp.setDatabase(bdb, position);
        tvMessage = v.findViewById(R.id.tv_fragment_waypointmsg);
        return v;
    }

    /**
     * Writes the keys that onCreateView reads back. Elevation is written only when known, so
     * hasAltitude keeps its value across recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("curWaypointId", waypointId);
        outState.putString("curdbname",dbname);
        outState.putDouble("lat",position.lat);
        outState.putDouble("lon",position.lon);
        outState.putInt("display",typedisplay);
        outState.putInt("mdisplay", mDisplay);
        outState.putBoolean("isnewwaypoint", isNewWaypoint);
        if (hasAltitude) {
            outState.putDouble("ele", ele);
        }
        // The host listener is told the current id each time state is saved, not only on clicks.
        if (mListListener != null) {
            mListListener.onItemClickListener(waypointId);
        }
        // Unsaved text from the side-pane details is stored here, so the rebuilt fragment can pass
        // it into the new details; null values are skipped.
        if(details != null){
            String wpnew = details.getWaypointName();
            if(wpnew != null){
                outState.putString("wp_new_name",wpnew);
            }
            String descNew = details.getDescription();
            if(descNew != null){
                outState.putString("wp_new_description",descNew);
            }
        }

    }

    /**
     * Opens waypoint id for editing. Dual-pane mode puts a new WaypointDetailFragment into the
     * side container; single-pane mode starts WaypointDetailFragmentActivity for a result. Both
     * paths update waypointId and notify the listener.
     */
    void showDetails(long id, String bdbname, boolean isNewWaypoint) {
        waypointId = id;
        if (mDualPane) {
            details = (WaypointDetailFragment) getFragmentManager().findFragmentById(R.id.fl_fragment_waypointdetails);
            // Because waypointId was just set to id, the second test holds for any id of -1 or
            // more, so such calls replace the existing detail fragment instead of reusing it; for
            // example, id 0 after a finished delete still builds a new one.
            if (details == null ||                                                           //if we cannot find former fragment
                    waypointId >= -1) {
                details = new WaypointDetailFragment();
                Bundle args = new Bundle();
                args.putLong("waypointId", id);
                args.putString("dbname", bdbname);
                args.putBoolean("isdualpane", true);
                args.putBoolean("isnewwaypoint", isNewWaypoint);
                // Carried-over edits reach the new details under the same keys that saved state
                // uses.
                if(wpNameKeepChanges != null){
                    args.putString("wp_new_name",wpNameKeepChanges);
                }
                if(wpDescKeepChanges != null){
                    args.putString("wp_new_description",wpDescKeepChanges);
                }
                details.setArguments(args);
                // Registering this fragment lets the details call back clearIdListener and
                // refreshView.
                details.setListener(this);
                if (mListListener != null) {
                    mListListener.onItemClickListener(id);
                }
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.fl_fragment_waypointdetails, details);
                // The replacement goes on the back stack, so a back press can pop it.
                ft.addToBackStack(null);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();
            }

        } else {
            count = 0;
            // Single-pane mode opens only ids of 0 or more; for -1 nothing is launched and only
            // count is reset.
            if (id >= 0) {
                Intent i = new Intent();
                i.setClass(getActivity(), WaypointDetailFragmentActivity.class);
                i.putExtra("waypointId", id);
                i.putExtra("dbname", bdbname);
                i.putExtra("isdualpane", false);
                i.putExtra("isnewwaypoint", isNewWaypoint);
                if(wpNameKeepChanges != null){
                    i.putExtra("wp_new_name",wpNameKeepChanges);
                }
                if(wpDescKeepChanges != null){
                    i.putExtra("wp_new_description",wpDescKeepChanges);
                }
                // The detail activity reports back through onActivityResult with REQUEST_CODE.
                startActivityForResult(i, REQUEST_CODE);
                if (mListListener != null) {
                    // After the waypoint is handed to the detail activity, the list keeps no
                    // selection: the listener receives -1 and waypointId is reset.
                    mListListener.onItemClickListener(-1);
                }
                waypointId = -1;
            }
        }
    }

    /**
     * Ignored when called before onCreateView has created the provider.
     */
    public void searchWaypoint(String text) {
        if (wqfp != null) wqfp.searchWaypoint(text);
    }
    /**
     * select all the elements from the list
     */
    public void selectAll() {
        // Does nothing before onCreateView creates the provider. Otherwise the adapter marks every
        // row, and onListSelect starts or updates the action mode.
        if (null != wqfp) {
            ((WaypointListAdapter) waypointList.getAdapter()).isSelectAll(true);
            onListSelect();
        }
    }

    /**
     * Looks up a waypoint's coordinates by id. It returns null when the database is not open or no
     * row matches, so callers must handle null.
     */
    private Position getPosition(long id) {
        Position pos = null;
        if (null != bdb) {
            Cursor cursor = bdb.getWayPoint(id);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                double lon = cursor.getDouble(cursor
                        .getColumnIndex("Longitude"));
                double lat = cursor.getDouble(cursor
                        .getColumnIndex("Latitude"));
                pos = new Position(lon, lat);
            }
            cursor.close();
        }
        return pos;
    }

    /**
     * Returns the waypoint's Name column, or null when no row matches; getColumnIndexOrThrow
     * throws if the cursor lacks that column.
     */
    private String getWaypointName(long id) {
        String wp_name = null;
        if (null != bdb) {
            Cursor cursor = bdb.getWayPoint(id);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                wp_name = cursor.getString(cursor
                        .getColumnIndexOrThrow("Name"));
            }
            cursor.close();
        }
        return wp_name;
    }

    /**
     * Handles the detail activity's outcome. The list is refreshed first in every case; then the
     * result code, mostly a menu item id, decides whether to finish the host. For center and goto,
     * the waypoint in the wpid extra is looked up again, and its coordinates (plus its name for
     * goto) become the host's result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            wqfp.refresh();
            if (resultCode == R.id.itemListCtxSave) {
                // Saving a waypoint created through this screen ends the host activity; saving an
                // existing waypoint keeps the list open.
                if (isNewWaypoint) {
                    getActivity().finish();
                }
            } else if (resultCode == R.id.itemListCtxDelete) {
                // A delete may leave the list empty, so the message visibility is recomputed.
                noWaypointMessage();
            }else if(resultCode == R.id.itemListCtxCenter) {
                long wpid = data.getLongExtra("wpid",-1);
                Position pos = getPosition(wpid);
                Intent i = new Intent();
                i.putExtra("Longitude",pos.lon);
                i.putExtra("Latitude",pos.lat);
                getActivity().setResult(R.id.itemListCtxCenter,i);
                getActivity().finish();
            }else if(resultCode == R.id.itemListCtxGoto) {
                long wpid = data.getLongExtra("wpid",-1);
                Position pos = getPosition(wpid);
                Intent i = new Intent();
                i.putExtra("Longitude",pos.lon);
                i.putExtra("Latitude",pos.lat);
                i.putExtra("Destination",getWaypointName(wpid));
                getActivity().setResult(R.id.itemListCtxGoto,i);
                getActivity().finish();
            }else if(resultCode == BACKTO_HOME_SCREEN){
                getActivity().finish();
            }
        }
    }

    /**
     * Returns the running contextual action mode, or null when none is active.
     */
    public ActionMode getActionMode() {
        return actionModeList;
    }

    /**
     * Shows the empty-list text only when the provider counts zero waypoints; it is called after
     * creation, after a delete result and after the delete task.
     */
    private void noWaypointMessage() {
        if (wqfp.countWaypoint() == 0) {
            tvMessage.setVisibility(View.VISIBLE);
        } else {
            tvMessage.setVisibility(View.GONE);
        }
    }

    public void resetWaypointList() {
        wqfp.refresh();
    }

    // Adds the coordinates of the current location to the WayPoint list
    public void newWaypoint() {

        // A new waypoint is always created at the fragment's reference position; an elevation is
        // stored only when the arguments or saved state supplied one.
        double lat = position.lat;
        double lon = position.lon;

        long id = 0;

        if (hasAltitude) {
            id = bdb.newWayPoint(lon, lat, ele);
        } else {
            id = bdb.newWayPoint(lon, lat);
        }
            //increment the waypoint
        WaypointSequenceHelper.getInstance(this.getContext()).saveWaypointSequence(bdb.getName());
        // An id of -1 opens nothing, while the sequence call above runs whatever the result.
        if (id != -1) {
            showDetails(id, dbname, isNewWaypoint);
        }
    }

    /**
     * Offers the other existing trips in a single-choice dialog and inserts values into the trip
     * the user taps. The first entry is preselected, but nothing is inserted until an item is
     * tapped.
     */
    private void loadTrip(final ContentValues values) {
        final String[] bcnavfiles = BCNMapDatabase
                .findOtherExistingTrip(dbname);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.str_copy_title))
                .setSingleChoiceItems(bcnavfiles, 0,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                BCNMapDatabase database = BCNMapDatabase.openTrip(bcnavfiles[which]);
                                // The returned id decides the toast: 0 is reported as a failure
                                // and any other value as a success.
                                long id = database.insertWayPoint(values);
                                String msg = getString(R.string.str_copying_success);
                                if (id == 0) {
                                    msg = getString(R.string.str_copying_failed);
                                }
                                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG)
                                        .show();
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
        builder.show();
    }

    /**
     * Only dual-pane mode adjusts the menu. With a waypoint id above 0, the list-wide actions are
     * hidden and the per-waypoint actions are shown; otherwise the reverse. Each item is
     * null-checked because the menu may not contain all of them.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if(mDualPane) {
            MenuItem itemSearch = menu.findItem(R.id.listTW_search_menu_item);
            MenuItem itemAdd = menu.findItem(R.id.listTW_addwaypoint_menu_item);
            MenuItem itemSort = menu.findItem(R.id.listTW_sort_menu_item);
            MenuItem itemDeleteAll = menu.findItem(R.id.listTW_deleteall_menu_item);
            MenuItem itemSave = menu.findItem(R.id.itemListCtxSave);
            MenuItem itemCenter = menu.findItem(R.id.itemListCtxCenter);
            MenuItem itemGoto = menu.findItem(R.id.itemListCtxGoto);
            MenuItem itemDelete = menu.findItem(R.id.itemListCtxDelete);
            MenuItem itemCopy = menu.findItem(R.id.itemListCtxCopy);
            MenuItem itemCancel = menu.findItem(R.id.itemListCtxCancel);

            // For example, after WaypointDeleteTask sets waypointId to -1 and then shows id 0,
            // neither value passes this test, so the list actions come back.
            if (waypointId > 0) {
                if (itemSearch != null) itemSearch.setVisible(false);
                if (itemAdd != null) itemAdd.setVisible(false);
                if (itemSort != null) itemSort.setVisible(false);
                if (itemDeleteAll != null) itemDeleteAll.setVisible(false);
                if (itemSave != null) itemSave.setVisible(true);
                if (itemCenter != null) itemCenter.setVisible(true);
                if (itemGoto != null) itemGoto.setVisible(true);
                if (itemDelete != null) itemDelete.setVisible(true);
                if (itemCopy != null) itemCopy.setVisible(true);
                if (itemCancel != null) itemCancel.setVisible(true);
            } else {
                if (itemSearch != null) itemSearch.setVisible(true);
                if (itemAdd != null) itemAdd.setVisible(true);
                if (itemSort != null) itemSort.setVisible(true);
                if (itemDeleteAll != null) itemDeleteAll.setVisible(true);
                if (itemSave != null) itemSave.setVisible(false);
                if (itemCenter != null) itemCenter.setVisible(false);
                if (itemGoto != null) itemGoto.setVisible(false);
                if (itemDelete != null) itemDelete.setVisible(false);
                if (itemCopy != null) itemCopy.setVisible(false);
                if (itemCancel != null) itemCancel.setVisible(false);
            }
        }

    }

    /**
     * Saves through the side-pane details, then clears the host's selection and rebuilds the menu
     * through onPrepareOptionsMenu.
     */
    public void saveWaypoint() {
        if (details != null) {
            details.saveWaypoint();
            mListListener.onItemClickListener(-1);
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Asks the details to save before centerWaypoint or gotoWaypoint finishes the host activity.
     */
    public void saveAndExit(){
        if(details != null){
            details.saveAndExitOnly();
        }
    }

    /**
     * The id is copied before saveAndExit, so the lookup uses the waypoint selected when this
     * method was called. If that id resolves to no position, the host is not finished and no
     * result is set.
     */
    public void centerWaypoint() {
        long tmpId = waypointId;
        saveAndExit();
        Position pos = getPosition(tmpId);
        Intent i = new Intent();
        if(pos != null) {
            i.putExtra("Longitude", pos.lon);
            i.putExtra("Latitude", pos.lat);
            getActivity().setResult(R.id.itemListCtxCenter, i);
            getActivity().finish();
        }
    }

    /**
     * Same flow as centerWaypoint, with the waypoint name added as Destination when it can be
     * read.
     */
    public void gotoWaypoint() {
        long tmpId = waypointId;
        saveAndExit();
        Position pos = getPosition(tmpId);
        Intent i = new Intent();
        if(pos != null) {
            i.putExtra("Longitude", pos.lon);
            i.putExtra("Latitude", pos.lat);
            String destination = getWaypointName(tmpId);
            if(destination != null){
                i.putExtra("Destination",destination);
            }
            getActivity().setResult(R.id.itemListCtxGoto, i);
            getActivity().finish();
        }
    }

    /**
     * Delegates to the details' confirmation dialog; nothing happens while no details fragment
     * exists.
     */
    public void deleteWaypoint(){
        if(details != null){
            details.deleteConfirmationDialog();
        }
    }

    /**
     * Reads one waypoint's columns into a ContentValues for insertWayPoint and skips null text
     * columns. With an id of 0 or below, it copies the current waypointId and also opens the trip
     * picker through loadTrip. With a positive id, as CopyWaypointTask passes, it only returns the
     * values. It returns null when no row matches.
     */
    public ContentValues copyWaypoint(long id) {
        long wpId = id;
        if (wpId <= 0) {
            wpId = waypointId;
        }
        ContentValues values = null;

        Cursor cursor = null;
        cursor = bdb.getWayPoint(wpId);
        // moveToNext on a fresh cursor moves to the first row, so a cursor with no rows leaves
        // values null.
        if (null != cursor && cursor.moveToNext()) {
            String name = cursor.getString(cursor
                    .getColumnIndexOrThrow("Name"));
            String description = cursor.getString(cursor
                    .getColumnIndexOrThrow("Description"));
            String comment = cursor.getString(cursor
                    .getColumnIndexOrThrow("Comment"));
            String linkname = cursor.getString(cursor
                    .getColumnIndexOrThrow("LinkName"));
            String linkurl = cursor.getString(cursor
                    .getColumnIndexOrThrow("LinkUrl"));
            String geocache = cursor.getString(cursor
                    .getColumnIndexOrThrow("HasGeocache"));
            String type = cursor.getString(cursor
                    .getColumnIndexOrThrow("WayPointType"));
            String symbol = cursor.getString(cursor
                    .getColumnIndexOrThrow("SymbolName"));
            String pictureFile = cursor.getString(cursor
                    .getColumnIndexOrThrow("PictureFile"));
            String longDescription = cursor.getString(cursor
                    .getColumnIndexOrThrow("LongDescription"));
            String descriptionFormat = cursor.getString(cursor
                    .getColumnIndexOrThrow("DescriptionFormat"));
            String encodedHint = cursor.getString(cursor
                    .getColumnIndexOrThrow("EncodedHint"));
            double lon = cursor.getDouble(cursor
                    .getColumnIndexOrThrow("Longitude"));
            double lat = cursor.getDouble(cursor
                    .getColumnIndexOrThrow("Latitude"));
            double ele = cursor.getDouble(cursor
                    .getColumnIndexOrThrow("Elevation"));

            values = new ContentValues();
            values.put("Name", name);
            if (description != null)
                values.put("Description", description);
            if (comment != null)
                values.put("Comment", comment);
            // Coordinates and elevation are read as doubles and put in without a null check.
            values.put("Longitude", lon);
            values.put("Latitude", lat);
            values.put("Elevation", ele);
            // SymbolName is the only column given a fallback: a null symbol is replaced by the
            // current default symbol setting.
            if (symbol != null) {
                values.put("SymbolName", symbol);
            } else {
                values.put("SymbolName", BCNSettings.DefaultSymbol.get());
            }
            if (linkname != null)
                values.put("LinkName", linkname);
            if (linkurl != null)
                values.put("LinkUrl", linkurl);
            // HasGeocache is read as text and stored as a boolean: "1" becomes true, "0" becomes
            // false, and a non-numeric value throws NumberFormatException.
            if (geocache != null)
                values.put("HasGeocache",
                        Integer.parseInt(geocache) == 1);
            if (type != null)
                values.put("WayPointType", type);
            if (pictureFile != null)
                values.put("PictureFile", pictureFile);
            if (longDescription != null)
                values.put("LongDescription", longDescription);
            if (descriptionFormat != null)
                values.put("DescriptionFormat", descriptionFormat);
            if (encodedHint != null)
                values.put("EncodedHint", encodedHint);
            // no explicit id given: let the user pick the target trip
            if (id <= 0) {
                loadTrip(values);
            }
        }
        if (null != cursor) {
            cursor.close();
        }
        return values;
    }

    /**
     * Lets the details ask about discarding changes, then clears the host selection and rebuilds
     * the menu.
     */
    public void cancelWaypoint(){
        if(details != null){
            details.cancelDiscardChangesDialog();
            mListListener.onItemClickListener(-1);
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Callback from the details fragment; this fragment takes no action on it.
     */
    @Override
    public void refreshView(boolean closeDetail) {
    }

    /**
     * Clears the selection in three places: waypointId, the details (which are set to show id -1)
     * and the listener.
     */
    public void resetSelectedWaypoint(){
        waypointId = -1;
        if(details != null){
            details.setContent(waypointId);
        }
        if (mListListener != null) {
            mListListener.onItemClickListener(waypointId);
        }
    }

    /**
     * Handles back and up presses. In dual-pane mode with a waypoint open, the press only closes
     * the edit: it asks to discard when the details report changes and clears the fields
     * otherwise, and the screen stays. With nothing open, it finishes the host when called from a
     * pause and navigates up otherwise. Single-pane mode always finishes the host.
     */
    public void backAndUpPress(boolean onPause){
        if(mDualPane) {
            if (mListListener != null) {
                // The listener receives -1 before either branch, even when the screen stays open.
                mListListener.onItemClickListener(-1);
            }
            if(waypointId > 0) {
                if(details != null) {
                    if (details.doHaveChanges()) {
                        details.cancelDiscardChangesDialog();
                    } else {
                        details.clearFields();
                    }
                    getActivity().supportInvalidateOptionsMenu();
                }
            } else {
                if(onPause){
                    getActivity().finish();
                }else {
                    NavUtils.navigateUpFromSameTask(getActivity());
                }
            }
        }else{
            getActivity().finish();
        }
    }

    // Action Mode for Long press or Select All
    private ActionMode.Callback mActionModeCallbackList = new ActionMode.Callback() {

        // called when the action mode is created; startSupportActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The context menu resource supplies all action items; onListSelect later hides or
            // shows them according to the selection.
            getActivity().getMenuInflater().inflate(R.menu.listcontextmenu, menu);
            return true;
        }

        // Here you can vary interface when selected more than one item
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed here; item visibility is
            // managed from onListSelect instead.
            return false;
        }

        // Here you can handle click listener of each item
        @Override
        public boolean onActionItemClicked(final ActionMode mMode, MenuItem item) {
            // Edit opens the waypoint held in waypointId, which onListSelect sets to the single
            // selected id in single-pane mode; the action mode stays open.
            if (item.getItemId() == R.id.itemListCtxEdit) {
                showDetails(waypointId, dbname, isNewWaypoint);
            } else if (item.getItemId() == R.id.itemListCtxDelete) {
                AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
                ad.setIcon(com.garnevik.backcountrynavigator.library.R.drawable.sculpt)
                        .setMessage(R.string.d_deletewaypoint_explanation)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int arg1) {
                                        ArrayList<Long> ids = ((WaypointListAdapter) waypointList.getAdapter()).getSelectedIds();
                                        dialog.dismiss();
                                        // Deletion runs in WaypointDeleteTask with the selected
                                        // ids, and the task finishes the action mode when it is
                                        // done.
                                        new WaypointDeleteTask(ids,mMode).execute();
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int arg1) {
                                        dialog.dismiss();
                                        // Cancelling the delete ends the action mode, and the
                                        // mode's destroy callback clears the selection.
                                        mMode.finish();
                                    }
                                }).create().show();
            } else if (item.getItemId() == R.id.itemListCtxCenter) {
                mMode.finish(); // Action picked, so close the CAB
                // Finishing the mode clears the adapter's selection but not waypointId, so
                // centerWaypoint still sees the chosen waypoint.
                centerWaypoint();
            } else if (item.getItemId() == R.id.itemListCtxGoto) {
                mMode.finish(); // Action picked, so close the CAB
                gotoWaypoint();
            } else if (item.getItemId() == R.id.itemListCtxCopy) {
                // Copy lists the other trips. Picking one opens that trip's database and copies
                // every selected id into it through CopyWaypointTask, leaving the action mode
                // open.
                final String[] bcnavfiles = BCNMapDatabase.findOtherExistingTrip(dbname);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.str_copy_title))
                        .setSingleChoiceItems(bcnavfiles, 0,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        ArrayList<Long> ids = ((WaypointListAdapter) waypointList.getAdapter()).getSelectedIds();
                                        BCNMapDatabase tempDb = BCNMapDatabase.openTrip(bcnavfiles[which]);
                                        new CopyWaypointTask(tempDb,ids).execute();
                                    }

                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
                builder.show();
                return true;
            } else if (item.getItemId() == R.id.itemListCtxDeselectAll) {
                WaypointListAdapter waypointListAdapter = (WaypointListAdapter) waypointList.getAdapter();
                // Deselect all clears the adapter's selection and ends the mode.
                waypointListAdapter.clearSelection();
                mMode.finish();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Nulling the field makes list clicks open details again and re-enables long presses.
            actionModeList = null;
            ((WaypointListAdapter) waypointList.getAdapter()).clearSelection();
        }
    };

    /**
     * Non-null only while the contextual action mode is active; the list click handlers check it
     * to choose between opening details and toggling the selection.
     */
    public ActionMode actionModeList;

    /**
     * Keeps the action mode in step with the adapter's selection: it starts the mode at the first
     * selected row and finishes it when none remain. It then updates item visibility and the
     * title.
     */
    private void onListSelect() {
        int nSelectedCount = 0;
        WaypointListAdapter waypointListAdapter = (WaypointListAdapter) waypointList.getAdapter();
        nSelectedCount = waypointListAdapter.getSelectedCount();
        if (nSelectedCount > 0 && actionModeList == null) {
            actionModeList = ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallbackList);
        } else if (nSelectedCount <= 0 && actionModeList != null) {
            actionModeList.finish();
        }
        if (actionModeList != null) {
            Menu menu = actionModeList.getMenu();
            MenuItem itemEdit = menu.findItem(R.id.itemListCtxEdit);
            MenuItem itemCenter = menu.findItem(R.id.itemListCtxCenter);
            MenuItem itemGoto = menu.findItem(R.id.itemListCtxGoto);
            MenuItem itemDeselectAll = menu.findItem(R.id.itemListCtxDeselectAll);

            // Single-pane mode hides edit, center and goto when more than one row is selected,
            // because those actions use the single waypointId. For example, 2 selected out of 5
            // hides them and also hides deselect-all, which appears only when every row is
            // selected.
            if (!mDualPane) {
                if (waypointListAdapter.getSelectedCount() > 1) {
                    itemEdit.setVisible(false);
                    itemCenter.setVisible(false);
                    itemGoto.setVisible(false);
                } else {
                    itemEdit.setVisible(true);
                    itemCenter.setVisible(true);
                    itemGoto.setVisible(true);
                }

                if (waypointListAdapter.getCount() == waypointListAdapter.getSelectedCount()) {
                    itemDeselectAll.setVisible(true);
                } else {
                    itemDeselectAll.setVisible(false);
                }
            }else{
                // Dual-pane mode never offers edit, center or goto from the action mode; only
                // deselect-all follows the all-selected rule.
                itemEdit.setVisible(false);
                itemCenter.setVisible(false);
                itemGoto.setVisible(false);

                if (waypointListAdapter.getCount() == waypointListAdapter.getSelectedCount()) {
                    itemDeselectAll.setVisible(true);
                } else {
                    itemDeselectAll.setVisible(false);
                }
            }
        }
        if(actionModeList != null) {
            // The title is the count followed by the localized "selected" string, for example 3
            // and that word.
            actionModeList.setTitle(waypointListAdapter.getSelectedCount() + " " + getString(R.string.selected));
        }
        // In single-pane mode waypointId follows the selection: the single selected id, or -1
        // when zero or several items are selected.
        if(!mDualPane) {
            ArrayList<Long> selectedIds = waypointListAdapter.getSelectedIds();
            waypointId = selectedIds.size() == 1 ? selectedIds.get(0) : -1;
        }

    }

    /**
     * After confirmation, deletes every row currently in the adapter, not only the selected rows,
     * through WaypointDeleteTask's adapter mode.
     */
    public void deleteAllWaypoint(){
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
        ad.setIcon(com.garnevik.backcountrynavigator.library.R.drawable.sculpt)
                .setMessage(R.string.d_all_deletewaypoint_explanation)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                                WaypointListAdapter waypointListAdapter = (WaypointListAdapter) waypointList.getAdapter();
                                dialog.dismiss();
                                new WaypointDeleteTask(waypointListAdapter).execute();
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                                dialog.dismiss();
                            }
                        }).create().show();
    }

    /**
     * Copies a list of waypoint ids into another trip's database behind a progress dialog sized to
     * the id count, then shows a success dialog.
     */
    class CopyWaypointTask extends AsyncTask<Void,Void,Void>{
        private ArrayList<Long> mSelectedIds = null;
        private BCNMapDatabase tempBCNdb = null;
        private ProgressDialog progressDialog = null;

        public CopyWaypointTask(BCNMapDatabase database,ArrayList<Long> ids) {
            mSelectedIds = ids;
            tempBCNdb = database;
            // The progress dialog is built and shown in the constructor, so the task must be
            // created while getActivity returns the attached activity.
            initProgress(ids.size());
        }

        private void initProgress(int count){
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(getString(R.string.copying));
            progressDialog.setMessage(getString(R.string.copying_in_progress));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.setMax(count);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each id goes through copyWaypoint, which reads from this fragment's trip. An id with
            // no row yields null and is skipped, but it still publishes a progress step, so the
            // steps match the dialog's max.
            for (long id : mSelectedIds) {
                ContentValues values = copyWaypoint(id);
                if(values != null) {
                    tempBCNdb.insertWayPoint(values);
                }
                publishProgress();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.copying))
                    .setMessage(getString(R.string.str_copying_success))
                    .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            progressDialog.incrementProgressBy(1);
        }

    }

    /**
     * Deletes waypoints from this fragment's trip in one of two modes: a list of selected ids, or
     * every row of an adapter. The progress max is the id count or the adapter's row count, with
     * one progress step per entry.
     */
    class WaypointDeleteTask extends AsyncTask<Void,Void,Void>{
        private ArrayList<Long> mSelectedIds = null;
        private WaypointListAdapter adapter = null;
        private ActionMode mMode;
        private ProgressDialog progressDialog;

        public WaypointDeleteTask(WaypointListAdapter a) {
            adapter = a;
            mSelectedIds = null;
            initProgress(a.getCount());
        }

        public WaypointDeleteTask(ArrayList<Long> ids,ActionMode mode){
            mSelectedIds = ids;
            mMode = mode;
            adapter = null;
            initProgress(ids.size());
        }

        private void initProgress(int count){
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(getString(R.string.deleting));
            progressDialog.setMessage(getString(R.string.deleting_in_progress));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.setMax(count);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(mSelectedIds != null){
                for(Long id : mSelectedIds){
                    bdb.deleteWayPoint(id.longValue());
                    publishProgress();
                }
            }
            if(adapter != null){
                // The row count is read once, before the loop starts.
                int count = adapter.getCount();
                for (int i = 0; i < count; ++i) {
                    long id = adapter.getItemId(i);
                    // In adapter mode, ids of 0 or less are skipped but still counted; for
                    // example, 5 rows including one with id 0 give 4 deletes and 5 progress steps.
                    if(id > 0) {
                        bdb.deleteWayPoint(id);
                    }
                    publishProgress();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Afterwards the selection and waypointId are reset and the list is queried again. In
            // dual-pane mode the side pane is then rebuilt with id 0, which showDetails replaces
            // because 0 is at least -1.
            progressDialog.dismiss();
            ((WaypointListAdapter)waypointList.getAdapter()).clearSelection();
            waypointId = -1;
            wqfp.refresh();
            noWaypointMessage();
            if (mDualPane) {
                showDetails(0, bdb.getName(), false);
            }
            // Only the selected-ids mode carries an action mode to finish; delete-all leaves mMode
            // null.
            if(mMode != null) mMode.finish();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            progressDialog.incrementProgressBy(1);
        }

    }

    /**
     * Callback from the details fragment that overwrites waypointId with the id it passes.
     */
    @Override
    public void clearIdListener(long id) {
        waypointId = id;
    }

    /**
     * Reads the name currently entered in the side-pane details, or returns null when there is no
     * details fragment.
     */
    public String getWPNameKeepChanges(){
        String name = null;
        if(details != null){
            name = details.getWaypointName();
        }
        return name;
    }

    /**
     * Reads the description currently entered in the side-pane details, or returns null when there
     * is no details fragment.
     */
    public String getWPDescKeepChanges(){
        String desc = null;
        if(details != null){
            desc = details.getDescription();
        }
        return desc;
    }
}

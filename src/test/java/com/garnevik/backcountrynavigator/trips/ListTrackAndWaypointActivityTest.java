/*
 * Tests the trip list screen, which shows a trip's waypoints and tracks side by side, filters them
 * by a search text and deletes the selected waypoints. The tests open it on the fixture trip and
 * wait for both lists to fill. Then they search, long-press a row to start the action mode,
 * confirm the delete, and read the database to see what is left.
 */
package com.garnevik.backcountrynavigator.trips;

import static com.garnevik.backcountrynavigator.trips.TripFixture.settle;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.widget.ListView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;

import com.garnevik.backcountrynavigator.ListTrackAndWaypointActivity;
import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.fragments.WaypointListFragment;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListTrackAndWaypointActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The fixture trip, kept so the tests can read the stored rows after the screen has changed
     * them.
     */
    private BCNMapDatabase trip;

    @Before
    public void setUp() {
        // Points the trip files at the temporary folder, so each test starts with its own new trip
        // database.
        BCNSettings.FileBase.set(tmp.getRoot() + "/bcnav");
        // Makes the lists sort by distance from the position passed in the intent.
        BCNSettings.twsort.set("pos");
        trip = TripFixture.lakeLoop();
    }

    /**
     * Reads one column from every row of the list's adapter, whose items are cursors already moved
     * to that row. Waypoint and track rows use different case in their name column.
     */
    static List<String> names(ListView list, String column) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor c = (Cursor) list.getAdapter().getItem(i);
            names.add(c.getString(c.getColumnIndexOrThrow(column)));
        }
        return names;
    }

    /**
     * Starts the screen on a trip and waits until both lists exist and hold at least one row,
     * because their cursors are loaded in the background.
     */
    static ListTrackAndWaypointActivity open(String dbname) throws InterruptedException {
        // The lat and lon extras are the reference point for the "pos" sort order.
        Intent intent = new Intent().putExtra("dbname", dbname).putExtra("lat", 45.5).putExtra("lon", -121.7);
        ListTrackAndWaypointActivity a = Robolectric.buildActivity(ListTrackAndWaypointActivity.class, intent).setup().get();
        // settle gives up after about 5 s without failing, so the assertions that follow catch a
        // list that never filled.
        settle(() -> a.findViewById(R.id.lv_fragment_waypointlist) != null && a.findViewById(R.id.lv_fragment_tracklist) != null
                && ((ListView) a.findViewById(R.id.lv_fragment_waypointlist)).getAdapter().getCount() > 0
                && ((ListView) a.findViewById(R.id.lv_fragment_tracklist)).getAdapter().getCount() > 0);
        return a;
    }

    @Test
    public void listsSearchesAndDeletes() throws Exception {
        ListTrackAndWaypointActivity a = open("Lake loop");
        ListView waypoints = a.findViewById(R.id.lv_fragment_waypointlist);
        ListView tracks = a.findViewById(R.id.lv_fragment_tracklist);
        // nearest to 45.5,-121.7 first
        assertEquals(List.of("Lake view", "South summit", "North camp"), names(waypoints, "Name"));
        // Shore path starts at the reference point itself, and Ridge climb starts 0.1 degrees away
        // in both latitude and longitude.
        assertEquals(List.of("Shore path", "Ridge climb"), names(tracks, "name"));

        // The match ignores case: "SUMMIT" matches only the name "South summit", even though every
        // fixture waypoint uses the "summit" symbol.
        a.onQueryTextChange("SUMMIT");
        settle(() -> waypoints.getAdapter().getCount() == 1);
        assertEquals(List.of("South summit"), names(waypoints, "Name"));

        // long press starts the action mode; its Delete removes the selected waypoint
        waypoints.getOnItemLongClickListener().onItemLongClick(waypoints, null, 0, waypoints.getAdapter().getItemId(0));
        // The action mode belongs to the waypoint fragment, so it is found among the activity's
        // fragments.
        WaypointListFragment fragment = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof WaypointListFragment) fragment = (WaypointListFragment) f;
        ActionMode mode = fragment.getActionMode();
        // The title counts the selected rows: here one row, the filtered South summit.
        assertEquals("1 " + a.getString(R.string.selected), mode.getTitle().toString());
        Menu menu = mode.getMenu();
        ((MenuBuilder) menu).performItemAction(menu.findItem(R.id.itemListCtxDelete), 0);
        // Delete only asks for confirmation; the row is removed once the positive button of the
        // latest dialog is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits on the database rather than the list, because the delete runs asynchronously.
        settle(() -> trip.findAllWayPoints().getCount() == 2);

        Cursor left = trip.findAllWayPoints();
        List<String> kept = new ArrayList<>();
        while (left.moveToNext()) kept.add(left.getString(left.getColumnIndexOrThrow("Name")));
        left.close();
        // The two waypoints that remain keep the order in which the fixture inserted them.
        assertEquals(List.of("North camp", "Lake view"), kept);
        // The action mode is ended and cleared once the delete has gone through.
        assertNull(fragment.getActionMode());
    }
}

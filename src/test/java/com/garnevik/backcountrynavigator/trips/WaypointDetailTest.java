/*
 * Drives the waypoint detail screen end to end. It opens waypoint 1 of the fixture trip and edits
 * its name and elevation, then switches the coordinate display to UTM through the format dialog
 * and types a UTM coordinate. It picks a symbol from the chooser grid and saves through the menu.
 * It then reads the row back from the trip database and checks that the trip's waypoint list shows
 * the new name. Settings are static values, so setUp sets the file base before the fixture trip is
 * built, and tearDown undoes the coordinate-format change the test makes through the dialog.
 */
package com.garnevik.backcountrynavigator.trips;

import static com.garnevik.backcountrynavigator.trips.TripFixture.settle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.fragments.WaypointDetailFragmentActivity;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.waypoint.WaypointSymbolAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WaypointDetailTest {
    /**
     * Gives each run a fresh folder for the trip database files; JUnit removes it after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BCNMapDatabase trip;

    @Before
    public void setUp() {
        // Set before TripFixture.lakeLoop() so the fixture trip's files are created under the
        // temporary folder.
        BCNSettings.FileBase.set(tmp.getRoot() + "/bcnav");
        trip = TripFixture.lakeLoop();
    }

    @After
    public void tearDown() {
        // The test switches the format to UTM through the dialog, and the setting outlives the
        // activity, so it goes back to WGS84 for later tests.
        BCNSettings.CoordinateFormat.set(BCNSettings.WGS84);
    }

    @Test
    public void editNameUtmCoordinatesAndSymbolThenSave() throws Exception {
        // Opens waypoint 1 of the "Lake loop" trip as an existing waypoint in the single-pane
        // layout.
        Intent intent = new Intent().putExtra("waypointId", 1L).putExtra("dbname", "Lake loop")
                .putExtra("isdualpane", false).putExtra("isnewwaypoint", false);
        // Set before the activity is built, so the elevation field is filled in metres and the
        // edited value is saved as metres.
        BCNSettings.MetricDisplay.set(true);
        WaypointDetailFragmentActivity a = Robolectric.buildActivity(WaypointDetailFragmentActivity.class, intent).setup().get();
        EditText name = a.findViewById(R.id.waypoint_name_edit);
        EditText coord = a.findViewById(R.id.waypoint_coord_edit);
        assertEquals("North camp", name.getText().toString());
        name.setText("Lakeside camp");
        // the elevation shows with a thousands separator, and an edit in that form is saved
        EditText elevation = a.findViewById(R.id.waypoint_elevation_edit);
        assertEquals("1,200", elevation.getText().toString());
        elevation.setText("1,250");

        // coordinate format UTM, then type a UTM coordinate
        a.findViewById(R.id.btn_coordinate_format).performClick();
        // Picks the UTM entry of the format dialog by its index; the shown coordinate is
        // reformatted at once, and this waypoint falls in zone 10, band T.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(BCNSettings.UTMCOORDINATES);
        assertTrue(coord.getText().toString(), coord.getText().toString().startsWith("10 T "));
        // Saving must turn 10 T 600000 5040000 back into about 45.50636, -121.71988, which the
        // asserts below check.
        coord.setText("10 T 600000 5040000");

        // symbol from the chooser grid
        a.findViewById(R.id.waypoint_symbol_button).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        GridView grid = (GridView) shadowOf(chooser).getView();
        WaypointSymbolAdapter symbols = (WaypointSymbolAdapter) grid.getAdapter();
        // Scans the adapter for the position whose key is "campground" and then clicks that grid
        // item; choosing a symbol closes the dialog.
        int summit = -1;
        for (int i = 0; i < symbols.getCount(); i++)
            if (symbols.getItemKeyString(i).equals("campground")) summit = i;
        grid.performItemClick(null, summit, summit);
        assertFalse(chooser.isShowing());

        shadowOf(a).clickMenuItem(R.id.itemListCtxSave);
        // A save finishes the activity with the save menu item's id as its result code.
        assertEquals(R.id.itemListCtxSave, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());

        // Reads the stored row straight from the fixture's database object, checking name,
        // position, symbol and elevation.
        Cursor w = trip.getWayPoint(1);
        w.moveToFirst();
        assertEquals("Lakeside camp", w.getString(w.getColumnIndexOrThrow("Name")));
        assertEquals(45.50636, w.getDouble(w.getColumnIndexOrThrow("Latitude")), 1e-4);
        assertEquals(-121.71988, w.getDouble(w.getColumnIndexOrThrow("Longitude")), 1e-4);
        assertEquals("campground", w.getString(w.getColumnIndexOrThrow("SymbolName")));
        // The edit typed as "1,250" with its thousands separator is stored as the number 1250.
        assertEquals(1250.0, w.getDouble(w.getColumnIndexOrThrow("Elevation")), 1e-9);
        w.close();

        // the list shows the new name
        ListView list = ListTrackAndWaypointActivityTest.open("Lake loop").findViewById(R.id.lv_fragment_waypointlist);
        assertTrue(ListTrackAndWaypointActivityTest.names(list, "Name").contains("Lakeside camp"));
    }
}

/*
 * Drives simulated GPS fixes through the navigation statistics code and checks what it reports.
 * The first test wires a NavigatorPlus to a trip database and a NavStatAdapter. It feeds five
 * fixes through the shadow LocationManager, then reads heading, speed and elevation from the
 * adapter's rows, the totals from the navigator, and the newest logged NavStats row. The second
 * test sends the same fixes with a recording service and the main activity running, opens the
 * statistics grid, then resets the totals through the reset dialog. cells and row turn adapter
 * views into the strings a user would see.
 */
package com.garnevik.backcountrynavigator.nav;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garnevik.backcountrynavigator.BackCountryActivity;
import com.garnevik.backcountrynavigator.R;
import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.tracks.TrackRecordingService;
import com.raldalin.app.services.WatchCompanionTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TripDataTest {

    @Test
    public void showsSpeedHeadingElevationAndDistanceOfTheFixes() {
        Application app = RuntimeEnvironment.getApplication();
        // Trip databases are created under FileBase, so it points at the Robolectric application's
        // files folder before the trip is opened.
        BCNSettings.FileBase.set(app.getFilesDir().getPath());
        // The expected strings below are in km/h and metres, which rests on metric display being
        // on.
        BCNSettings.MetricDisplay.set(true);
        BCNMapDatabase trip = BCNMapDatabase.openTrip("Lake loop");
        NavigatorPlus navigator = new NavigatorPlus(app, trip);
        NavStatAdapter stats = new NavStatAdapter(app, navigator);
        // The navigator is started before any fix is simulated, so all five fixes reach it.
        navigator.start();
        LocationManager lm = app.getSystemService(LocationManager.class);
        // north-east at 5 m/s, climbing 5 m per fix
        for (int i = 0; i < 5; i++) {
            // Each step moves 0.0003 degrees in both latitude and longitude and 5 m up, so the
            // last fix (i = 4) sits at 1000 + 4 × 5 = 1020 m.
            Location l = TrackRecordingTest.fix(i, 45.5 + i * 0.0003, -121.7 + i * 0.0003, 1000 + i * 5);
            l.setSpeed(5);
            l.setBearing(35);
            shadowOf(lm).simulateLocation(l);
            // Idling the main looper delivers each fix before the next one is sent, keeping them
            // in order.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Row 2 is the heading, row 3 the speed (5 m/s × 3.6 = 18 km/h) and row 4 the elevation,
        // shown with a grouping comma.
        assertEquals("35°", row(stats, 2));
        assertEquals("18km/h", row(stats, 3));
        assertEquals("1,020m", row(stats, 4));

        // WGS84 ellipsoid (Vincenty): 163.05 m
        assertEquals(163.05, navigator.getTotalDistance(), 0.1);
        // Four climbs of 5 m between the five fixes give 20 m of gain.
        assertEquals(20, navigator.getEleGain(), 0.01);
        // Ordering by _id descending and taking the first row reads the newest log entry, which
        // holds the totals after the last fix; the logged speed is the raw 5 m/s, not the
        // displayed km/h.
        Cursor logged = trip.getDb().rawQuery("SELECT TotalDistance,Speed,Ele FROM NavStats ORDER BY _id DESC", null);
        assertTrue(logged.moveToFirst());
        assertEquals(163.05, logged.getDouble(0), 0.1);
        assertEquals(5, logged.getDouble(1), 0.01);
        assertEquals(1020, logged.getDouble(2), 0.01);
    }

    @Test
    public void theMapsStatisticsScreenShowsTheRecordingTotals() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BCNSettings.FileBase.set(app.getFilesDir().getPath());
        // The service and activity reach the server through serverBase, here a local stub server
        // on the port it started on.
        BCNSettings.serverBase.set("http://127.0.0.1:" + StubServer.start());
        BCNSettings.MetricDisplay.set(true);
        BCNMapDatabase.newTrip("Lake loop");
        TrackRecordingService recording = Robolectric.buildService(TrackRecordingService.class).create().get();
        // A recording of the Lake loop trip is running before the map activity is built and before
        // the fixes arrive.
        recording.startTrack("Lake loop", "Walk");
        BackCountryActivity map = Robolectric.buildActivity(BackCountryActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        WatchCompanionTest.gpsOn(map);
        LocationManager lm = app.getSystemService(LocationManager.class);
        for (int i = 0; i < 5; i++) {
            Location l = TrackRecordingTest.fix(i, 45.5 + i * 0.0003, -121.7 + i * 0.0003, 1000 + i * 5);
            l.setSpeed(5);
            l.setBearing(35);
            shadowOf(lm).simulateLocation(l);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the statistics screen, from the navigation list
        shadowOf((ListView) map.findViewById(R.id.left_nav_list)).performItemClick(2);
        GridView grid = map.findViewById(R.id.grid_new_stat);
        assertTrue(grid.isShown());
        Map<String, String> shown = cells(grid);
        // The grid formats units differently from NavStatAdapter's rows: '18 kph' and '1,020 m'
        // with a space, against '18km/h' and '1,020m'.
        assertEquals("18 kph", shown.get("Speed"));
        assertEquals("35°", shown.get("Heading"));
        assertEquals("1,020 m", shown.get("Altitude"));
        // WGS84 ellipsoid (Vincenty): 163.05 m
        assertEquals("163.05 m", shown.get("Total Distance"));
        assertEquals("20 m", shown.get("Altitude Gain"));
        assertEquals("00:00:40", shown.get("Moving Time"));

        // the reset row offers the reset; the statistics start again from there
        map.findViewById(R.id.map_stat_screen).findViewById(R.id.l_stat_reset).performClick();
        // The reset row opens an AlertDialog whose list holds MenuItems; item 0 is identified as
        // the reset entry by its title.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Reset trip statistics", ((MenuItem) menu.getAdapter().getItem(0)).getTitle().toString());
        shadowOf(menu).performItemClick(0);
        // Right after the reset the total distance cell is empty rather than 0.
        assertEquals("", cells(grid).get("Total Distance"));
        // Fix 5 continues the same line (45.5 + 5 × 0.0003, -121.7 + 5 × 0.0003, 1000 + 5 × 5); '0
        // m' afterwards shows the distance restarted from this fix instead of adding the leg from
        // fix 4.
        Location l = TrackRecordingTest.fix(5, 45.5015, -121.6985, 1025);
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0 m", cells(grid).get("Total Distance"));
    }

    /**
     * Builds a title-to-value map of every grid cell by asking the adapter for each view with no
     * recycled view; a repeated title keeps only the last value.
     */
    public static Map<String, String> cells(GridView grid) {
        Map<String, String> shown = new HashMap<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            shown.put(((TextView) cell.findViewById(R.id.tv_grid_item_stat_title)).getText().toString(),
                    ((TextView) cell.findViewById(R.id.tv_grid_item_stat_value)).getText().toString());
        }
        return shown;
    }

    static String row(NavStatAdapter stats, int position) {
        // Inflates the row at the given position into a throwaway FrameLayout parent and returns
        // the text of its stat_content view.
        TextView content = stats.getView(position, null, new FrameLayout(stats.context)).findViewById(R.id.stat_content);
        return content.getText().toString();
    }
}

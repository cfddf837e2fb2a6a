/*
 * Checks that a coordinate format picked in settings reaches the map's statistics list. The map
 * opens settings from its navigation list, a dialog item is chosen, and the settings result is
 * handed back to the map by hand. The statistics view, GPS switched on through the toolbar and a
 * simulated fix then produce the rows read back. setUp points storage at a temporary folder and
 * the server base at a local stub server, and resets the renderer.
 */
package com.garnevik.backcountrynavigator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.map.view.MapRenderer;
import com.garnevik.backcountrynavigator.settings.BCNSettings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** The settings screen, opened from the map's navigation list; the map applies it when it closes. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        BCNSettings.FileBase.set(tmp.getRoot().getPath());
        BCNSettings.serverBase.set("http://127.0.0.1:" + StubServer.start());
        // getInstance returns a renderer not tied to one activity, so its URN and database are set
        // here before any map is built.
        MapRenderer renderer = MapRenderer.getInstance(null, RuntimeEnvironment.getApplication());
        renderer.setUrn("none:", false);
        renderer.setBdb(null);
    }

    /** Taps the settings screen's row of a key; every row is shown on the way. */
    public static void tapRow(SettingsActivity settings, String key) {
        ListView rows = settings.getListView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            rows.getAdapter().getView(i, null, rows);
            if (key.equals(((Preference) rows.getAdapter().getItem(i)).getKey()))
                shadowOf(rows).performItemClick(i);
        }
        // Runs work the click posted to the main thread, so a dialog the row opens can be fetched
        // right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the stat_content text of one statistics row by building that row's view.
     */
    static String stat(ListView stats, int row) {
        return ((TextView) stats.getAdapter().getView(row, null, stats).findViewById(R.id.stat_content)).getText().toString();
    }

    @Test
    public void theCoordinateFormatChosenInSettingsShowsOnTheStatistics() {
        BackCountryActivity map = Robolectric.buildActivity(BackCountryActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        while (shadowOf(map).getNextStartedActivity() != null) ;   // the demo's nag screen
        ListView nav = map.findViewById(R.id.left_nav_list);
        // Row 11 starts the settings screen; its intent is kept so the result can be delivered
        // against it.
        shadowOf(nav).performItemClick(11);
        Intent request = shadowOf(map).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request).setup().get();
        tapRow(settings, "coord_preference");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);   // UTM
        shadowOf(Looper.getMainLooper()).idle();
        settings.finish();
        // Robolectric does not pass results between activities, so the settings result goes to the
        // map through receiveResult with the original request.
        shadowOf(map).receiveResult(request, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());

        // the statistics screen, the GPS on (the toolbar's recenter) and a fix
        shadowOf(nav).performItemClick(2);
        // A tap on the map view starts the toolbar activity, whose recenter button is used below.
        map.findViewById(R.id.map_view).performClick();
        Intent toolbar = shadowOf(map).getNextStartedActivity();
        ToolBarActivity bar = Robolectric.buildActivity(ToolBarActivity.class, toolbar).setup().get();
        bar.findViewById(R.id.tbn_recenter).performClick();
        // Only the toolbar's result code is passed back; no result intent is needed.
        shadowOf(map).receiveResult(toolbar, shadowOf(bar).getResultCode(), null);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.5);
        here.setLongitude(-121.7);
        shadowOf(map.getSystemService(LocationManager.class)).simulateLocation(here);
        // Idling lets the map handle the simulated fix and fill the statistics list before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView stats = map.findViewById(R.id.map_navstat_list);
        // UTM zone 10T, easting and northing (not -121.7 and 45.5)
        assertEquals("10T601565", stat(stats, 0));
        // Row 0 joins zone and easting with no separator; the northing has its own row.
        assertEquals("5039318", stat(stats, 1));
    }
}

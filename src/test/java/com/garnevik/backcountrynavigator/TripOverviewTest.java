/*
 * Builds a trip named Ridge with two waypoints, opens the map on it with OPEN_DATABASE and walks
 * the screens that act on the map's trip. Each overview panel is tapped on an overview built from
 * the map's row 4 intent; its result is handed back to the map, and the map's next started intent
 * is checked for target class and extras. The layers screen (row 9) and control panel (row 8) are
 * built the same way from the map's own intents and answered back.
 */
package com.garnevik.backcountrynavigator;

import static com.garnevik.backcountrynavigator.MapTaps.answer;
import static com.garnevik.backcountrynavigator.MapTaps.row;
import static com.garnevik.backcountrynavigator.MapTaps.tripPanel;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Switch;
import android.widget.TextView;

import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.dialog.MapControlPanelDialog;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.map.view.MapRenderer;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.specimen.gpsies.GPSiesSearchActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The trip overview, from the map's navigation list (row 4) or the layers screen: each panel opens
 * its screen on the map's trip. The control panel and the layers screen are told the map's trip
 * and whether it is offline.
 */
@RunWith(RobolectricTestRunner.class)
public class TripOverviewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theOverviewsPanelsOpenTheirScreensOnTheMapsTrip() throws Exception {
        BCNSettings.FileBase.set(tmp.getRoot().getPath());
        BCNSettings.serverBase.set("http://127.0.0.1:" + StubServer.start());
        // The renderer comes from getInstance rather than from the map, so its database is cleared
        // before the map starts.
        MapRenderer.getInstance(null, RuntimeEnvironment.getApplication()).setBdb(null);
        BCNMapDatabase trip = BCNMapDatabase.newTrip("Ridge");
        // Longitude comes first, matching the Longitude extra of -121.7 given to the map below.
        trip.newWayPoint(-121.7, 45.5);
        trip.newWayPoint(-121.6, 45.4);
        // DbFile names the trip's file; the two coordinates set where the map opens, and the trail
        // search later reports this same point.
        BackCountryActivity map = Robolectric.buildActivity(BackCountryActivity.class, new Intent(BackCountryActivity.OPEN_DATABASE)
                .putExtra("com.garnevik.backcountrynavigator.DbFile", trip.getFileName())
                .putExtra("com.garnevik.backcountrynavigator.Longitude", -121.7)
                .putExtra("com.garnevik.backcountrynavigator.Latitude", 45.5)).setup().get();

        // row first drains intents the map started while setting up, so the one returned is the
        // overview's.
        Intent overview = row(map, 4);
        assertEquals("Ridge", overview.getStringExtra("existingtrip"));
        // A default of -1 makes a missing extra fail rather than read as zero waypoints or tracks.
        assertEquals(2, overview.getIntExtra("waypointcount", -1));
        assertEquals(0, overview.getIntExtra("trackscount", -1));

        // Each tripPanel call builds a new overview from a new row 4 intent, so taps share no
        // overview state.
        Intent lists = tripPanel(map, R.id.ln_panel_show_current_trip);
        assertEquals(ListTrackAndWaypointActivity.class.getName(), lists.getComponent().getClassName());
        assertEquals("Ridge", lists.getStringExtra("dbname"));
        // Switching trip, tapping the trip name and creating a trip all lead to the trip database
        // list.
        for (int switchTrip : new int[]{R.id.ln_panel_switch_trip, R.id.tv_tripdb_change_trip, R.id.ln_panel_create_trip})
            assertEquals(TripDatabaseListActivity.class.getName(), tripPanel(map, switchTrip).getComponent().getClassName());
        Intent share = tripPanel(map, R.id.ln_panel_share_trip);
        assertEquals(ExportFileActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("Ridge", share.getStringExtra("dbname"));
        assertEquals(BackUpActivity.class.getName(), tripPanel(map, R.id.ln_panel_backup_restore).getComponent().getClassName());
        // The trail search gets the point the map was opened on: latitude 45.5, longitude -121.7.
        Intent trails = tripPanel(map, R.id.ln_panel_find_trail);
        assertEquals(GPSiesSearchActivity.class.getName(), trails.getComponent().getClassName());
        assertEquals(45.5, trails.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(-121.7, trails.getDoubleExtra("lon", 0), 1e-9);
        assertEquals(AndroidExplorer.class.getName(), tripPanel(map, R.id.ln_panel_import_trip).getComponent().getClassName());

        // the layers screen's "Into the current trip" row opens the overview
        MapLayersActivity layers = Robolectric.buildActivity(MapLayersActivity.class, row(map, 9)).setup().get();
        // The row text is the into-current string, one space, then the trip name.
        assertEquals(layers.getString(R.string.import_into_current) + " Ridge",
                ((TextView) layers.findViewById(R.id.tv_ml_current_trip_name)).getText().toString());
        // The layers screen sets a result; the map starts the overview only once answer delivers
        // it.
        layers.findViewById(R.id.rel_ml_trip).performClick();
        answer(map, layers);
        assertEquals(TripDataActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());

        // the control panel's current trip opens the trip's lists; offline, its preview switch is off
        map.mMapView.getRenderer().setOffline(true);
        // With the renderer offline, the panel built from row 8 must show its preview switch
        // unchecked.
        MapControlPanelDialog panel = Robolectric.buildActivity(MapControlPanelDialog.class, row(map, 8)).setup().get();
        assertEquals("Ridge", ((TextView) panel.findViewById(R.id.tv_mp_current_trip)).getText().toString());
        assertFalse(((Switch) panel.findViewById(R.id.switch_control_preview)).isChecked());
        panel.findViewById(R.id.ln_panel_show_current_trip).performClick();
        answer(map, panel);
        assertEquals(ListTrackAndWaypointActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Gives each test a temporary file base, a local stub server as the server base, a copied
 * mapsforge file, and map preferences holding three recent online sources and two map files. The
 * label and choice groups are pipe-separated lists that match by index. For example, label 2,
 * Pacific Northwest Topo, goes with server:topo_pnw. Each step builds a screen from the intent
 * MapTaps gives for a map row, acts on it, and returns its result with MapTaps.answer. It then
 * checks the renderer's source and the cmapstorage preference.
 */
package com.garnevik.backcountrynavigator;

import static com.garnevik.backcountrynavigator.Looping.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Switch;

import com.garnevik.backcountrynavigator.data.MapPackageTrackerDatabase;
import com.garnevik.backcountrynavigator.dialog.MapControlPanelDialog;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.map.MapsForgeAtlasServer;
import com.garnevik.backcountrynavigator.map.view.MapRenderer;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.firebase.RealTimDatabaseByChild;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import stubserver.StubServer;

/**
 * The map layer screen and the map control panel as the map opens them (rows 9 and 8 of its
 * navigation list): they list the sources the map showed lately (LayerLabelGroup), the map files
 * (PrebuiltMapLayerLabelGroup) and a map package's sources, and the map takes the one chosen
 * (MapIndex), the preview switch, or opens the screen to open next.
 */
@RunWith(RobolectricTestRunner.class)
public class MapLayersActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    SharedPreferences prefs;
    Context ctx;
    /**
     * Copy of the test's mapsforge file; its path is the second map file's choice.
     */
    File lake;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        BCNSettings.FileBase.set(tmp.getRoot().getPath());
        // StubServer.start returns the port a local stub listens on, and the server base points
        // there.
        BCNSettings.serverBase.set("http://127.0.0.1:" + StubServer.start());
        MapRenderer.getInstance(null, ctx).setBdb(null);   // no trip shown, whatever an earlier test showed
        // Also clears any source left by an earlier test in the shared renderer.
        MapRenderer.getInstance(null, ctx).setUrn("none:", false);
        lake = new File(tmp.getRoot(), "lake.map");
        try (InputStream in = getClass().getResourceAsStream("/com/garnevik/backcountrynavigator/map/lake.map")) {
            Files.copy(in, lake.toPath());
        }
        // The map's preference file, opened under the name the app reads.
        prefs = ctx.getSharedPreferences("com.critermap.backcountrynavigator.MapPreferences", Context.MODE_PRIVATE);
        prefs.edit().putString("LayerLabelGroup", "OSM Standard|Custom OSM Mapnik|Pacific Northwest Topo")
                .putString("LayerChoiceGroup", "server:osm_standard|custom:Custom OSM Mapnik|server:topo_pnw")
                .putString("PrebuiltMapLayerLabelGroup", "Hood|lake")
                .putString("PrebuiltMapLayerChoiceGroup", "mobileatlas:" + tmp.getRoot() + "/Hood|mapsforge:" + lake.getPath())
                .commit();
    }

    /**
     * Label of the spinner's adapter item at index i; fails if i is past the end.
     */
    static String item(Spinner s, int i) {
        return s.getAdapter().getItem(i).toString();
    }

    /** The layers screen from the map's row 9, a choice on it, its answer to the map */
    static MapLayersActivity layers(BackCountryActivity map, java.util.function.Consumer<MapLayersActivity> choose) {
        // Builds the layers screen from row 9's intent and runs the choice. It then idles the
        // looper so the selection listener runs. The screen must have finished before its result
        // is passed to the map.
        MapLayersActivity layers = Robolectric.buildActivity(MapLayersActivity.class, MapTaps.row(map, 9)).setup().get();
        choose.accept(layers);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(layers.isFinishing());
        MapTaps.answer(map, layers);
        return layers;
    }

    @Test
    public void theMapTakesARecentSourceAMapFileOrAPackagesSourceFromTheLayersScreen() throws Exception {
        // Opens the map at 45.5 N, 121.7 W through the location extras.
        BackCountryActivity map = Robolectric.buildActivity(BackCountryActivity.class, new Intent(BackCountryActivity.OPEN_LOCATION)
                .putExtra("com.garnevik.backcountrynavigator.Longitude", -121.7)
                .putExtra("com.garnevik.backcountrynavigator.Latitude", 45.5)).setup().get();
        // Waits until the realtime database client reports that all its data is ready, before any
        // layer screen reads it.
        waitFor(() -> RealTimDatabaseByChild.getInstance().isAllReady());
        MapRenderer renderer = map.mMapView.getRenderer();
        layers(map, l -> {
            // no trip shown: the default trip, where the map's rows put things
            assertEquals("Into the current trip default", ((TextView) l.findViewById(R.id.tv_ml_current_trip_name)).getText().toString());
            Spinner sources = l.findViewById(R.id.sp_ml_online_recent_map_source);
            // Recent sources keep the preference order, and a More... entry follows them. Index 2
            // is therefore the third label.
            assertEquals("Pacific Northwest Topo", item(sources, 2));
            assertEquals("More...", item(sources, 3));
            sources.setSelection(2);
        });
        // Picking index 2 sets the renderer to that label's choice, and moves the choice to the
        // front of the recent choices.
        assertEquals("server:topo_pnw", renderer.getMServer().getUrn());
        assertTrue(prefs.getString("LayerChoiceGroup", "").startsWith("server:topo_pnw|"));

        // a map file: the map shows it, at the position it had
        layers(map, l -> {
            // The map-file button switches to the map files spinner. Index 1 is lake, whose choice
            // is a mapsforge path, so a MapsForgeAtlasServer is shown and prebuilt_map is stored.
            l.findViewById(R.id.rel_ml_prebuild_map_button).performClick();
            ((Spinner) l.findViewById(R.id.sp_ml_map_file)).setSelection(1);
        });
        assertTrue(renderer.getMServer() instanceof MapsForgeAtlasServer);
        assertEquals("prebuilt_map", prefs.getString("cmapstorage", null));

        // an online source again (the catalogue's answer): its tiles come from the main tile cache,
        // and the map stays where it was
        layers(map, l -> ((Spinner) l.findViewById(R.id.sp_ml_online_recent_map_source)).setSelection(3));
        // Choosing More... makes the map start the catalogue screen. Its answer is fed back as an
        // OPEN_LOCATION intent naming the chosen server.
        Intent catalogue = shadowOf(map).getNextStartedActivity();
        assertEquals(NewMapSourceActivity.class.getName(), catalogue.getComponent().getClassName());
        shadowOf(map).receiveResult(catalogue, Activity.RESULT_OK,
                new Intent(BackCountryActivity.OPEN_LOCATION).putExtra("Chosen.Server", "server:osm_standard"));
        assertEquals("server:osm_standard", renderer.getMServer().getUrn());
        assertEquals("maintilecache", prefs.getString("cmapstorage", null));
        // The longitude still equals the opening -121.7 to within 1e-9, so the catalogue's answer
        // did not move the map.
        assertEquals(-121.7, map.mMapView.getCenter().lon, 1e-9);

        // a map package's sources, in the tracker's order (newest first)
        File hood = new File(tmp.getRoot(), "archives/hood");
        hood.mkdirs();
        // The tracker database is kept inside the package folder, hood.
        MapPackageTrackerDatabase tracker = MapPackageTrackerDatabase.getInstance(hood + "/hoodTracker.sqlite");
        tracker.insertMP("custom:Custom OSM Mapnik", "Hood aerial", 45.5f, -121.7f);
        // Inserted last, the topo source is the newest and comes first, which leaves Hood aerial
        // at index 1.
        tracker.insertMP("server:topo_pnw", "Hood topo", 45.5f, -121.7f);
        layers(map, l -> {
            l.findViewById(R.id.rel_ml_saved_map_folders_button).performClick();
            // The browser is built from the activity the layers screen started. Its first package
            // is clicked and its result returned to the layers screen, which then fills the
            // package source spinner.
            BrowseMapPackageActivity browser = Robolectric.buildActivity(BrowseMapPackageActivity.class,
                    shadowOf(l).getNextStartedActivity()).setup().get();
            shadowOf((GridView) browser.findViewById(R.id.grid_mappackage)).performItemClick(0);
            MapTaps.answer(l, browser);
            Spinner sources = l.findViewById(R.id.sp_ml_map_folder_map_source);
            assertEquals("Hood aerial", item(sources, 1));
            sources.setSelection(1);
        });
        // The chosen package source's URN is custom:Custom OSM Mapnik.
        assertEquals("custom:Custom OSM Mapnik", renderer.getMServer().getUrn());
        // cmapstorage records the package folder's name.
        assertEquals("hood", prefs.getString("cmapstorage", null));
    }

    @Test
    public void theControlPanelTurnsPreviewOffAndOpensTheNextScreens() throws Exception {
        BackCountryActivity map = Robolectric.buildActivity(BackCountryActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        waitFor(() -> RealTimDatabaseByChild.getInstance().isAllReady());
        // the map put its default source first: Custom OSM Mapnik, OSM Standard, Pacific Northwest Topo
        MapControlPanelDialog panel = Robolectric.buildActivity(MapControlPanelDialog.class, MapTaps.row(map, 8)).setup().get();
        // Three entries, one for each recent source.
        assertEquals(3, ((Spinner) panel.findViewById(R.id.spin_current_map_source)).getAdapter().getCount());
        ((Switch) panel.findViewById(R.id.switch_control_preview)).setChecked(false);
        // Turning preview off finishes the panel at once. After its result reaches the map, the
        // renderer is offline.
        assertTrue(panel.isFinishing());
        MapTaps.answer(map, panel);
        assertTrue(map.mMapView.getRenderer().isOffline());

        // A fresh panel is needed for each action, because each action finishes the panel. Index 1
        // is OSM Standard in the order noted above.
        MapControlPanelDialog pick = Robolectric.buildActivity(MapControlPanelDialog.class, MapTaps.row(map, 8)).setup().get();
        ((Spinner) pick.findViewById(R.id.spin_current_map_source)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        MapTaps.answer(map, pick);
        assertEquals("server:osm_standard", map.mMapView.getRenderer().getMServer().getUrn());

        MapControlPanelDialog atlas = Robolectric.buildActivity(MapControlPanelDialog.class, MapTaps.row(map, 8)).setup().get();
        // The answer to the atlas button makes the map start the mobile atlas explorer.
        atlas.findViewById(R.id.cp_button_choose_atlas).performClick();
        MapTaps.answer(map, atlas);
        assertEquals(MobileAtlasExplorer.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());

        // the catalogue's "Classic map source list" opens the layers screen
        MapControlPanelDialog choose = Robolectric.buildActivity(MapControlPanelDialog.class, MapTaps.row(map, 8)).setup().get();
        // The map-source button makes the map start the catalogue.
        choose.findViewById(R.id.cp_button_choose_map).performClick();
        MapTaps.answer(map, choose);
        Intent catalogue = shadowOf(map).getNextStartedActivity();
        assertEquals(NewMapSourceActivity.class.getName(), catalogue.getComponent().getClassName());
        // The catalogue answers with the old-list menu item's id as the result code and no data,
        // and the map then starts the layers screen.
        shadowOf(map).receiveResult(catalogue, R.id.menu_old_map_source, null);
        assertEquals(MapLayersActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }
}

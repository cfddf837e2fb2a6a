package com.garnevik.backcountrynavigator;

import static com.garnevik.backcountrynavigator.Looping.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import com.garnevik.backcountrynavigator.dialog.MapControlPanelDialog;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.map.MapServerResourceFactory;
import com.garnevik.backcountrynavigator.map.MapsForgeAtlasServer;
import com.garnevik.backcountrynavigator.map.view.MapRenderer;
import com.garnevik.backcountrynavigator.settings.BCNSettings;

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
 * The map screen keeps the sources it shows as the list MapLayersActivity and
 * MapControlPanelDialog offer, and acts on their answer.
 */
@RunWith(RobolectricTestRunner.class)
public class MapLayersOnTheMapTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The screen a row of the map's navigation list opens */
    static Intent navTo(BackCountryActivity map, int row) {
        while (shadowOf(map).getNextStartedActivity() != null) ;
        shadowOf((ListView) map.findViewById(R.id.left_nav_list)).performItemClick(row);
        return shadowOf(map).getNextStartedActivity();
    }

    @Test
    public void choosingASourceOnTheLayersScreenChangesTheMapsSource() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        BCNSettings.FileBase.set(tmp.getRoot().getPath());
        BCNSettings.serverBase.set("http://127.0.0.1:" + StubServer.start());
        MapRenderer.getInstance(null, ctx).setUrn("none:", false);
        SharedPreferences prefs = ctx.getSharedPreferences("com.critermap.backcountrynavigator.MapPreferences", Context.MODE_PRIVATE);

        Robolectric.buildActivity(BackCountryActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        assertEquals("custom:Custom OSM Mapnik", prefs.getString("LayerChoiceGroup", null));
        waitFor(() -> MapServerResourceFactory.getInstance(ctx).getServer("server:osm_standard") != null);
        BackCountryActivity map = Robolectric.buildActivity(BackCountryActivity.class,
                new Intent(BackCountryActivity.OPEN_LOCATION).putExtra("Chosen.Server", "server:osm_standard")).setup().get();
        MapRenderer renderer = map.mMapView.getRenderer();
        assertEquals("server:osm_standard", renderer.getMServer().getUrn());

        MapLayersActivity layers = Robolectric.buildActivity(MapLayersActivity.class, navTo(map, 9)).setup().get();
        Spinner sources = layers.findViewById(R.id.sp_ml_online_recent_map_source);
        assertEquals("Custom OSM Mapnik", sources.getAdapter().getItem(1).toString());
        sources.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        map.onActivityResult(0, shadowOf(layers).getResultCode(), shadowOf(layers).getResultIntent());
        assertEquals("custom:Custom OSM Mapnik", renderer.getMServer().getUrn());
        assertEquals("custom:Custom OSM Mapnik|server:osm_standard", prefs.getString("LayerChoiceGroup", null));

        // the control panel: preview off, then a screen to open
        MapControlPanelDialog panel = Robolectric.buildActivity(MapControlPanelDialog.class, navTo(map, 8)).setup().get();
        ((Switch) panel.findViewById(R.id.switch_control_preview)).setChecked(false);
        map.onActivityResult(0, shadowOf(panel).getResultCode(), shadowOf(panel).getResultIntent());
        assertTrue(renderer.isOffline());
        MapControlPanelDialog atlas = Robolectric.buildActivity(MapControlPanelDialog.class, navTo(map, 8)).setup().get();
        atlas.findViewById(R.id.cp_button_choose_atlas).performClick();
        map.onActivityResult(0, shadowOf(atlas).getResultCode(), shadowOf(atlas).getResultIntent());
        assertEquals(MobileAtlasExplorer.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    File copy(String resource, String name) throws Exception {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        try (InputStream in = getClass().getResourceAsStream(resource)) {
            Files.copy(in, f.toPath());
        }
        return f;
    }

    @Test
    public void aStyleChosenInTheExplorerIsDrawnAndItsLayersOffered() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        BCNSettings.FileBase.set(tmp.getRoot().getPath());
        File lake = copy("/com/garnevik/backcountrynavigator/map/lake.map", "lake.map");
        copy("/com/garnevik/backcountrynavigator/mapstyles/lakestyle.xml", "mapstyles/lakestyle.xml");
        BackCountryActivity map = Robolectric.buildActivity(BackCountryActivity.class, new Intent(BackCountryActivity.OPEN_LOCATION)
                .setData(MapsForgeAtlasServer.create(lake.getPath(), ctx).getUri())).setup().get();
        assertEquals("lake.map", ctx.getSharedPreferences("com.critermap.backcountrynavigator.MapPreferences", Context.MODE_PRIVATE)
                .getString("PrebuiltMapLayerLabelGroup", null));

        MapStyleExplorer explorer = Robolectric.buildActivity(MapStyleExplorer.class,
                new Intent().putExtra("map_style_path", tmp.getRoot() + "/mapstyles/")).setup().get();
        shadowOf((ListView) explorer.findViewById(R.id.list_file_explorer)).performItemClick(0);
        Robolectric.buildActivity(BackCountryActivity.class, shadowOf(explorer).getNextStartedActivity()).setup();
        // the map file is drawn with the style: its style menu is the one the style screen shows
        assertEquals("lakestyle", BCNSettings.mapsForgeThemeStyleMenu.get().getId());
        MapsForgeStyleMenuActivity menu = Robolectric.buildActivity(MapsForgeStyleMenuActivity.class).setup().get();
        Spinner styles = menu.findViewById(R.id.spin_mapsforge_categories);
        waitFor(() -> styles.getAdapter() != null);
        assertEquals("Summer", styles.getAdapter().getItem(0).toString());
        BCNSettings.mapStyleConfigurationPath.set(tmp.getRoot() + "/mapstyles/");
    }
}

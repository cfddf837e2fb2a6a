package com.garnevik.backcountrynavigator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.garnevik.backcountrynavigator.dialog.MapControlPanelDialog;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;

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

/**
 * The map layer screen and the map control panel: they list the sources the map showed lately
 * (LayerLabelGroup) and the map files (PrebuiltMapLayerLabelGroup) and answer the map screen
 * with the one chosen (MapIndex), the preview switch, or the screen to open next.
 */
@RunWith(RobolectricTestRunner.class)
public class MapLayersActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        BCNSettings.FileBase.set(tmp.getRoot().getPath());
        File lake = new File(tmp.getRoot(), "lake.map");
        try (InputStream in = getClass().getResourceAsStream("/com/garnevik/backcountrynavigator/map/lake.map")) {
            Files.copy(in, lake.toPath());
        }
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.critermap.backcountrynavigator.MapPreferences", Context.MODE_PRIVATE);
        prefs.edit().putString("LayerLabelGroup", "OSM Standard|Custom OSM Mapnik|Pacific Northwest Topo")
                .putString("LayerChoiceGroup", "server:osm_standard|custom:Custom OSM Mapnik|server:topo_pnw")
                .putString("PrebuiltMapLayerLabelGroup", "lake|Hood")
                .putString("PrebuiltMapLayerChoiceGroup", "mapsforge:" + lake.getPath() + "|mobileatlas:" + tmp.getRoot() + "/Hood")
                .commit();
    }

    static String item(Spinner s, int i) {
        return s.getAdapter().getItem(i).toString();
    }

    @Test
    public void layersScreenListsTheSourcesAndAnswersWithTheOneChosen() {
        MapLayersActivity layers = Robolectric.buildActivity(MapLayersActivity.class, new Intent().putExtra("currenttrip", "Lake loop")).setup().get();
        Spinner sources = layers.findViewById(R.id.sp_ml_online_recent_map_source);
        assertEquals(4, sources.getAdapter().getCount());
        assertEquals("Pacific Northwest Topo", item(sources, 2));
        assertEquals("More...", item(sources, 3));
        assertTrue(((RadioButton) layers.findViewById(R.id.rdbtn_ml_online_tile)).isChecked());
        assertEquals(View.GONE, layers.findViewById(R.id.rel_ml_prebuild_map_panel).getVisibility());

        sources.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.map_cp_result, shadowOf(layers).getResultCode());
        assertEquals(2, shadowOf(layers).getResultIntent().getIntExtra("MapIndex", 0));
        assertTrue(shadowOf(layers).getResultIntent().getBooleanExtra("Preview", false));
        assertTrue(layers.isFinishing());

        // map files: the panel lists them and choosing one is a change of storage
        MapLayersActivity files = Robolectric.buildActivity(MapLayersActivity.class).setup().get();
        files.findViewById(R.id.rel_ml_prebuild_map_button).performClick();
        assertEquals("prebuilt_map", prefs.getString("cmapstorage", null));
        assertEquals(View.VISIBLE, files.findViewById(R.id.rel_ml_prebuild_map_panel).getVisibility());
        Spinner maps = files.findViewById(R.id.sp_ml_map_file);
        assertEquals("Hood", item(maps, 1));
        maps.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(files).getResultIntent().getIntExtra("MapIndex", 0));
        assertTrue(shadowOf(files).getResultIntent().getBooleanExtra("storage_change", false));

        // the other rows answer with their own id: the overlays, "More..." (the source catalogue)
        MapLayersActivity rows = Robolectric.buildActivity(MapLayersActivity.class).setup().get();
        rows.findViewById(R.id.rel_ml_overalays).performClick();
        assertEquals(R.id.rel_ml_overalays, shadowOf(rows).getResultCode());
        MapLayersActivity more = Robolectric.buildActivity(MapLayersActivity.class).setup().get();
        ((Spinner) more.findViewById(R.id.sp_ml_online_recent_map_source)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.btn_ml_map_source, shadowOf(more).getResultCode());
    }

    @Test
    public void controlPanelTurnsPreviewOffOrPicksASourceOrTheNextScreen() {
        Intent open = new Intent().putExtra("offline", false).putExtra("currenttrip", "Lake loop");
        MapControlPanelDialog panel = Robolectric.buildActivity(MapControlPanelDialog.class, open).setup().get();
        assertEquals("Lake loop", ((TextView) panel.findViewById(R.id.tv_mp_current_trip)).getText().toString());
        assertEquals(3, ((Spinner) panel.findViewById(R.id.spin_current_map_source)).getAdapter().getCount());
        ((Switch) panel.findViewById(R.id.switch_control_preview)).setChecked(false);
        assertEquals(R.id.map_cp_result, shadowOf(panel).getResultCode());
        assertFalse(shadowOf(panel).getResultIntent().getBooleanExtra("Preview", true));
        assertTrue(panel.isFinishing());

        MapControlPanelDialog pick = Robolectric.buildActivity(MapControlPanelDialog.class, open).setup().get();
        ((Spinner) pick.findViewById(R.id.spin_current_map_source)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(pick).getResultIntent().getIntExtra("MapIndex", 0));
        assertTrue(shadowOf(pick).getResultIntent().getBooleanExtra("Preview", false));

        MapControlPanelDialog atlas = Robolectric.buildActivity(MapControlPanelDialog.class, open).setup().get();
        atlas.findViewById(R.id.cp_button_choose_atlas).performClick();
        assertEquals(R.id.map_cp_result, shadowOf(atlas).getResultCode());
        assertEquals(R.id.cp_button_choose_atlas, shadowOf(atlas).getResultIntent().getIntExtra("NextActivity", 0));
    }
}

/*
 * Shows a mapsforge file on the map at zoom 14 and moves the centre. A style file is then picked
 * in the style explorer, and a second map is opened from the intent the explorer starts. The test
 * checks that the styled map keeps the position and zoom, and that the style menu comes from the
 * chosen theme. The first map is paused and stopped before the second is built, so only one map is
 * in the foreground.
 */
package com.garnevik.backcountrynavigator;

import static com.garnevik.backcountrynavigator.Looping.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.map.MapsForgeAtlasServer;
import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.settings.BCNSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;


/**
 * A style chosen for the map file shown: the map draws the file with it, where it was.
 */
@RunWith(RobolectricTestRunner.class)
public class MapLayersOnTheMapTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Copies a classpath resource to a path under the temporary folder, creating its parent
     * folders. Files.copy throws if the target already exists.
     */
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
        // The map opens on the URI that MapsForgeAtlasServer.create gives for the file, at zoom
        // level 14.
        ActivityController<BackCountryActivity> shown = Robolectric.buildActivity(BackCountryActivity.class, new Intent(BackCountryActivity.OPEN_LOCATION)
                .setData(MapsForgeAtlasServer.create(lake.getPath(), ctx).getUri()).putExtra("com.garnevik.backcountrynavigator.ZoomLevel", 14)).setup();
        BackCountryActivity map = shown.get();
        // The centre is moved after opening, so the later check shows that the styled map keeps
        // this position.
        map.mMapView.setCenter(new Position(-121.699, 45.501));
        // Showing the file records it as the only map file label.
        assertEquals("lake.map", ctx.getSharedPreferences("com.critermap.backcountrynavigator.MapPreferences", Context.MODE_PRIVATE)
                .getString("PrebuiltMapLayerLabelGroup", null));

        MapStyleExplorer explorer = Robolectric.buildActivity(MapStyleExplorer.class,
                new Intent().putExtra("map_style_path", tmp.getRoot() + "/mapstyles/")).setup().get();
        // Clicking the first style file makes the explorer start the map with that style.
        shadowOf((ListView) explorer.findViewById(R.id.list_file_explorer)).performItemClick(0);
        shown.pause().stop();   // covered by the explorer, as Android does
        BackCountryActivity styled = Robolectric.buildActivity(BackCountryActivity.class, shadowOf(explorer).getNextStartedActivity()).setup().get();
        // the style alone names no position: the map is where it was
        assertEquals(-121.699, styled.mMapView.getCenter().lon, 1e-4);
        assertEquals(45.501, styled.mMapView.getCenter().lat, 1e-4);
        assertEquals(14, styled.mMapView.getZoom());
        // the map file is drawn with the style: its style menu is the one the style screen shows
        assertEquals("lakestyle", BCNSettings.mapsForgeThemeStyleMenu.get().getId());
        MapsForgeStyleMenuActivity menu = Robolectric.buildActivity(MapsForgeStyleMenuActivity.class).setup().get();
        Spinner styles = menu.findViewById(R.id.spin_mapsforge_categories);
        // The spinner's adapter is set after setup, so the test waits for it.
        waitFor(() -> styles.getAdapter() != null);
        assertEquals("Summer", styles.getAdapter().getItem(0).toString());
        // The process-wide style path is set back to the styles folder under the temporary root,
        // as MapStyleTest's tearDown does.
        BCNSettings.mapStyleConfigurationPath.set(tmp.getRoot() + "/mapstyles/");
    }
}

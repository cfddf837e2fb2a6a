/*
 * Checks map styles by their pixels. A lake.map tile is rendered through MapsForgeTileRetriever,
 * and the pixel inside the lake is compared with the colour the theme gives lakes, before and
 * after the style menu turns the Lakes overlay off. Native graphics mode makes the tile bitmaps
 * hold real pixels. Other tests list style files in MapStyleExplorer and download styles from the
 * local stub server through MapStyleImportActivity. BCNSettings values are process-wide, so setUp
 * and tearDown reset the file base, the style path and the style menu around each test.
 */
package com.garnevik.backcountrynavigator;

import static com.garnevik.backcountrynavigator.Looping.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.map.MapsForgeAtlasServer;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.tile.GMTileResolver;
import com.garnevik.backcountrynavigator.tile.MapsForgeTileRetriever;
import com.garnevik.backcountrynavigator.tile.TileIDWithOffset;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import stubserver.StubServer;

/**
 * Map styles: the style menu of a render theme (its layers, toggled and used by the mapsforge
 * renderer), the style file list, and importing a style file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapStyleTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        BCNSettings.FileBase.set(tmp.getRoot().getPath());
        // Cleared so that the style menu comes from the theme this test's renderer reads.
        BCNSettings.mapsForgeThemeStyleMenu.set(null);
    }

    @After
    public void tearDown() {
        // process-wide settings: back to no style file
        BCNSettings.mapStyleConfigurationPath.set(BCNSettings.FileBase.get() + "/mapstyles/");
        BCNSettings.mapsForgeThemeStyleMenu.set(null);
    }

    File copy(String resource, String name) throws Exception {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        try (InputStream in = getClass().getResourceAsStream(resource)) {
            // Replaces an existing file, so one resource can be copied under a name already used.
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return f;
    }

    /** The colour lake.map's lake gets (the tile under 45.503 N 121.703 W at level 14) */
    int lakeColour(MapsForgeAtlasServer map) {
        // Finds the level-14 tile that holds the point, renders it, and reads the pixel at the
        // point's offset in it. The modulo turns the world pixel coordinate into an offset inside
        // one 256-pixel tile.
        GMTileResolver resolver = new GMTileResolver();
        TileIDWithOffset inLake = resolver.findTileID(14, -121.703, 45.503);
        return new MapsForgeTileRetriever(map, ctx).getTile(inLake).getBitmap()
                .getPixel(resolver.LonToX(-121.703, 14) % 256, resolver.LatToY(45.503, 14) % 256);
    }

    /** Same colour give or take the tile bitmap's colour depth */
    static void assertColor(int expected, int actual) {
        // Each colour channel must be within 7 of the expected value, and alpha is ignored. The
        // failure message is the actual colour in hex. For example, 0x2060C0 accepts 0x2464C4 but
        // rejects 0x2868C0, whose red is 8 off.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 8
                && Math.abs(Color.green(expected) - Color.green(actual)) < 8
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 8);
    }

    @Test
    public void styleMenuShowsTheThemesLayersAndAToggledOverlayChangesTheMap() throws Exception {
        MapsForgeAtlasServer lake = MapsForgeAtlasServer.create(copy("/com/garnevik/backcountrynavigator/map/lake.map", "lake.map").getPath(), ctx);
        // The style path is set to the theme file itself.
        BCNSettings.mapStyleConfigurationPath.set(copy("/com/garnevik/backcountrynavigator/mapstyles/lakestyle.xml", "mapstyles/lakestyle.xml").getPath());
        // the renderer reads the theme, its style menu with it; the Lakes overlay is on by default
        assertColor(Color.rgb(0x20, 0x60, 0xC0), lakeColour(lake));

        MapsForgeStyleMenuActivity menu = Robolectric.buildActivity(MapsForgeStyleMenuActivity.class).setup().get();
        Spinner styles = menu.findViewById(R.id.spin_mapsforge_categories);
        waitFor(() -> styles.getAdapter() != null);
        // The theme has two styles, Summer and Winter. The default style has two overlays: Lakes
        // is checked and the second is unchecked.
        assertEquals(2, styles.getAdapter().getCount());
        assertEquals("Summer", styles.getAdapter().getItem(0).toString());
        assertEquals("Winter", styles.getAdapter().getItem(1).toString());
        ListView overlays = menu.findViewById(R.id.lv_mapsforge_overlays);
        assertEquals(2, overlays.getAdapter().getCount());
        View lakes = overlays.getAdapter().getView(0, null, overlays);
        assertEquals("Lakes", ((TextView) lakes.findViewById(R.id.tv_list_item_title)).getText().toString());
        assertTrue(((CheckBox) lakes.findViewById(R.id.chk_list_item_checkbox)).isChecked());
        assertFalse(((CheckBox) overlays.getAdapter().getView(1, null, overlays).findViewById(R.id.chk_list_item_checkbox)).isChecked());

        // turning Lakes off is saved, reported on leaving, and the map is drawn without the lake
        shadowOf(overlays).performItemClick(0);
        assertFalse(((CheckBox) overlays.getAdapter().getView(0, null, overlays).findViewById(R.id.chk_list_item_checkbox)).isChecked());
        // Back ends the menu with RESULT_OK, and the next rendering draws white where the lake
        // was.
        menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
        assertColor(Color.WHITE, lakeColour(lake));

        // the Winter style has no Lakes overlay either; choosing it is saved as well
        MapsForgeStyleMenuActivity again = Robolectric.buildActivity(MapsForgeStyleMenuActivity.class).setup().get();
        Spinner styles2 = again.findViewById(R.id.spin_mapsforge_categories);
        waitFor(() -> styles2.getAdapter() != null);
        // Selecting Winter swaps the overlay list for its single overlay, and stores the style's
        // id, winter, under MF_CATEGORY_KEY.
        styles2.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ListView) again.findViewById(R.id.lv_mapsforge_overlays)).getAdapter().getCount());
        assertEquals("winter", ctx.getSharedPreferences(MapsForgeStyleMenuActivity.MAPSFORGEMENU_PREF_NAME, 0)
                .getString(MapsForgeStyleMenuActivity.MF_CATEGORY_KEY, null));
    }

    @Test
    public void styleExplorerListsTheStyleFilesAndOpensTheMapWithOne() throws Exception {
        File summer = copy("/com/garnevik/backcountrynavigator/mapstyles/lakestyle.xml", "styles/lakestyle.xml");
        File winter = copy("/com/garnevik/backcountrynavigator/mapstyles/lakestyle.xml", "styles/Winter.xml");
        // Two copies of one theme under different names, plus a text file that the explorer leaves
        // out of its count of two.
        new File(tmp.getRoot(), "styles/notes.txt").createNewFile();
        MapStyleExplorer explorer = Robolectric.buildActivity(MapStyleExplorer.class,
                new Intent().putExtra("map_style_path", summer.getPath())).setup().get();
        ListView list = explorer.findViewById(R.id.list_file_explorer);
        assertEquals(2, list.getAdapter().getCount());

        // Item 1 is the Winter.xml entry, as the started intent's style path shows.
        shadowOf(list).performItemClick(1);
        Intent open = shadowOf(explorer).getNextStartedActivity();
        assertEquals(BackCountryActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(BackCountryActivity.OPEN_LOCATION, open.getAction());
        assertEquals(winter.getPath(), open.getStringExtra("map_style_path"));
        // The chosen file's name is saved as the current map style.
        assertEquals("Winter.xml", ctx.getSharedPreferences("com.critermap.backcountrynavigator.MapPreferences", 0)
                .getString("mapstyle_name", null));
        assertTrue(explorer.isFinishing());
    }

    @Test
    public void styleImportKeepsAThemeAndReportsAFileThatIsNotOne() throws Exception {
        // The server base points at the stub, so the style downloads are served locally.
        BCNSettings.serverBase.set("http://127.0.0.1:" + StubServer.start());
        // The screen downloads the file the bcn-mapstyle URI names, keeps it under mapstyles, and
        // finishes.
        MapStyleImportActivity theme = Robolectric.buildActivity(MapStyleImportActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("bcn-mapstyle://styles.example.org/mapstyles/Outdoor.xml"))).setup().get();
        waitFor(theme::isFinishing);
        File outdoor = new File(tmp.getRoot(), "mapstyles/Outdoor.xml");
        // The kept file is the theme, with its style menu.
        assertTrue(new String(Files.readAllBytes(outdoor.toPath()), StandardCharsets.UTF_8).contains("<stylemenu"));
        // After saving, the screen starts the style explorer on the styles folder.
        Intent explorer = shadowOf(theme).getNextStartedActivity();
        assertEquals(MapStyleExplorer.class.getName(), explorer.getComponent().getClassName());
        assertEquals(tmp.getRoot() + "/mapstyles/", explorer.getStringExtra("map_style_path"));

        // a zip is unpacked into the styles folder and not kept
        MapStyleImportActivity zip = Robolectric.buildActivity(MapStyleImportActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("bcn-mapstyle://styles.example.org/mapstyles/Hiking.zip"))).setup().get();
        // The zip is unpacked into mapstyles, and only its XML theme remains.
        waitFor(zip::isFinishing);
        assertTrue(new File(tmp.getRoot(), "mapstyles/Hiking.xml").exists());
        assertFalse(new File(tmp.getRoot(), "mapstyles/Hiking.zip").exists());

        MapStyleImportActivity text = Robolectric.buildActivity(MapStyleImportActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("bcn-mapstyle://styles.example.org/mapstyles/readme.txt"))).setup().get();
        TextView message = text.findViewById(R.id.tv_mpstyleimport_message);
        // Waits for the failure message. A text file is neither kept nor closes the screen, which
        // stays open on the error.
        waitFor(() -> message.getText().toString().startsWith(text.getString(R.string.download_failed)));
        assertEquals("Download failed: readme.txt is not a map style (render theme) file", message.getText().toString());
        assertFalse(new File(tmp.getRoot(), "mapstyles/readme.txt").exists());
        assertFalse(text.isFinishing());
    }
}

/*
 * Checks the map source catalogue against the local stub server, whose address is stored in the
 * server base setting before each test. The first test drives NewMapSourceActivity under
 * Robolectric: it opens the folder list, then a folder's sources after the activity is recreated,
 * then one source's detail and its choose button, polling with waitFor until rows and thumbnails
 * have loaded. The second test skips the screens. It initialises the RealTimDatabaseByChild
 * singleton, waits for it, and then checks MapServerResourceFactory, MapSourceDescriptionHelper
 * and TileSource against the same catalogue entries.
 */
package com.garnevik.backcountrynavigator.catalog;

import static com.garnevik.backcountrynavigator.Looping.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garnevik.backcountrynavigator.NewMapSourceActivity;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.map.MapServer;
import com.garnevik.backcountrynavigator.map.MapServerResourceFactory;
import com.garnevik.backcountrynavigator.map.view.TileSource;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.tile.TileID;
import com.garnevik.backcountrynavigator.utils.MapSourceDescriptionHelper;
import com.garnevik.firebase.RealTimDatabaseByChild;
import com.garnevik.firebase.data.MapList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;

import stubserver.StubServer;

/**
 * The map source catalogue (stubs/firebase-database.json through the firebase-database
 * replacement), its thumbnails from the stub server's image host, and the catalogue's rules.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapSourceCatalogTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Runs before each test so every request the activity or the database makes goes to the
        // stub server on the port start() returns. It must be set before any activity is built.
        BCNSettings.serverBase.set("http://127.0.0.1:" + StubServer.start());
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Throws if the id is missing from the row or does not name a TextView, so a wrong id fails
     * the test instead of returning empty text.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The picture from the image host, not the loading placeholder */
    static int loadedWidth(View row, int id) {
        Drawable d = ((ImageView) row.findViewById(id)).getDrawable();
        // Returns 0 while the view shows a placeholder or has no drawable, and the bitmap's pixel
        // width once the image has loaded. For example, the detail banner reads 600.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : 0;
    }

    static View shown(NewMapSourceActivity activity, Class<? extends Fragment> fragment) {
        // Fragments are looked up by their simple class name used as tag. If the fragment has not
        // been added, the lookup returns null and this line throws.
        return activity.getSupportFragmentManager().findFragmentByTag(fragment.getSimpleName()).getView();
    }

    @Test
    public void foldersOpenIntoSourcesWithThumbnailsAndASourcesDetail() throws Exception {
        ActivityController<NewMapSourceActivity> controller = Robolectric.buildActivity(NewMapSourceActivity.class).setup();
        NewMapSourceActivity activity = controller.get();
        RecyclerView folders = activity.findViewById(R.id.recyclev_map_source);
        int thumb = R.id.img_listitem_map_source_folder_thumbnail;
        // Waits until all three folder rows are bound and the first thumbnail has loaded, because
        // both arrive asynchronously. The count in each title matches the folder's entries: "(4)
        // Topographic maps" later opens into four rows.
        waitFor(() -> folders.getChildCount() == 3 && loadedWidth(folders.getChildAt(0), thumb) > 0);
        assertEquals("(4) Topographic maps", text(folders.getChildAt(0), R.id.tv_listitem_map_source_folder_title));
        assertEquals("(2) Aerial imagery", text(folders.getChildAt(1), R.id.tv_listitem_map_source_folder_title));
        assertEquals("(1) Street maps", text(folders.getChildAt(2), R.id.tv_listitem_map_source_folder_title));
        // a folder without an image keeps the placeholder
        assertEquals(0, loadedWidth(folders.getChildAt(2), thumb));

        folders.getChildAt(0).performClick();
        // Idling the main looper runs the fragment transaction the click posted, so the sources
        // fragment exists before the recreate.
        shadowOf(Looper.getMainLooper()).idle();
        // turned, the screen reads the catalogue again and shows the same list
        activity = controller.recreate().get();
        // The old views belong to the destroyed activity, so the sources list has to be looked up
        // again through the recreated activity's fragment manager.
        RecyclerView sources = shown(activity, com.garnevik.backcountrynavigator.fragments.MapSourceFragment.class).findViewById(R.id.recyclev_map_source);
        // There are four rows: three sources plus one subfolder row. The subfolder row uses the
        // folder title id, which is why the second row is read through a different view id below.
        waitFor(() -> sources.getChildCount() == 4 && loadedWidth(sources.getChildAt(0), R.id.img_listitem_map_source_banner) > 0);
        assertEquals("Pacific Northwest Topo", text(sources.getChildAt(0), R.id.tv_listitem_map_source_title));
        assertEquals("(1) Cascade Range", text(sources.getChildAt(1), R.id.tv_listitem_map_source_folder_title));
        assertEquals("Topo with hillshade", text(sources.getChildAt(2), R.id.tv_listitem_map_source_title));
        assertEquals("OpenStreetMap Standard", text(sources.getChildAt(3), R.id.tv_listitem_map_source_title));

        sources.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View detail = shown(activity, com.garnevik.backcountrynavigator.fragments.MapSourceDetailFragment.class);
        assertEquals("Pacific Northwest Topo", text(detail, R.id.tv_map_source_detail_title));
        // Only a fragment of the description is checked, because the displayed text can hold more
        // than that line.
        assertTrue(text(detail, R.id.tv_map_source_detail_description).contains("1:24000 contours"));
        // the banner from the image host's /images/
        waitFor(() -> loadedWidth(detail, R.id.img_map_source_detail_banner) == 600);

        // choosing a source in this (demo) package offers the upgrade; the map is not changed
        detail.findViewById(R.id.btn_map_source_detail_choose).performClick();
        // This is the dialog most recently shown. It holds the demo subscription message, and the
        // activity is still running after it.
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msg_subscription_for_demo), shadowOf(upgrade).getMessage().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void catalogueEntriesBecomeFoldersMapServersCombosAndPaidMaps() throws Exception {
        RealTimDatabaseByChild db = RealTimDatabaseByChild.getInstance();
        db.init();
        // init starts loading the catalogue asynchronously. isAllReady must be true before any
        // getter is read.
        waitFor(db::isAllReady);
        // a map list mixes map sources and subfolders
        ArrayList<MapList> topo = db.getMapList(db.getMainFolderList().get(0).getMapListKey());
        assertEquals("topo_pnw", topo.get(0).getMapSource());
        assertNull(topo.get(0).getSubFolder());
        assertEquals("cascades", topo.get(1).getSubFolder());
        // The subfolder key resolves to an entry whose list key is the same "cascades", which is
        // the map list it opens into.
        assertEquals("cascades", db.getSubFolder("cascades").getList());
        // The folder's longitude comes back as a double, so it is compared within 1e-9.
        assertEquals(-121.7, db.getMainFolderList().get(0).getLon(), 1e-9);

        // every field is kept as text, the alternate urls apart: the overview url serves up to its zoom
        HashMap<String, String> pnw = db.getMapSource("topo_pnw").getHashMapSource();
        assertEquals("16", pnw.get("maxzoom"));
        assertEquals("topo_pnw", pnw.get("alturl"));
        // A catalogue source is addressed as "server:" followed by its key. Its max zoom is parsed
        // from the text "16".
        MapServer server = MapServerResourceFactory.getInstance(app).getServer("server:topo_pnw");
        assertEquals(16, server.getMaxZoom());
        // At zoom 8 the tile comes from the overview url, and at zoom 12 from the main url. Both
        // are below the max zoom of 16.
        assertEquals("http://topo-overview.tiles.example/pnw/8/40/91.png", server.getURLforTileID(new TileID(8, 40, 91)));
        assertEquals("http://topo.tiles.example/pnw/12/663/1465.png", server.getURLforTileID(new TileID(12, 663, 1465)));

        // a combo's layers with their transparency; its center is its first layer's that has one
        ArrayList<String[]> layers = MapServerResourceFactory.getInstance(app).getComboWithTransparency("topo_hillshade");
        // Index 1 is the combo's second layer. Its opacity is kept as the text "0.5".
        assertArrayEquals(new String[]{"hillshade", "0.5"}, layers.get(1));
        MapSourceDescriptionHelper helper = MapSourceDescriptionHelper.getInstance(app);
        // The center is given as latitude, longitude and zoom, all strings, taken from the first
        // layer that has one.
        assertArrayEquals(new String[]{"45.5", "-121.7", "12"}, helper.findComboCenter("topo_hillshade"));
        String desc = helper.getMapSourceDescriptionForDetail("topo_hillshade");
        assertTrue(desc, desc.contains("<b>Pacific Northwest Topo</b>") && desc.contains("<b>Hillshade</b>"));
        // A "combo:" urn builds one server per layer, so a two-layer combo gives two.
        assertEquals(2, TileSource.createFromUrn("combo:topo_hillshade", app).getServers().size());

        // "paid:a:b" is the paid entry "a_b"; it is not bought here
        assertEquals("CalTopo Shaded Relief", db.getPaidMapDetail("caltopo_relief").get("name"));
        assertEquals("http://relief.tiles.example/10/163/366.png",
                MapServerResourceFactory.getInstance(app).getServer("paid:caltopo:relief").getURLforTileID(new TileID(10, 163, 366)));
        // Resolving a paid map's url does not require a purchase, but isPaidFor stays false here.
        assertFalse(TileSource.isPaidFor(null, "paid:caltopo:relief", app));
    }
}

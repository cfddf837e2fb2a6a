package com.garnevik.backcountrynavigator;

import static com.garnevik.backcountrynavigator.Looping.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.garnevik.backcountrynavigator.data.CleanupService;
import com.garnevik.backcountrynavigator.dialog.MapControlPanelDialog;
import com.garnevik.backcountrynavigator.data.TileRepository;
import com.garnevik.backcountrynavigator.journal.Database;
import com.garnevik.backcountrynavigator.journal.LoggedDownloadsActivity;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.map.view.BCNMapView;
import com.garnevik.backcountrynavigator.map.view.TileSource;
import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.tile.CoordinateBoundingBox;
import com.garnevik.backcountrynavigator.tile.GMTileResolver;
import com.garnevik.backcountrynavigator.tile.MapServerTileRetriever;
import com.garnevik.backcountrynavigator.tile.RenderableTile;
import com.garnevik.backcountrynavigator.tile.TileID;
import com.garnevik.backcountrynavigator.utils.DownloadLimitHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;

import stubserver.StubServer;

/**
 * Offline map downloads as a user runs them: DownloadActivity (area and zoom levels), the disk
 * space screen, DownloadService fetching from the stub tile server, the progress screen, the map
 * offline; the download log; the demo's download limit. Robolectric reads the app as the demo,
 * installed more than 21 days ago, so the demo's 25 MB a day applies to every download here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest {
    static final String SOURCE = "custom:Custom OSM Mapnik";
    static final String LAYER = "Custom OSM Mapnik";
    static final Position HOOD = new Position(-121.70, 45.50);
    /** its area at zoom 11 has other tiles than HOOD's */
    static final Position DUFUR = new Position(-121.05, 45.50);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        BCNSettings.FileBase.set(tmp.getRoot().getPath());
        BCNSettings.serverBase.set("http://127.0.0.1:" + StubServer.start());
        // the device's free space (Robolectric reports none): 400 MB
        ShadowStatFs.registerStats(tmp.getRoot(), 200000, 100000, 100000);
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putBoolean("disable_help_screen", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // the app's single stores, opened afresh under this test's folders
        Database.INSTANCE = null;
        Field limit = DownloadLimitHelper.class.getDeclaredField("INSTANCE");
        limit.setAccessible(true);
        limit.set(null, null);
    }

    /** The map's area, as the last choose() showed it */
    CoordinateBoundingBox area;

    /**
     * The map on the source at a position and zoom; "Select map for download" on its control panel
     * (or "Select areas to download" on its layers screen) opens DownloadActivity for what it shows;
     * Start with this max zoom: the disk space screen, done counting
     */
    DiskScreen choose(Position at, int zoom, int maxZoom, boolean fromLayers) throws Exception {
        BackCountryActivity map = Robolectric.buildActivity(BackCountryActivity.class, new Intent(BackCountryActivity.OPEN_LOCATION)
                .putExtra("Chosen.Server", SOURCE).putExtra(BackCountryActivity.EXTRA + "Longitude", at.lon)
                .putExtra(BackCountryActivity.EXTRA + "Latitude", at.lat).putExtra(BackCountryActivity.EXTRA + "ZoomLevel", zoom)).setup().get();
        Class<? extends Activity> opener = fromLayers ? MapLayersActivity.class : MapControlPanelDialog.class;
        Activity panel = Robolectric.buildActivity(opener, MapTaps.row(map, fromLayers ? 9 : 8)).setup().get();
        panel.findViewById(fromLayers ? R.id.rel_ml_select_areas_download : R.id.tb_select_for_download).performClick();
        MapTaps.answer(map, panel);
        area = map.visibleBox();
        DownloadActivity download = MapTaps.next(map);
        ((NumberPicker) download.findViewById(R.id.numb_picker_max_zoom)).setValue(maxZoom);
        download.findViewById(R.id.download_start_button).performClick();
        assertTrue(download.isFinishing());
        Intent next = nextStarted(ShowDiskSpaceActivity.class);
        ShowDiskSpaceActivity screen = Robolectric.buildActivity(ShowDiskSpaceActivity.class, next).setup().get();
        waitFor(() -> screen.findViewById(R.id.txt_show_disk_space_msg).getVisibility() == View.VISIBLE);
        return new DiskScreen(screen);
    }

    /** The next activity or service started of this class; others started before it (the progress screen the service opens) are passed over */
    Intent nextStarted(Class<?> cls) {
        boolean service = android.app.Service.class.isAssignableFrom(cls);
        Intent next;
        do {
            next = service ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStartedActivity();
        } while (next != null && (next.getComponent() == null || !cls.getName().equals(next.getComponent().getClassName())));
        assertNotNull(cls.getName() + " not started", next);
        return next;
    }

    static class DiskScreen {
        final ShowDiskSpaceActivity activity;
        final String message;
        final boolean okShown, linksShown;

        DiskScreen(ShowDiskSpaceActivity a) {
            activity = a;
            message = ((TextView) a.findViewById(R.id.txt_show_disk_space_msg)).getText().toString();
            okShown = a.findViewById(R.id.btn_show_disk_space_ok).getVisibility() == View.VISIBLE;
            linksShown = a.findViewById(R.id.linear_show_disk_space_link_button).getVisibility() == View.VISIBLE;
        }
    }

    /** OK on the disk space screen, then DownloadService runs with the progress screen bound to it: the progress screen at the end */
    DownloadProgressActivity download(DiskScreen screen) throws Exception {
        assertTrue(screen.message, screen.okShown);
        shadowOf(app).clearStartedServices();   // the earlier progress screen's binding
        screen.activity.findViewById(R.id.btn_show_disk_space_ok).performClick();
        Intent serviceIntent = nextStarted(DownloadService.class);
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, serviceIntent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DownloadService.class),
                new ComponentName(app, DownloadService.class), service.get().onBind(serviceIntent));
        DownloadProgressActivity progress = Robolectric.buildActivity(DownloadProgressActivity.class).setup().get();
        service.startCommand(0, 1);
        waitFor(() -> progress.findViewById(R.id.download_complete_button).getVisibility() == View.VISIBLE);
        return progress;
    }

    static int tilesOnDisk(String layer, CoordinateBoundingBox area, int minZoom, int maxZoom) {
        TileRepository tiles = new TileRepository();
        GMTileResolver resolver = new GMTileResolver();
        int n = 0;
        for (int z = minZoom; z <= maxZoom; z++) {
            TileID[] r = resolver.findTileRange(area, z);
            for (int x = r[0].x; x <= r[1].x; x++)
                for (int y = r[0].y; y <= r[1].y; y++)
                    if (tiles.hasTile(layer, new TileID(z, x, y))) n++;
        }
        return n;
    }

    /** The tiles of the area over these levels */
    static int tiles(CoordinateBoundingBox area, int minZoom, int maxZoom) {
        int n = 0;
        for (int z = minZoom; z <= maxZoom; z++) {
            TileID[] r = new GMTileResolver().findTileRange(area, z);
            n += (r[1].x - r[0].x + 1) * (r[1].y - r[0].y + 1);
        }
        return n;
    }

    /** The size the disk space screen estimates, in MB */
    static double estimate(DiskScreen screen) {
        return Double.parseDouble(screen.message.replaceAll("(?s).*Estimated map size: ([0-9.,]+) MB.*", "$1").replace(",", ""));
    }

    @Test
    public void areaIsDownloadedAndShownOffline() throws Exception {
        DiskScreen screen = choose(HOOD, 11, 12, false);
        DownloadProgressActivity progress = download(screen);
        assertEquals(100, ((android.widget.ProgressBar) progress.findViewById(R.id.download_progressBar)).getProgress());
        assertEquals("Download completed", ((TextView) progress.findViewById(R.id.service_message)).getText().toString());
        // every tile of what the map showed, at levels 11 and 12, is on the disk
        assertEquals(tiles(area, 11, 12), tilesOnDisk(LAYER, area, 11, 12));
        // the log holds the finished download with its tile count, estimated at 10 KB a tile;
        // the demo's day counts its size
        Cursor log = Database.getInstance().getAllJournals();
        assertTrue(log.moveToFirst());
        assertEquals("LogDownloadComplete", log.getString(log.getColumnIndex(Database.JOURNAL_S_EVENTTYPE)));
        int n = log.getInt(log.getColumnIndex(Database.JOURNAL_I_NUMBEROFTILES));
        assertTrue(n >= tiles(area, 11, 12));
        assertEquals(n * 10 / 1024.0, estimate(screen), 0.05);
        assertEquals(n * 10 / 1024.0, DownloadLimitHelper.getInstance().retrieveLimit(LAYER), 1e-6);

        // "view the map" opens the map on the downloaded source at the area
        progress.findViewById(R.id.download_complete_button).performClick();
        Intent map = nextStarted(BackCountryActivity.class);
        assertEquals(BackCountryActivity.OPEN_LOCATION, map.getAction());
        assertEquals(SOURCE, map.getStringExtra("mapsource"));
        assertEquals("maintilecache", map.getStringExtra("mappackage"));
        assertEquals(-121.70, map.getDoubleExtra("com.garnevik.backcountrynavigator.Longitude", 0), 1e-9);
        assertEquals(45.50, map.getDoubleExtra("com.garnevik.backcountrynavigator.Latitude", 0), 1e-9);

        // with no server at all, the map's source still has every tile of the area
        BCNSettings.serverBase.set("http://127.0.0.1:1");
        TileSource source = TileSource.createFromUrn(map.getStringExtra("mapsource"), app);
        MapServerTileRetriever offline = new MapServerTileRetriever(source.getServers().get(0), map.getStringExtra("mappackage"));
        offline.setOffline(true);
        GMTileResolver resolver = new GMTileResolver();
        for (int z = 11; z <= 12; z++) {
            TileID[] r = resolver.findTileRange(area, z);
            for (int x = r[0].x; x <= r[1].x; x++)
                for (int y = r[0].y; y <= r[1].y; y++)
                    assertEquals(RenderableTile.READY, offline.getTile(new TileID(z, x, y)).getStatus());
        }
    }

    @Test
    public void progressScreenShowsADownloadThatEndedBeforeItBound() throws Exception {
        DiskScreen screen = choose(HOOD, 11, 12, false);
        shadowOf(app).clearStartedServices();
        screen.activity.findViewById(R.id.btn_show_disk_space_ok).performClick();
        Intent serviceIntent = nextStarted(DownloadService.class);
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, serviceIntent).create();
        service.startCommand(0, 1);
        // the download ends (its finished notification is up) before the progress screen it opened binds
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(n -> "Download completed".equals(n.extras.getString(Notification.EXTRA_TITLE))));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DownloadService.class), new ComponentName(app, DownloadService.class), service.get().onBind(serviceIntent));
        DownloadProgressActivity progress = Robolectric.buildActivity(DownloadProgressActivity.class, nextStarted(DownloadProgressActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download completed", ((TextView) progress.findViewById(R.id.service_message)).getText().toString());
        assertEquals(View.VISIBLE, progress.findViewById(R.id.download_complete_button).getVisibility());
        progress.findViewById(R.id.download_complete_button).performClick();
        assertEquals(SOURCE, nextStarted(BackCountryActivity.class).getStringExtra("mapsource"));
    }

    /** A context menu action of the log's row at this position */
    static void logAction(LoggedDownloadsActivity log, int itemId, int position) {
        ListView list = log.findViewById(R.id.list_loggeddownload);
        View row = list.getAdapter().getView(position, null, list);
        log.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, position, list.getAdapter().getItemId(position));
            }
        });
    }

    static String rowText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.nameTV)).getText() + " | " + ((TextView) row.findViewById(R.id.actionTV)).getText();
    }

    @Test
    public void downloadLogCentersMarksAndDeletes() throws Exception {
        download(choose(HOOD, 11, 12, false));
        CoordinateBoundingBox hood = area;
        download(choose(DUFUR, 11, 12, true));
        CoordinateBoundingBox dufur = area;

        LoggedDownloadsActivity log = Robolectric.buildActivity(LoggedDownloadsActivity.class).setup().get();
        ListView list = log.findViewById(R.id.list_loggeddownload);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(rowText(list, 0).startsWith(LAYER + " | Map package:maintilecache\nDownloaded tiles: "));

        // center (newest first: Hood is the second row): the map opens on the download's source at its position and zoom
        logAction(log, R.id.downloadLog_center, 1);
        Intent map = nextStarted(BackCountryActivity.class);
        assertEquals(BackCountryActivity.OPEN_LOCATION, map.getAction());
        BackCountryActivity opened = Robolectric.buildActivity(BackCountryActivity.class, map).setup().get();
        assertEquals(SOURCE, opened.mMapView.getRenderer().getMServer().getUrn());
        assertEquals(-121.70, opened.mMapView.getCenter().lon, 1e-9);
        assertEquals(45.50, opened.mMapView.getCenter().lat, 1e-9);
        assertEquals(11, opened.mMapView.getZoom());
        assertEquals("maintilecache", opened.getSharedPreferences("com.critermap.backcountrynavigator.MapPreferences", 0).getString("cmapstorage", null));

        // mark: the map outlines the downloaded area (seen a level further out, inside the view)
        logAction(Robolectric.buildActivity(LoggedDownloadsActivity.class).setup().get(), R.id.downloadLog_mark, 1);
        BCNMapView marked = Robolectric.buildActivity(BackCountryActivity.class, nextStarted(BackCountryActivity.class)).setup().get().mMapView;
        marked.setZoom(10);
        waitFor(() -> marked.getRenderer().getRenderedLevel() == 10);
        Bitmap shown = BackCountryActivityTest.screen(marked);
        int left = marked.getWidth() / 2 + new GMTileResolver().pixelDistanceX(marked.getCenter(), new Position(hood.minlon, hood.maxlat), 10);
        assertEquals(Color.RED, shown.getPixel(left, marked.getHeight() / 2));
        assertNotEquals(Color.RED, shown.getPixel(left - 8, marked.getHeight() / 2));

        // delete Hood: confirmed, its tiles go through CleanupService, Dufur's stay
        LoggedDownloadsActivity log2 = Robolectric.buildActivity(LoggedDownloadsActivity.class).setup().get();
        logAction(log2, R.id.downloadLog_delete, 1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent cleanup = nextStarted(CleanupService.class);
        Robolectric.buildService(CleanupService.class, cleanup).create().startCommand(0, 1);
        waitFor(() -> tilesOnDisk(LAYER, hood, 11, 12) == 0);
        assertEquals(tiles(dufur, 11, 12), tilesOnDisk(LAYER, dufur, 11, 12));
        ListView list2 = log2.findViewById(R.id.list_loggeddownload);
        assertEquals(1, list2.getAdapter().getCount());
        assertEquals(rowText(list, 0), rowText(list2, 0));
    }

    @Test
    public void demoDailyLimitRefusesDownload() throws Exception {
        // 24.99 MB already downloaded today from this source: the area's tiles would pass 25 MB
        DownloadLimitHelper.getInstance().insertLimit(LAYER, 24.99);
        DiskScreen screen = choose(HOOD, 11, 12, false);
        assertTrue(screen.message, screen.message.startsWith("The demo version's daily download limit for Custom OSM Mapnik is reached.\n\nEstimated map size: "));
        assertTrue(screen.message.endsWith(" MB\n\nDownloaded today: 24.99 MB"));
        assertFalse(screen.okShown);
        assertTrue(screen.linksShown);
    }

    @Test
    public void demoRefusesADownloadAbove25MB() throws Exception {
        // a single download above 25 MB: the map's area at zoom 10 over levels 10-16
        DiskScreen big = choose(new Position(-121, 45), 10, 16, false);
        assertTrue(estimate(big) > 25);
        assertTrue(big.message.startsWith(app.getString(R.string.demo_exceeding_map_download_limit) + "\n\nEstimated map size: "));
        assertFalse(big.okShown);
        assertTrue(big.linksShown);
    }

    @Test
    public void estimateCountsOnlyTilesNotStored() throws Exception {
        Position at = new Position(-121.5, 45.5);
        double all = estimate(choose(at, 10, 12, false));
        // with level 11 of the map's area stored, only the other tiles are counted
        TileRepository tiles = new TileRepository();
        TileID[] r = new GMTileResolver().findTileRange(area, 11);
        for (int x = r[0].x; x <= r[1].x; x++)
            for (int y = r[0].y; y <= r[1].y; y++)
                tiles.insertTile(LAYER, new TileID(11, x, y), new byte[]{1});
        assertEquals(all - tiles(area, 11, 11) * 10 / 1024.0, estimate(choose(at, 10, 12, false)), 0.1);
    }

    @Test
    public void aSourceEndingBelowLevel9OpensTheDownloadScreen() throws Exception {
        // a custom source whose levels end at 7, saved through its form
        CustomMapSourceFormActivity form = Robolectric.buildActivity(CustomMapSourceFormActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.cms_ed_mapname)).setText("Low Tiles");
        ((EditText) form.findViewById(R.id.cms_ed_maxzoom)).setText("7");
        form.findViewById(R.id.cms_btn_save).performClick();
        BackCountryActivity map = Robolectric.buildActivity(BackCountryActivity.class, new Intent(BackCountryActivity.OPEN_LOCATION)
                .putExtra("Chosen.Server", "custom:Low Tiles").putExtra(BackCountryActivity.EXTRA + "Longitude", HOOD.lon)
                .putExtra(BackCountryActivity.EXTRA + "Latitude", HOOD.lat).putExtra(BackCountryActivity.EXTRA + "ZoomLevel", 6)).setup().get();
        Activity panel = Robolectric.buildActivity(MapControlPanelDialog.class, MapTaps.row(map, 8)).setup().get();
        panel.findViewById(R.id.tb_select_for_download).performClick();
        MapTaps.answer(map, panel);
        // the screen opens; its max zoom picker offers the source's last level only
        DownloadActivity download = MapTaps.next(map);
        NumberPicker maxZoom = download.findViewById(R.id.numb_picker_max_zoom);
        assertEquals(7, maxZoom.getMinValue());
        assertEquals(7, maxZoom.getMaxValue());
        assertEquals(7, maxZoom.getValue());
        download.findViewById(R.id.download_start_button).performClick();
        assertTrue(download.isFinishing());
        assertEquals(7, ((DownloadParams) nextStarted(ShowDiskSpaceActivity.class).getParcelableArrayExtra("PARAM_OBJ")[0]).getMaxLevel());
    }
}

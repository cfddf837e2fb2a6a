/*
 * Drives the APRS receiver service under Robolectric. Each test broadcasts position intents
 * through report, then reads them back from the process-wide APRSDataHandler log, shows them in an
 * APRSLogAdapter list, or checks pixels of the MapRenderer's foreground layer. setUp points file
 * storage at a fresh temporary folder, empties the shared log and only then starts the service, so
 * no entry from an earlier test is read. tearDown destroys the service and turns APRS off again,
 * because that setting outlives the test. The second test also counts listener calls to see when
 * the screen is told of new positions.
 */
package com.garnevik.aprsandgotenna;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.map.view.MapRenderer;
import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.tile.GMTileResolver;

import org.junit.After;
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

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * Positions that APRSdroid broadcasts: received by the service, logged, listed and drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class APRSPositionsTest {
    /**
     * A fresh folder per test, used as the file base and removed after it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    /**
     * Kept so tearDown and the second test reach the same service instance that received the
     * broadcasts.
     */
    ServiceController<APRSEventReceiverService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        BCNSettings.FileBase.set(tmp.getRoot().getPath());
        // the log lives as long as the process
        APRSDataHandler.getInstance().clearData();
        // create then startCommand (flags 0, start id 1) runs the service as if started; the tests
        // expect this started service to receive report's broadcasts.
        service = Robolectric.buildService(APRSEventReceiverService.class).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        service.destroy();
        // The setting persists between tests and both tests turn it on, so it is reset here.
        BCNSettings.isAPRSEnable.set(false);
    }

    /**
     * Builds a Location carrying latitude, longitude and a time in milliseconds, sends it with the
     * call sign as APRSdroid's POSITION broadcast, then idles the main looper so the receiver has
     * run before any assertion reads the log.
     */
    void report(String callSign, double lat, double lon, long time) {
        Location location = new Location("aprs");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(time);
        app.sendBroadcast(new Intent("org.aprsdroid.app.POSITION").putExtra("callsign", callSign).putExtra("location", location));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rendered trip layer's pixel at a position of a render centered on center */
    static int overlayAt(MapRenderer r, Position center, int zoom, double lon, double lat) {
        GMTileResolver res = new GMTileResolver();
        Bitmap overlay = r.getForegroundBitmap();
        // A null bitmap reads as a transparent pixel, so a caller's polling loop keeps waiting
        // rather than failing.
        if (overlay == null)   // being drawn
            return 0;
        try {
            Position p = new Position(lon, lat);
            // The render is centered on center, so a position's pixel is half the bitmap size plus
            // its pixel offset from center at this zoom; center itself reads (W/2, H/2).
            return overlay.getPixel(r.getW() / 2 + res.pixelDistanceX(center, p, zoom), r.getH() / 2 + res.pixelDistanceY(center, p, zoom));
        } finally {
            // Released in finally so the bitmap is handed back even when getPixel throws for a
            // point outside it.
            r.releaseForegroundBitmap();
        }
    }

    @Test
    public void twoStationsAreLoggedListedAndDrawn() throws Exception {
        report("N0CALL-9", 45.501, -121.702, 1700000000000L);
        // Sixty seconds after the first report, so KD7XYZ is the newer entry.
        report("KD7XYZ", 45.499, -121.698, 1700000060000L);

        // A null filter returns the whole log.
        List<APRSData> logged = APRSDataHandler.getInstance().getAPRSLocations(null);
        assertEquals(2, logged.size());
        // newest entry first
        assertEquals("KD7XYZ", logged.get(0).getCallSign());
        assertEquals(45.499, logged.get(0).getLatitude(), 1e-9);
        assertEquals(-121.698, logged.get(0).getLongitude(), 1e-9);
        assertEquals(1700000060000L, logged.get(0).getTime());
        assertEquals("N0CALL-9", logged.get(1).getCallSign());

        // the list
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // The list is built by hand in a plain Activity, so only the adapter's rows are under
        // test.
        RecyclerView list = new RecyclerView(screen);
        list.setLayoutManager(new LinearLayoutManager(screen));
        list.setAdapter(new APRSLogAdapter(screen, new ArrayList<>(logged), null));
        screen.setContentView(list);
        // Raw ints act as MeasureSpecs with UNSPECIFIED mode; layout then gives the list 1000 by
        // 2000 pixels, enough to lay out both rows as children.
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, list.getChildCount());
        assertEquals("KD7XYZ", ((TextView) list.getChildAt(0).findViewById(R.id.tv_item_aprs_callsign)).getText().toString());
        assertEquals("N0CALL-9", ((TextView) list.getChildAt(1).findViewById(R.id.tv_item_aprs_callsign)).getText().toString());
        // Only that the position text is filled is checked, not its format.
        assertFalse(((TextView) list.getChildAt(1).findViewById(R.id.tv_item_aprs_latlon)).getText().toString().isEmpty());

        // the map: stations are drawn over the trip layer while APRS is on
        BCNSettings.serverBase.set("http://127.0.0.1:" + StubServer.start());
        BCNSettings.isAPRSEnable.set(true);
        MapRenderer r = MapRenderer.getInstance(null, app);
        r.setUrn("custom:Custom OSM Mapnik", false);
        // A new, empty trip, so anything the foreground layer shows comes from the stations.
        r.setBdb(BCNMapDatabase.newTrip("Radio"));
        Position center = new Position(-121.7, 45.5);
        r.requestRendering(center, r.getW(), r.getH(), 15);
        // Rendering runs off the test thread: this waits up to 200 × 50 ms = 10 s for the newer
        // station's pixel to turn non-transparent.
        for (int i = 0; i < 200 && Color.alpha(overlayAt(r, center, 15, -121.698, 45.499)) == 0; i++)
            Thread.sleep(50);
        assertTrue(Color.alpha(overlayAt(r, center, 15, -121.698, 45.499)) > 0);
        assertTrue(Color.alpha(overlayAt(r, center, 15, -121.702, 45.501)) > 0);
        // A spot 0.004° west of N0CALL-9 stays transparent, so the drawing stays near the
        // stations.
        assertEquals(0, Color.alpha(overlayAt(r, center, 15, -121.706, 45.5)));
        // The renderer outlives the test, so the trip is dropped here.
        r.setBdb(null);
    }

    @Test
    public void aKnownCallSignMovesItsStationAndTheMapAsksForItsBox() {
        BCNSettings.isAPRSEnable.set(true);
        // A one-element array lets the anonymous listener count calls, since a captured local must
        // be effectively final.
        int[] refreshes = {0};
        APRSDataHandler.getInstance().setListener(new APRSNewPositionListener() {
            @Override
            public void newLocationReceived() {
                refreshes[0]++;
            }
        });
        app.sendBroadcast(new Intent("org.aprsdroid.app.SERVICE_STARTED"));
        shadowOf(Looper.getMainLooper()).idle();
        // The SERVICE_STARTED broadcast alone marks APRSdroid as started.
        assertTrue(service.get().isAPRSDroidStarted());

        report("N0CALL-9", 45.501, -121.702, 1700000000000L);
        report("KD7XYZ", 46.0, -121.0, 1700000010000L);
        report("N0CALL-9", 45.503, -121.704, 1700000060000L);
        List<APRSData> logged = APRSDataHandler.getInstance().getAPRSLocations(null);
        // The repeated call sign updates its entry instead of adding one: the log still holds two
        // entries, and N0CALL-9 keeps index 1 behind KD7XYZ although its time is now the newest.
        assertEquals(2, logged.size());
        APRSData moved = logged.get(1);
        assertEquals("N0CALL-9", moved.getCallSign());
        assertEquals(45.503, moved.getLatitude(), 1e-9);
        assertEquals(1700000060000L, moved.getTime());
        // Three reports arrived with APRS on, one listener call each.
        assertEquals(3, refreshes[0]);
        // the screen is not told while APRS is off
        BCNSettings.isAPRSEnable.set(false);
        report("KD7XYZ", 46.1, -121.0, 1700000070000L);
        // The fourth report, sent with APRS off, leaves the count at 3.
        assertEquals(3, refreshes[0]);

        // the box the map draws (DatabaseRenderTask's WHERE text)
        List<APRSData> inBox = APRSDataHandler.getInstance().getAPRSLocations(
                " WHERE _latitude > 45.4 AND _latitude < 45.6 AND _longitude > -121.8 AND _longitude < -121.6");
        // The WHERE text is used as given: the box 45.4–45.6 N, 121.8–121.6 W holds N0CALL-9 at
        // 45.503, -121.704 but not KD7XYZ at 46.1, -121.0.
        assertEquals(1, inBox.size());
        assertEquals("N0CALL-9", inBox.get(0).getCallSign());

        app.sendBroadcast(new Intent("org.aprsdroid.app.SERVICE_STOPPED"));
        shadowOf(Looper.getMainLooper()).idle();
        // SERVICE_STOPPED clears the started flag.
        assertFalse(service.get().isAPRSDroidStarted());
    }
}

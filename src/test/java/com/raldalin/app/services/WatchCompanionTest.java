/*
 * Connects a Gear peer built in the test to BCNavService and checks the JSON messages sent to it:
 * the peer's callback parses each payload into the received queue, and next() waits for a message
 * of a given type. The tests feed GPS fixes through Robolectric's shadow LocationManager, open
 * trips on the map or call NavStatRelay directly, then read the resulting messages back. setUp
 * points files at a temporary folder and the server at a local StubServer, turns on metric display
 * and connects the peer; tearDown disconnects it. Most tests first call askIsAppRunning, which
 * waits until the service's sender answers.
 */
package com.raldalin.app.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.garnevik.backcountrynavigator.BackCountryActivity;
import com.garnevik.backcountrynavigator.ToolBarActivity;
import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.nav.NavStatRelay;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.tracks.TrackRecordingService;
import com.raldalin.app.interfaces.MessageType;
import com.raldalin.app.interfaces.Request;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * A Gear watch connects to BCNavService and exchanges JSON messages with TransportDataHandler.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchCompanionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    /**
     * A blocking queue, so tests can wait with a timeout for messages the peer's callback adds.
     */
    LinkedBlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    SAPeerAgent gear;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        BCNSettings.FileBase.set(tmp.getRoot().getPath());
        BCNSettings.serverBase.set("http://127.0.0.1:" + StubServer.start());
        // Metric display gives the "kph" and "m" units the assertions expect.
        BCNSettings.MetricDisplay.set(true);
        BCNavService service = Robolectric.buildService(BCNavService.class).create().get();
        // Each payload the service sends to the peer is parsed as JSON; anything that is not JSON
        // fails the test with an AssertionError.
        gear = new SAPeerAgent("gear-1", "Gear S3", (channel, data) -> {
            try {
                received.add(new JSONObject(new String(data)));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Connecting shows the connection_established toast the first test checks.
        service.connectPeer(gear);
    }

    @After
    public void tearDown() {
        gear.disconnect();
    }

    /** The next message of this type the watch receives (others are skipped) */
    JSONObject next(String type) throws Exception {
        // Each poll waits up to 5 s. Messages of other types are dropped for good, so a later
        // next() cannot find them, and 5 s of silence fails with "no " plus the type.
        for (JSONObject m; (m = received.poll(5, TimeUnit.SECONDS)) != null; )
            if (m.getString("type").equals(type))
                return m;
        throw new AssertionError("no " + type);
    }

    /** The watch asks whether the app runs, again until the sender (started after a pause) answers */
    JSONObject askIsAppRunning() throws Exception {
        // Up to 20 tries of 250 ms each, 5 s in all; the first message of any type is returned,
        // unfiltered.
        for (int i = 0; i < 20; i++) {
            gear.send(BCNavService.BCNAV_CHANNEL_ID, "{\"type\":\"IS_ANDROID_APP_RUNNING\"}".getBytes());
            JSONObject m = received.poll(250, TimeUnit.MILLISECONDS);
            if (m != null)
                return m;
        }
        throw new AssertionError("no answer");
    }

    /** The map's toolbar (a tap on the map) turns the GPS on: its recenter button */
    public static void gpsOn(BackCountryActivity map) {
        map.findViewById(R.id.map_view).performClick();
        Intent ask;
        // Other started activities are skipped until the ToolBarActivity intent comes up.
        do ask = shadowOf(map).getNextStartedActivity(); while (!ask.getComponent().getClassName().equals(ToolBarActivity.class.getName()));
        ToolBarActivity bar = Robolectric.buildActivity(ToolBarActivity.class, ask).setup().get();
        bar.findViewById(R.id.tbn_recenter).performClick();
        // The toolbar's result is fed back to the map as if the toolbar had finished, which is how
        // the recenter tap reaches the map.
        shadowOf(map).receiveResult(ask, shadowOf(bar).getResultCode(), shadowOf(bar).getResultIntent());
    }

    /**
     * Builds a fix at a fixed longitude with 10 m accuracy, 2 m/s speed and heading 90; time and
     * elapsed realtime advance 10 s per index, so fix(1, …) comes 10 s after fix(0, …).
     */
    static Location fix(int i, double lat, double ele) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(-121.7);
        fix.setAltitude(ele);
        fix.setAccuracy(10);
        fix.setSpeed(2);
        fix.setBearing(90);
        fix.setTime(1700000000000L + i * 10000L);
        fix.setElapsedRealtimeNanos(i * 10000000000L);
        return fix;
    }

    void send(Location fix) {
        // The shadow delivers the fix to registered location listeners; idling the main looper
        // runs what they post before any message is read.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void watchGetsAnswersAndTheAppsPositionStatisticsAndNearestWaypoints() throws Exception {
        assertEquals(app.getString(R.string.connection_established), ShadowToast.getTextOfLatestToast());
        // a request answered by the handler itself: this build is not the licensed package
        JSONObject running = askIsAppRunning();
        assertEquals("IS_ANDROID_APP_RUNNING", running.getString("type"));
        assertFalse(running.getBoolean("response"));

        // a track being recorded in a trip; the map shows the trip (MapRenderer.setBdb hands it to
        // the relay) and its GPS is turned on
        BCNMapDatabase trip = BCNMapDatabase.newTrip("Lake loop");
        // newWayPoint takes longitude first: both points lie due north of the fixes, 0.01° and
        // 0.001° of latitude away.
        trip.newWayPoint(-121.7, 45.51);
        trip.newWayPoint(-121.7, 45.501);
        // Recording starts before the map opens, so a track is being recorded when the fixes
        // arrive.
        TrackRecordingService recording = Robolectric.buildService(TrackRecordingService.class).create().get();
        recording.startTrack("Lake loop", "Walk");
        gpsOn(Robolectric.buildActivity(BackCountryActivity.class, new Intent(BackCountryActivity.OPEN_DATABASE)
                .putExtra("com.garnevik.backcountrynavigator.DbFile", trip.getFileName())).setup().get());

        send(fix(0, 45.5, 1000));
        JSONObject location = next("CURRENT_LOCATION").getJSONObject("response");
        assertEquals(45.5, location.getJSONObject("position").getDouble("latitude"), 1e-9);
        assertEquals(-121.7, location.getJSONObject("position").getDouble("longitude"), 1e-9);
        assertEquals(90, location.getDouble("heading"), 0);
        // 2 m/s × 3.6 = 7.2 kph; the altitude of 1000 is formatted with grouping as "1,000 m".
        assertEquals("7.2 kph", location.getString("speed"));
        assertEquals("10 m", location.getString("accuracy"));
        assertEquals("1,000 m", location.getString("elevation"));

        JSONArray nearest = next("USER_MARKED_WAYPOINT").getJSONArray("response");
        assertEquals(2, nearest.length());
        // Nearest comes first: 0.001° of latitude is about 111.2 m, so the 45.501 point precedes
        // the 45.51 point at about 1112 m, both at bearing 0 (due north).
        assertEquals(45.501, nearest.getJSONObject(0).getJSONObject("position").getDouble("latitude"), 1e-9);
        assertEquals(111.2, nearest.getJSONObject(0).getDouble("distanceTo"), 0.5);
        assertEquals(0, nearest.getJSONObject(0).getDouble("bearing"), 0.1);
        assertEquals(1112, nearest.getJSONObject(1).getDouble("distanceTo"), 2);

        // 10 s later 55.6 m north and 5 m higher, then standing there: the recorded track's
        // statistics (the relay may run before the recorder takes a fix, so the still fix shows it)
        send(fix(1, 45.5005, 1005));
        send(fix(2, 45.5005, 1005));
        // At least one more waypoint message must arrive within 5 s; next("STATISTICS") would skip
        // it anyway.
        next("USER_MARKED_WAYPOINT");
        JSONObject stats = next("STATISTICS").getJSONObject("response");
        // 0.0005° north is about 55.6 m, matching "55.57 m", and the elevations range over the
        // fixes' 1000 and 1005; the whole response serves as the failure message.
        assertEquals(stats.toString(), "55.57 m", stats.getString("distanceTravelled"));
        assertEquals("1,000 m", stats.getString("minElevation"));
        assertEquals("1,005 m", stats.getString("maxElevation"));
        recording.endCurrentTrack();
    }

    @Test
    public void mapChunksTravelWithMirroredOffsetsAndTheCacheTakesTheNewOffset() throws Exception {
        // Waiting for the answer makes sure the sender runs before the relay's messages go out.
        askIsAppRunning();
        NavStatRelay relay = NavStatRelay.getInstance(app);
        // no Wear device can connect here: everything still goes to the Gear transport
        relay.relayMapChunk(new byte[]{1, 2, 3}, 0, 10);
        JSONObject chunk = next("MAP_DATA").getJSONObject("response");
        assertEquals("[1,2,3]", chunk.getJSONArray("image").toString());
        assertEquals(255, chunk.getDouble("offsetX"), 0);
        assertEquals(245, chunk.getDouble("offsetY"), 0);
        relay.relayMapOffset(5, 6);
        JSONObject offset = next("MAP_DATA").getJSONObject("response");
        assertFalse(offset.has("image"));
        // An offset-only update carries no image: 5 and 6 become 250 and 249.
        assertEquals(250, offset.getDouble("offsetX"), 0);
        assertEquals(249, offset.getDouble("offsetY"), 0);
        // The cached chunk goes out again with its image and the newest offset, 250.
        assertTrue(relay.sendCachedMapDataIfAvailable());
        JSONObject cached = next("MAP_DATA").getJSONObject("response");
        assertEquals("[1,2,3]", cached.getJSONArray("image").toString());
        assertEquals(250, cached.getDouble("offsetX"), 0);

        relay.relayToggles(true, false);
        // Each toggle arrives as its own message; next() drops what it skips, so GPS_TOGGLE must
        // come before TRACKING_TOGGLE.
        assertTrue(next("GPS_TOGGLE").getBoolean("response"));
        assertFalse(next("TRACKING_TOGGLE").getBoolean("response"));
    }

    @Test
    public void theMapShownAsksForTheWearConnection() throws Exception {
        // Setting up the map is enough for the relay to try its Wear connection; the check reads
        // the log for the tag NavStatRelay.
        Robolectric.buildActivity(BackCountryActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // there are no Play services here, so the relay's connection fails
        assertTrue(ShadowLog.getLogsForTag("NavStatRelay").stream().anyMatch(l -> l.msg.startsWith("onConnectionFailed")));
    }

    @Test
    public void aWatchMarksAWaypointInTheMapsTripAndSwitchesItsScreen() throws Exception {
        askIsAppRunning();
        BCNMapDatabase trip = BCNMapDatabase.newTrip("Lake loop");
        BackCountryActivity map = Robolectric.buildActivity(BackCountryActivity.class, new Intent(BackCountryActivity.OPEN_DATABASE)
                .putExtra("com.garnevik.backcountrynavigator.DbFile", trip.getFileName())).setup().get();
        // The waypoint the watch marks is expected at this fix's latitude, 45.52.
        send(fix(0, 45.52, 1000));
        gear.send(BCNavService.BCNAV_CHANNEL_ID, "{\"type\":\"MARK_WAYPOINT\"}".getBytes());
        shadowOf(Looper.getMainLooper()).idle();
        boolean marked = false;
        // Up to five responses are read, each waiting up to 5 s, until one says true.
        for (int i = 0; i < 5 && !marked; i++)   // maps of earlier tests answer too
            marked = next("MARK_WAYPOINT_RESPONSE").getBoolean("response");
        assertTrue(marked);
        List<Double> lats = new ArrayList<>();
        for (Cursor w = trip.findAllWayPoints(); w.moveToNext(); )
            lats.add(w.getDouble(w.getColumnIndexOrThrow("Latitude")));
        assertTrue(lats.toString(), lats.contains(45.52));

        // the watch switches the phone to the statistics screen
        gear.send(BCNavService.BCNAV_CHANNEL_ID, "{\"type\":\"STAT_SCREEN\"}".getBytes());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, map.findViewById(R.id.map_navstat_list).getVisibility());
    }

    @Test
    public void requestsReachTheListenersByTypeName() {
        List<Request> requests = new ArrayList<>();
        TransportDataHandler.DataRequestListener listener = new TransportDataHandler.DataRequestListener() {
            @Override
            public boolean processRequest(Request request) {
                requests.add(request);
                return false;
            }

            @Override
            public void onError(int error, String message) {
            }
        };
        // The listener is removed in finally, even when a send throws, so it does not outlive this
        // test on the handler getHandler() returns.
        TransportDataHandler.getHandler().addListener(listener);
        try {
            gear.send(BCNavService.BCNAV_CHANNEL_ID, "{\"type\":\"MARK_WAYPOINT\"}".getBytes());
            gear.send(BCNavService.BCNAV_CHANNEL_ID, "{\"type\":\"NOT_A_TYPE\"}".getBytes());
            // An empty payload reaches no listener, so the three sends make two requests.
            gear.send(BCNavService.BCNAV_CHANNEL_ID, new byte[0]);
        } finally {
            TransportDataHandler.getHandler().removeListener(listener);
        }
        // The listener is already removed before these asserts, so they hold only because each
        // request reaches it during gear.send.
        assertEquals(2, requests.size());
        assertEquals(MessageType.MARK_WAYPOINT, requests.get(0).getType());
        // A type name that is not a MessageType arrives with a null type rather than being
        // dropped.
        assertNull(requests.get(1).getType());
    }
}

/*
 * Records tracks through TrackRecordingService and checks the stored points and statistics. The
 * first test follows the user's path: the bound service, a tap on the map, the toolbar's record
 * button, the name screen, then simulated fixes, then the record button again to stop.
 * toolbarButton replays the map–toolbar–result round trip. The second test calls startTrack,
 * pauseTrack, continueTrack and endCurrentTrack directly, and sends fixes that the recorder's
 * filters drop. fix builds GPS locations 10 s apart and is shared with NavigatorTest.
 */
package com.garnevik.backcountrynavigator.nav;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.garnevik.backcountrynavigator.BackCountryActivity;
import com.garnevik.backcountrynavigator.ToolBarActivity;
import com.garnevik.backcountrynavigator.TrackNameActivity;
import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.map.view.MapRenderer;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.tracks.TrackRecordingService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TrackRecordingTest {
    Application app;
    LocationManager lm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Trips are created under the app's files folder, and openExisting looks them up there
        // later.
        BCNSettings.FileBase.set(app.getFilesDir().getPath());
        lm = app.getSystemService(LocationManager.class);
    }

    /**
     * Both clocks step by 10 s per index: wall time in ms and elapsed realtime in ns. E.g. i = 3
     * gives base + 30000 ms and 30000000000 ns. An accuracy of 10 m passes the 200 m limit that
     * the second test relies on.
     */
    static Location fix(int i, double lat, double lon, double ele) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(ele);
        l.setAccuracy(10);
        l.setTime(1700000000000L + i * 10000L);
        l.setElapsedRealtimeNanos(i * 10000000000L);
        return l;
    }

    /** Taps the map, presses the toolbar's button and hands its answer to the map. */
    static Intent toolbarButton(BackCountryActivity map, int button) {
        while (shadowOf(map).getNextStartedActivity() != null) ;   // e.g. the demo's nag screen
        map.findViewById(R.id.map_view).performClick();
        Intent toolbar = shadowOf(map).getNextStartedActivity();
        ToolBarActivity bar = Robolectric.buildActivity(ToolBarActivity.class, toolbar).setup().get();
        bar.findViewById(button).performClick();
        // Handing the toolbar's result code to the map is what runs the button's action; the
        // activity the map starts in response is returned.
        shadowOf(map).receiveResult(toolbar, shadowOf(bar).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(map).getNextStartedActivity();
    }

    @Test
    public void recordsNamedTrackOfTheFixes() throws Exception {
        // the service as Android creates it on startService, for the map's binding (flags 0)
        TrackRecordingService service = Robolectric.buildService(TrackRecordingService.class).create().get();
        // Binding resolves to this instance's binder, so the map and the test work with the same
        // service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, TrackRecordingService.class),
                new ComponentName(app, TrackRecordingService.class), service.onBind(null));
        // a fresh install (no trip yet; the renderer outlives the maps of earlier tests): a tap on
        // the map opens the toolbar; its record button asks the name first
        MapRenderer.getInstance(null, app).setBdb(null);
        BackCountryActivity map = Robolectric.buildActivity(BackCountryActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Intent ask = toolbarButton(map, R.id.tbn_record_track);
        // With no trip yet, the name screen is asked for trip "default", which openExisting opens
        // below.
        assertEquals("default", ask.getStringExtra("tripname"));
        TrackNameActivity nameScreen = Robolectric.buildActivity(TrackNameActivity.class, ask).setup().get();
        ((EditText) nameScreen.findViewById(R.id.ed_track_name)).setText("Morning walk");
        nameScreen.findViewById(R.id.btn_track_startrecording).performClick();
        // The name screen's result, carrying the typed name, goes back to the map, and recording
        // then starts.
        shadowOf(map).receiveResult(ask, shadowOf(nameScreen).getResultCode(), shadowOf(nameScreen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isRecording());

        // 5 fixes northwards, 10 s and ~55.6 m apart, climbing 5 m each
        Location[] fixes = new Location[5];
        for (int i = 0; i < 5; i++) {
            // Each step of 0.0005° north is about 55.6 m, so the four steps make up the 222.28 m
            // checked below.
            fixes[i] = fix(i, 45.5 + i * 0.0005, -121.7, 1000 + i * 5);
            shadowOf(lm).simulateLocation(fixes[i]);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Pressing record again while recording stops the track.
        toolbarButton(map, R.id.tbn_record_track);
        assertFalse(service.isRecording());

        BCNMapDatabase trip = BCNMapDatabase.openExisting("default");
        Cursor path = trip.findAllPaths();
        assertEquals(1, path.getCount());
        path.moveToFirst();
        assertEquals("Morning walk", path.getString(path.getColumnIndexOrThrow("name")));
        long id = path.getLong(path.getColumnIndexOrThrow("PathID"));
        Cursor points = trip.getTrackPoints(id);
        assertEquals(5, points.getCount());
        for (int i = 0; points.moveToNext(); i++) {
            assertEquals(fixes[i].getLatitude(), points.getDouble(points.getColumnIndexOrThrow("lat")), 1e-5);
            // ttime holds each fix's time in ms, unchanged.
            assertEquals(fixes[i].getTime(), points.getLong(points.getColumnIndexOrThrow("ttime")));
        }
        JSONObject stats = new JSONObject(trip.getTrackStatistics(id));
        // WGS84 ellipsoid (Vincenty): 222.28 m
        assertEquals(222.28, stats.getDouble("Total Distance"), 0.5);
        // Five fixes 10 s apart span 4 × 10000 = 40000 ms, all of it counted as moving.
        assertEquals(40000, stats.getLong("Total Time"));
        assertEquals(40000, stats.getLong("Moving Time"));
        // Four climbs of 5 m add up to a 20 m gain.
        assertEquals(20, stats.getDouble("Elevation Gain"), 0.01);
    }

    @Test
    public void recordingSkipsPoorFixesAndContinuesAfterPause() throws Exception {
        BCNMapDatabase.newTrip("Ridge");
        // Points closer than 20 m to the last stored point are skipped; the value is stored as a
        // string preference.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("track_mindistance_preference", "20").commit();
        TrackRecordingService service = Robolectric.buildService(TrackRecordingService.class).create().get();
        service.startTrack("Ridge", "Ridge walk");
        send(fix(0, 45.5, -121.7, 1000));
        Location vague = fix(1, 45.5005, -121.7, 1000);
        vague.setAccuracy(500);
        send(vague);                                  // less accurate than 200 m
        send(fix(2, 45.5001, -121.7, 1000));          // 11 m: closer than 20 m
        Location soon = fix(3, 45.5003, -121.7, 1000);
        // Its time is set to 2 s after fix 0, although its position is far enough away.
        soon.setTime(fix(0, 0, 0, 0).getTime() + 2000);
        send(soon);                                   // 2 s after the first: sooner than 5 s
        // the altitude the GPS gives in NMEA is stored when NMEA is on
        shadowOf(lm).simulateNmeaMessage("$GPGGA,120000,4530.030,N,12142.000,W,1,08,0.9,1234.5,M,-21.0,M,,*4A", 0);
        // This fix is 55.6 m and 40 s from fix 0, the last stored point, so it is kept.
        send(fix(4, 45.5005, -121.7, 1000));
        service.pauseTrack();
        send(fix(5, 45.6, -121.7, 1000));             // not recorded while paused
        service.continueTrack();
        // This fix is 55.6 m from fix 4, so it is kept after the pause.
        send(fix(6, 45.501, -121.7, 1000));
        send(fix(7, 45.5015, -121.7, 1000));
        service.endCurrentTrack();

        BCNMapDatabase trip = BCNMapDatabase.openExisting("Ridge");
        Cursor path = trip.findAllPaths();
        assertEquals(1, path.getCount());
        path.moveToFirst();
        long id = path.getLong(path.getColumnIndexOrThrow("PathID"));
        Cursor points = trip.getTrackPoints(id);
        // The stored points are fix 0, fix 4, fix 6 and fix 7; the vague, near, early and paused
        // fixes are dropped.
        double[] lats = {45.5, 45.5005, 45.501, 45.5015};
        assertEquals(lats.length, points.getCount());
        for (int i = 0; points.moveToNext(); i++)
            assertEquals(lats[i], points.getDouble(points.getColumnIndexOrThrow("lat")), 1e-5);
        points.moveToPosition(1);
        // Point 1, which is fix 4, carries the asserted 1234.5 m from the NMEA message instead of
        // the fix's own 1000 m.
        assertEquals(1234.5, points.getDouble(points.getColumnIndexOrThrow("ele")), 0.01);
        // the 55.6 m walked before and after the pause; not the gap between
        assertEquals(2 * 55.57, new JSONObject(trip.getTrackStatistics(id)).getDouble("Total Distance"), 0.5);
    }

    /**
     * The main looper is idled after each fix, so the service handles one fix before the next one
     * arrives.
     */
    void send(Location fix) {
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Tests the rules beneath the trip screens directly, without going through their user interface.
 * The query providers for waypoints and tracks are run against the fixture trip to check search
 * and ordering. TrackTrimmer is run on boxes around the middle points of a track, and
 * TrackOptimizer's segment blocks are decoded from their stored bytes. Statistics stored for a
 * track are shown in imperial units on the details screen. Sort order and units are global
 * settings, so tearDown resets them after each test.
 */
package com.garnevik.backcountrynavigator.trips;

import static com.garnevik.backcountrynavigator.trips.TripFixture.settle;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.fragments.TrackDetailsFragmentActivity;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.tile.CoordinateBoundingBox;
import com.garnevik.backcountrynavigator.tracks.TrackOptimizer;
import com.garnevik.backcountrynavigator.tracks.TrackQueryFilterProvider;
import com.garnevik.backcountrynavigator.tracks.TrackTrimmer;
import com.garnevik.backcountrynavigator.waypoint.WaypointQueryFilterProvider;
import com.garnevik.backcountrynavigator.waypoint.WaypointSymbolFactory;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules the trip screens rest on: list filters and orders, trimming, optimizing, statistics.
 */
@RunWith(RobolectricTestRunner.class)
public class TripRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BCNMapDatabase trip;
    private FragmentActivity host;

    @Before
    public void setUp() {
        BCNSettings.FileBase.set(tmp.getRoot() + "/bcnav");
        trip = TripFixture.lakeLoop();
        // A bare fragment activity that gives the providers and the trimmer a context and a loader
        // manager.
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // These settings outlive the test, so they are set back to the values the other tests
        // expect.
        BCNSettings.twsort.set("pos");
        BCNSettings.MetricDisplay.set(true);
    }

    /**
     * Reads one column from every row, then closes the cursor.
     */
    private static List<String> column(Cursor c, String name) {
        List<String> values = new ArrayList<>();
        while (c.moveToNext()) values.add(c.getString(c.getColumnIndexOrThrow(name)));
        c.close();
        return values;
    }

    private List<String> points(long pathId) {
        return column(trip.getTrackPoints(pathId), "lat");
    }

    @Test
    public void waypointFilterMatchesNameOrDescriptionAndSortsBySetting() {
        WaypointQueryFilterProvider p = new WaypointQueryFilterProvider(host, new WaypointSymbolFactory(host),
                new ListView(host), LoaderManager.getInstance(host));
        // Position takes longitude first, then latitude.
        p.setDatabase(trip, new Position(-121.7, 45.5));
        // case-insensitive, in the name or the description
        assertEquals(List.of("Lake view", "South summit", "North camp"), column(p.runQuery(null), "Name"));
        // "TENT" matches only North camp's description, "tent site".
        assertEquals(List.of("North camp"), column(p.runQuery("TENT"), "Name"));
        // All three waypoints use the symbol "summit", but only South summit matches, so the
        // symbol is not searched.
        assertEquals(List.of("South summit"), column(p.runQuery("summit"), "Name"));
        BCNSettings.twsort.set("alpha");
        trip.getDb().execSQL("UPDATE WayPoints SET Name='lake view' WHERE PointID=2");
        // The name is made lowercase so the check shows that alphabetical sorting ignores case:
        // "lake view" comes before "North camp".
        assertEquals(List.of("lake view", "North camp", "South summit"), column(p.runQuery(null), "Name"));
        BCNSettings.twsort.set("date");
        // Date order is ascending by time: T0, then T0 + 1 s, then T0 + 2 s.
        assertEquals(List.of("North camp", "South summit", "lake view"), column(p.runQuery(null), "Name"));
    }

    @Test
    public void trackFilterListsEachTrackOnceAndPolygonsApart() {
        ContentValues polygon = new ContentValues();
        polygon.put("name", "Lake shore area");
        polygon.put("PathType", "polygon");
        long area = trip.getDb().insert("Paths", null, polygon);
        // The polygon gets segments from the optimizer but no rows in TrackPoints.
        TrackOptimizer optimizer = new TrackOptimizer(trip, area);
        optimizer.add(-121.7f, 45.5f);
        optimizer.add(-121.69f, 45.51f);
        optimizer.done();

        TrackQueryFilterProvider p = new TrackQueryFilterProvider(host, new ListView(host), LoaderManager.getInstance(host), false);
        p.setDatabase(trip, new Position(-121.7, 45.5));
        // 5 points each, one row per track; the polygon has no track points
        assertEquals(List.of("Shore path", "Ridge climb"), column(p.runQuery(null), "name"));
        assertEquals(List.of("Ridge climb"), column(p.runQuery("STEEP"), "name"));
        // The count is 3, which matches the three rows in Paths, the polygon included.
        assertEquals(3, p.countTrack());

        p.setIsPolygon(true);
        assertEquals(List.of("Lake shore area"), column(p.runQuery(null), "name"));
        // "path" matches Shore path, but that is a track, so the polygon list stays empty.
        assertEquals(List.of(), column(p.runQuery("path"), "name"));
    }

    /**
     * Waits until the point count of the path or the number of paths changes, because a split adds
     * a path but may keep the old one's count.
     */
    private void trim(long pathId, CoordinateBoundingBox box, int action) throws InterruptedException {
        int before = points(pathId).size();
        int paths = trip.findAllPaths().getCount();
        new TrackTrimmer(host, pathId, null, trip, box, action).execute();
        settle(() -> points(pathId).size() != before || trip.findAllPaths().getCount() != paths);
    }

    @Test
    public void trimmingKeepsThePinAndSplittingSharesIt() throws Exception {
        // points at 45.5, 45.5005, 45.501, 45.5015, 45.502; the box holds the middle three, the pin is 45.501
        CoordinateBoundingBox box = new CoordinateBoundingBox(-121.71, 45.5004, -121.69, 45.5016);
        // Stores an empty statistics record for track 1 before it is trimmed.
        trip.insertToStatics(1, "{}");
        trim(1, box, TrackTrimmer.TRIM_TRACK_AFTER);
        // TRIM_TRACK_AFTER keeps the points up to and including the pin 45.501.
        assertEquals(List.of("45.5", "45.5005", "45.501"), points(1));

        // Becomes path 3, after the fixture's two tracks.
        TripFixture.track(trip, "Long way", "", 45.5, -121.7, 5);
        trim(3, box, TrackTrimmer.SPLIT_TRACK);
        assertEquals(List.of("45.5", "45.5005", "45.501"), points(3));
        Cursor split = trip.getPath(4);
        split.moveToFirst();
        assertEquals("Long way_2", split.getString(split.getColumnIndexOrThrow("name")));
        split.close();
        // The new path 4 holds 45.501, 45.5015 and 45.502, so the pin ends the first part and
        // starts the second.
        assertEquals(3, points(4).size());
        assertEquals(45.501, Double.parseDouble(points(4).get(0)), 1e-6);

        // no point in the box: nothing changes
        new TrackTrimmer(host, 2, null, trip, box, TrackTrimmer.TRIM_TRACK_BEFORE).execute();
        // There is no change to wait for here, so the full settle time passes before the check.
        settle(() -> false);
        assertEquals(5, points(2).size());
    }

    @Test
    public void optimizerWritesBlocksThatShareTheirEnds() {
        ContentValues p = new ContentValues();
        p.put("name", "Long walk");
        long id = trip.getDb().insert("Paths", null, p);
        TrackOptimizer optimizer = new TrackOptimizer(trip, id);
        // 450 points 0.001 degrees apart in longitude and going east, so each block's first
        // longitude is its smallest.
        for (int i = 0; i < 450; i++)
            optimizer.add(-121.7f + i * 0.001f, 45.5f);
        optimizer.done();

        Cursor psg = trip.getDb().rawQuery("SELECT * FROM PSG WHERE PathID=? AND MaxLevel=20 ORDER BY SegmentId",
                new String[]{String.valueOf(id)});
        List<float[]> blocks = new ArrayList<>();
        while (psg.moveToNext()) {
            // Each blob is big-endian floats, the ByteBuffer default, stored as longitude-latitude
            // pairs.
            FloatBuffer f = ByteBuffer.wrap(psg.getBlob(psg.getColumnIndexOrThrow("Buffer"))).asFloatBuffer();
            float[] xy = new float[f.remaining()];
            f.get(xy);
            assertEquals(psg.getInt(psg.getColumnIndexOrThrow("Count")) * 2, xy.length);
            assertEquals((int) (xy[0] * TrackOptimizer.M), psg.getInt(psg.getColumnIndexOrThrow("MinLon")));
            blocks.add(xy);
        }
        psg.close();
        // 450 points in blocks of at most 200, the next block starting at the last point of the one before
        assertEquals(3, blocks.size());
        assertEquals(200 * 2, blocks.get(0).length);
        // Float 398 is the longitude of point 199, the last point of the first block.
        assertEquals(blocks.get(0)[398], blocks.get(1)[0], 0f);
        assertEquals(-121.7f + 449 * 0.001f, blocks.get(2)[blocks.get(2).length - 2], 1e-4f);
    }

    @Test
    public void statisticsAreShownInTheChosenUnitsAndKeptOnceComputed() throws Exception {
        BCNSettings.MetricDisplay.set(false);
        // stored statistics are shown as they are: 5 km, 1 h 23 min 45 s, 300 m gain
        trip.insertToStatics(2, "{\"Start Time\":\"1700000000000\",\"End Time\":\"1700005025000\",\"Total Distance\":\"5000\","
                + "\"Moving Time\":\"3600000\",\"Elevation Gain\":\"300\",\"Min Elevation\":\"100\",\"Max Elevation\":\"400\","
                + "\"Average Moving Speed\":\"1.5\",\"Average Speed\":\"2\",\"Min Grade\":\"-0.05\",\"Max Grade\":\"0.1\"}");
        Intent open = new Intent().putExtra("trackId", 2L).putExtra("dbname", "Lake loop").putExtra("dualpane", false);
        Activity detail = Robolectric.buildActivity(TrackDetailsFragmentActivity.class, open).setup().get();
        settle(() -> false);
        // 5000 m divided by 1609.344 m per mile is 3.107 mi. 300 m is about 984.25 ft.
        assertEquals("3.1 mi", ((TextView) detail.findViewById(R.id.trackdetails_item_stats_total_distance_value)).getText().toString());
        assertEquals("984 ft", ((TextView) detail.findViewById(R.id.trackdetails_item_stats_elevation_gained_value)).getText().toString());
        assertEquals("01:23:45", ((TextView) detail.findViewById(R.id.stat_total_time)).getText().toString());
        assertEquals("01:00:00", ((TextView) detail.findViewById(R.id.stat_moving_time)).getText().toString());
        // The grade 0.1 is shown as a percentage.
        assertEquals("10 %", ((TextView) detail.findViewById(R.id.trackdetails_item_stats_max_grade_value)).getText().toString());
        // The stored text is unchanged, so the statistics were shown without being computed again.
        assertTrue(trip.getTrackStatistics(2).contains("\"Total Distance\":\"5000\""));
        // a short track shows feet
        Intent shortOne = new Intent().putExtra("trackId", 1L).putExtra("dbname", "Lake loop").putExtra("dualpane", false);
        Activity d1 = Robolectric.buildActivity(TrackDetailsFragmentActivity.class, shortOne).setup().get();
        settle(() -> trip.getTrackStatistics(1) != null
                && ((TextView) d1.findViewById(R.id.trackdetails_item_stats_total_distance_value)).length() > 0);
        // Track 1 spans 0.002 degrees of latitude, about 222 m, which is shown in feet instead of
        // miles.
        assertTrue(((TextView) d1.findViewById(R.id.trackdetails_item_stats_total_distance_value)).getText().toString().endsWith(" ft"));
    }
}

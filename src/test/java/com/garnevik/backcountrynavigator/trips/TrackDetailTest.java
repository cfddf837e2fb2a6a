/*
 * Tests the track details screen together with the list that opens it. The statistics are computed
 * from the fixture's five-point track and then checked. Choosing colour goes back to the list,
 * which opens a colour picker. Copy sends the track to another trip, Save writes an edited name,
 * and trimming rebuilds the stored segments. Each flow starts from the intent captured when the
 * first track in the list is tapped, and each checks the result in the trip database.
 */
package com.garnevik.backcountrynavigator.trips;

import static com.garnevik.backcountrynavigator.trips.TripFixture.settle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garnevik.backcountrynavigator.ListTrackAndWaypointActivity;
import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.fragments.TrackDetailsFragmentActivity;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.tile.CoordinateBoundingBox;
import com.garnevik.backcountrynavigator.tracks.TrackOptimizer;
import com.garnevik.backcountrynavigator.tracks.TrackTrimmer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TrackDetailTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BCNMapDatabase trip;

    @Before
    public void setUp() {
        BCNSettings.FileBase.set(tmp.getRoot() + "/bcnav");
        // Metric units fix the expected strings "m" and "1,000m".
        BCNSettings.MetricDisplay.set(true);
        trip = TripFixture.lakeLoop();
        // A second trip that the copy test can choose as its target.
        BCNMapDatabase.newTrip("Other trip");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search of the view tree for the first view whose tag equals the given object; it
     * returns null when none matches. The colour picker is searched by colour value.
     */
    private static View findTagged(View v, Object tag) {
        if (tag.equals(v.getTag())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findTagged(((ViewGroup) v).getChildAt(i), tag);
                if (found != null) return found;
            }
        return null;
    }

    /** The list's Tracks tab and a tap on its first track: the intent that opens the details */
    private static Intent tapTrack(ListTrackAndWaypointActivity list) {
        list.getSupportActionBar().setSelectedNavigationItem(1);
        ListView tracks = list.findViewById(R.id.lv_fragment_tracklist);
        tracks.performItemClick(null, 0, tracks.getAdapter().getItemId(0));
        // The tap starts the details for a result, so the list can act on what the details screen
        // sends back.
        return shadowOf(list).getNextStartedActivityForResult().intent;
    }

    /**
     * Counts the rows and closes the cursor, so a count taken inside a settle loop does not leave
     * cursors open.
     */
    private static int count(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void detailsShowStatisticsAndColourAndCopyChangeTheTrip() throws Exception {
        ListTrackAndWaypointActivity list = ListTrackAndWaypointActivityTest.open("Lake loop");
        Intent open = tapTrack(list);
        assertEquals(TrackDetailsFragmentActivity.class.getName(), open.getComponent().getClassName());

        // statistics computed from the 5 points: 4 steps of 0.0005 degrees, 40 s, +20 m
        TrackDetailsFragmentActivity detail = Robolectric.buildActivity(TrackDetailsFragmentActivity.class, open).setup().get();
        settle(() -> trip.getTrackStatistics(1) != null && text(detail.getWindow().getDecorView(), R.id.stat_total_time).length() > 0
                && text(detail.getWindow().getDecorView(), R.id.trackdetails_item_stats_total_distance_value).length() > 0);
        View d = detail.getWindow().getDecorView();
        float[] step = new float[1];
        // All five points lie on one meridian, so the 0.002-degree distance between the first and
        // last point equals the sum of the four steps.
        Location.distanceBetween(45.5, -121.7, 45.502, -121.7, step);
        assertEquals(String.format("%.1f m", step[0]), text(d, R.id.trackdetails_item_stats_total_distance_value));
        // The last point is 40 s after the first. The moving time is the same, because the track
        // moves at every step.
        assertEquals("00:00:40", text(d, R.id.stat_total_time));
        assertEquals("00:00:40", text(d, R.id.stat_moving_time));
        assertEquals("20 m", text(d, R.id.trackdetails_item_stats_elevation_gained_value));
        // Altitudes run from 1000 to 1020 m, 5 m for each point.
        assertEquals("1,000m", text(d, R.id.trackdetails_item_stats_min_altitude_value));
        assertEquals("1,020m", text(d, R.id.trackdetails_item_stats_max_altitude_value));

        // Colour: the detail hands back to the list, which opens the picker
        shadowOf(detail).clickMenuItem(R.id.itemTListCtxColor);
        // Robolectric does not deliver results between activities, so the details screen's result
        // is passed to the list by hand to make it open the picker.
        shadowOf(list).receiveResult(open, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        Dialog picker = ShadowDialog.getLatestDialog();
        findTagged(picker.getWindow().getDecorView(), Color.RED).performClick();
        // Track 1 is Shore path, the row that was tapped.
        assertEquals(Color.RED, trip.getPathColor(1));
        assertFalse(picker.isShowing());

        // Copy to another trip
        TrackDetailsFragmentActivity again = Robolectric.buildActivity(TrackDetailsFragmentActivity.class, open).setup().get();
        shadowOf(again).clickMenuItem(R.id.itemTListCtxCopy);
        // Item 0 of the trip chooser is expected to be "Other trip", the only other trip setUp
        // created.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        BCNMapDatabase other = BCNMapDatabase.openExisting("Other trip");
        settle(() -> other.findAllPaths().getCount() == 1);
        Cursor copied = other.findAllPaths();
        copied.moveToFirst();
        assertEquals("Shore path", copied.getString(copied.getColumnIndexOrThrow("name")));
        // The copy carries the colour that the first half of the test set.
        assertEquals(Color.RED, copied.getInt(copied.getColumnIndexOrThrow("color")));
        assertEquals(5, count(other.getTrackPoints(copied.getLong(copied.getColumnIndexOrThrow("PathID")))));
        copied.close();
    }

    @Test
    public void saveButtonWritesTheEditedName() throws Exception {
        ListTrackAndWaypointActivity list = ListTrackAndWaypointActivityTest.open("Lake loop");
        Intent open = tapTrack(list);
        TrackDetailsFragmentActivity detail = Robolectric.buildActivity(TrackDetailsFragmentActivity.class, open).setup().get();
        ((EditText) detail.findViewById(R.id.trackdetails_name)).setText("North shore");
        detail.findViewById(R.id.trackdetails_save).performClick();
        assertTrue(detail.isFinishing());
        Cursor path = trip.getPath(1);
        path.moveToFirst();
        assertEquals("North shore", path.getString(path.getColumnIndexOrThrow("name")));
        path.close();
    }

    @Test
    public void timesWrittenAsTextKeepTheirSeconds() throws Exception {
        // the same 5 points 10 s apart, their times written as text with seconds and a zone;
        // read by a minutes-only pattern they would span 1 min
        trip.getDb().execSQL("UPDATE TrackPoints SET ttime = strftime('%Y-%m-%d %H:%M:%S', ttime / 1000, 'unixepoch') || '+0000' WHERE PathID = 1");
        ListTrackAndWaypointActivity list = ListTrackAndWaypointActivityTest.open("Lake loop");
        Intent open = tapTrack(list);
        TrackDetailsFragmentActivity detail = Robolectric.buildActivity(TrackDetailsFragmentActivity.class, open).setup().get();
        settle(() -> trip.getTrackStatistics(1) != null && text(detail.getWindow().getDecorView(), R.id.stat_total_time).length() > 0);
        assertEquals("00:00:40", text(detail.getWindow().getDecorView(), R.id.stat_total_time));
    }

    @Test
    public void trimAndOptimizeChangeTheStoredTrack() throws Exception {
        // The optimizer is given the stored points so the track has segments before the trim, and
        // the trim must then rebuild them.
        TrackOptimizer optimizer = new TrackOptimizer(trip, 1);
        Cursor points = trip.getTrackPoints(1);
        while (points.moveToNext())
            optimizer.add(points.getFloat(points.getColumnIndexOrThrow("lon")), points.getFloat(points.getColumnIndexOrThrow("lat")));
        points.close();
        optimizer.done();
        // Five points fit in one full-detail segment.
        assertEquals(1, count(trip.getPSG(1)));

        // the box holds points 2..4 (45.5005..45.5015): the middle one, 45.501, is the pin
        CoordinateBoundingBox box = new CoordinateBoundingBox(-121.71, 45.5004, -121.69, 45.5016);
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // No progress dialog or listener is passed, so the test waits on the database for the
        // result.
        new TrackTrimmer(host, 1, null, trip, box, TrackTrimmer.TRIM_TRACK_BEFORE).execute();
        // TRIM_TRACK_BEFORE drops the points before the pin: 45.5 and 45.5005 go, and 45.501,
        // 45.5015 and 45.502 remain.
        settle(() -> count(trip.getTrackPoints(1)) == 3);
        Cursor left = trip.getTrackPoints(1);
        left.moveToFirst();
        assertEquals(45.501, left.getDouble(left.getColumnIndexOrThrow("lat")), 1e-9);
        left.close();
        // the segments are rebuilt from the kept points; the full-detail one holds all three
        Cursor psg = trip.getPSG(1);
        psg.moveToFirst();
        assertEquals(20, psg.getInt(psg.getColumnIndexOrThrow("MaxLevel")));
        assertEquals(3, psg.getInt(psg.getColumnIndexOrThrow("Count")));
        // The expected value uses the float 45.501f, because the optimizer works in floats before
        // scaling by TrackOptimizer.M.
        assertEquals((int) (45.501f * TrackOptimizer.M), psg.getInt(psg.getColumnIndexOrThrow("MinLat")));
        psg.close();
    }
}

package com.garnevik.backcountrynavigator.measure;

import static com.garnevik.backcountrynavigator.Looping.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.data.RouteMeasureGenerator;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.map.view.BCNMapView;
import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.tracks.TracksDetails;
import com.garnevik.os.AsyncTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Measuring an area: its area (AreaMeasurement) and its outline saved as a route
 * (RouteMeasureGenerator), whose length the track details show.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasureTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // A right triangle near 45.5 N 121.7 W with legs of 0.002 degrees (156.3 m east, 222.3 m north)
    static final Position A = new Position(-121.700, 45.500);
    static final Position B = new Position(-121.698, 45.500);
    static final Position C = new Position(-121.700, 45.502);

    @Test
    public void threePointsGiveTheirAreaAndPerimeter() throws Exception {
        // WGS84: 17373 m² (half the product of the legs with the ellipsoid's radii at 45.5°)
        assertEquals(17373, new AreaMeasurement(new ArrayList<>(Arrays.asList(A, B, C))).areaOfPolygon(), 17373 * 0.001);
        // the same however the points go round, and with the ring closed
        assertEquals(17373, new AreaMeasurement(new ArrayList<>(Arrays.asList(C, B, A, C))).areaOfPolygon(), 17373 * 0.001);

        BCNSettings.FileBase.set(tmp.getRoot().getPath());
        BCNSettings.MetricDisplay.set(true);
        BCNMapDatabase trip = BCNMapDatabase.newTrip("Measures");
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        RouteMeasureGenerator generator = new RouteMeasureGenerator(screen, new ArrayList<>(Arrays.asList(A, B, C, A)),
                new ArrayList<>(Arrays.asList(1200.0, 1210.0)));
        generator.setCurrentDatabase(trip);
        generator.setMapView(new BCNMapView(screen));
        generator.execute();
        waitFor(() -> screen.getString(R.string.str_success_creating_route).equals(ShadowToast.getTextOfLatestToast()));

        Cursor route = trip.getDb().rawQuery("SELECT PathID, PathType FROM Paths", null);
        assertTrue(route.moveToFirst());
        long pathId = route.getLong(0);
        assertEquals("route", route.getString(1));
        route.close();
        // each point links to the one before it; elevations go with the first points only
        Cursor points = trip.getDb().rawQuery("SELECT TrackPointID, PredecessorID, lon, lat, ele FROM TrackPoints WHERE PathID=? ORDER BY TrackPointID",
                new String[]{String.valueOf(pathId)});
        assertEquals(4, points.getCount());
        long before = 0;
        while (points.moveToNext()) {
            assertEquals(before, points.getLong(1));
            before = points.getLong(0);
        }
        points.moveToPosition(1);
        assertEquals(-121.698, points.getDouble(2), 1e-5);
        assertEquals(1210.0, points.getDouble(4), 0);
        points.moveToPosition(2);
        assertTrue(points.isNull(4));
        points.close();

        // perimeter on the WGS84 ellipsoid (Vincenty): 156.32 + 271.74 + 222.28 = 650.34 m
        TracksDetails details = Robolectric.buildActivity(TracksDetails.class, new Intent()
                .putExtra("DBFileName", trip.getFileName()).putExtra("trackid", pathId)).setup().get();
        TextView distance = details.findViewById(R.id.trackdetails_item_stats_total_distance_value);
        waitFor(() -> distance.getText().toString().endsWith(details.getString(R.string.meter)));
        String text = distance.getText().toString();
        assertEquals(650.34, Double.parseDouble(text.substring(0, text.length() - details.getString(R.string.meter).length()).trim()), 1.5);

        // timed over more than a day, and resumed while its first count still waits on the busy
        // trip: the points are counted once and the hours do not wrap
        trip.getDb().execSQL("UPDATE TrackPoints SET ttime='2020-06-01 10:00:05' WHERE PathID=" + pathId);
        trip.getDb().execSQL("UPDATE TrackPoints SET ttime='2020-06-02 11:00:00' WHERE TrackPointID=" + before);
        trip.getDb().beginTransaction();
        ActivityController<TracksDetails> busy = Robolectric.buildActivity(TracksDetails.class, new Intent()
                .putExtra("DBFileName", trip.getFileName()).putExtra("trackid", pathId)).setup();
        Thread.sleep(300); // the count has started and waits for the trip
        busy.pause().resume();
        trip.getDb().endTransaction();
        AtomicBoolean counted = new AtomicBoolean();
        new AsyncTask<Void, Void, Void>() { // queued after both counts
            @Override
            protected Void doInBackground(Void... none) { counted.set(true); return null; }
        }.execute();
        waitFor(counted::get);
        assertEquals(text, ((TextView) busy.get().findViewById(R.id.trackdetails_item_stats_total_distance_value)).getText().toString());
        assertEquals("24:59:55", ((TextView) busy.get().findViewById(R.id.trackdetails_item_stats_total_time_time_value)).getText().toString());
    }
}

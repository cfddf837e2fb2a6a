package com.garnevik.geonames;

import static com.garnevik.backcountrynavigator.Looping.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.mapquest.task.MapQuestElevationMarkedPointsService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/**
 * Elevations of marked points from GeoNames and MapQuest, against the stub server's elevation
 * handler (a terrain model: the summit of Mt. Hood is 3429 m).
 */
@RunWith(RobolectricTestRunner.class)
public class ElevationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context context;

    @Before
    public void setUp() throws Exception {
        BCNSettings.serverBase.set("http://127.0.0.1:" + StubServer.start());
        BCNSettings.FileBase.set(tmp.getRoot() + "/bcnav");
        context = RuntimeEnvironment.getApplication();
    }

    private static double elevation(BCNMapDatabase bdb, long id) {
        Cursor c = bdb.getWayPoint(id);
        c.moveToFirst();
        double e = c.getDouble(c.getColumnIndex("Elevation"));
        c.close();
        return e;
    }

    @Test
    public void elevationsOfTwoMarkedWaypointsComeBackAndAreStored() throws Exception {
        final BCNMapDatabase bdb = BCNMapDatabase.newTrip("Marks");
        final long[] ids = {bdb.newWayPoint(-121.6959, 45.3735), bdb.newWayPoint(-121.7, 45.5)};
        ArrayList<Position> marked = new ArrayList<>(Arrays.asList(new Position(-121.6959, 45.3735), new Position(-121.7, 45.5)));
        final List<Double> fromGeoNames = new ArrayList<>();
        new GeoNamesQueryElevationTask(context, marked, new GeoNamesQueryElevationTask.GeonamesQueryElevationListener() {
            @Override
            public void onFinish(ArrayList<Double> result) {
                for (int i = 0; i < ids.length; i++) {
                    ContentValues values = new ContentValues();
                    values.put("Elevation", result.get(i));
                    bdb.getDb().update("WayPoints", values, "PointID=?", new String[]{String.valueOf(ids[i])});
                }
                fromGeoNames.addAll(result);
            }

            @Override
            public void errorMessage(String result) {
                fail(result);
            }
        }).execute();
        waitFor(() -> fromGeoNames.size() == 2);
        assertEquals(3429, elevation(bdb, ids[0]), 0.5);
        double below = elevation(bdb, ids[1]);
        assertTrue(below > 500 && below < 3000);

        final List<ArrayList<Double>> fromMapQuest = new ArrayList<>();
        new MapQuestElevationMarkedPointsService(context, marked, fromMapQuest::add).execute();
        waitFor(() -> !fromMapQuest.isEmpty());
        assertEquals(fromGeoNames, fromMapQuest.get(0));
    }

    @Test
    public void refusedPositionsGiveTheServicesErrors() throws Exception {
        ArrayList<Position> broken = new ArrayList<>(Arrays.asList(new Position(Double.NaN, 45.5)));
        final String[] error = {null};
        new GeoNamesQueryElevationTask(context, broken, new GeoNamesQueryElevationTask.GeonamesQueryElevationListener() {
            @Override
            public void onFinish(ArrayList<Double> result) {
                fail("no elevation for a broken position");
            }

            @Override
            public void errorMessage(String result) {
                error[0] = result;
            }
        }).execute();
        waitFor(() -> error[0] != null);
        assertEquals("Error Code 14 : invalid lat/lng", error[0]);

        final List<Object> answers = new ArrayList<>();
        new MapQuestElevationMarkedPointsService(context, broken, answers::add).execute();
        waitFor(() -> !answers.isEmpty());
        assertNull(answers.get(0));
    }
}

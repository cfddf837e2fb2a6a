/*
 * Queries elevations of marked points from the GeoNames task and the MapQuest service, both
 * pointed at a local stub server started in setUp. Each query runs asynchronously and reports
 * through a listener. So each test collects the answers into a list the listener captures and
 * waits until an answer or an error arrives. The tests cover two points that both services must
 * answer alike, a batch of 2000 points, and a NaN coordinate that both services reject.
 */
package com.garnevik.geonames;

import static com.garnevik.backcountrynavigator.Looping.waitFor;
import static org.junit.Assert.*;

import android.content.Context;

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
        // Set before any task is created, so both services send their requests to the stub on the
        // port start() returns.
        BCNSettings.serverBase.set("http://127.0.0.1:" + StubServer.start());
        BCNSettings.FileBase.set(tmp.getRoot() + "/bcnav");
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void elevationsOfTwoMarkedPointsComeBackFromBothServices() throws Exception {
        // Position takes longitude first; the first point is the summit the stub reports as 3429
        // m.
        ArrayList<Position> marked = new ArrayList<>(Arrays.asList(new Position(-121.6959, 45.3735), new Position(-121.7, 45.5)));
        final List<Double> fromGeoNames = new ArrayList<>();
        new GeoNamesQueryElevationTask(context, marked, new GeoNamesQueryElevationTask.GeonamesQueryElevationListener() {
            @Override
            public void onFinish(ArrayList<Double> result) {
                fromGeoNames.addAll(result);
            }

            @Override
            public void errorMessage(String result) {
                fail(result);
            }
        }).execute();
        waitFor(() -> fromGeoNames.size() == 2);
        assertEquals(3429, fromGeoNames.get(0), 0.5);
        // The second point only has to fall in a broad range of plausible terrain heights, not
        // match a fixed value.
        assertTrue(fromGeoNames.get(1) > 500 && fromGeoNames.get(1) < 3000);

        final List<ArrayList<Double>> fromMapQuest = new ArrayList<>();
        // The MapQuest listener receives the whole list in one call, so a single added entry means
        // the answer has arrived.
        new MapQuestElevationMarkedPointsService(context, marked, fromMapQuest::add).execute();
        waitFor(() -> !fromMapQuest.isEmpty());
        // The two services must return the same values in the same order.
        assertEquals(fromGeoNames, fromMapQuest.get(0));
    }

    @Test
    public void aFullBatchOf2000PointsKeepsAllElevations() throws Exception {
        ArrayList<Position> marked = new ArrayList<>();
        // Two thousand copies of the summit; the last one must still be 3429 m, so no elevation
        // was dropped from the batch.
        for (int i = 0; i < 2000; i++)
            marked.add(new Position(-121.6959, 45.3735));
        final List<Double> fromGeoNames = new ArrayList<>();
        final String[] error = {null};
        new GeoNamesQueryElevationTask(context, marked, new GeoNamesQueryElevationTask.GeonamesQueryElevationListener() {
            @Override
            public void onFinish(ArrayList<Double> result) {
                fromGeoNames.addAll(result);
            }

            @Override
            public void errorMessage(String result) {
                error[0] = result;
            }
        }).execute();
        // Stops waiting on either outcome, so an error shows up through assertNull rather than as
        // a timeout.
        waitFor(() -> fromGeoNames.size() == 2000 || error[0] != null);
        assertNull(error[0]);
        assertEquals(3429, fromGeoNames.get(1999), 0.5);
    }

    @Test
    public void refusedPositionsGiveTheServicesErrors() throws Exception {
        // The longitude is NaN, which the stub refuses.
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
        // The GeoNames task reports the refusal through errorMessage with this text and never
        // calls onFinish.
        assertEquals("Error Code 14 : invalid lat/lng", error[0]);

        final List<Object> answers = new ArrayList<>();
        new MapQuestElevationMarkedPointsService(context, broken, answers::add).execute();
        waitFor(() -> !answers.isEmpty());
        // MapQuest signals the failure by passing null to its listener.
        assertNull(answers.get(0));
    }
}

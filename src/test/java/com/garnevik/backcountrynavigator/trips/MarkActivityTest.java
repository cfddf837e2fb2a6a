/*
 * Tests the mark screen, which is opened with the map centre, the visible box and a GPS fix. It
 * lists nearby features from the current trip and from a registered trail map. A temporary trail
 * map database is built and registered in preferences, a GPS fix is simulated, and the screen is
 * started with the extras the map would send. The test then checks the order of the nearby list,
 * the GPS text, the intent each entry opens, and the result returned when a new GPS waypoint is
 * chosen.
 */
package com.garnevik.backcountrynavigator.trips;

import static com.garnevik.backcountrynavigator.trips.TripFixture.settle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.garnevik.backcountrynavigator.AttributesDisplayActivity;
import com.garnevik.backcountrynavigator.ListTrackAndWaypointActivity;
import com.garnevik.backcountrynavigator.MarkActivity;
import com.garnevik.backcountrynavigator.ProximityListBean;
import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.trailmaps.TrailMapFactory;
import com.garnevik.backcountrynavigator.tracks.TrackOptimizer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MarkActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BCNMapDatabase trip;

    /** A trail map (data.tmd) with a trail and a point of interest in the box and one of each outside it. */
    static void trailMap(Application app, File folder) {
        folder.mkdirs();
        SQLiteDatabase tmd = SQLiteDatabase.openOrCreateDatabase(new File(folder, "data.tmd"), null);
        // A trail is a row in Paths, and its segments in PSG point back to it through PathID.
        tmd.execSQL("CREATE TABLE Paths(PathID INTEGER PRIMARY KEY,name TEXT,desc TEXT,cmt TEXT,PathType TEXT,color INTEGER,active INTEGER)");
        tmd.execSQL("CREATE TABLE PSG(SegmentId INTEGER PRIMARY KEY,PathID INTEGER,Count INTEGER,MinLevel INTEGER,MaxLevel INTEGER,"
                + "MinLon INTEGER,MaxLon INTEGER,MinLat INTEGER,MaxLat INTEGER,Buffer BLOB)");
        tmd.execSQL("CREATE TABLE WayPoints(PointID INTEGER PRIMARY KEY,Longitude REAL,Latitude REAL,Name TEXT,Description TEXT,SymbolName TEXT)");
        // Each row holds a name, then minimum longitude, minimum latitude, maximum longitude and
        // maximum latitude. The first box overlaps the visible box used by the test; the second
        // lies about half a degree away.
        String[][] trails = {{"Lakeshore trail", "-121.702", "45.498", "-121.695", "45.503"}, {"Far trail", "-121.0", "46.0", "-120.9", "46.1"}};
        for (String[] t : trails) {
            ContentValues p = new ContentValues();
            p.put("name", t[0]);
            p.put("desc", "easy");
            long id = tmd.insert("Paths", null, p);
            ContentValues s = new ContentValues();
            s.put("PathID", id);
            // A level range of 1 to 20 lets the segment show at every zoom level the lookup may
            // ask for.
            s.put("MinLevel", 1);
            s.put("MaxLevel", 20);
            s.put("MinLon", (int) (Double.parseDouble(t[1]) * TrackOptimizer.M));
            s.put("MinLat", (int) (Double.parseDouble(t[2]) * TrackOptimizer.M));
            s.put("MaxLon", (int) (Double.parseDouble(t[3]) * TrackOptimizer.M));
            s.put("MaxLat", (int) (Double.parseDouble(t[4]) * TrackOptimizer.M));
            tmd.insert("PSG", null, s);
        }
        // Ranger station at 45.499,-121.703 lies inside the visible box; Far hut at 46.0,-121.0
        // lies outside it.
        for (Object[] poi : new Object[][]{{"Ranger station", 45.499, -121.703}, {"Far hut", 46.0, -121.0}}) {
            ContentValues w = new ContentValues();
            w.put("Name", (String) poi[0]);
            w.put("Latitude", (Double) poi[1]);
            w.put("Longitude", (Double) poi[2]);
            w.put("SymbolName", "campground");
            tmd.insert("WayPoints", null, w);
        }
        tmd.close();
        // Registers one trail map named "park" whose file entry is the folder, then makes the
        // factory reload its list from those preferences. commit writes synchronously.
        app.getSharedPreferences("trailmaps", Context.MODE_PRIVATE).edit()
                .putString("list", "park").putString("park:file", folder.getPath()).commit();
        TrailMapFactory.getInstance().readFromPreferences(app);
    }

    @Before
    public void setUp() {
        BCNSettings.FileBase.set(tmp.getRoot() + "/bcnav");
        // The trip must exist before the test, because its file path goes into the intent as
        // TripPath.
        trip = TripFixture.lakeLoop();
    }

    @Test
    public void marksAtTheGpsPositionAndListsTheNearestFeatures() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        trailMap(app, new File(tmp.getRoot(), "park"));
        LocationManager lm = app.getSystemService(LocationManager.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.5007);
        here.setLongitude(-121.7003);
        // Robolectric's LocationManager shadow stores the simulated fix, so getLastKnownLocation
        // returns it as the GPS position.
        shadowOf(lm).simulateLocation(here);
        Location gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        // what the map sends: its centre, the visible box and the GPS fix
        Intent intent = new Intent().putExtra("TripPath", trip.getFileName())
                .putExtra("lon", -121.7).putExtra("lat", 45.5)
                .putExtra("minlon", -121.71).putExtra("maxlon", -121.69).putExtra("minlat", 45.49).putExtra("maxlat", 45.505)
                .putExtra("gpslon", gps.getLongitude()).putExtra("gpslat", gps.getLatitude());
        // setup runs the activity through create, start and resume; the nearby list is filled
        // afterwards, so the test waits for its adapter.
        MarkActivity mark = Robolectric.buildActivity(MarkActivity.class, intent).setup().get();
        ListView nearby = mark.findViewById(R.id.list_nearby);
        settle(() -> nearby.getAdapter() != null);

        List<String> names = new ArrayList<>();
        for (int i = 0; i < nearby.getAdapter().getCount(); i++)
            names.add(((ProximityListBean) nearby.getAdapter().getItem(i)).getName());
        // trip waypoints nearest first, then the trail map's points and trails in the box
        assertEquals(List.of("Lake view", "South summit", "Ranger station", "Lakeshore trail"), names);
        String gpsText = ((TextView) mark.findViewById(R.id.mark_gpscoordinate)).getText().toString();
        // The GPS text is checked as latitude then ",longitude", and only its leading digits are
        // compared, so extra decimals may follow.
        assertTrue(gpsText, gpsText.startsWith("45.5007") && gpsText.contains(",-121.7003"));

        // a trail opens its attributes, a waypoint the list of the trip
        ProximityListBean trail = (ProximityListBean) nearby.getAdapter().getItem(3);
        assertEquals(AttributesDisplayActivity.class.getName(), trail.getIntent().getComponent().getClassName());
        ProximityListBean lakeView = (ProximityListBean) nearby.getAdapter().getItem(0);
        assertEquals(ListTrackAndWaypointActivity.class.getName(), lakeView.getIntent().getComponent().getClassName());
        // Lake view is the second waypoint the fixture inserts, so its id is 2.
        assertEquals(2L, lakeView.getIntent().getLongExtra("id", -1));

        mark.findViewById(R.id.mark_new_gpswaypoint).performClick();
        // The clicked button's view id is returned as the activity's result code.
        assertEquals(R.id.mark_new_gpswaypoint, shadowOf(mark).getResultCode());
        assertTrue(mark.isFinishing());
    }
}

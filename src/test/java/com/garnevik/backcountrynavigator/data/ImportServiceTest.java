/*
 * Drives ImportService the way its callers do, then checks what lands in the trip database and in
 * the notifications. resource copies a file from the classpath's /io folder into the temporary
 * folder. importFile wraps that file in an intent with the Data URI, DBName and Format extras,
 * runs onHandleIntent on the test thread, idles the main looper and opens the trip. ExportTest
 * reuses importFile, so changing its behaviour changes both test classes. The tests read
 * waypoints, paths and track points through cursors, and notification fetches a posted
 * notification by id through the shadow NotificationManager.
 */
package com.garnevik.backcountrynavigator.data;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.garnevik.backcountrynavigator.BackCountryActivity;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Imports the files in src/test/resources/io the way ImportActivity hands them over: ImportService
 * with the file's URI, the trip name and the format.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test gets a new folder from the rule, so trips of the same name from other tests do
        // not carry over.
        BCNSettings.FileBase.set(tmp.getRoot() + "/bcnav");
    }

    /**
     * REPLACE_EXISTING allows the same name to be copied twice into one folder. A missing resource
     * leaves in as null, and Files.copy then throws.
     */
    public static File resource(TemporaryFolder tmp, String name) throws Exception {
        File file = new File(tmp.getRoot(), name);
        try (InputStream in = ImportServiceTest.class.getResourceAsStream("/io/" + name)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /** Runs the import of a test file into the trip and returns the trip. */
    public static BCNMapDatabase importFile(TemporaryFolder tmp, String name, String trip, String format) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, ImportService.class)
                .putExtra("Data", Uri.fromFile(resource(tmp, name)).toString())
                .putExtra("DBName", trip)
                .putExtra("Format", format);
        ImportService service = Robolectric.buildService(ImportService.class, intent).create().get();
        // Called directly instead of starting the service, so the whole import runs on the test
        // thread before the trip is opened.
        service.onHandleIntent(intent);
        // Runs what the service posted to the main looper, so the notifications that the tests
        // inspect are in place.
        shadowOf(Looper.getMainLooper()).idle();
        return BCNMapDatabase.openTrip(trip);
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * Counts every row of a table in the raw database; the broken-file test uses it to prove that
     * the tables stay empty.
     */
    private static int count(BCNMapDatabase bdb, String table) {
        Cursor c = bdb.getDb().rawQuery("SELECT COUNT(*) FROM " + table, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void gpxImportFillsTheTripAndOffersItOnTheMap() throws Exception {
        BCNMapDatabase bdb = importFile(tmp, "trail.gpx", "Trail", "gpx");

        Cursor w = bdb.findAllWayPoints();
        // The test relies on the cursor returning Summit first and Trailhead second.
        assertEquals(2, w.getCount());
        w.moveToFirst();
        assertEquals("Summit", w.getString(w.getColumnIndex("Name")));
        assertEquals("Summit", w.getString(w.getColumnIndex("SymbolName")));
        assertEquals(45.3735, w.getDouble(w.getColumnIndex("Latitude")), 1e-6);
        assertEquals(-121.6959, w.getDouble(w.getColumnIndex("Longitude")), 1e-6);
        w.moveToNext();
        assertEquals("Trailhead", w.getString(w.getColumnIndex("Name")));
        w.close();

        Cursor p = bdb.findAllPaths();
        assertEquals(1, p.getCount());
        p.moveToFirst();
        assertEquals("Climb", p.getString(p.getColumnIndex("name")));
        // Colours are stored as ARGB ints, here with a full alpha of ff.
        assertEquals(0xffcc0000, p.getInt(p.getColumnIndex("color")));
        long pathId = p.getLong(p.getColumnIndex("PathID"));
        p.close();
        Cursor t = bdb.getTrackPoints(pathId);
        assertEquals(10, t.getCount());
        t.moveToFirst();
        assertEquals(45.3311, t.getDouble(t.getColumnIndex("lat")), 1e-4);
        assertEquals(1625119200000L, t.getLong(t.getColumnIndex("ttime"))); // 2021-07-01T06:00:00Z
        t.moveToLast();
        // The ten points step north by 0.0047° each, so the last lies nine steps from the first:
        // 45.3311 + 0.0423 = 45.3734.
        assertEquals(45.3311 + 9 * 0.0047, t.getDouble(t.getColumnIndex("lat")), 1e-4);
        t.close();

        // the progress notification is gone; the finished one opens the trip on the map
        assertNull(notification(R.id.import_notification));
        Notification done = notification(R.id.import_notify_completed);
        assertEquals(app.getString(R.string.import_finished), done.extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntent reads back the intent wrapped in the PendingIntent, so its action and
        // trip name can be checked.
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(BackCountryActivity.OPEN_DATABASE, open.getAction());
        assertEquals("Trail", open.getStringExtra(ImportService.DBFILENAME_EXTRA));
    }

    @Test
    public void gpxCacheWithoutHtmlFlagAndRouteWithNamedColourAreImported() throws Exception {
        BCNMapDatabase bdb = importFile(tmp, "cache-route.gpx", "Cache", "gpx");

        Cursor w = bdb.findAllWayPoints();
        assertEquals(1, w.getCount());
        w.moveToFirst();
        // descriptions without html="True" are plain text
        assertEquals("<pre width='40'>By the lake</pre><pre>Under the big fir</pre>", w.getString(w.getColumnIndex("LongDescription")));
        w.close();
        Cursor p = bdb.findAllPaths();
        p.moveToFirst();
        assertEquals("Lake loop", p.getString(p.getColumnIndex("name")));
        // The route's colour comes back as 0xff0000ff, which is opaque blue in ARGB.
        assertEquals(0xff0000ff, p.getInt(p.getColumnIndex("color")));
        p.close();
    }

    @Test
    public void kmlStyledLineKeepsItsColourAndPlacemarks() throws Exception {
        BCNMapDatabase bdb = importFile(tmp, "ridge.kml", "Ridge", "kml");

        Cursor w = bdb.findAllWayPoints();
        assertEquals(1, w.getCount());
        w.moveToFirst();
        assertEquals("Lookout", w.getString(w.getColumnIndex("Name")));
        assertEquals("View over the valley", w.getString(w.getColumnIndex("Description")));
        assertEquals(45.37, w.getDouble(w.getColumnIndex("Latitude")), 1e-5);
        w.close();

        Cursor p = bdb.findAllPaths();
        p.moveToFirst();
        assertEquals("Ridge line", p.getString(p.getColumnIndex("name")));
        // KML ff0000ff is aabbggrr: opaque red
        assertEquals(0xffff0000, p.getInt(p.getColumnIndex("color")));
        // The track cursor is opened before p is closed, because the PathID comes from p.
        Cursor t = bdb.getTrackPoints(p.getLong(p.getColumnIndex("PathID")));
        p.close();
        assertEquals(3, t.getCount());
        t.moveToFirst();
        assertEquals(-121.72, t.getDouble(t.getColumnIndex("lon")), 1e-4);
        assertEquals(2000, t.getDouble(t.getColumnIndex("ele")), 1e-3);
        t.close();
    }

    @Test
    public void kmlTracksWithAndWithoutGxPrefixAreImported() throws Exception {
        BCNMapDatabase bdb = importFile(tmp, "walk.kml", "Walk", "kml");

        // a KML 2.3 Track beside a Google Earth gx:Track: each keeps its own points
        Cursor p = bdb.findAllPaths();
        // The two tracks have different point counts, 2 and 1, so a mix-up between them would
        // fail.
        assertEquals(2, p.getCount());
        p.moveToFirst();
        assertEquals("Morning walk", p.getString(p.getColumnIndex("name")));
        Cursor t = bdb.getTrackPoints(p.getLong(p.getColumnIndex("PathID")));
        assertEquals(2, t.getCount());
        t.close();
        p.moveToNext();
        assertEquals("Evening walk", p.getString(p.getColumnIndex("name")));
        t = bdb.getTrackPoints(p.getLong(p.getColumnIndex("PathID")));
        assertEquals(1, t.getCount());
        t.close();
        p.close();
    }

    @Test
    public void kmzImportReadsTheKmlInsideTheArchive() throws Exception {
        // The format "kmz" makes the service read the KML inside the archive; the checks mirror
        // the KML test, including the colour.
        BCNMapDatabase bdb = importFile(tmp, "lake.kmz", "Lake", "kmz");

        Cursor w = bdb.findAllWayPoints();
        w.moveToFirst();
        assertEquals("Lake camp", w.getString(w.getColumnIndex("Name")));
        w.close();
        Cursor p = bdb.findAllPaths();
        p.moveToFirst();
        assertEquals("Lake shore", p.getString(p.getColumnIndex("name")));
        assertEquals(0xff0000ff, p.getInt(p.getColumnIndex("color")));
        Cursor t = bdb.getTrackPoints(p.getLong(p.getColumnIndex("PathID")));
        p.close();
        assertEquals(4, t.getCount());
        t.close();
    }

    @Test
    public void locImportStoresTheCachesAsWaypoints() throws Exception {
        // Each cache becomes a waypoint, with its code as Name, its text as Description and its
        // link as LinkUrl.
        BCNMapDatabase bdb = importFile(tmp, "caches.loc", "Caches", "loc");

        Cursor w = bdb.findAllWayPoints();
        assertEquals(2, w.getCount());
        w.moveToFirst();
        assertEquals("GC1ABCD", w.getString(w.getColumnIndex("Name")));
        assertEquals("Lost Lake Cache by Hiker", w.getString(w.getColumnIndex("Description")));
        assertEquals(45.498, w.getDouble(w.getColumnIndex("Latitude")), 1e-6);
        assertEquals(-121.821, w.getDouble(w.getColumnIndex("Longitude")), 1e-6);
        assertEquals("https://coord.info/GC1ABCD", w.getString(w.getColumnIndex("LinkUrl")));
        w.close();
    }

    @Test
    public void brokenFilesAreReportedAndNothingIsImported() throws Exception {
        // one breaks off in the track, one has a point whose latitude is no number
        for (String broken : new String[]{"broken.gpx", "badnumber.gpx"}) {
            BCNMapDatabase bdb = importFile(tmp, broken, broken, "gpx");

            Notification failed = notification(R.id.import_notify_failed);
            assertEquals(app.getString(R.string.import_failed), failed.extras.getString(Notification.EXTRA_TITLE));
            // No completed notification and three empty tables: a failed import keeps no rows from
            // the part it read before the error.
            assertNull(notification(R.id.import_notify_completed));
            assertEquals(0, count(bdb, "WayPoints"));
            assertEquals(0, count(bdb, "Paths"));
            assertEquals(0, count(bdb, "TrackPoints"));
        }
    }
}

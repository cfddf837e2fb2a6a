/*
 * Round-trips an imported trip through the app's exporters and back through ImportService, then
 * compares the two trips. setUp points the file base at a fresh temporary folder and imports
 * trail.gpx as trip "Trail" using ImportServiceTest.importFile. Each test exports with ExportTask
 * or ExportTaskTrack, giving only a base name and an extension, and finds the written file with
 * out. It reimports that file under a new trip name with importExported and compares both trips
 * through the text that content builds.
 */
package com.garnevik.backcountrynavigator.data;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

/**
 * Exports an imported trip with the app's writers (ExportTask, ExportTaskTrack) and reads the
 * files back through ImportService into new trips.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BCNMapDatabase trail;

    @Before
    public void setUp() throws Exception {
        // Set before the import below, so the trips and exports of each test live under the rule's
        // folder and not under one left by another test.
        BCNSettings.FileBase.set(tmp.getRoot() + "/bcnav");
        trail = ImportServiceTest.importFile(tmp, "trail.gpx", "Trail", "gpx");
    }

    /**
     * Follows the same steps as ImportServiceTest.importFile, but for a file already on disk: it
     * builds the service with the intent, runs onHandleIntent directly on the test thread, and
     * idles the main looper so anything the service posted there runs before the trip is opened.
     */
    private static BCNMapDatabase importExported(File file, String trip, String format) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImportService.class)
                .putExtra("Data", Uri.fromFile(file).toString()).putExtra("DBName", trip).putExtra("Format", format);
        ImportService service = Robolectric.buildService(ImportService.class, intent).create().get();
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return BCNMapDatabase.openTrip(trip);
    }

    /**
     * The export tasks receive only a base name and an extension, so the tests rebuild the full
     * path here, e.g. "trail-out" plus ".gpx" gives trail-out.gpx in the output folder.
     */
    private static File out(String name) {
        return new File(BCNMapDatabase.SD_CARD_PATH_OUT(), name);
    }

    /** Waypoints as "name lat lon", track points as "lat lon", to compare trips. */
    private static String content(BCNMapDatabase bdb, boolean withColour) {
        StringBuilder sb = new StringBuilder();
        Cursor w = bdb.findAllWayPoints();
        // Coordinates are printed to four decimals, so tiny float drift from a text format's round
        // trip cannot fail the comparison; e.g. 45.37351 and 45.37349 both print as 45.3735.
        while (w.moveToNext())
            sb.append(String.format("%s %.4f %.4f\n", w.getString(w.getColumnIndex("Name")),
                    w.getDouble(w.getColumnIndex("Latitude")), w.getDouble(w.getColumnIndex("Longitude"))));
        w.close();
        Cursor p = bdb.findAllPaths();
        while (p.moveToNext()) {
            sb.append(p.getString(p.getColumnIndex("name")));
            // Every caller passes true, so the colour is compared too; e.g. opaque red 0xffff0000
            // prints as ffff0000.
            if (withColour)
                sb.append(" ").append(Integer.toHexString(p.getInt(p.getColumnIndex("color"))));
            sb.append(":");
            // Points are read path by path, so two trips compare equal only if their paths and
            // points come back in the same order.
            Cursor t = bdb.getTrackPoints(p.getLong(p.getColumnIndex("PathID")));
            while (t.moveToNext())
                sb.append(String.format(" %.4f %.4f %.0f", t.getDouble(t.getColumnIndex("lat")),
                        t.getDouble(t.getColumnIndex("lon")), t.getDouble(t.getColumnIndex("ele"))));
            t.close();
            sb.append("\n");
        }
        p.close();
        return sb.toString();
    }

    @Test
    public void gpxRoundTripKeepsTheTrip() throws Exception {
        // The cast picks between constructor overloads. doInBackground is called directly, so the
        // export finishes before the next line, and its boolean result is the success flag.
        assertTrue(new ExportTask((ExportTask.ExportListener) null, trail).doInBackground("trail-out", ".gpx"));

        BCNMapDatabase again = importExported(out("trail-out.gpx"), "Again", "gpx");
        assertEquals(content(trail, true), content(again, true));
        // details beyond the positions survive too
        Cursor w = again.findAllWayPoints();
        w.moveToFirst();
        assertEquals("Top of the mountain", w.getString(w.getColumnIndex("Description")));
        assertEquals("Summit", w.getString(w.getColumnIndex("SymbolName")));
        assertEquals(3425, w.getDouble(w.getColumnIndex("Elevation")), 1e-6);
        w.close();
        // PathID 1 is assumed to be the single path of the reimported trip.
        Cursor t = again.getTrackPoints(1);
        t.moveToFirst();
        assertEquals(1625119200000L, t.getLong(t.getColumnIndex("ttime")));
        t.close();
    }

    @Test
    public void kmlAndKmzExportsHoldTheSamePointsAndColour() throws Exception {
        assertTrue(new ExportTask((ExportTask.ExportListener) null, trail).doInBackground("trail-out", ".kml"));
        assertTrue(new ExportTask((ExportTask.ExportListener) null, trail).doInBackground("trail-zip", ".kmz"));

        assertEquals(content(trail, true), content(importExported(out("trail-out.kml"), "FromKml", "kml"), true));
        assertEquals(content(trail, true), content(importExported(out("trail-zip.kmz"), "FromKmz", "kmz"), true));
        // The test expects the archive to hold its KML under the entry name doc.kml.
        try (ZipFile kmz = new ZipFile(out("trail-zip.kmz"))) {
            assertNotNull(kmz.getEntry("doc.kml"));
        }
        // The KMZ is built in a folder named after the export; the test expects that folder to be
        // deleted once the archive is written.
        assertFalse("the staging folder is removed", out("trail-zip").exists());
    }

    @Test
    public void existingExportFileIsNotOverwritten() throws Exception {
        File f = out("trail-out.gpx");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "old".getBytes(StandardCharsets.UTF_8));

        // With a file already at the target, the export reports false and leaves the old bytes
        // unchanged.
        assertFalse(new ExportTask((ExportTask.ExportListener) null, trail).doInBackground("trail-out", ".gpx"));
        assertEquals("old", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void trackExportWritesOnlyThatTrack() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Path 1 is the only path exported here.
        ExportTaskTrack task = new ExportTaskTrack(activity, trail, 1L, null);

        // The task's result is a string resource id: t_export_sucess on success, and
        // invalid_file_name for an empty name, as the last assertion shows.
        assertEquals(R.string.t_export_sucess, (int) task.doInBackground("climb"));
        BCNMapDatabase track = importExported(out("climb.gpx"), "Climb", "gpx");
        // No waypoints come back, so only the path was written, with all 10 points that trail.gpx
        // holds.
        assertEquals(0, track.findAllWayPoints().getCount());
        Cursor t = track.getTrackPoints(1);
        assertEquals(10, t.getCount());
        t.close();
        assertEquals(R.string.invalid_file_name, (int) task.doInBackground(""));
    }
}

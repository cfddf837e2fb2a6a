/*
 * Runs the trip import flow end to end under Robolectric. A file is moved into the app's folder
 * and picked in the file explorer opened from the map's import panel. The import screen that the
 * map opens next is then driven by its radio choices and start button. The first test follows the
 * started ImportService to its completion notification and checks the trip database it wrote. The
 * second checks that the screen refuses an unknown format and an existing trip name, and stays
 * open both times. setUp points the storage preference and BCNSettings.FileBase at a fresh
 * temporary folder, so each test starts with no trips.
 */
package com.garnevik.backcountrynavigator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.data.ImportService;
import com.garnevik.backcountrynavigator.data.ImportServiceTest;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the storage folder ImportActivity takes the trips' folder from
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("storage_path_preference", tmp.getRoot().getPath()).commit();
        // Trips are written under this base, and the first test expects them in bcnav/data with a
        // .bcn extension.
        BCNSettings.FileBase.set(tmp.getRoot() + "/bcnav");
    }

    /** The map's trip overview, its import panel, the file picked in the app's folder: the import screen on it */
    private ImportActivity open(File file) throws Exception {
        // The file is moved into the FileBase folder so that the explorer can find it there by
        // name.
        File picked = new File(BCNSettings.FileBase.get(), file.getName());
        // The FileBase folder under the temporary root does not exist yet, so it is created here.
        picked.getParentFile().mkdirs();
        Files.move(file.toPath(), picked.toPath());
        BackCountryActivity map = Robolectric.buildActivity(BackCountryActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        AndroidExplorer explorer = Robolectric.buildActivity(AndroidExplorer.class, MapTaps.tripPanel(map, R.id.ln_panel_import_trip)).setup().get();
        ListView files = explorer.findViewById(R.id.lv_explorer_files);
        // Clicks each row whose name equals the moved file's name. If no row matches, nothing is
        // clicked.
        for (int i = 0; i < files.getAdapter().getCount(); i++)
            if (((AndroidExplorer.FileExplore) files.getAdapter().getItem(i)).getName().equals(picked.getName()))
                shadowOf(files).performItemClick(i);
        // MapTaps.answer hands the explorer's result back to the map, and MapTaps.next returns the
        // activity the map starts in reply, here the import screen.
        MapTaps.answer(map, explorer);
        return MapTaps.next(map);
    }

    @Test
    public void gpxFileImportedIntoANewTripThatOpensOnTheMap() throws Exception {
        ImportActivity activity = open(ImportServiceTest.resource(tmp, "trail.gpx"));
        // A .gpx file is recognised as GPX. The new trip's name defaults to the file name without
        // its extension, so trail.gpx gives trail.
        assertTrue(((RadioButton) activity.findViewById(R.id.rdbtn_import_gpx)).isChecked());
        assertEquals("trail", ((EditText) activity.findViewById(R.id.import_new_db)).getText().toString());

        ((RadioGroup) activity.findViewById(R.id.radio_import_choice)).check(R.id.import_into_new_choice);
        activity.findViewById(R.id.btn_import_start).performClick();
        assertTrue(activity.isFinishing());
        // The application's started-service queue can hold services started during setup. Entries
        // are therefore skipped until one carries DBName, which marks the import request.
        Intent started = shadowOf(app).getNextStartedService();
        while (started != null && !started.hasExtra("DBName")) // services the application started
            started = shadowOf(app).getNextStartedService();
        assertEquals("trail", started.getStringExtra("DBName"));

        // The service is created and given a single start command by hand. The loop below waits
        // for the import it begins.
        Robolectric.buildService(ImportService.class, started).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls at most 250 times, 20 ms apart, which is about five seconds. The main looper is
        // idled each time so that work posted to it can raise the completion notification.
        for (int i = 0; i < 250 && shadowOf(nm).getNotification(R.id.import_notify_completed) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Notification done = shadowOf(nm).getNotification(R.id.import_notify_completed);
        // Tapping the notification opens the map on the new trip, named by DBFILENAME_EXTRA.
        Intent map = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(BackCountryActivity.OPEN_DATABASE, map.getAction());
        assertEquals("trail", map.getStringExtra(ImportService.DBFILENAME_EXTRA));
        // The trip file is placed under FileBase in data/trail.bcn, and the test's GPX resource
        // yields two waypoints.
        assertEquals(new File(tmp.getRoot(), "bcnav/data/trail.bcn").getPath(), BCNMapDatabase.openExisting("trail").getFileName());
        assertEquals(2, BCNMapDatabase.openExisting("trail").findAllWayPoints().getCount());
    }

    @Test
    public void unknownFormatAndExistingTripNameAreRefused() throws Exception {
        File notes = tmp.newFile("notes.txt");
        Files.write(notes.toPath(), "not a track".getBytes());
        // The text content matches no known track format.
        ImportActivity activity = open(notes);
        // An unrecognised file shows the unidentified-file notice.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_import_unidentified_file).getVisibility());
        ((RadioGroup) activity.findViewById(R.id.radio_import_choice)).check(R.id.import_into_new_choice);
        activity.findViewById(R.id.btn_import_start).performClick();
        // Starting the import anyway shows an unknown-format dialog and leaves the screen open.
        assertEquals(activity.getString(R.string.unknown_format),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(activity.isFinishing());

        // A trip named camp is created first so that the new trip's name clashes with it. GPX is
        // forced so that the format check passes and the name check is reached.
        BCNMapDatabase.newTrip("camp");
        ((EditText) activity.findViewById(R.id.import_new_db)).setText("camp");
        ((RadioButton) activity.findViewById(R.id.rdbtn_import_gpx)).setChecked(true);
        activity.findViewById(R.id.btn_import_start).performClick();
        assertEquals(activity.getString(R.string.str_trip_exist),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(activity.isFinishing());
    }
}

/*
 * Backs trip databases up to the cloud storages of CloudRailStorageService and restores them, with
 * FileBase pointing into a new temporary folder for each test. The first test goes through the
 * screens. backupScreenAction opens the map activity, then the backup screen from its trip panel,
 * logs in to Dropbox on first use, taps an upload or download button and confirms. The service
 * intent that results is then run directly through onHandleIntent. The second test calls
 * performBackupingTrip and performRestoringTrip directly on Google Drive. It checks the counts the
 * listener receives and the restored file names after the overwrite setting has changed.
 */
package com.garnevik.backcountrynavigator.cloudrailstorage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cloudrail.si.interfaces.CloudStorage;
import com.cloudrail.si.types.CloudMetaData;
import com.garnevik.backcountrynavigator.BackCountryActivity;
import com.garnevik.backcountrynavigator.BackUpActivity;
import com.garnevik.backcountrynavigator.MapTaps;
import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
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
import java.util.ArrayList;
import java.util.List;

/**
 * Backs trips up to the local stand-in of the cloud providers and restores them, through the
 * backup screen and the upload/download services.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Trip files are created under this folder, which is where SD_CARD_PATH points later.
        BCNSettings.FileBase.set(tmp.getRoot() + "/bcnav");
    }

    private static void newTrip(String name, String waypoint) {
        ContentValues values = new ContentValues();
        values.put("Name", waypoint);
        values.put("Longitude", -121.7);
        values.put("Latitude", 45.5);
        // Creates the named trip and gives it one waypoint, so a restored file can be checked by
        // that waypoint's name.
        BCNMapDatabase.newTrip(name).insertWayPoint(values);
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times, 20 ms apart, which is roughly four seconds. It idles the main
        // looper each time, so posted callbacks can make the condition true.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the condition never became true, the test fails here with an assertion error instead
        // of running on.
        assertTrue(done.getAsBoolean());
    }

    /** Opens the backup screen from the map's trip overview, taps Dropbox (logging in on the first tap), then taps a button of its detail and confirms. */
    private Intent backupScreenAction(int button) throws Exception {
        BackCountryActivity map = Robolectric.buildActivity(BackCountryActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Opens the backup screen with the intent the map's trip panel produces.
        BackUpActivity activity = Robolectric.buildActivity(BackUpActivity.class, MapTaps.tripPanel(map, R.id.ln_panel_backup_restore)).setup().get();
        RecyclerView choices = activity.findViewById(R.id.rv_bu_choices);
        choices.measure(0, 0);
        // Without a measure and a layout, the RecyclerView has no child views, and getChildAt(0)
        // would be null.
        choices.layout(0, 0, 480, 800);
        CloudRailStorageService cloud = CloudRailStorageService.getInstance(app);
        // With no saved Dropbox auth, the first tap logs in. The test waits until the auth is
        // stored before tapping again to open the detail.
        if (cloud.getAuth("dropbox_auth") == null) {
            choices.getChildAt(0).findViewById(R.id.cv_list_rv_container).performClick();
            waitFor(() -> cloud.getAuth("dropbox_auth") != null);
        }
        choices.getChildAt(0).findViewById(R.id.cv_list_rv_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Drains the services started earlier, so the one read after the confirmation is the one
        // it started.
        while (shadowOf(app).getNextStartedService() != null) {
            // services started before, by the application
        }
        activity.findViewById(button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The action runs only after the confirmation dialog's positive button is clicked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        return shadowOf(app).getNextStartedService();
    }

    private static List<String> names(List<CloudMetaData> list) {
        List<String> names = new ArrayList<>();
        for (CloudMetaData d : list)
            names.add(d.getName());
        return names;
    }

    @Test
    public void twoTripsBackedUpOneDeletedAndRestored() throws Exception {
        newTrip("Lake loop", "Camp");
        newTrip("Ridge", "Lookout");

        Intent upload = backupScreenAction(R.id.btn_bu_detail_upload);
        assertEquals("dropbox", upload.getStringExtra("selected_id"));
        CloudStorageUploadService uploader = Robolectric.buildService(CloudStorageUploadService.class, upload).create().get();
        // onHandleIntent is called on the test thread, so the upload has finished before the
        // listing below.
        uploader.onHandleIntent(upload);
        CloudStorage dropbox = CloudRailStorageService.getInstance(app).getDropboxService();
        // (with the trip the overview opened on: the map's, else the default one)
        assertTrue(names(dropbox.getChildren("/bcnavdata")).containsAll(List.of("Lake loop.bcn", "Ridge.bcn")));

        File ridge = new File(BCNMapDatabase.SD_CARD_PATH(), "Ridge.bcn");
        // assertTrue also proves that the trip file existed before it is removed.
        assertTrue(ridge.delete());

        Intent download = backupScreenAction(R.id.btn_bu_detail_download);
        CloudStorageDownloadService downloader = Robolectric.buildService(CloudStorageDownloadService.class, download).create().get();
        downloader.onHandleIntent(download);
        assertTrue(ridge.exists());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ridge.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT Name FROM WayPoints", null);
        assertTrue(c.moveToFirst());
        // The restored file is a readable database that still holds the trip's waypoint.
        assertEquals("Lookout", c.getString(0));
        c.close();
        db.close();
    }

    @Test
    public void neverOverwriteKeepsTheOtherCopy() throws Exception {
        newTrip("Lake loop", "Camp");
        CloudRailStorageService cloud = CloudRailStorageService.getInstance(app);
        CloudStorage gdrive = cloud.getGoogleDriveService();
        gdrive.login();
        // The auth is saved under gdrive_auth so that performBackupingTrip can use the logged-in
        // Google Drive storage.
        cloud.saveAuth("gdrive_auth", gdrive.saveAsString());
        int[] result = new int[2];
        CloudStorageUploadService.CloudStorageUploadListener upload = new CloudStorageUploadService.CloudStorageUploadListener() {
            public void onUploadPrepare() {}
            public void onUploadProgress(int progress, int total) {}
            // Receives the count of trips written and the total considered.
            public void onUploadCompleted(int count, int total) { result[0] = count; result[1] = total; }
            public void onUploadCancel() {}
        };
        cloud.performBackupingTrip("gdrive", upload);
        // The first backup writes the only trip: 1 of 1.
        assertArrayEquals(new int[]{1, 1}, result);

        cloud.saveOverwrite("gdrive_overwrite", 3);
        cloud.performBackupingTrip("gdrive", upload);
        // With the value 3 stored for gdrive_overwrite, the same backup writes 0 of 1.
        assertArrayEquals("the cloud copy is kept", new int[]{0, 1}, result);

        cloud.performRestoringTrip("gdrive", new CloudStorageDownloadService.CloudStorageDownloadListener() {
            public void onDownloadPrepare() {}
            public void onDownloadProgress(int progress, int total) {}
            public void onDownloadCompleted(int count, int total) {}
            public void onDownloadCancel() {}
        });
        assertTrue("the local trip is kept, the cloud one written beside it",
                new File(BCNMapDatabase.SD_CARD_PATH(), "Lake loop_1.bcn").exists());
    }
}

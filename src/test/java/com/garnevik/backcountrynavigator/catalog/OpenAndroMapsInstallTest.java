/*
 * Installs OpenAndroMaps packages with OpenAndroMapsService run by Robolectric, while the test
 * plays the DownloadManager. In each test the service enqueues a download, or finishedDownload
 * does. The test then reads the download id from MapPreferences under ENQUEUE_KEY, writes the zip
 * at the request's destination, sets its status and sends ACTION_DOWNLOAD_COMPLETE through
 * broadcast. broadcast idles every live looper and then the main one, so the unpack and the screen
 * updates finish before the assertions. The first two tests go through
 * OpenAndroMapsInstallActivity and the folder browser. The last two call completeDownload to drive
 * the service alone against a fresh atlases folder. FileBase points at a new temporary root in
 * every test, so installed files and chosen folders never carry over between tests.
 */
package com.garnevik.backcountrynavigator.catalog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garnevik.backcountrynavigator.BackCountryActivity;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.map.MapsForgeAtlasServer;
import com.garnevik.backcountrynavigator.openandromaps.OpenAndroMapsBrowseFolder;
import com.garnevik.backcountrynavigator.openandromaps.OpenAndroMapsInstallActivity;
import com.garnevik.backcountrynavigator.openandromaps.OpenAndroMapsService;
import com.garnevik.backcountrynavigator.settings.BCNSettings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * An OpenAndroMaps package (a zip holding a .map file) installed as the app does it: the folder
 * chosen in OpenAndroMapsBrowseFolder, the download handed to the system's DownloadManager (whose
 * part the test plays), the service unpacking it when the download completes, then the map opened.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenAndroMapsInstallTest {
    /**
     * Each test gets a new empty root, which is deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Atlas folders resolve under this root. For example, a folder named "oregon" made in the
        // browser ends up at atlases/oregon.
        BCNSettings.FileBase.set(tmp.getRoot().getPath());
        // Grants storage write permission up front, so no permission request interrupts the
        // screens.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The package as OpenAndroMaps offers it: a zip of the .map file */
    private static void zipMap(File zip) throws Exception {
        // The download destination's folder may not exist yet, and the zip cannot be created
        // without it.
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
             InputStream map = OpenAndroMapsInstallTest.class.getResourceAsStream("/com/garnevik/backcountrynavigator/map/lake.map")) {
            // The entry name becomes the installed file's name. Later, Lake.map is expected in the
            // chosen folder.
            out.putNextEntry(new ZipEntry("Lake.map"));
            map.transferTo(out);
            out.closeEntry();
        }
    }

    @Test
    public void aPackageIsUnpackedIntoTheChosenFolderRecordedAndOpenedOnTheMap() throws Exception {
        ServiceController<OpenAndroMapsService> service = Robolectric.buildService(OpenAndroMapsService.class).create();
        // Registers the binder of the controller's own service instance, so a bindService call
        // from the install screen reaches the same object that startCommand drives later.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenAndroMapsService.class), service.get().onBind(null));
        Intent link = new Intent(app, OpenAndroMapsInstallActivity.class).putExtra("link", "http://download.openandromaps.example/mapsV4/america/Lake.zip");
        ActivityController<OpenAndroMapsInstallActivity> installer = Robolectric.buildActivity(OpenAndroMapsInstallActivity.class, link).setup();
        OpenAndroMapsInstallActivity install = installer.get();
        // The screen shows the link's last path segment as the download name.
        assertEquals("Lake.zip", ((TextView) install.findViewById(R.id.tv_openandromaps_download_name)).getText().toString());

        // the folder: a new one made in the folder browser
        install.findViewById(R.id.tv_openandromaps_change_path_clickable).performClick();
        // The change-path click starts the browser for a result. The same intent is passed back in
        // receiveResult below to match that request.
        Intent browse = shadowOf(install).getNextStartedActivityForResult().intent;
        OpenAndroMapsBrowseFolder browser = Robolectric.buildActivity(OpenAndroMapsBrowseFolder.class, browse).setup().get();
        browser.findViewById(R.id.imgbtn_openandromaps_new_folder).performClick();
        AlertDialog newFolder = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(newFolder).getView()).setText("oregon");
        newFolder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the folder creation and the path label update run before the
        // path is read.
        shadowOf(Looper.getMainLooper()).idle();
        String oregon = new File(tmp.getRoot(), "atlases/oregon").getPath();
        assertEquals(oregon, ((TextView) browser.findViewById(R.id.tv_openandromaps_path)).getText().toString());
        browser.findViewById(R.id.btn_openandromaps_select_folder).performClick();
        // Robolectric does not route results between activities built separately, so the browser's
        // result intent is handed to the install screen by hand.
        shadowOf(install).receiveResult(browse, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        assertEquals(oregon, ((TextView) install.findViewById(R.id.tv_openandromaps_path)).getText().toString());

        install.findViewById(R.id.btn_openandromaps_startdownload).performClick();
        List<Intent> services = shadowOf(app).getAllStartedServices();
        // The last started service is the one the download button started. Earlier entries may
        // come from elsewhere.
        Intent started = services.get(services.size() - 1);
        assertEquals(OpenAndroMapsService.class.getName(), started.getComponent().getClassName());
        assertEquals(new File(tmp.getRoot(), "atlases/oregon").getPath(), started.getStringExtra("save_to"));
        // Delivers the captured intent, with its save_to folder, to the service that was bound
        // earlier.
        service.withIntent(started).startCommand(0, 1);
        // the DownloadManager's part: the file arrives, then the completion broadcast
        long id = app.getSharedPreferences("com.critermap.backcountrynavigator.MapPreferences", Context.MODE_PRIVATE).getLong(OpenAndroMapsInstallActivity.ENQUEUE_KEY, -1);
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(id));
        assertEquals("http://download.openandromaps.example/mapsV4/america/Lake.zip", request.getUri().toString());
        File zip = new File(request.getDestination().getPath());
        zipMap(zip);
        // Total size and bytes so far both equal the file length, so the request reads as fully
        // downloaded.
        request.setTotalSize(zip.length());
        request.setBytesSoFar(zip.length());
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // This broadcast carries no download id extra.
        broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        File map = new File(oregon, "Lake.map");
        assertTrue(map.isFile());
        // After unpacking, the zip is deleted and only the .map stays in the chosen folder.
        assertFalse(zip.exists());
        assertEquals(app.getString(R.string.installing_completed), ((TextView) install.findViewById(R.id.tv_progress_openandromaps_title)).getText().toString());
        // recorded among the pre-built maps, and announced
        SharedPreferences prefs = app.getSharedPreferences("com.critermap.backcountrynavigator.MapPreferences", Context.MODE_PRIVATE);
        // The installed map is recorded as a mapsforge uri of its file path, with the file name as
        // its label.
        assertEquals(Uri.fromParts("mapsforge", map.getPath(), null).toString(), prefs.getString("PrebuiltMapLayerChoiceGroup", null));
        assertEquals("Lake.map", prefs.getString("PrebuiltMapLayerLabelGroup", null));
        // After completion the stored id is reset to -1. The default here is 0, so the check fails
        // if the key is simply missing.
        assertEquals(-1, prefs.getLong(OpenAndroMapsInstallActivity.ENQUEUE_KEY, 0));
        assertEquals(app.getString(R.string.n_download_new_results, "Lake.zip"),
                shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2)).getContentText());

        // opened on the map, centered on it
        ShadowAlertDialog.getLatestAlertDialog().dismiss();   // the offer of a theme
        View view = install.findViewById(R.id.btn_openandromaps_viewdownloaded);
        // The view button is visible once the install has completed.
        assertEquals(View.VISIBLE, view.getVisibility());
        view.performClick();
        Intent open = shadowOf(install).getNextStartedActivity();
        assertEquals(BackCountryActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(BackCountryActivity.OPEN_LOCATION, open.getAction());
        // Parsing the intent's data back into a server shows that it points at the unpacked file.
        MapsForgeAtlasServer opened = MapsForgeAtlasServer.createFromUri(open.getData(), app);
        assertEquals(map.getPath(), opened.getFilePath());
        // The center extras are compared within 0.01 degrees.
        assertEquals(-121.7, open.getDoubleExtra("com.garnevik.backcountrynavigator.Longitude", 0), 0.01);
        assertEquals(45.5, open.getDoubleExtra("com.garnevik.backcountrynavigator.Latitude", 0), 0.01);
        installer.pause().stop();   // the screen leaves: its progress listener ends

        // the folder browser opens on the folder chosen last; one up, it lists it
        browser = Robolectric.buildActivity(OpenAndroMapsBrowseFolder.class).setup().get();
        assertEquals(oregon, ((TextView) browser.findViewById(R.id.tv_openandromaps_path)).getText().toString());
        browser.findViewById(R.id.imgbtn_openandromaps_back_folder).performClick();
        ListView dirs = browser.findViewById(R.id.lv_openandromaps_dir);
        // One level up, the atlases folder holds exactly one directory: the one just made.
        assertEquals(1, dirs.getAdapter().getCount());
        assertEquals("oregon", ((OpenAndroMapsBrowseFolder.DirRecord) dirs.getAdapter().getItem(0)).getName());
    }

    @Test
    public void viewAfterAThemePackageOpensTheMap() throws Exception {
        ServiceController<OpenAndroMapsService> service = Robolectric.buildService(OpenAndroMapsService.class).create();
        // Binds for this exact intent, so the screen's bind call reaches the controller's service
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, OpenAndroMapsService.class), new ComponentName(app, OpenAndroMapsService.class), service.get().onBind(null));
        Intent link = new Intent(app, OpenAndroMapsInstallActivity.class).putExtra("link", "http://download.openandromaps.example/themes/Elevate.zip");
        ActivityController<OpenAndroMapsInstallActivity> installer = Robolectric.buildActivity(OpenAndroMapsInstallActivity.class, link).setup();
        OpenAndroMapsInstallActivity install = installer.get();
        // No folder is chosen here, so the download goes to the screen's default path.
        install.findViewById(R.id.btn_openandromaps_startdownload).performClick();
        List<Intent> services = shadowOf(app).getAllStartedServices();
        service.withIntent(services.get(services.size() - 1)).startCommand(0, 1);
        // the DownloadManager's part: a theme package (a style, no .map) arrives
        long id = app.getSharedPreferences("com.critermap.backcountrynavigator.MapPreferences", Context.MODE_PRIVATE).getLong(OpenAndroMapsInstallActivity.ENQUEUE_KEY, -1);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id));
        File zip = new File(request.getDestination().getPath());
        zip.getParentFile().mkdirs();
        // A theme package holds only a render theme xml and no .map file.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("Elevate.xml"));
            out.write("<rendertheme/>".getBytes());
        }
        request.setTotalSize(zip.length());
        request.setBytesSoFar(zip.length());
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();   // the offer of a theme

        // The view button still opens the map screen, even though no map was installed.
        install.findViewById(R.id.btn_openandromaps_viewdownloaded).performClick();
        assertEquals(BackCountryActivity.class.getName(), shadowOf(install).getNextStartedActivity().getComponent().getClassName());
        installer.pause().stop();   // the screen leaves: its progress listener ends
    }

    /** Sends the broadcast and lets the service's unpack thread, then the main thread, handle it */
    private void broadcast(Intent intent) {
        // The broadcast is only queued at first. The loopers below run its receivers and whatever
        // they post.
        app.sendBroadcast(intent);
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper.getThread().isAlive()) shadowOf(looper).idle();
        // The main looper goes last, so that UI updates posted back by the unpack thread are
        // applied before the test reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The download the activity hands over, as DownloadManager reports it at the end */
    private ShadowDownloadManager.ShadowRequest finishedDownload(int status) {
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Enqueues a request aimed at Download/Lake.zip, the same destination on every call. Its
        // id stands in for one the install screen would have enqueued.
        long id = dm.enqueue(new DownloadManager.Request(Uri.parse("http://download.openandromaps.example/mapsV4/america/Lake.zip"))
                .setDestinationInExternalPublicDir("Download", "Lake.zip"));
        app.getSharedPreferences("com.critermap.backcountrynavigator.MapPreferences", Context.MODE_PRIVATE).edit()
                .putLong(OpenAndroMapsInstallActivity.ENQUEUE_KEY, id).commit();
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(id));
        // The status is what the service will read when the completion broadcast arrives.
        request.setStatus(status);
        return request;
    }

    /** The service as the install screen starts it; it stops after a completed download */
    private void completeDownload(File atlases) {
        // Each call builds a new service instance with only a save_to folder, as the install
        // screen would start it.
        ServiceController<OpenAndroMapsService> service = Robolectric.buildService(OpenAndroMapsService.class,
                new Intent().putExtra("save_to", atlases.getPath())).create().startCommand(0, 1);
        broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Destroying the service ends it before the next call builds another one.
        service.destroy();
    }

    @Test
    public void entriesOutsideTheFolderAreSkippedAndFailuresAreReported() throws Exception {
        File atlases = new File(tmp.getRoot(), "atlases");
        atlases.mkdirs();
        ShadowNotificationManager notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        File zip = new File(finishedDownload(DownloadManager.STATUS_SUCCESSFUL).getDestination().getPath());
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The first entry's name climbs out of the target folder. Only the second is expected
            // to be written.
            out.putNextEntry(new ZipEntry("../Outside.map"));
            out.write(new byte[10]);
            out.putNextEntry(new ZipEntry("Inside.map"));
            out.write(new byte[10]);
        }
        completeDownload(atlases);
        assertTrue(new File(atlases, "Inside.map").isFile());
        // The parent of atlases is the temporary root, where the escaping entry would have landed.
        assertFalse(new File(tmp.getRoot(), "Outside.map").exists());
        assertEquals(app.getString(R.string.installing_completed), shadowOf(notes.getNotification(2)).getContentTitle());

        // the downloaded file is gone: an installing error
        finishedDownload(DownloadManager.STATUS_SUCCESSFUL);
        completeDownload(atlases);
        // Errors are posted as notification 3, while a completion is notification 2.
        assertEquals(app.getString(R.string.error_installing), shadowOf(notes.getNotification(3)).getContentTitle());

        // a failed download: its status
        finishedDownload(DownloadManager.STATUS_FAILED);
        completeDownload(atlases);
        // A failed status replaces notification 3, and its text reports the failure.
        assertEquals("Download failed!", shadowOf(notes.getNotification(3)).getContentText());
    }

    @Test
    public void anotherDownloadsCompletionLeavesOursPending() throws Exception {
        File atlases = new File(tmp.getRoot(), "atlases");
        atlases.mkdirs();
        ShadowNotificationManager notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The download is still running when the service starts, so the service has to wait for a
        // completion broadcast that matches its id.
        ShadowDownloadManager.ShadowRequest ours = finishedDownload(DownloadManager.STATUS_RUNNING);
        long id = app.getSharedPreferences("com.critermap.backcountrynavigator.MapPreferences", Context.MODE_PRIVATE).getLong(OpenAndroMapsInstallActivity.ENQUEUE_KEY, -1);
        ServiceController<OpenAndroMapsService> service = Robolectric.buildService(OpenAndroMapsService.class,
                new Intent().putExtra("save_to", atlases.getPath())).create().startCommand(0, 1);
        // another app's download completes while ours runs: the service goes on waiting
        broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // Nothing was posted, so the foreign completion was ignored and not treated as a failure.
        assertEquals(0, notes.size());
        // then ours completes and is installed
        File zip = new File(ours.getDestination().getPath());
        zipMap(zip);
        ours.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Only this broadcast carries our id, and it triggers the unpack into atlases.
        broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        assertTrue(new File(atlases, "Lake.map").isFile());
        service.destroy();
    }
}

/*
 * Tests that export an imported GPX trip from ExportFileActivity, using Robolectric with the stub
 * server. The setup points the app at the stub server and a temporary folder, imports trail.gpx
 * under the name "Trail", and opens the export screen on it. One test writes a .kmz and checks the
 * share intent that follows. The other two fill the upload dialog: one checks the file and fields
 * the stub's upload handler received, and the other checks the error dialog that a refused hash
 * brings up.
 */
package com.garnevik.backcountrynavigator;

import static com.garnevik.backcountrynavigator.Looping.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import stubserver.StubServer;
import stubserver.XeUploadHandler;

@RunWith(RobolectricTestRunner.class)
public class ExportFileActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ExportFileActivity activity;

    @Before
    public void setUp() throws Exception {
        // The stub server is started for this test, and its port becomes the base of every server
        // URL the app builds.
        BCNSettings.serverBase.set("http://127.0.0.1:" + StubServer.start());
        // Both settings are set before the import and the activity, so those work under this
        // test's folder and server.
        BCNSettings.FileBase.set(tmp.getRoot() + "/bcnav");
        ImportServiceTest.importFile(tmp, "trail.gpx", "Trail", "gpx");
        // The screen picks its trip by the "dbname" extra, which is the name the import above gave
        // it.
        activity = Robolectric.buildActivity(ExportFileActivity.class,
                new Intent().putExtra("dbname", "Trail")).setup().get();
    }

    @Test
    public void kmzExportIsWrittenAndSharedThroughTheFileProvider() throws Exception {
        ((EditText) activity.findViewById(R.id.ed_export_filename)).setText("lake trip");
        ((Spinner) activity.findViewById(R.id.spin_export_filetype)).setSelection(2); // .kmz
        activity.findViewById(R.id.btn_export).performClick();
        View share = activity.findViewById(R.id.ln_panel_export_share_file);
        // waitFor polls until the share panel shows, which marks the export as finished before the
        // file on disk is checked.
        waitFor(() -> share.getVisibility() == View.VISIBLE);

        // The file takes the typed name, space included, plus the extension of the chosen type, in
        // the app's output folder.
        File kmz = new File(BCNMapDatabase.SD_CARD_PATH_OUT(), "lake trip.kmz");
        assertTrue(kmz.exists());
        assertEquals(activity.getString(R.string.str_output_file, kmz.getPath()),
                ((TextView) activity.findViewById(R.id.tv_export_path)).getText().toString());
        share.performClick();
        // Tapping the panel starts the chooser-free ACTION_SEND intent directly, so it is the next
        // activity started.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("application/vnd.google-earth.kmz", sent.getType());
        // The file goes out as a content URI under the app's FileProvider authority, not as a
        // plain file path.
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.garnevik.backcountrynavigator.fileprovider", stream.getAuthority());
        // The provider's path may come back percent-encoded or raw, so both forms of the name are
        // accepted.
        assertTrue(stream.getPath().endsWith("/out/lake%20trip.kmz") || stream.getPath().endsWith("/out/lake trip.kmz"));
    }

    /** Fills the upload dialog and sends it. */
    private void upload(String hash, String user, String folder) {
        activity.findViewById(R.id.btn_upload_to_bcnavxe).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.ed_dialog_bcnavxe_hash)).setText(hash);
        ((EditText) dialog.findViewById(R.id.ed_dialog_bcnavxe_username)).setText(user);
        ((EditText) dialog.findViewById(R.id.ed_dialog_bcnavxe_folder)).setText(folder);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work that the positive button posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String latestDialogTitle() {
        // String.valueOf turns a missing title into "null", so the waitFor comparison keeps
        // polling instead of throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void uploadSendsTheTripAsKmlToTheService() throws Exception {
        // The handler's list of uploads grows across tests, so the entry at this index is this
        // test's upload.
        int before = XeUploadHandler.uploads().size();
        upload("c0ffee42", "hiker", "Mount Hood");
        String success = activity.getString(R.string.upload_to_bcnavxe_success_title);
        waitFor(() -> success.equals(latestDialogTitle()));

        XeUploadHandler.Upload upload = XeUploadHandler.uploads().get(before);
        String trekName = upload.fields.get("trekName");
        // The trek name is the trip's name followed by four digits, and the file sent is that name
        // with .kml.
        assertTrue(trekName, trekName.matches("Trail\\d{4}"));
        assertEquals(trekName + ".kml", upload.fileName);
        assertEquals("Mount Hood", upload.fields.get("trekFolder"));
        assertTrue(upload.fileContent.contains("<name><![CDATA[Climb]]></name>"));
        assertTrue(upload.fileContent.contains("-121.711,45.3311"));
    }

    @Test
    public void refusedUploadShowsTheServicesMessage() throws Exception {
        // The stub refuses the hash "wrong", and the screen shows an error dialog carrying the
        // service's reply.
        upload("wrong", "hiker", "Mount Hood");
        String error = activity.getString(R.string.error);
        waitFor(() -> error.equals(latestDialogTitle()));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("\"UNKNOWN USER OR HASH\""));
    }
}

/*
 * Drives the storage-folder chooser as a user reaches it: the map's navigation list opens
 * Settings, whose storage row starts StoragePathChooser, where a FolderChooserDialogFragment picks
 * the folder. The tests check three things. A saved folder becomes the preference and, with
 * "/bcnav" appended, the file base that new trips are written under. A folder named bcnav is
 * refused. An open chooser keeps its folder when the activity is recreated.
 */
package com.garnevik.specimen.rootstorage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.garnevik.backcountrynavigator.BackCountryActivity;
import com.garnevik.backcountrynavigator.SettingsActivity;
import com.garnevik.backcountrynavigator.SettingsTest;
import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.map.view.MapRenderer;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.fragment.FolderChooserDialogFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StoragePathChooserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // StubServer.start() gives the port, so whatever reads serverBase reaches the local stub
        // server.
        BCNSettings.serverBase.set("http://127.0.0.1:" + StubServer.start());
        MapRenderer renderer = MapRenderer.getInstance(null, RuntimeEnvironment.getApplication());
        // Each test starts the renderer with this fixed URN and no database.
        renderer.setUrn("none:", false);
        renderer.setBdb(null);
    }

    /** The map's navigation list, its Settings row (11), and there the storage row. */
    private static ActivityController<StoragePathChooser> open() {
        BackCountryActivity map = Robolectric.buildActivity(BackCountryActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        while (shadowOf(map).getNextStartedActivity() != null) ;   // the demo's nag screen
        // The loop above drains every activity started so far, so the intent read next is the one
        // this click starts.
        shadowOf((ListView) map.findViewById(R.id.left_nav_list)).performItemClick(11);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
        SettingsTest.tapRow(settings, "storage_path_preference");
        // The controller is returned so recreatedChooserOpensAtItsFolder can call recreate(); the
        // other tests just call get().
        return Robolectric.buildActivity(StoragePathChooser.class, shadowOf(settings).getNextStartedActivity()).setup();
    }

    /** Browses from the temporary folder to the named subfolder and chooses it. */
    private static void chooseFolder(StoragePathChooser activity, File from, String name) {
        FolderChooserDialogFragment chooser = new FolderChooserDialogFragment(from.getPath());
        chooser.show(activity.getSupportFragmentManager(), "ROOT_STORAGE_FOLDER_CHOOSER");
        // Idling commits the show() transaction; before that getDialog() returns null.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) chooser.getDialog();
        ListView list = dialog.findViewById(R.id.pathsList);
        // Rows whose item equals name are clicked; when none matches, only the positive button is
        // pressed.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i)))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chosenFolderTakesTheAppsFiles() throws Exception {
        File card = tmp.newFolder("card");
        StoragePathChooser activity = open().get();

        chooseFolder(activity, tmp.getRoot(), "card");
        // The proposed path is the folder as chosen, without the "/bcnav" that is added on save.
        assertEquals(card.getPath(), ((TextView) activity.findViewById(R.id.proposed_path)).getText().toString());
        activity.findViewById(R.id.storage_path_chooser_save).performClick();
        // Save asks for confirmation in an alert; its positive button commits, and idling runs
        // what that posts before the asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(card.getPath(), PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("storage_path_preference", null));
        // Example: with card at /tmp/junit1/card, the preference holds that path, FileBase holds
        // /tmp/junit1/card/bcnav, and the new trip's file is /tmp/junit1/card/bcnav/data/Lake
        // loop.bcn.
        assertEquals(card.getPath() + "/bcnav", BCNSettings.FileBase.get());
        BCNMapDatabase.newTrip("Lake loop");
        assertTrue(new File(card, "bcnav/data/Lake loop.bcn").exists());
    }

    @Test
    public void bcnavFolderIsRefused() throws Exception {
        File bcnav = tmp.newFolder("bcnav");
        StoragePathChooser activity = open().get();

        // "/bcnav" is added on save, so choosing it would give .../bcnav/bcnav
        activity.onDialogPositiveClick(bcnav.getPath());
        // The callback is called directly, skipping the dialog; the refusal shows an alert with
        // this message and leaves proposed_path empty.
        assertEquals(activity.getString(R.string.cannot_select_folder),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("", ((TextView) activity.findViewById(R.id.proposed_path)).getText().toString());
    }

    @Test
    public void recreatedChooserOpensAtItsFolder() throws Exception {
        ActivityController<StoragePathChooser> controller = open();
        new FolderChooserDialogFragment(tmp.getRoot().getPath()).show(controller.get().getSupportFragmentManager(), "ROOT_STORAGE_FOLDER_CHOOSER");
        shadowOf(Looper.getMainLooper()).idle();
        // After recreate() the fragment manager restores the dialog as a new fragment instance,
        // not the one built above, so the folder it shows must survive the recreation.
        controller.recreate();   // a rotation
        shadowOf(Looper.getMainLooper()).idle();
        FolderChooserDialogFragment chooser = (FolderChooserDialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("ROOT_STORAGE_FOLDER_CHOOSER");
        assertEquals(tmp.getRoot().getPath(), ((TextView) chooser.getDialog().findViewById(R.id.current_directory)).getText().toString());
    }
}

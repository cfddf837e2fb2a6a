/*
 * Tests the screen that lists trip databases and creates, opens, renames and deletes them. Each
 * test starts with two trips, "default" and "Old hike", and opens the list with "default" marked
 * as the trip in use. Actions go through the add button, each row's popup menu and the name or
 * confirmation dialogs. After each action the main looper is drained, so the list and the files on
 * disk can be compared.
 */
package com.garnevik.backcountrynavigator.trips;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnevik.backcountrynavigator.TripDatabaseListActivity;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TripDatabaseListActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        BCNSettings.FileBase.set(tmp.getRoot() + "/bcnav");
        BCNMapDatabase.newTrip("default");
        BCNMapDatabase.newTrip("Old hike");
    }

    private TripDatabaseListActivity open() {
        // The full path of the trip in use is passed; the expected row order shows that trip
        // first.
        Intent intent = new Intent().putExtra("in_used_database", BCNMapDatabase.SD_CARD_PATH() + "/default.bcn");
        TripDatabaseListActivity a = Robolectric.buildActivity(TripDatabaseListActivity.class, intent).setup().get();
        // Drains the tasks that fill the list after setup.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * Reads the name shown in each row. findViewHolderForAdapterPosition only returns rows that
     * are laid out, which all are in a list this short.
     */
    private static List<String> rows(Activity a) {
        RecyclerView rv = a.findViewById(R.id.lv_trip_database_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            names.add(((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_list_tdl_name)).getText().toString());
        return names;
    }

    /** Opens the row's option menu and picks the item. */
    private static void rowMenu(Activity a, String trip, int item) {
        RecyclerView rv = a.findViewById(R.id.lv_trip_database_list);
        int row = rows(a).indexOf(trip);
        rv.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.imgv_list_tdl_delete).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /**
     * Fills the name field of the latest dialog, confirms it, and drains the looper so the file
     * work and the list update finish.
     */
    private static void answerName(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.filename_edit)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void createOpenRenameAndDeleteTrips() {
        TripDatabaseListActivity list = open();
        assertEquals(Arrays.asList("default", "Old hike"), rows(list));

        // new "Lake loop": created and handed back to the map to open
        list.findViewById(R.id.fab_new_trip_database).performClick();
        answerName("Lake loop");
        // findExisting returns the names in code-point order, so the capitalised names come before
        // "default".
        assertArrayEquals(new String[]{"Lake loop", "Old hike", "default"}, BCNMapDatabase.findExisting());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // A new trip is handed back to the caller under trip_name_selected, and the screen
        // finishes.
        assertEquals("Lake loop", shadowOf(list).getResultIntent().getStringExtra("trip_name_selected"));
        assertTrue(list.isFinishing());

        // the last opened trip comes first next time
        list = open();
        // Reopening the list shows the trip created just before first, ahead of the trip passed as
        // in use.
        assertEquals(Arrays.asList("Lake loop", "default", "Old hike"), rows(list));

        rowMenu(list, "Lake loop", R.id.menu_item_tdl_rename);
        answerName("Lake loop north");
        assertArrayEquals(new String[]{"Lake loop north", "Old hike", "default"}, BCNMapDatabase.findExisting());
        // Only membership is checked here, because the rename may change where the row appears.
        assertTrue(rows(list).contains("Lake loop north"));

        rowMenu(list, "Old hike", R.id.menu_item_tdl_delete);
        // Delete asks for confirmation first; the positive button removes the trip file.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{"Lake loop north", "default"}, BCNMapDatabase.findExisting());
        assertEquals(Arrays.asList("default", "Lake loop north"), rows(list));
    }

    @Test
    public void emptyOrInvalidNameIsRefused() {
        TripDatabaseListActivity list = open();
        // An empty name and a name containing a path separator are both refused.
        for (String name : new String[]{"", "a/b"}) {
            list.findViewById(R.id.fab_new_trip_database).performClick();
            answerName(name);
            AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
            // A refused name opens a separate dialog with an invalid title and message, and that
            // dialog is dismissed before the next try.
            assertEquals(list.getString(R.string.invalid), shadowOf(refused).getTitle().toString());
            assertEquals(list.getString(R.string.invalid_trip_name), shadowOf(refused).getMessage().toString());
            refused.dismiss();
        }
        assertEquals(2, BCNMapDatabase.findExisting().length);
        // Nothing was created and the screen stays open for another try.
        assertFalse(list.isFinishing());
    }
}

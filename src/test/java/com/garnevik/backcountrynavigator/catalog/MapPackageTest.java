/*
 * Builds map package folders under archives/ in a temporary file base, each with a tile file of a
 * chosen size and a tracker database holding one source row. The browser grid must list them with
 * a readable size, delete one after confirmation and return the other as its result. A second test
 * works the tracker directly: which file it opens, how a repeated key updates a row, lookup by
 * part of a key and deletion by id.
 */
package com.garnevik.backcountrynavigator.catalog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.garnevik.backcountrynavigator.BrowseMapPackageActivity;
import com.garnevik.backcountrynavigator.data.MapPackageTrackerDatabase;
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
import java.io.FileOutputStream;

/**
 * Map packages (folders of downloaded tiles under archives/, each with its tracker database):
 * browsing, picking and deleting them, and the tracker's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class MapPackageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        BCNSettings.FileBase.set(tmp.getRoot().getPath());
    }

    /**
     * The tile store is tileBytes zero bytes, so its length alone sets the shown size; the tracker
     * sits beside it as name plus Tracker.sqlite.
     */
    private File mapPackage(String name, int tileBytes) throws Exception {
        File dir = new File(tmp.getRoot(), "archives/" + name);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".sqlitedb"))) {
            out.write(new byte[tileBytes]);
        }
        MapPackageTrackerDatabase.getInstance(dir + "/" + name + "Tracker.sqlite").insertMP("server:topo_pnw", "Pacific Northwest Topo", 45.5f, -121.7f);
        return dir;
    }

    @Test
    public void packagesAreListedWithTheirSizesPickedAndDeleted() throws Exception {
        mapPackage("hood", 1500);
        // 2,400,000 bytes must show as 2.4 MB, so sizes are divided by 1,000,000; dividing by
        // 1,048,576 would give about 2.29.
        File rainier = mapPackage("rainier", 2_400_000);
        BrowseMapPackageActivity browser = Robolectric.buildActivity(BrowseMapPackageActivity.class).setup().get();
        GridView grid = browser.findViewById(R.id.grid_mappackage);
        assertEquals(2, grid.getAdapter().getCount());
        // The grid's order is not assumed: rainier's row is found from the item, a String[] whose
        // first element is the folder name.
        int rainierRow = ((String[]) grid.getAdapter().getItem(0))[0].equals("rainier") ? 0 : 1;
        // the tracker database is not counted
        View row = grid.getAdapter().getView(rainierRow, null, grid);
        assertEquals("rainier", ((TextView) row.findViewById(R.id.text1)).getText().toString());
        assertEquals("2.4 MB", ((TextView) row.findViewById(R.id.text2)).getText().toString());

        row.findViewById(R.id.btn_delete_package).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming removes the whole folder and the grid drops to one row.
        assertFalse(rainier.exists());
        assertEquals(1, grid.getAdapter().getCount());

        // Tapping the remaining package sets RESULT_OK with its name under "mappackage".
        shadowOf(grid).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        assertEquals("hood", shadowOf(browser).getResultIntent().getStringExtra("mappackage"));
    }

    @Test
    public void theTrackerKeepsOneRowPerKeyAndFallsBackToTheFoldersTracker() throws Exception {
        File dir = new File(tmp.getRoot(), "archives/hood");
        dir.mkdirs();
        // no hoodTracker.sqlite: the folder's tracker.sqlite is made and used
        MapPackageTrackerDatabase db = MapPackageTrackerDatabase.getInstance(dir + "/hoodTracker.sqlite");
        assertTrue(new File(dir, "tracker.sqlite").exists());
        assertSame(db, MapPackageTrackerDatabase.getInstance(dir + "/tracker.sqlite"));

        long topo = db.insertMP("server:topo_pnw", "Pacific Northwest Topo", 45.5f, -121.7f);
        db.insertMP("combo:topo_hillshade", "Topo with hillshade", 45.4f, -121.6f);
        // the same key again: only its position changes, and the count of changed rows comes back
        assertEquals(1, db.insertMP("server:topo_pnw", "Another name", 46.0f, -122.0f));
        String[] row = db.getSpecificRow("server:topo_pnw");
        // Index 2 holds the display name and index 3 the latitude as text.
        assertEquals("Pacific Northwest Topo", row[2]);
        assertEquals(46.0, Double.parseDouble(row[3]), 1e-6);
        assertEquals(2, db.getAllData().size());
        // combo comes first although inserted second, so short names are not in insertion order.
        assertEquals("combo:topo_hillshade", db.getAllShortName().get(0));

        // keys are found by a part of them; a row goes once
        assertEquals(topo, db.getMapSourceByKey("topo_pnw"));
        assertEquals(0, db.getMapSourceByKey("aerial"));
        // The id goes in as a string; a second delete of the same id reports false.
        assertTrue(db.deleteMapSource(String.valueOf(topo)));
        assertFalse(db.deleteMapSource(String.valueOf(topo)));
        assertEquals(0, db.hasKey("server:topo_pnw"));
        // A missing key yields an array whose first field is null, not a null array.
        assertNull(db.getSpecificRow("server:topo_pnw")[0]);
    }
}

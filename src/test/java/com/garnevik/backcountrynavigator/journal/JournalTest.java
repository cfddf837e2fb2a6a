/*
 * Checks the download journal, which is written through Journal's static log calls and read back
 * through Database.getAllJournals. setUp clears Database.INSTANCE, so each test opens a new
 * database instead of reusing one from an earlier test. The first test logs two starts, completes
 * one of them, then deletes one entry by its values and the other by its id. The second test
 * stores two boxes in one entry and parses the stored text back with
 * LoggedDownloadsActivity.convertStringCoordinateBoxes and CoordinateBoundingBox.fromArray.
 */
package com.garnevik.backcountrynavigator.journal;

import static org.junit.Assert.*;

import android.database.Cursor;

import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.tile.CoordinateBoundingBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The download log's rules: entries newest first, a download marked complete with its tile count,
 * deletes that match one entry, and the areas stored as text coming back as the same boxes (the
 * log's mark and delete actions read them).
 */
@RunWith(RobolectricTestRunner.class)
public class JournalTest {
    /**
     * The same layer is used in every call, so the deletes below can match on it.
     */
    static final String LAYER = "custom:Custom OSM Mapnik=maintilecache";
    static final CoordinateBoundingBox HOOD = new CoordinateBoundingBox(-121.75, 45.47, -121.65, 45.53);
    static final CoordinateBoundingBox DUFUR = new CoordinateBoundingBox(-121.10, 45.48, -121.00, 45.52);

    @Before
    public void setUp() {
        Database.INSTANCE = null;   // opened afresh in this test's external storage
    }

    /**
     * Counts all journal rows, whichever event type they carry.
     */
    static int count() {
        return Database.getInstance().getAllJournals().getCount();
    }

    @Test
    public void entriesCompleteNewestFirstAndDelete() {
        Position hood = HOOD.getCenter();
        CoordinateBoundingBox[] boxes = {HOOD};
        long first = Journal.LogDownloadStart(LAYER, "Hood", hood, 10, 12, boxes);
        long second = Journal.LogDownloadStart(LAYER, "Dufur", DUFUR.getCenter(), 10, 12, new CoordinateBoundingBox[]{DUFUR});
        // Only the first entry is completed, with 6 tiles; the second keeps its start event type
        // and a tile count of 0.
        Journal.LogDownloadComplete(first, 6);

        // Newest first: the entry logged second comes back first.
        Cursor c = Database.getInstance().getAllJournals();
        assertTrue(c.moveToFirst());
        assertEquals(second, c.getLong(c.getColumnIndex(Database.JOURNAL_I_ID)));
        assertEquals("LogDownloadStart", c.getString(c.getColumnIndex(Database.JOURNAL_S_EVENTTYPE)));
        assertEquals(0, c.getInt(c.getColumnIndex(Database.JOURNAL_I_NUMBEROFTILES)));
        assertTrue(c.moveToNext());
        assertEquals("Hood", c.getString(c.getColumnIndex(Database.JOURNAL_S_NAME)));
        assertEquals("LogDownloadComplete", c.getString(c.getColumnIndex(Database.JOURNAL_S_EVENTTYPE)));
        assertEquals(6, c.getInt(c.getColumnIndex(Database.JOURNAL_I_NUMBEROFTILES)));

        // a delete by values takes only the entry matching all of them
        Journal.LogDeleteTiles(LAYER, "Hood", hood, 10, 11, boxes);
        // A maximum zoom of 11 does not match the logged 12, so nothing is removed.
        assertEquals(2, count());
        Journal.LogDeleteTiles(LAYER, "Hood", hood, 10, 12, boxes);
        assertEquals(1, count());
        // Removes the entry by the id that LogDownloadStart returned.
        Journal.LogDeleteEntry(second);
        assertEquals(0, count());
    }

    @Test
    public void storedAreasComeBackAsTheSameBoxes() {
        Journal.LogDownloadStart(LAYER, "Both", HOOD.getCenter(), 10, 12, new CoordinateBoundingBox[]{HOOD, DUFUR});
        Cursor c = Database.getInstance().getAllJournals();
        assertTrue(c.moveToFirst());
        String stored = c.getString(c.getColumnIndex(Database.JOURNAL_S_CBBOX));
        // Each box is stored as four numbers in braces, latitude before longitude, and all boxes
        // sit inside one pair of brackets. Doubles print without trailing zeros, so -121.10 is
        // stored as -121.1.
        assertEquals("[{45.47,-121.75,45.53,-121.65}{45.48,-121.1,45.52,-121.0}]", stored);

        CoordinateBoundingBox[] back = CoordinateBoundingBox.fromArray(new LoggedDownloadsActivity().convertStringCoordinateBoxes(stored));
        assertEquals(2, back.length);
        for (int i = 0; i < 2; i++) {
            CoordinateBoundingBox want = i == 0 ? HOOD : DUFUR;
            // A delta of 0 means the text must give back exactly the same doubles.
            assertEquals(want.minlon, back[i].minlon, 0);
            assertEquals(want.minlat, back[i].minlat, 0);
            assertEquals(want.maxlon, back[i].maxlon, 0);
            assertEquals(want.maxlat, back[i].maxlat, 0);
        }
    }
}

/*
 * Builds small trail map SQLite files in a temporary FileBase and checks how trail map overlays
 * are listed and shown. The first test lays out sideloader folders and lets TrailMapFactory read
 * them. It then opens ActiveOverlaysActivity, turns one overlay off through its checkbox, confirms
 * a fresh read drops it, and taps a row to check the returned extras. The second test hosts
 * AddonOverlayTrailDetailFragment on a plain activity and checks its detail rows and the position
 * it returns for centring.
 */
package com.garnevik.backcountrynavigator.trailmaps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garnevik.backcountrynavigator.fragments.AddonOverlayTrailDetailFragment;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.tracks.TrackOptimizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.Arrays;

/**
 * Trail map overlays: the list of those read from the preferences and the sideloader folder,
 * turning one off, and a trail's details.
 */
@RunWith(RobolectricTestRunner.class)
public class ActiveOverlaysActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Application context, set in setUp and used to read the trail map preferences.
     */
    Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // FileBase points at the temporary folder, where the sideloader and trails paths below are
        // created.
        BCNSettings.FileBase.set(tmp.getRoot().getPath());
    }

    @After
    public void tearDown() {
        // the factory lives as long as the process: leave no trail maps to other tests
        TrailMapFactory.getInstance().getAllTrailMaps().clear();
    }

    /** A trail map database with one trail (PathID 1) and its segment box */
    File trailMap(String path) {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        // Only a Paths table and a PSG segment-box table are created, each with the single trail's
        // row.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        db.execSQL("CREATE TABLE Paths (PathID INTEGER PRIMARY KEY, name TEXT, desc TEXT, cmt TEXT, county TEXT)");
        db.execSQL("CREATE TABLE PSG (PathID INTEGER, MinLon INTEGER, MaxLon INTEGER, MinLat INTEGER, MaxLat INTEGER, MinLevel INTEGER, MaxLevel INTEGER)");
        db.execSQL("INSERT INTO Paths VALUES (1, 'Lake Trail', 'around the lake', NULL, 'Hood River')");
        // Box corners are scaled by TrackOptimizer.M and cast to int, since PSG stores integers;
        // the box spans -121.71 to -121.69 and 45.49 to 45.51, centred on -121.7, 45.5, for levels
        // 0 to 20.
        db.execSQL("INSERT INTO PSG VALUES (1, ?, ?, ?, ?, 0, 20)", new Object[]{(int) (-121.71 * TrackOptimizer.M),
                (int) (-121.69 * TrackOptimizer.M), (int) (45.49 * TrackOptimizer.M), (int) (45.51 * TrackOptimizer.M)});
        db.close();
        return f;
    }

    @Test
    public void listsTheOverlaysAndTurnsOneOff() {
        // Two files in one folder: the expected names below list data.tmd as Parks and roads.tmd
        // as Parks:roads.
        trailMap("sideloader/Parks/data.tmd");
        trailMap("sideloader/Parks/roads.tmd");
        // an older add-on's data.png is taken as its data.tmd
        trailMap("sideloader/Rivers/data.png");
        TrailMapFactory.getInstance().readFromPreferences(ctx);
        assertEquals(Arrays.asList("Parks", "Parks:roads", "Rivers"), TrailMapFactory.getInstance().getOpenTrailMapNames());
        // A data.tmd now exists in the Rivers folder, and the returned trailfile later ends with
        // it.
        assertTrue(new File(tmp.getRoot(), "sideloader/Rivers/data.tmd").exists());

        ActiveOverlaysActivity screen = Robolectric.buildActivity(ActiveOverlaysActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        // After setup the list is laid out, so child 1 is the Parks:roads row.
        View roads = list.getChildAt(1);
        assertEquals("Parks:roads", ((TextView) roads.findViewById(R.id.list_tv_addon_name)).getText().toString());
        CheckBox shown = roads.findViewById(R.id.list_chk_addon_active);
        assertTrue(shown.isChecked());
        // Unchecking the box turns the overlay off; the second readFromPreferences shows the
        // change is kept, since Parks:roads is gone from both the names and the open maps.
        shown.performClick();

        TrailMapFactory.getInstance().readFromPreferences(ctx);
        assertEquals(Arrays.asList("Parks", "Rivers"), TrailMapFactory.getInstance().getOpenTrailMapNames());
        assertEquals(2, TrailMapFactory.getInstance().getOpenTrailMaps().size());

        // tapping a row hands its trail map back
        shadowOf(list).performItemClick(2);
        // Row 2 is Rivers: the activity sets RESULT_OK and puts the trail id and its database path
        // in the result.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Rivers", shadowOf(screen).getResultIntent().getStringExtra("trailid"));
        assertTrue(shadowOf(screen).getResultIntent().getStringExtra("trailfile").endsWith("Rivers/data.tmd"));
    }

    @Test
    public void trailDetailShowsItsFieldsAndCentersOnItsBox() {
        File map = trailMap("trails/data.tmd");
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AddonOverlayTrailDetailFragment detail = new AddonOverlayTrailDetailFragment();
        Bundle args = new Bundle();
        args.putLong("trailpathid", 1);
        args.putString("trailfile", map.getPath());
        detail.setArguments(args);
        // commitNow adds the fragment at once, so its view and list exist for the lookups that
        // follow.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, detail).commitNow();

        ListView rows = detail.getView().findViewById(R.id.lv_addon_trail_detail);
        // the empty comment is left out
        assertEquals(3, rows.getAdapter().getCount());
        // With cmt NULL the detail list has three rows, and position 2 is the county row.
        View county = rows.getAdapter().getView(2, null, rows);
        assertEquals("County", ((TextView) county.findViewById(R.id.list_tv_addon_detail_title)).getText().toString());
        assertEquals("Hood River", ((TextView) county.findViewById(R.id.list_tv_addon_detail_content)).getText().toString());

        // no track points: the center of the trail's segment box
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.menu_traildetail_center));
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        // 45.5 and -121.7 are the centre of the PSG box written by trailMap, since the trail has
        // no track points.
        assertEquals(45.5, shadowOf(host).getResultIntent().getDoubleExtra("latitude", 0), 1e-6);
        assertEquals(-121.7, shadowOf(host).getResultIntent().getDoubleExtra("longitude", 0), 1e-6);
    }
}

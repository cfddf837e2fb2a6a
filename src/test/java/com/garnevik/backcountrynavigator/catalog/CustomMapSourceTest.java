/*
 * Drives custom tile sources through their list and form activities, with storage in a temporary
 * folder and the server base at a local stub server. A source is saved from the form and appears
 * in the list after the list's controller pauses and resumes. It is then edited through the row
 * dialog and used to open the map. Next it is resolved into a server that fetches a real tile and
 * deleted after confirmation. A second test expects an empty URL and a non-numeric zoom each to be
 * refused with its own toast and no file written.
 */
package com.garnevik.backcountrynavigator.catalog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.garnevik.backcountrynavigator.BackCountryActivity;
import com.garnevik.backcountrynavigator.CustomMapSourceFormActivity;
import com.garnevik.backcountrynavigator.CustomMapSourceListActivity;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.map.MapServer;
import com.garnevik.backcountrynavigator.map.view.TileSource;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.tile.MapServerTileRetriever;
import com.garnevik.backcountrynavigator.tile.RenderableTile;
import com.garnevik.backcountrynavigator.tile.TileID;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubserver.StubServer;

/**
 * Custom tile sources: added through the form, listed, edited, used on the map (tiles from the
 * stub server's tile handler) and deleted; the form's checks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomMapSourceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Kept for looking up expected strings and for building the tile source.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        BCNSettings.serverBase.set("http://127.0.0.1:" + StubServer.start());
        BCNSettings.FileBase.set(tmp.getRoot().getPath());
        // External storage is reported mounted, so code that checks its state sees storage
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
    }

    private static void fill(CustomMapSourceFormActivity form, String name, String maxZoom, String url) {
        ((EditText) form.findViewById(R.id.cms_ed_mapname)).setText(name);
        ((EditText) form.findViewById(R.id.cms_ed_maxzoom)).setText(maxZoom);
        ((EditText) form.findViewById(R.id.cms_ed_mapurl)).setText(url);
    }

    /**
     * Items are turned into text with String.valueOf; an empty adapter gives an empty array.
     */
    private static String[] listed(ListView list) {
        String[] names = new String[list.getAdapter().getCount()];
        for (int i = 0; i < names.length; i++) names[i] = String.valueOf(list.getAdapter().getItem(i));
        return names;
    }

    /** Taps the row and picks one of "Use", "Edit / View", "Delete" */
    private static void choose(ListView list, int row, int action) {
        // action is the index of the item in the dialog the tap opens; idling runs whatever that
        // choice posts.
        shadowOf(list).performItemClick(row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSourceIsAddedListedEditedUsedOnTheMapAndDeleted() throws Exception {
        // The controller is kept so the list can later be paused and resumed to reread its
        // sources.
        ActivityController<CustomMapSourceListActivity> controller = Robolectric.buildActivity(CustomMapSourceListActivity.class).setup();
        CustomMapSourceListActivity list = controller.get();
        list.findViewById(R.id.btn_addcustommapsearch).performClick();
        Intent add = shadowOf(list).getNextStartedActivity();
        CustomMapSourceFormActivity form = Robolectric.buildActivity(CustomMapSourceFormActivity.class, add).setup().get();
        // Name, maximum zoom 16 and a templated URL with {$z}, {$x} and {$y} placeholders.
        fill(form, "Test tiles", "16", "http://tiles.custom.example/test/{$z}/{$x}/{$y}.png");
        form.findViewById(R.id.cms_btn_save).performClick();
        // A valid save finishes the form and shows the save-success toast.
        assertTrue(form.isFinishing());
        assertEquals(app.getString(R.string.str_save_success), ShadowToast.getTextOfLatestToast());

        // The new source is only expected in the list after this resume.
        controller.pause().resume();
        ListView listView = list.findViewById(R.id.list_custommapsource);
        assertArrayEquals(new String[]{"Test tiles"}, listed(listView));

        // edit: the form opens filled in; a new name replaces the old file
        choose(listView, 0, 1);
        // The edit request names the source under "filename", and the form opens with its saved
        // URL.
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals("Test tiles", edit.getStringExtra("filename"));
        form = Robolectric.buildActivity(CustomMapSourceFormActivity.class, edit).setup().get();
        assertEquals("http://tiles.custom.example/test/{$z}/{$x}/{$y}.png", ((EditText) form.findViewById(R.id.cms_ed_mapurl)).getText().toString());
        // Renamed to Test tiles 2 with maximum zoom 15; the list then holds only the new name, so
        // the old entry is gone.
        fill(form, "Test tiles 2", "15", "http://tiles.custom.example/test/{$z}/{$x}/{$y}.png");
        form.findViewById(R.id.cms_btn_save).performClick();
        controller.pause().resume();
        assertArrayEquals(new String[]{"Test tiles 2"}, listed(listView));

        // use: the map opens on it, and its tiles come from the (stub) tile server
        choose(listView, 0, 0);
        // "Use" starts the map with OPEN_LOCATION and the source's name under Custom.Server.
        Intent map = shadowOf(list).getNextStartedActivity();
        assertEquals(BackCountryActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(BackCountryActivity.OPEN_LOCATION, map.getAction());
        assertEquals("Test tiles 2", map.getStringExtra("Custom.Server"));
        // The source is resolved through a custom: URN built from that name; its first server
        // carries the edited name and zoom 15.
        TileSource source = TileSource.createFromUrn("custom:" + map.getStringExtra("Custom.Server"), app);
        MapServer server = source.getServers().get(0);
        assertEquals("Test tiles 2", server.getDisplayName());
        assertEquals(15, server.getMaxZoom());
        // Tile zoom 12, x 663, y 1465 is fetched through the server; a READY status and 256-pixel
        // width show a real decoded bitmap, which the class's native graphics mode provides.
        RenderableTile tile = new MapServerTileRetriever(server).getTile(new TileID(12, 663, 1465));
        assertEquals(RenderableTile.READY, tile.getStatus());
        assertEquals(256, tile.getBitmap().getWidth());

        // delete, after the confirmation
        choose(listView, 0, 2);
        // The positive button confirms the delete; idling lets the list refresh.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, listView.getAdapter().getCount());
        // Sources are saved as custom/<name>.xml under the file base, and that file must be gone.
        assertFalse(new File(tmp.getRoot(), "custom/Test tiles 2.xml").exists());
    }

    @Test
    public void theFormRefusesAnEmptyUrlAndABadZoom() {
        // No intent is given, so the form opens empty as for a new source.
        CustomMapSourceFormActivity form = Robolectric.buildActivity(CustomMapSourceFormActivity.class).setup().get();
        // With a valid zoom of 16, the empty URL alone brings the invalid-URL toast and the form
        // stays open.
        fill(form, "Test tiles", "16", "");
        form.findViewById(R.id.cms_btn_save).performClick();
        assertEquals(app.getString(R.string.invalid_url_entry), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        // Now the URL is valid and the zoom is text, so the whole-number toast appears instead.
        fill(form, "Test tiles", "high", "http://tiles.custom.example/test/{$z}/{$x}/{$y}.png");
        form.findViewById(R.id.cms_btn_save).performClick();
        assertEquals(app.getString(R.string.invalid_minzoom_value_it_must_be_whole_number), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        // Neither refused save wrote a file.
        assertFalse(new File(tmp.getRoot(), "custom/Test tiles.xml").exists());
    }
}

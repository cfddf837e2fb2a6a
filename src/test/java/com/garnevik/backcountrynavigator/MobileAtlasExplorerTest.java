/*
 * Checks the atlas explorer on a temporary storage root holding two atlas layer folders with one
 * PNG tile each, a plain folder and a text file. The explorer is pointed at their parent through
 * the saved previous-folder preference. Its list adapter is then read row by row, and a tap on the
 * first atlas must start the map and finish the explorer. The expected URI and centre come from
 * MobileAtlasServer.create on the same folder, so they follow whatever that class computes.
 */
package com.garnevik.backcountrynavigator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.map.MobileAtlasServer;
import com.garnevik.backcountrynavigator.settings.BCNSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The atlas list: atlas folders (layer/z/x/y + suffix) and map files are offered, other folders
 * are browsed, and an atlas opens on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileAtlasExplorerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** An atlas layer folder as Mobile Atlas Creator writes it, with one tile at 12/x/y */
    File atlas(String name, int x, int y) throws Exception {
        // Only zoom 12 exists; with x 663 and y 1465 the path ends in
        // atlases/Hood/12/663/1465.png.tile.
        File tile = new File(tmp.getRoot(), "atlases/" + name + "/12/" + x + "/" + y + ".png.tile");
        tile.getParentFile().mkdirs();
        // A real 256 by 256 PNG is written, not empty bytes, so any code that decodes the tile
        // gets a valid image.
        Bitmap b = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(tile)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The layer folder is returned, not the tile, because that folder is what the explorer
        // lists and what MobileAtlasServer.create is given.
        return new File(tmp.getRoot(), "atlases/" + name);
    }

    @Test
    public void listsTheAtlasesOfAFolderAndOpensOneOnTheMap() throws Exception {
        BCNSettings.FileBase.set(tmp.getRoot().getPath());
        File hood = atlas("Hood", 663, 1465);
        atlas("Rainier", 660, 1430);
        // Neither is an atlas: the folder must still be listed for browsing, and the text file
        // must not be.
        new File(tmp.getRoot(), "atlases/photos").mkdirs();
        new File(tmp.getRoot(), "atlases/readme.txt").createNewFile();
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = ctx.getSharedPreferences("com.critermap.backcountrynavigator.MapPreferences", Context.MODE_PRIVATE);
        // commit writes synchronously, so the explorer reads this folder when it is created.
        prefs.edit().putString(MobileAtlasExplorer.PREV_FOLDER_MOBILE_ATLAS_KEY, new File(tmp.getRoot(), "atlases").getPath()).commit();

        MobileAtlasExplorer explorer = Robolectric.buildActivity(MobileAtlasExplorer.class).setup().get();
        ListView list = explorer.findViewById(R.id.list_file_explorer);
        // Hood, photos, Rainier: the two atlases carry their map URI, the plain folder none
        assertEquals(3, list.getAdapter().getCount());
        // Row 1 being photos means the order ignores case; a plain String sort would put lowercase
        // photos after Rainier.
        TextView hoodRow = list.getAdapter().getView(0, null, list).findViewById(R.id.rowtext);
        assertEquals("Hood", hoodRow.getText().toString());
        assertEquals(MobileAtlasServer.create(hood.getPath()).getUri(), hoodRow.getTag());
        assertNull(list.getAdapter().getView(1, null, list).findViewById(R.id.rowtext).getTag());
        assertNotNull(list.getAdapter().getView(2, null, list).findViewById(R.id.rowtext).getTag());

        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(explorer).getNextStartedActivity();
        assertEquals(BackCountryActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(BackCountryActivity.OPEN_LOCATION, open.getAction());
        assertEquals(MobileAtlasServer.create(hood.getPath()).getUri(), open.getData());
        assertEquals(MobileAtlasServer.create(hood.getPath()).getCenter().lon, open.getDoubleExtra("com.garnevik.backcountrynavigator.Longitude", 0), 1e-9);
        // Opening an atlas also stores prebuilt_map as the map storage mode in the same
        // preferences file.
        assertEquals("prebuilt_map", prefs.getString("cmapstorage", null));
        assertTrue(explorer.isFinishing());
    }
}

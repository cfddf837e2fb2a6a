package com.garnevik.backcountrynavigator.tile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;

import com.garnevik.backcountrynavigator.map.MapServer;
import com.garnevik.backcountrynavigator.map.MapServerResourceFactory;
import com.garnevik.backcountrynavigator.map.MapsForgeAtlasServer;
import com.garnevik.backcountrynavigator.map.MobileAtlasServer;
import com.garnevik.backcountrynavigator.map.view.TileSource;
import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.settings.BCNSettings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import stubserver.StubServer;

/**
 * The three kinds of map source the map screen shows, each through its retriever: online tiles
 * (the default source, from the stub server's tile handler), a mapsforge .map file, a mobile
 * atlas folder; then the online retriever's error paths.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileRetrieversTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        BCNSettings.FileBase.set(tmp.getRoot().getPath());
        BCNSettings.serverBase.set("http://127.0.0.1:" + StubServer.start());
    }

    MapServer defaultSource() {
        return MapServerResourceFactory.getInstance(ctx).getServer("custom:Custom OSM Mapnik");
    }

    @Test
    public void onlineTilesAreFetchedStoredAndServedOffline() {
        // the source the map screen opens on, as the map sets a source by name
        TileSource source = TileSource.createFromUrn("custom:Custom OSM Mapnik", ctx);
        assertNotNull(source.getTileResolver());
        MapServer osm = source.getServers().get(0);
        assertEquals("http://tile.openstreetmap.org/12/663/1465.png", osm.getURLforTileID(new TileID(12, 663, 1465)));
        MapServerTileRetriever r = new MapServerTileRetriever(osm);
        RenderableTile a = r.getTile(new TileID(12, 663, 1465));
        RenderableTile b = r.getTile(new TileID(12, 664, 1465));
        assertEquals(RenderableTile.READY, a.getStatus());
        assertEquals(256, a.getBitmap().getWidth());
        // the stub draws a different colour per tile
        assertNotEquals(a.getBitmap().getPixel(128, 20), b.getBitmap().getPixel(128, 20));
        assertTrue(new File(tmp.getRoot(), "tiles/Custom OSM Mapnik/12/663/1465.tile").length() > 0);
        r.setOffline(true);
        assertEquals(RenderableTile.READY, r.getTile(new TileID(12, 663, 1465)).getStatus());
    }

    @Test
    public void mapsforgeFileIsRenderedIntoTiles() throws Exception {
        // lake.map: a 0.02 degree square at 45.5 N 121.7 W with a lake, a track and a peak. Made
        // from lake.osm (next to it) with Debian's osmosis and libmapsforge-java's writer plugin
        // (osmosis' classworlds conf plus mapsforge-core, mapsforge-map-writer, jts-core, trove-3
        // and guava jars):
        //   osmosis --read-xml file=lake.osm --mapfile-writer file=lake.map bbox=45.49,-121.71,45.51,-121.69
        File map = new File(tmp.getRoot(), "lake.map");
        try (InputStream in = getClass().getResourceAsStream("/com/garnevik/backcountrynavigator/map/lake.map")) {
            Files.copy(in, map.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        MapsForgeAtlasServer server = MapsForgeAtlasServer.create(map.getPath(), ctx);
        assertEquals(-121.7, server.getCenter().lon, 0.01);
        assertEquals(45.5, server.getCenter().lat, 0.01);
        MapsForgeTileRetriever r = new MapsForgeTileRetriever(server, ctx);
        TileIDWithOffset inLake = new GMTileResolver().findTileID(14, -121.703, 45.503);
        Bitmap tile = r.getTile(inLake).getBitmap();
        // the (bundled stand-in) theme's water colour, and land outside the lake
        assertColor(Color.rgb(0xA5, 0xC8, 0xE4), tile.getPixel(inLake.xpix, inLake.ypix));
        TileIDWithOffset land = new GMTileResolver().findTileID(14, -121.708, 45.508);
        assertColor(Color.rgb(0xF2, 0xEF, 0xE9), tile.getPixel(land.xpix, land.ypix));
    }

    /** Same colour give or take the tile bitmap's colour depth */
    static void assertColor(int expected, int actual) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 8
                && Math.abs(Color.green(expected) - Color.green(actual)) < 8
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 8);
    }

    @Test
    public void mobileAtlasFolderIsRead() throws Exception {
        // An atlas layer folder as Mobile Atlas Creator writes it: level/x/y.png.tile
        File tileFile = new File(tmp.getRoot(), "atlases/Hood/12/663/1465.png.tile");
        tileFile.getParentFile().mkdirs();
        Bitmap red = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(tileFile)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MobileAtlasServer atlas = MobileAtlasServer.create(new File(tmp.getRoot(), "atlases/Hood").getPath());
        assertEquals(".png.tile", atlas.getSuffix());
        assertEquals(12, atlas.getMaxZoom());
        Position tileCenter = new GMTileResolver().boundingBox(new TileID(12, 663, 1465)).getCenter();
        assertEquals(tileCenter.lon, atlas.getCenter().lon, 1e-9);
        assertEquals(tileCenter.lat, atlas.getCenter().lat, 1e-9);
        assertNull(MobileAtlasServer.create(tmp.getRoot().getPath()));   // no level folders
        MobileAtlasTileRetriever r = new MobileAtlasTileRetriever(atlas);
        assertEquals(Color.RED, r.getTile(new TileID(12, 663, 1465)).getBitmap().getPixel(10, 10));
        assertEquals(RenderableTile.OUTOFRANGE, r.getTile(new TileID(12, 663, 1466)).getStatus());
    }

    @Test
    public void failedTilesCarryTheirReason() {
        MapServerTileRetriever r = new MapServerTileRetriever(defaultSource());
        // outside the world's grid: the server answers 404
        assertEquals(RenderableTile.ERROR_403, r.getTile(new TileID(3, 9, 0)).getStatus());
        r.setOffline(true);
        assertEquals(RenderableTile.OUTOFRANGE, r.getTile(new TileID(3, 1, 1)).getStatus());
        r.setOffline(false);
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        r.checkforConnection(ctx);
        assertEquals(RenderableTile.NOCONNECTION, r.getTile(new TileID(3, 1, 1)).getStatus());
        // a host that does not answer
        BCNSettings.serverBase.set("http://127.0.0.1:1");
        MapServerTileRetriever down = new MapServerTileRetriever(defaultSource());
        assertEquals(RenderableTile.UNABLETORETRIEVE, down.getTile(new TileID(3, 1, 1)).getStatus());
        MapServer none = defaultSource();
        none.setShortName("nomapsource");
        assertEquals(RenderableTile.NOMAPSOURCE, new MapServerTileRetriever(none).getTile(new TileID(3, 1, 1)).getStatus());
    }
}

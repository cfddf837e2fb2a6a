package com.garnevik.backcountrynavigator.tile;

import static org.junit.Assert.*;

import android.graphics.Rect;

import com.garnevik.backcountrynavigator.map.GlobalMapTiles;
import com.garnevik.backcountrynavigator.nav.Position;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The tile math the map rests on: tile ids, the Mercator and geographic grids, the tiles that
 * cover a screen and their order.
 */
@RunWith(RobolectricTestRunner.class)
public class TileMathTest {

    @Test
    public void mercatorTilesMatchTheWebGrid() {
        GMTileResolver r = new GMTileResolver();
        // Tile numbers of the web map grid (OSM): 45.5 N, 121.7 W at level 12 is 663/1465
        TileIDWithOffset t = r.findTileID(12, -121.7, 45.5);
        assertEquals(663, t.x);
        assertEquals(1465, t.y);
        CoordinateBoundingBox bb = r.boundingBox(t);
        assertTrue(bb.minlon < -121.7 && -121.7 < bb.maxlon);
        assertTrue(bb.minlat < 45.5 && 45.5 < bb.maxlat);
        // the pixel offset puts the point back where it was
        Position corner = new Position(bb.minlon, bb.maxlat);
        assertEquals(t.xpix, r.pixelDistanceX(corner, new Position(-121.7, 45.5), 12), 1);
        assertEquals(t.ypix, r.pixelDistanceY(corner, new Position(-121.7, 45.5), 12), 1);
        // lon,lat pairs to pixels from the box's top left corner, as the trip layer draws them
        float[] px = r.transformToScreen(new float[]{(float) bb.minlon, (float) bb.maxlat, (float) bb.maxlon, (float) bb.minlat}, 12, 480, 800, bb);
        assertArrayEquals(new float[]{0, 0, 256, 256}, px, 1);
        // whole world at level 0 in EPSG:3857 metres
        CoordinateBoundingBox world = GlobalMapTiles.tileBounds(new TileID(0, 0, 0));
        assertEquals(-20037508.34, world.minlon, 0.01);
        assertEquals(20037508.34, world.maxlat, 0.01);
    }

    @Test
    public void geographicTilesStartAtOneAndMatchTheirBoxes() {
        TileResolverGeo r = new TileResolverGeo();
        TileIDWithOffset t = r.findTileID(2, 0, 0);
        assertEquals(3, t.x);
        assertEquals(2, t.y);
        CoordinateBoundingBox bb = r.boundingBox(t);
        assertEquals(0, bb.minlon, 1e-9);
        assertEquals(0, bb.maxlat, 1e-9);
        assertEquals(128, bb.maxlon, 1e-9);
    }

    @Test
    public void tileSetCoversTheScreenNearestTilesFirst() {
        GMTileResolver r = new GMTileResolver();
        TileSet set = r.findTileSet(-121.7, 45.5, 12, 480, 800, 12);
        Rect covered = null;
        for (Rect rect : set.values()) {
            assertEquals(256, rect.width());
            if (covered == null) covered = new Rect(rect); else covered.union(rect);
        }
        assertTrue(covered.contains(new Rect(0, 0, 480, 800)));
        List<TileID> order = set.getPrioritizedList();
        assertEquals(set.size(), order.size());
        assertTrue(set.get(order.get(0)).contains(240, 400));
        // a coarser tile level is drawn scaled up: level 11 tiles cover 512 screen pixels at 12
        for (Rect rect : r.findTileSet(-121.7, 45.5, 12, 480, 800, 11).values())
            assertEquals(512, rect.width());
        // tiles already on screen from the last image come last
        Rect kept = set.get(order.get(0));
        assertEquals(order.get(0), set.getPrioritizedList(kept).get(set.size() - 1));
    }
}

package com.garnevik.backcountrynavigator.tile;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The tile cache: least recently used tiles are evicted, only good tiles count as cached.
 */
@RunWith(RobolectricTestRunner.class)
public class TileCacheTest {

    /** Hands out tiles and records which were fetched; tiles of level 0 fail. */
    static class CountingRetriever implements TileRetriever {
        List<TileID> fetched = new ArrayList<>();

        public RenderableTile getTile(TileID ti) {
            fetched.add(ti);
            if (ti.level == 0) return new RenderableTile(RenderableTile.UNABLETORETRIEVE);
            return new RenderableTile(Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888));
        }
        public boolean retrieveTile(TileID ti) { return false; }
        public boolean hasTile(TileID ti) { return false; }
        public int getTileSize() { return 256; }
        public boolean isOffline() { return false; }
        public void setOffline(boolean offlinemode) { }
        public void checkforConnection(Context context) { }
    }

    @Test
    public void evictsTheLeastRecentlyUsedTile() {
        CountingRetriever r = new CountingRetriever();
        TileCache cache = new TileCache(r, 2);
        TileID a = new TileID(5, 1, 1), b = new TileID(5, 2, 1), c = new TileID(5, 3, 1);
        cache.requestTile(a);
        cache.requestTile(b);
        assertTrue(cache.hasTile(a));      // a is now the most recently used
        cache.requestTile(a);
        assertEquals(2, r.fetched.size()); // a came from the cache
        cache.requestTile(c);              // full: b goes
        assertFalse(cache.hasTile(b));
        assertTrue(cache.hasTile(a));
        assertTrue(cache.hasTile(c));
        assertNull(cache.getTile(b));
    }

    @Test
    public void failedTilesAreFetchedAgain() {
        CountingRetriever r = new CountingRetriever();
        TileCache cache = new TileCache(r, 4);
        TileID bad = new TileID(0, 0, 0);
        cache.requestTile(bad);
        assertFalse(cache.hasTile(bad));
        assertEquals(RenderableTile.UNABLETORETRIEVE, cache.getTile(bad).getStatus());
        cache.requestTile(bad);
        assertEquals(2, r.fetched.size());
        // a purged good tile is fetched again too
        TileID good = new TileID(3, 1, 1);
        cache.requestTile(good);
        cache.purgeTile(good);
        cache.requestTile(good);
        assertEquals(4, r.fetched.size());
    }
}

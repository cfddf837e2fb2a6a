package com.garnevik.backcountrynavigator.tile;

import com.garnevik.backcountrynavigator.settings.Versioning;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache of renderable tiles with least-recently-used eviction.
 */
public class TileCache {
    public static final int SUCCESSFUL_REQUEST = 0;
    public static final int NOT_AVAILABLE = 1;

    TileResolver tileResolver;

    /**
     * A list of TileID's ordered by last access.
     */
    List<TileID> lastAccess = Collections.synchronizedList(new LinkedList<TileID>());

    /**
     * The actual tile cache.
     */
    ConcurrentHashMap<TileID, RenderableTile> tilesFound = new ConcurrentHashMap<>();
    TileRetriever tileRetriever;
    final int CACHESIZE;

    /**
     * The cache size is chosen from the Android API version and the tile size of the retriever.
     */
    public TileCache(TileRetriever tileRetriever) {
        this.tileRetriever = tileRetriever;
        boolean bigTiles;

        // Only a tile size of exactly 512 counts as big. Every other size uses the larger
        // small-tile counts.
        if (tileRetriever.getTileSize() == 512) {
            bigTiles = true;
        } else {
            bigTiles = false;
        }

        int SDKNumber = Versioning.getSDKNumber();

        // Cache capacity in tiles: SDK 3 or lower gives 9 big or 16 small, SDK 11 or higher gives
        // 25 or 64, and SDK 4 to 10 gives 16 or 49.
        if (SDKNumber <= 3) {
            if (bigTiles) {
                CACHESIZE = 3 * 3;
            } else {
                CACHESIZE = 4 * 4;
            }

        } else if (SDKNumber >= 11) {
            if (bigTiles) {
                CACHESIZE = 5 * 5;
            } else {
                CACHESIZE = 8 * 8;
            }

        } else {
            if (bigTiles) {
                CACHESIZE = 4 * 4;
            } else {
                CACHESIZE = 7 * 7;
            }
        }
    }

    /**
     * Uses a cache size given by the caller.
     */
    public TileCache(TileRetriever tileRetriever, int csize) {
        this.tileRetriever = tileRetriever;
        // csize is taken as given. requestTile evicts whenever the map already holds at least this
        // many entries.
        CACHESIZE = csize;
    }

    public TileResolver getTileResolver() {
        return tileResolver;
    }

    public void setTileResolver(TileResolver tileResolver) {
        this.tileResolver = tileResolver;

    }

    // Moves the tile to the most recently used end of the access list
    private void markUse(TileID tid) {
        // Removing before adding keeps each TileID in the list only once. Removal scans the list,
        // so it costs time linear in the cache size.
        lastAccess.remove(tid);
        lastAccess.add(tid);
    }

    public boolean hasTile(TileID tile) {
        boolean exists = tilesFound.containsKey(tile);
        if (exists) {
            RenderableTile rt = tilesFound.get(tile);
            // Only a tile whose status is SUCCESSFUL_REQUEST counts as present and refreshes its
            // recency. A cached tile with another status reports false but stays in the map.
            if (rt.getStatus() == TileCache.SUCCESSFUL_REQUEST) {
                markUse(tile);
                return true;
            }
        }

        return false;
    }

    /**
     * Always returns true, even if the tile was not cached. The removed tile is not recycled here.
     */
    public boolean purgeTile(TileID tid) {
        lastAccess.remove(tid);
        tilesFound.remove(tid);
        return true;
    }

    public void requestTiles(List<TileID> tileList) {
    }

    /**
     * Demands a tile, fetching it from the retriever if it is not already cached.
     *
     * @return SUCCESSFUL_REQUEST
     */
    public int requestTile(TileID tid) {
        // A cached tile with any other status falls through and is fetched again, replacing its
        // map entry.
        if (tilesFound.containsKey(tid)) {
            RenderableTile rt = tilesFound.get(tid);
            if (rt.getStatus() == TileCache.SUCCESSFUL_REQUEST) {
                return SUCCESSFUL_REQUEST;
            }
        }

        // evict the least recently used tile when the cache is full
        if (tilesFound.size() >= CACHESIZE) {
            // The list head is the least recently used tile. Every path that adds or removes a key
            // touches both the list and the map, so the head is present whenever the map is full.
            TileID key = lastAccess.remove(0);
            if (key != null) {
                RenderableTile rt = tilesFound.remove(key);
                if (rt != null) {
                    rt.recycle();
                }
            }
        }

        // get tile from tileRetriever and cache it
        RenderableTile t = this.tileRetriever.getTile(tid);
        // put replaces any earlier entry for the same TileID.
        tilesFound.put(tid, t);

        markUse(tid);

        // Always SUCCESSFUL_REQUEST; this method never returns NOT_AVAILABLE.
        return SUCCESSFUL_REQUEST;
    }

    public RenderableTile getTile(TileID tileID) {
        RenderableTile t = tilesFound.get(tileID);

        // Unlike hasTile, this returns a tile of any status and marks it used. It returns null
        // when the tile is not cached.
        if (t != null) {
            markUse(tileID);
        } else {
            t = null;
        }
        return t;
    }

    interface TileListener {
        public void onWantedTileReceived();
    }
}

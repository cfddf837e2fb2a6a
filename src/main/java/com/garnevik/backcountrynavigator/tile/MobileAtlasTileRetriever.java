/*
 * Serves tiles stored in a local tile repository. getTile reads the bytes for the configured layer
 * and tile ID and wraps them, or returns an empty tile marked OUTOFRANGE when nothing is stored.
 * Nothing is downloaded, so hasTile and retrieveTile always report false, and the offline flag is
 * only remembered.
 */
package com.garnevik.backcountrynavigator.tile;

import android.content.Context;
import android.graphics.Bitmap;

import com.garnevik.backcountrynavigator.data.ITileRepository;
import com.garnevik.backcountrynavigator.data.TileRepository;
import com.garnevik.backcountrynavigator.map.MobileAtlasServer;

public class MobileAtlasTileRetriever implements TileRetriever {

    String mLayerName;

    ITileRepository tileRepository;

    private TileResolver mTileResolver = new GMTileResolver();

    boolean offline;

    MobileAtlasTileRetriever(String parentPath, String shortName, String layerName) {

        mLayerName = layerName;
        tileRepository = new TileRepository(parentPath, shortName);
    }

    public MobileAtlasTileRetriever(MobileAtlasServer mas) {
        this(mas.getParentPath(), mas.getSuffix(), mas.getShortName());
    }

    public TileResolver getTileResolver() {
        return mTileResolver;
    }

    @Override
    public RenderableTile getTile(TileID id) {
        byte[] tileByte = tileRepository.retrieveTile(mLayerName, id);
        if (tileByte != null) {
            return new RenderableTile(tileByte);
        } else {
            // The Bitmap cast selects the bitmap constructor over the byte-array one; callers tell
            // this empty tile apart by its OUTOFRANGE status.
            RenderableTile tile = new RenderableTile((Bitmap) null);
            tile.setStatus(RenderableTile.OUTOFRANGE);
            return tile;
        }
    }

    @Override
    public int getTileSize() {
        // Tile size follows the default resolver's pixels per tile.
        return mTileResolver.getPixPerTile();
    }

    @Override
    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    @Override
    public boolean isOffline() {
        return offline;
    }

    @Override
    public void checkforConnection(Context cOntext) {
        // Do nothing
    }

    @Override
    public boolean hasTile(TileID id) {
        // Not using cache
        return false;
    }

    /* (non-Javadoc)
     * @see com.garnevik.backcountrynavigator.tile.TileRetriever#retrieveTile(com.garnevik.backcountrynavigator.tile.TileID)
     * We have no retrieval method.
     */
    @Override
    public boolean retrieveTile(TileID tcoord) {
        return false;
    }

}

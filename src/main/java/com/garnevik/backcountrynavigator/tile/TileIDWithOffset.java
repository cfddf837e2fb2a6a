package com.garnevik.backcountrynavigator.tile;

/**
 * Tile ID together with a pixel offset within the tile.
 */

public class TileIDWithOffset extends TileID {

    /**
     * Pixel position inside the tile, measured from the tile's origin.
     */
    final int xpix;
    final int ypix;

    public TileIDWithOffset(int level, int x, int y, int pixelXcoordinate,
                            int pixelYcoordinate) {
        super(level, x, y);
        this.xpix = pixelXcoordinate;
        this.ypix = pixelYcoordinate;
    }

}

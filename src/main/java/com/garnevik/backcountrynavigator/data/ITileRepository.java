package com.garnevik.backcountrynavigator.data;

import com.garnevik.backcountrynavigator.tile.TileID;

import java.io.OutputStream;

public interface ITileRepository {
    boolean removeTile(String set, TileID tileID );
    /** Retrieves the tile from the repository for a given map id and tile */
    byte[] retrieveTile(String set, TileID tileID );
    /** Inserts the tile in the repository for a given map id and tile data */
    boolean insertTile ( String set, TileID tileID, byte[] data);
    /** checks whether a given tile is in the repository */
    boolean hasTile(String set, TileID tileID);
    OutputStream getOutputStreamTemp (String set, TileID tileID);
    OutputStream getOutputStream(String set, TileID tileId);

    byte[] retrieveTileTemp(String set, TileID tileID);
}

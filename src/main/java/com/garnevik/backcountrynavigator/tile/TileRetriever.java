package com.garnevik.backcountrynavigator.tile;

import android.content.Context;

/**
 * Retrieves  the tile data.
 */


public interface TileRetriever {
	
	
	/**
	 * This will try to retrieve the tile and indicate a successful or 
	 * failed retrieval
	 * @param ti TileID of the tile
	 * @return true if we have the tile false on failure
	 */
	public boolean retrieveTile(TileID ti);
	
	/**
	 * This will return the tile from a TileRetriever
	 * @param ti TileID of requested Tile
	 * @return RenderableTile
	 */
	
	public RenderableTile getTile(TileID ti);
	
	/**  
	 * This will return true if it is able to retrieve the tile
	 * locally.  This will not cause a tile to be retrieved
	 * 
	 * @param ti
	 * @return true if we have the tile, false if it needs to be retrieved 
	 */
	
	public boolean hasTile (TileID ti);
	
	/**
	 * @return the tile size.
	 */
	public int getTileSize();
	
	/**
	 * @return true if were in offline mode
	 */
	public boolean isOffline();
	
	/**
	 * @param offlinemode true if were in offline mode
	 */
	public void setOffline(boolean offlinemode);
	/**
	 * Check to see if a network connection for downloading tiles is available.
	 */
	public void checkforConnection(Context context);
}

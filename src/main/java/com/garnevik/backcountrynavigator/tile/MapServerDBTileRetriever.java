/*
 * Read-only TileRetriever over a TileDataBase opened from a file path, paired with a default
 * 256-pixel GMTileResolver. getTile and hasTile go straight to the database, and retrieveTile
 * fetches nothing and returns false. The offline flag is only stored and reported.
 */
package com.garnevik.backcountrynavigator.tile;

import android.content.Context;
import android.graphics.Bitmap;

import com.garnevik.backcountrynavigator.map.DBAtlasServer;
import com.garnevik.backcountrynavigator.map.MapServer;
import com.garnevik.backcountrynavigator.tiledb.TileDataBase;

public class MapServerDBTileRetriever implements TileRetriever{
	MapServer server;
	TileDataBase tiledb;
	boolean offline;
	private TileResolver mTileResolver;
	
	public   MapServerDBTileRetriever(DBAtlasServer server,String tilepath) {
		mTileResolver=new GMTileResolver();
		this.server=server;
		// The instance comes from getInstance for this path, so retrievers given the same path go
		// through that factory.
		this.tiledb=TileDataBase.getInstance(tilepath); // get correct instance of the database
	}
	
	public TileResolver getTileResolver() {
		return mTileResolver;
	}
	
	@Override
	public RenderableTile getTile(TileID tileID) {
		// A missing tile yields a RenderableTile with no bitmap and status -1, so callers never
		// receive null.
		byte[] image = tiledb.retrieveTile(tileID);
		if (image!=null) {
			return new RenderableTile(image);
		}
		RenderableTile tile=new RenderableTile((Bitmap)null);
		tile.setStatus(-1);
		return tile;
	}
	
	

	@Override
	public void setOffline(boolean offline) {
		this.offline=offline;
	}

	@Override
	public boolean isOffline() {
		return offline;
	}

	@Override
	public boolean hasTile(TileID tileID) {
		return tiledb.hasTile(tileID);
	}

	@Override
	public void checkforConnection(Context context) {
		
	}

	@Override
	public int getTileSize() {
		// Fixed at 256, which matches the default tile size of the GMTileResolver created above.
		return 256;
	}

	@Override
	public boolean retrieveTile(TileID tileID) {
		return false;
	}
}

/*
 * Read-only TileRetriever over a TileRepository, keyed by the server's short name plus the tile
 * ID. Retrieval and existence checks go to the repository. Missing tiles come back as an empty
 * tile with status -1. retrieveTile performs no download and returns false, and the offline flag
 * is only stored.
 */
package com.garnevik.backcountrynavigator.tile;

import android.content.Context;
import android.graphics.Bitmap;

import com.garnevik.backcountrynavigator.data.ITileRepository;
import com.garnevik.backcountrynavigator.data.TileRepository;
import com.garnevik.backcountrynavigator.map.MapServer;

public class MapServerRepoTileRetriever implements TileRetriever{
	MapServer server;
	/**
	 * Each retriever creates its own TileRepository, and every call passes the server's short name
	 * to select that server's tiles.
	 */
	ITileRepository tileRepository=new TileRepository();
	boolean offline;
	
	public   MapServerRepoTileRetriever(MapServer server) {
		this.server=server;
	}
	
	@Override
	public RenderableTile getTile(TileID tileID) {
		byte[] image = tileRepository.retrieveTile(server.getShortName(),tileID);
		if (image!=null) {
			return new RenderableTile(image);
		}
		RenderableTile tile=new RenderableTile((Bitmap)null);
		tile.setStatus(-1);
		return tile;
	}

	@Override
	public int getTileSize() {
		// Tile size follows the server's resolver, for example 256 when it uses a default
		// GMTileResolver.
		return server.getTileResolver().getPixPerTile();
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
		return tileRepository.hasTile(server.getShortName(),tileID);
	}

	@Override
	public void checkforConnection(Context context) {
		
	}

	@Override
	public boolean retrieveTile(TileID tileID) {
		return false;
	}
}

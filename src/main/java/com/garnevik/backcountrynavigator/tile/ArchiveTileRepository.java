/*
 * Adapts a TileRepoDatabase, opened by file name through its getInstance factory, to the
 * ITileRepository interface. That interface is keyed by server name and tile. Lookups, inserts,
 * output streams and retrieval pass only the tile ID to the database and ignore serverName.
 * Removal forwards both the server name and the tile.
 */
package com.garnevik.backcountrynavigator.tile;

import com.garnevik.backcountrynavigator.data.ITileRepository;
import com.garnevik.backcountrynavigator.tiledb.TileRepoDatabase;

import java.io.OutputStream;

public class ArchiveTileRepository implements ITileRepository {
	
	TileRepoDatabase tileRepo;
	
	
	public ArchiveTileRepository(String filename)
	{
		tileRepo=TileRepoDatabase.getInstance(filename);
		
		
		
	}

	@Override
	public boolean hasTile(String serverName, TileID id) {
		return tileRepo.hasTile(id);
	}

	@Override
	public OutputStream getOutputStreamTemp(String serverName, TileID id) {
		return null;
	}

	@Override
	public byte[] retrieveTileTemp(String serverName, TileID id) {
		return null;
	}

	@Override
	public boolean insertTile(String serverName, TileID id, byte[] bytesimg) {
		return tileRepo.insertTile(id, bytesimg);
		
	}

	@Override
	public OutputStream getOutputStream(String serverName, TileID id) {
		return tileRepo.getOutputStream(id);
	}

	@Override
	public byte[] retrieveTile(String serverName, TileID id) {
		return tileRepo.retrieveTile(id);
	}

	@Override
	public boolean removeTile(String serverName, TileID id) {
		return tileRepo.removeTile(serverName, id);
	}

}

/*
 * Buffers a tile's bytes in the inherited ByteArrayOutputStream; flush moves the buffered bytes
 * into data and empties the buffer, and close flushes first.
 */
package com.garnevik.backcountrynavigator.tiledb;

import com.garnevik.backcountrynavigator.tile.TileID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A byte stream collecting the data of a tile.
 */


public class TileOutputStream extends ByteArrayOutputStream{
	private byte[] data;
    private final TileID tile;

	public TileOutputStream(TileID tile) {
		this(tile,32);
		
	}

	public TileOutputStream(TileID tile, int size) {
		this.tile=tile;
		this.buf=new byte[size];
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.io.ByteArrayOutputStream#flush()
	 */
	
	public void flush()
	{
		// An empty buffer leaves the previous snapshot in data instead of replacing it.
		if (count <= 0)
			return;
		data=toByteArray();
		this.reset();
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.io.ByteArrayOutputStream#close()
	 */
	
	public void  close() throws IOException
	{
		this.flush();
		super.close();
	}
}

/*
 * Keeps map tiles as individual files under a root folder, with one folder level each for layer,
 * zoom level and column. All reads, writes and deletes build their path through getTileFile. The
 * temp variants use the same layout under the temp file base from the settings. Failures are
 * logged and come back as null or false rather than exceptions.
 */
package com.garnevik.backcountrynavigator.data;

import android.util.Log;

import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.tile.TileID;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stores each tile as a plain file root/layer/level/x/y + extension, the folder layout of mobile
 * atlases (e.g. ".png.tile"). The default root is the tiles folder of the file base.
 */
public class TileRepository implements ITileRepository {
	static final String DEFAULTEXTENSION = ".tile";
	String mRootPath;
	String mExtension;

	public TileRepository(String rootpath, String extension) {
		mRootPath = rootpath;
		mExtension = extension;
	}

	public TileRepository() {
		this(EncodedTileRepository.RPATH(), DEFAULTEXTENSION);
	}

	private File getTileFile(String base, String layer, TileID tile) {
		// For example, root "/sd/tiles", layer "topo" and tile 12/656/1430 with ".tile" give
		// "/sd/tiles/topo/12/656/1430.tile".
		return new File(base + '/' + layer + '/' + tile.level + '/' + tile.x + '/' + tile.y + mExtension);
	}

	public boolean hasFolder(String layer, int level) {
		return new File(mRootPath + '/' + layer + '/' + level).isDirectory();
	}

	public boolean hasFolder(String layer, int level, int x) {
		return new File(mRootPath + '/' + layer + '/' + level + '/' + x).isDirectory();
	}

	@Override
	public boolean hasTile(String layer, TileID tile) {
		// An empty file is a failed download, not a tile.
		return getTileFile(mRootPath, layer, tile).length() > 0;
	}

	@Override
	public byte[] retrieveTile(String layer, TileID tile) {
		return read(getTileFile(mRootPath, layer, tile));
	}

	@Override
	public byte[] retrieveTileTemp(String layer, TileID tile) {
		return read(getTileFile(BCNSettings.tempFileBase.get(), layer, tile));
	}

	private byte[] read(File file) {
		// A missing tile gives null without any logging; a read error also gives null, but logs
		// it.
		if (!file.exists())
			return null;
		try {
			return EncodedTileRepository.getBytesFromFile(file);
		} catch (IOException e) {
			Log.e("TileRepository", "reading tile " + file, e);
			return null;
		}
	}

	@Override
	public boolean insertTile(String layer, TileID tile, byte[] data) {
		OutputStream out = getOutputStream(layer, tile);
		// open returned null because the file could not be created, and it has already logged
		// that.
		if (out == null)
			return false;
		try {
			out.write(data);
			// Closing flushes the buffered stream, and it sits inside the try so that a write
			// error at flush time still returns false.
			out.close();
			return true;
		} catch (IOException e) {
			Log.e("TileRepository", "Writing File", e);
			try {
				out.close();
			} catch (IOException ignored) {
			}
			return false;
		}
	}

	@Override
	public OutputStream getOutputStream(String layer, TileID tile) {
		return open(getTileFile(mRootPath, layer, tile));
	}

	@Override
	public OutputStream getOutputStreamTemp(String layer, TileID tile) {
		return open(getTileFile(BCNSettings.tempFileBase.get(), layer, tile));
	}

	/**
	 * The caller closes the stream. Null when the file cannot be created.
	 */
	private OutputStream open(File file) {
		File folder = file.getParentFile();
		// Creating folders under a lock keeps two writers on this repository from creating the
		// same folder at once. A failure is only logged, so the FileOutputStream below then fails
		// and returns null.
		synchronized (this) {
			if (!folder.exists() && !folder.mkdirs())
				Log.w("TileRepository", "Creating directory " + folder);
		}
		try {
			return new BufferedOutputStream(new FileOutputStream(file), EncodedTileRepository.OUTPUTSTREAMBUFFERSIZE);
		} catch (FileNotFoundException e) {
			Log.e("TileRepository", "Writing File", e);
			ErrorCollector.fileError();
			return null;
		}
	}

	@Override
	public boolean removeTile(String layer, TileID tile) {
		File file = getTileFile(mRootPath, layer, tile);
		// A tile that is already gone counts as removed.
		return !file.exists() || file.delete();
	}
}

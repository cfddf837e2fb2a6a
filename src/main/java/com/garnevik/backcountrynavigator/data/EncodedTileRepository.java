package com.garnevik.backcountrynavigator.data;

import android.util.Log;

import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.tile.TileID;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stores each tile as a file under the root path, named by its encoded id in hex. Reads also check
 * the older flat layout, where every file sits directly in the layer folder.
 */
public class EncodedTileRepository  implements ITileRepository {
	static String DEFAULTEXTENSION = ".bni";
	static final int OUTPUTSTREAMBUFFERSIZE = 1024;
	/**
	 * The path is read from the settings on every call, so it follows the current file base.
	 */
	static  String RPATH() {return BCNSettings.FileBase.get() + "/tiles";}
	String mRootPath;
	private String mExtension;
	private boolean scrambled = true;

	public EncodedTileRepository(String rootpath, String extension) {
		mRootPath = rootpath;
		mExtension = extension;
		// The default tiles directory is always created, whichever root path was passed in.
		File directory = new File(EncodedTileRepository.RPATH());
		if (!directory.exists())
			directory.mkdirs();
	}
	public EncodedTileRepository() {
		this(EncodedTileRepository.RPATH(),DEFAULTEXTENSION);
	}

	public boolean layerExists(String layer){
		StringBuilder layerPath = new StringBuilder(MAXSTRING)
			.append(mRootPath)
			.append('/').append(layer);
		File directory = new File(layerPath.toString());
		return directory.exists();

	}
	public final static int MAXSTRING = 512;
	@Override
	public boolean hasTile(String layer, TileID tile) {
		boolean found = false;
		// try the new nested folder layout
		StringBuilder tileFile = getTileFile(layer, tile);
		File file = new File(tileFile.toString() );
		// A zero-length file counts as no tile, in both the new and the old layout.
		if (file.exists()) {
			if (file.length() > 0) {
				found = true;
			}
		}

		if (!found) {
			// try the old way
			tileFile = getTileFileLegacy(layer, tile);
			file = new File(tileFile.toString() );
			if (file.exists()) {
				if (file.length() > 0)
					found = true;
			}
		}
		return found;
	}



	// Returns the path of the tile file
	private StringBuilder getTileFile(String layer, TileID tile) {
		StringBuilder path = getTileFolder(layer, tile);
		return path.append('/').append(Long.toHexString(getID(tile)))
				.append(mExtension);
	}

	public StringBuilder getTileFolder(String layer, TileID tile) {
		StringBuilder path = new StringBuilder(MAXSTRING);
		// one folder level per 16 bits of the encoded id
		Long id = getID(tile);
		// The shift is arithmetic. When the top bit of the id is set, this folder name comes out
		// as 16 hex digits with leading f's rather than 4. The other three names are masked to at
		// most 4 digits, with no leading zeros.
		String idString0 = Long.toHexString(id >> 48);
		String idString1 = Long.toHexString((id >> 32) & 0xffff);
		String idString2 = Long.toHexString((id >> 16) & 0xffff);
		String idString3 = Long.toHexString(id & 0xffff);
		return path.append(mRootPath).append('/').append(layer).append('/').append(idString0).append('/')
				.append(idString1).append('/').append(idString2).append('/')
				.append(idString3);
	}

	private StringBuilder getTileFileLegacy(String layer, TileID tile) {
		StringBuilder path = new StringBuilder(MAXSTRING);
		Long id = getID(tile);
		return path.append(mRootPath).append('/').append(layer).append('/')
				.append(Long.toHexString(id)).append(mExtension);
	}

	/**
	 * Level gets the bits from 58 up, x gets 29 bits from bit 29, and y gets the low 29 bits.
	 * Values wider than that overlap the next field. Level 1, x 0, y 1 gives 0x0400000000000001
	 * before scrambling.
	 */
	private long getID(TileID tile) {
		// bit layout: level from bit 58 up, x from bit 29, y in the low bits

		long result = (((long)tile.level) << 58);
		result |= ((long)tile.x << 29);
		result |= tile.y;

		// scramble
		if (scrambled) {
			// Rotating and reversing are both one-to-one, so distinct tiles keep distinct ids.
			// Changing these steps or the scrambled flag would leave stored tiles under names that
			// are no longer looked up.
			result = Long.rotateRight(result,13);
			result = Long.reverse(result);
		}

		return result;
	}

	@Override
	public boolean insertTile(String layer, TileID tile, byte[] bytes) {

		// this is the complete file name of the tile we are writing
		StringBuilder pathName = getTileFile(layer, tile);

		StringBuilder pathFolder = getTileFolder(layer, tile);

		// Create the tile folder if it doesn't exist
		File folder = new File(pathFolder.toString());

		File file = new File(pathName.toString());
		if (!folder.exists()) {
			// The folder check is repeated inside the lock so that concurrent writers do not race
			// on mkdirs. A failed mkdirs is only logged, and opening the file then fails.
			synchronized (this) {
				if (!folder.exists()) {
					if (folder.mkdirs() == false) {
						Log.w("TileRepository", "Creating directory "
								+ folder.toString());
					}
				}
			}
		}

		// Create the tile image
		try {
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(file), OUTPUTSTREAMBUFFERSIZE);
			try {
				bos.write(bytes);
				bos.flush();
			} finally {
				bos.close();
			}
		} catch (FileNotFoundException e) {
			Log.e("TileRepository", "Writing File", e);
			return false;
		} catch (IOException e) {
			Log.e("TileRepository", "Writing File", e);
			file.delete();
			return false;
		}

		return true;

	}

	private StringBuilder getTileFolderLegacy(String layer, TileID tile) {
		StringBuilder path = new StringBuilder(MAXSTRING);
		path.append(mRootPath).append('/').append(layer);
		return path;

	}

	@Override
	public OutputStream getOutputStream(String layer, TileID tile) {
		// this is the complete file name of the tile we are writing
		StringBuilder pathName = getTileFile(layer, tile);

		StringBuilder pathFolder = getTileFolder(layer, tile);

		// Create the tile folder if it doesn't exist
		File folder = new File(pathFolder.toString());

		File file = new File(pathName.toString());

		// The caller owns the returned stream and must close it. On failure the error is recorded
		// and null is returned.
		try {

			if (!folder.exists()){
				synchronized (this) {
					if (!folder.exists()) {
						if (folder.mkdirs() == false)
						{
							Log.w("TileRepository","Creating directory "+folder.toString());
						}
					}
				}
			}
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(file), OUTPUTSTREAMBUFFERSIZE);
			return bos;

		} catch (FileNotFoundException e) {
			Log.e("TileRepository","Writing File",e);
			ErrorCollector.fileError();
			
		}
		return null;
	}

	@Override
	public byte[] retrieveTile(String layer, TileID tile) {

		// look for the tile with our new file structure
		StringBuilder pathName = getTileFile(layer, tile);
		File file = new File(pathName.toString());
		// A missing or empty file in the new layout falls back to the legacy file. On the first
		// read that file is moved into the new layout, so later reads find it directly.
		if (!file.exists() || (file.length() <= 0)) {

			// search the old path
			StringBuilder pathNameLegacy = getTileFileLegacy(layer, tile);
			File fileLegacy = new File(pathNameLegacy.toString());
			if (fileLegacy.exists() && (fileLegacy.length() > 0)) {

				// ensure we have the new directories
				StringBuilder pathFolder = getTileFolder(layer, tile);
				File folder = new File(pathFolder.toString());
				if (!folder.exists()) {
					synchronized (this) {
						if (!folder.exists()) {
							if (folder.mkdirs() == false) {
								Log.w("TileRepository", "Creating directory "
										+ folder.toString());
							}
						}
					}
				}

				// move the legacy file to the new directory
				if (fileLegacy.renameTo(file)) {
					 // do nothing -- we have the file and will continue
				} else {
					Log.w("TileRepo", "rename " + fileLegacy.getPath() + " to "
								+ file.getPath() + " failed");
					// If the move fails, the legacy file stays where it is and no bytes are
					// returned.
					return null;
				}
			}
		}

		// Return the bytes of the image
		try {
			// When neither file exists, opening it throws FileNotFoundException, which is an
			// IOException, so null is returned.
			return getBytesFromFile(file);
		} catch (IOException e) {
			Log.e("retrieveTile", "getting bytes from file", e);
			return null;
		}
	}

	@Override
	public boolean removeTile(String layer, TileID tile) {
		// Returns true even when nothing existed and when a delete fails. False is returned only
		// if an exception is thrown.
		try {
			// delete any version in the new file structure
			StringBuilder pathname = getTileFile(layer, tile);
			File file = new File(pathname.toString());
			if (file.exists())
				file.delete();

			// delete any version in the legacy folder
			pathname = getTileFileLegacy(layer, tile);
			File fileLegacy = new File(pathname.toString());
			if (fileLegacy.exists())
				fileLegacy.delete();

			// report should be true if nothing to delete
			return true;

		} catch (Exception e) {
			return false;
		}
	}

	public static byte[] getBytesFromFile(File file) throws IOException {
		InputStream is = new FileInputStream(file);
		try {
		// Get the size of the file
		long length = file.length();

		// Create the byte array to hold the data
		byte[] bytes = new byte[(int) length];

		// Read in the bytes
		int offset = 0;
		int numRead = 0;
		while (offset < bytes.length
				&& (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
			offset += numRead;
		}

		// Ensure all the bytes have been read in
		if (offset < bytes.length) {
			throw new IOException("Could not completely read file "
					+ file.getName());
		}

		// Return bytes; the input stream is closed below
		return bytes;
		} finally {
			is.close();
		}
	}

	@Override
	public OutputStream getOutputStreamTemp(String layer, TileID tile) {

		// this is the complete file name of the tile we are writing
		StringBuilder pathName = getTileFileTemp(layer, tile);
		
		StringBuilder pathFolder = getTileFolderTemp(layer, tile);
		// Create the tile folder if it doesn't exist
		File folder = new File(pathFolder.toString());
		File file = new File(pathName.toString());

		// Delete the temp base file when the tile folder is missing
		if(!folder.exists())
			new File(BCNSettings.tempFileBase.get()).delete();
		
		try {

			if (!folder.exists()){
				synchronized (this) {
					if (!folder.exists()) {
						if (folder.mkdirs() == false)
						{
							Log.w("TileRepository","Creating directory "+folder.toString());
						}
					}
				}
			}
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(file), OUTPUTSTREAMBUFFERSIZE);
			return bos;

		} catch (FileNotFoundException e) {
			Log.e("TileRepository","Writing File",e);
			ErrorCollector.fileError();
		}
		return null;
	}

	@Override
	public byte[] retrieveTileTemp(String layer, TileID tile) {
		// look for the tile in the temp file structure
		StringBuilder pathName = getTileFileTemp(layer, tile);
		File file = new File(pathName.toString());
		// Only a missing file gives null here. An empty temp file is returned as a zero-length
		// array.
		if (!file.exists()) {
			return null;
		}
			
		// Return the bytes of the image
		try {
			return getBytesFromFile(file);
		} catch (IOException e) {
			Log.e("retrieveTile", "getting bytes from file", e);
			return null;
		}
	}
	
	//TEMP FILE I/O FUNCTIONS 
	private StringBuilder getTileFileTemp(String layer, TileID tile) {
		StringBuilder path = new StringBuilder(MAXSTRING);
		return path.append(BCNSettings.tempFileBase.get()).append('/').append(layer).append('/')
				.append(tile.level).append('/').append(tile.x).append('/')
				.append(tile.y).append(mExtension);
	}
	private StringBuilder getTileFolderTemp(String layer, TileID tile) {
		StringBuilder path = new StringBuilder(MAXSTRING);
		return path.append(BCNSettings.tempFileBase.get()).append('/').append(layer).append('/').append(tile.level).append('/')
				.append(tile.x);
	}


}

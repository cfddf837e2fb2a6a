/*
 * Stores map tile images as blobs in SQLite databases and keeps one open instance per database
 * path in a static cache. getAllforLayer finds <layer>.db files one directory below root/archives
 * and opens each through getInstance, which creates the tiles table when needed. Reads, existence
 * checks, inserts and deletes share each instance's fair lock. They find rows by a 64-bit ID
 * packed from the tile's level, x and y, and getOutputStream buffers a tile's bytes and inserts
 * them when flushed or closed.
 */
package com.garnevik.backcountrynavigator.tiledb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.garnevik.backcountrynavigator.tile.TileID;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.OutputStream;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class TileRepoDatabase {
	static final int OUTPUTSTREAMBUFFERSIZE = 8096;
	/**
	 * Keyed by the path string exactly as passed, so two spellings of one file open two
	 * connections.
	 */
	static ConcurrentHashMap<String, TileRepoDatabase> alreadyOpened = new ConcurrentHashMap<String, TileRepoDatabase>();
	
	/**
	 * Matches a TID with any s value, while retrieveTile reads only the row with s = 0.
	 */
	static final String existsql="SELECT 1 FROM tiles WHERE TID = ?";
	
	
	static FileFilter dirFilter = new FileFilter() {
		
		@Override
		public boolean accept(File file) {
		    
			if (file.isDirectory()) return true;
			else return false;
		}
	};
	


	/**
	 * Looks for root/archives/<dir>/<layer>.db in every subdirectory and leaves out directories
	 * without that file and databases getInstance could not open. An exception is logged and the
	 * databases found so far are returned.
	 */
	public static List<TileRepoDatabase> getAllforLayer(String root,String layer){
		List<TileRepoDatabase> result = new Vector<TileRepoDatabase>();
		try {
			File froot=new File(root+"/archives");
			File[] dirs = froot.listFiles(dirFilter);
			if (dirs!=null) {
				for (int idx=0,len=dirs.length;idx<len;++idx) {
					String dbpath=dirs[idx].getPath()+'/'+layer+".db";
					File dbfil = new File(dbpath);
					if (dbfil.exists()) {
						TileRepoDatabase trd = TileRepoDatabase.getInstance(dbpath);
						if (trd != null) result.add(trd);
					}
				}
			}
		} catch (Exception ex) {
			Log.e("TileRepoDatabase", "getAllForLayer",ex);
		}
		return result;
	}

	/**
	 * A cached instance is returned without touching the file; otherwise the file is opened or
	 * created, the table ensured and the instance cached. Any failure is reported and gives null.
	 */
	public static TileRepoDatabase getInstance(String path) {
		File ft;
		try {
			if (alreadyOpened.containsKey(path)) return alreadyOpened.get(path);

			ft=new File(path);

			TileRepoDatabase trd=new TileRepoDatabase(path);
			// A failure creating the table is only logged and reported; the instance is still
			// cached and returned.
			trd.tdb.beginTransaction();
			try {
				// The key is (TID, s), so one TID can have several rows with different s values.
				trd.tdb.execSQL("CREATE TABLE IF NOT EXISTS tiles (TID Integer,s Integer DEFAULT 0,image blob,PRIMARY KEY (TID,s))");
				trd.tdb.setTransactionSuccessful();
			} catch (Exception e) {
				Log.e("TileRepoDataBase","creating table",e);
                FirebaseCrashlytics.getInstance().recordException(e);
			}finally {
				trd.tdb.endTransaction();
			}

			Log.i("TileRepoDatabase","MaxSize="+trd.tdb.getMaximumSize()+" PageSize="+trd.tdb.getPageSize());

			alreadyOpened.put(path,trd);
			return trd;
		} catch (Exception ex){
            FirebaseCrashlytics.getInstance().setCustomKey("Error", "TileDatabase : openExisting:" + path);
            FirebaseCrashlytics.getInstance().recordException(ex);
		}
		
		return null;
	}

	private TileRepoDatabase(String path) {
		this.tdb = SQLiteDatabase.openDatabase(path, null,SQLiteDatabase.CREATE_IF_NECESSARY);	
	}

	



	final private SQLiteDatabase tdb; //Database connection
                        int         hasInsertFailures=0;

	public byte[] retrieveTile(TileID tile) {
		byte[] barray=null;
		Cursor tileset=null;
		lockDatabase.lock();
		try {
			String[] wherearg= {String.valueOf(getID(tile))};
			
			tileset=tdb.rawQuery("SELECT image FROM tiles WHERE TID = ? and s = 0", wherearg);
			if (tileset.moveToFirst() == false) return null;
			int idx=tileset.getColumnIndex("image");
			barray=tileset.getBlob(idx);
		}catch (Exception e) {
            Log.e("TileDataBase", "reading tile" , e);
			// Every failure is logged but only the first one per instance goes to Crashlytics.
			if (tileRetrieveFailures == 0) FirebaseCrashlytics.getInstance().recordException(e);
            ++tileRetrieveFailures;
		} finally {
			if (tileset != null) {
				tileset.close();
			}
			lockDatabase.unlock();
		}

		return barray;


	}

	/**
	 * Fair, so waiting threads get the lock in arrival order; reentrant, so insertTile can call
	 * hasTile while already holding it.
	 */
	ReentrantLock lockDatabase = new ReentrantLock(true);
	long tileRetrieveFailures=0;
	
	/**
	 * A missing tile leaves barray null; the resulting exception is logged and null returned, and
	 * null is also the result when BitmapFactory cannot decode the bytes.
	 */
	public Bitmap retrieveTileAsBitMap(TileID tile) {
		try {
			byte[] barray = retrieveTile(tile);
			return BitmapFactory.decodeByteArray(barray, 0, barray.length);

		}catch (Exception e) {
            Log.e("TileDataBase", "making bitmap" , e);
		}
		return null;


	}
	
	long hasTileFailures=0;

	/**
	 * True when any row has this tile's TID, whatever its s value; false when there is no row or
	 * on error.
	 */
	public boolean hasTile(TileID tile) {
		int count=0;
		Cursor tileset=null;
		lockDatabase.lock();
		try {
			String wherearg[]= {String.valueOf(getID(tile))};
			tileset=tdb.rawQuery(existsql,wherearg);
			count=tileset.getCount();
			if (count > 0) return true;

		} catch (Exception e) {
            Log.e("TileDataBase", "checking for tile" , e);
			if (hasTileFailures == 0) FirebaseCrashlytics.getInstance().recordException(e);
            ++hasTileFailures;
		}  finally {
			if (tileset!= null) tileset.close();
			lockDatabase.unlock();
		}
		return false;
	}
	
	//Insert a byte array into the database
	public boolean insertTile(TileID tile,byte[] image) {
		// rc only reports that no exception escaped: a TID already present is logged and skipped,
		// yet the call still returns true.
		ContentValues cv=new ContentValues(3);
		boolean     rc=false;
		cv.put("s",0);
		cv.put("TID",getID(tile));
		cv.put("image", image);

		lockDatabase.lock();
		try {
			if (!hasTile(tile)) {
				tdb.insert("tiles","TID",cv);
			} else Log.e("TileRepoDatabase", "ID already in table : " + tile);


			rc=true;
		} catch (Exception e) {
            Log.e("TileRepoDataBase","inserting tile",e);
			if (hasInsertFailures == 0) FirebaseCrashlytics.getInstance().recordException(e);
            ++hasInsertFailures;
		} finally {
			lockDatabase.unlock();
		}

		return rc;
	}

	/**
	 * Deletes every row with this tile's TID, whatever its s value, and returns true unless an
	 * exception was thrown.
	 */
	public boolean removeTile(String layer,TileID tile) {
		boolean rc=false;
		lockDatabase.lock();
		try {
			String[] wherearg= {String.valueOf(getID(tile))};
			tdb.delete("tiles", "TID = ?", wherearg);
			rc=true;
		} catch (Exception e) {
            Log.e("TileDataBase","removing tile",e);
		} finally {
			lockDatabase.unlock();
		}
		
		return rc;
	
	}
	
	/**
	 * Each flush hands everything buffered so far to insertTile, which skips an ID already
	 * present, so only the first flush or close is stored and the image must be complete by then.
	 */
	class TileOutputStream extends ByteArrayOutputStream {
		TileID mTile;
		
		public TileOutputStream(TileID tile,int size) {
			super(size);
			mTile=tile;
		}
		
		//Store the buffered bytes as the tile's image
		@Override
		public void flush() {
			insertTile(mTile,this.toByteArray());
		}
		
		public void close() {
			flush();
		}
		
	}
	boolean scrambled=true; //Use bitflipping method of converting to long ID
	public OutputStream getOutputStream(final TileID id) {
		return new TileOutputStream(id,OUTPUTSTREAMBUFFERSIZE);

	}

    /**
     * Gives 17 minus z, e.g. z 5 gives 12.
     */
    int realz(int z) {
        return 17 - z;
    }

	/**
	 * Puts level from bit 58, x from bit 29 and y in the low 29 bits, e.g. level 1, x 2, y 3 gives
	 * (1<<58)|(2<<29)|3; with scrambled set, that value is rotated right 13 bits and bit-reversed.
	 * Changing this layout or the scrambled flag changes every key, so tiles already stored are no
	 * longer found.
	 */
	private long getID(TileID tile) {
		long addval = ((long)tile.level << (long)58) | ((long)tile.x << (long)29) | (long)tile.y;
		if (scrambled) addval = Long.reverse(Long.rotateRight(addval, 13));
		return addval;
	}

    /**
     * Emits one digit per level from the most significant bit down, worth 1 for the x bit plus 2
     * for the y bit; x 3, y 5, level 3 gives 2, 1, 3, so "213". A level of 0 or less gives an
     * empty string.
     */
    public static String TileXYToQuadKey(int tileX, int tileY, int levelOfDetail) {
        StringBuilder quadKey = new StringBuilder();
        for (int i = levelOfDetail; i > 0; i--)
        {
            char digit = '0';
            int mask = 1 << (i - 1);
            if ((tileX & mask) != 0)
            {
                digit++;
            }
            if ((tileY & mask) != 0)
            {
                digit++;
                digit++;
            }
            quadKey.append(digit);
        }
        return quadKey.toString();
    }
}

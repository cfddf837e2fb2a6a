package com.garnevik.backcountrynavigator.tiledb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.tile.CoordinateBoundingBox;
import com.garnevik.backcountrynavigator.tile.GMTileResolver;
import com.garnevik.backcountrynavigator.tile.TileID;

import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provides functions for accessing tiles in mbTiles database
 */


public class TileDataBase {
	
	static final int OUTPUTSTREAMBUFFERSIZE=1024;
	/**
	 * Cache of open databases keyed by path, so repeated calls return the same instance and
	 * connection.
	 */
	static ConcurrentHashMap<String,TileDataBase> alreadyOpened=new ConcurrentHashMap<String,TileDataBase>();

	/**
	 * Get a TileDatabase.
	 * @param name Fully qualified path to the tile database
	 * @return null if it doesn't exist
	 */
	
	public static TileDataBase getInstance(String name)
	{  try {
		   // A cached instance is returned before any file checks.
		   if (alreadyOpened.containsKey(name))
			   return alreadyOpened.get(name);
	      File f=new File(name);
	      // Missing paths and directories give null; no database is created.
	      if (!f.exists())
	    	  return null;
	      if (!f.isFile())
	    	  return null;
	      TileDataBase tdb=new TileDataBase(name);
	      alreadyOpened.put(name,tdb);
	      return tdb;
	   } catch (Exception e){
		   Log.e("TileDatabase","openExisting",e);
		   return null;
	   }  
}
	

	private  final SQLiteDatabase tdb;
	
	/**
	 * Opened read-only.
	 */
	private  TileDataBase(String name)
	{ tdb=SQLiteDatabase.openDatabase(name,null,
			SQLiteDatabase.OPEN_READONLY);
	}
	
	
	/**
	 * Retrieve a tile from the database.
	 * @param tid TileID
	 * @return the tile as byte array
	 */
	
	public byte[] retrieveTile(TileID tid)
	{   
		Cursor c=null;
	    // The query uses the mbTiles zoom from realz, not the navigation level.
	    String sql="SELECT x,y,z,image FROM tiles "+
	             "WHERE x = " +tid.x+
	             " and y = "+tid.y+" and z = " +realz(tid.level);
	    try 
	    {
	    	c=tdb.rawQuery(sql,null);
	    	// No matching row returns null. Only the first row is read.
	    	if (!c.moveToFirst())
	    	{
	    		c.close();
	    		return null;
	    	}
	    	int col=c.getColumnIndex("image");
	    	byte[] image=c.getBlob(col);
	    	c.close();
	    	return image;
	    } catch (Exception e) {
	    	Log.e("TileDataBase","reading tile",e);
	    	return null;
	    }
		
	}
	/**  
	 * Retrieve min/max zoom 
	 * @return an integer array of size 2 where [0] =minzoom [1]=[maxzoom]
	 */
	public int[] getMinMaxZoom()
	{   
		Cursor c=null;
        int a[]=new int[2];
        // These defaults are kept when the info table is missing, empty or unreadable.
        a[0]=1;a[1]=20;
		try 
		{
	        String[]cols={"minzoom","maxzoom"};
	        c=tdb.query(true,"info",cols,null,null,
			    null,null,null,"1");
	        if (c.moveToFirst())
	        {   
		        // realz reverses the order, so mbTiles maxzoom becomes the lowest navigation
		        // level. Minzoom 0 and maxzoom 17 give {0, 17}.
		        a[0]=realz(c.getInt(1)); //min zoom
		        a[1]=realz(c.getInt(0)); //max zoom
	        }	   
	     
	        
      } catch (Exception e){
  	    Log.e("TileDatabase","GetMinMaxZoom",e);
  	    
	    }
        finally 
		{
		 if (c!=null)
		     c.close();
		}
		return a;
   }
	
	
	/**
	 * Get Center Position at level<br>
	 * Uses the first tile found at that level and gets its center
	 * @param zoom is adjusted from mbTiles to offline navigation levels
	 * @return the center or null if there is no tile at that level
	 */
	public Position getCenter(int zoom) {
        Cursor c=null;
		try {
			String[] cols={"x","y", "z"};
			// zoom is a navigation level. It is converted for the query and z is converted back,
			// so z equals zoom.
			String[] whereArgs={String.valueOf(realz(zoom))};
			c=tdb.query(true,"tiles",cols,"z=?",whereArgs,
					    null,null,null,"1");
			if (!c.moveToFirst())
			{
				return null;
			}
			int x=c.getInt(0);
			int y=c.getInt(1);
			int z=realz(c.getInt(2));
			
			TileID id = new TileID(z,x,y);
			// x and y pass through unchanged and are read with GMTileResolver's grid.
			GMTileResolver resolver = new GMTileResolver();
			CoordinateBoundingBox tbox = resolver.boundingBox(id);
			Position ctr = tbox.getCenter();
			return ctr;
			
		} catch (Exception e){
			Log.e("TileDatabase","GetMinMaxZoom",e);
			
		}
		finally 
		{
			if (c!=null)
				c.close();
		}
		return null;
	}
	
	/**   
	 * Convenience to create a bitmap of the tile
	 * This will return null if there's no tile
	 * @param tid TileID
	 * @return Bitmap image of the tile.
	 */
	
	public Bitmap retrieveTileAsBitMap(TileID tid)
	{  try {
		   byte[] img=retrieveTile(tid);
		   Bitmap b=BitmapFactory.decodeByteArray(img,0,img.length);
		   return b;
	} catch (Exception e)
		{
		Log.e("TileDataBase","making bitmap",e);
		return null;
		}
   }	
	
	/** Convenience to see if a tile exists in the database
	 * 
	 * @param tid TileID.
	 * @return true if tile exists.
	 */
	public boolean hasTile(TileID tid)
	{   Cursor c=null;
	    boolean b=false;
		try {
		 String sql="SELECT x,y,z,image FROM tiles "+
		             "WHERE x = " +tid.x+
		             " and y = "+tid.y+" and z = " +realz(tid.level);
		 c=tdb.rawQuery(sql,null);
		 // True only when the row exists and its image is not null.
		 if (c.getCount()>0)
		 {
			 c.moveToFirst();
		     int col=c.getColumnIndex("image");	
		     b=c.isNull(col)==false;
		 }
		 c.close();
			   
	} catch (Exception e)
		{
		Log.e("TileDataBase","checking for tile",e);
		return false;
		}
		finally
		{ if (c!=null)
			  c.close();
	   }
	  return b; 
	}
	
	/** Inserts a tile into the database
	 * 
	 * @param tid TileID
	 * @param image A byte array representing the PNG or JPEG image.
	 * @return True if the tile was inserted, false on failure.
	 */
	
	public boolean insertTile(String name,TileID tid, byte[] image)
	{   ContentValues values = new ContentValues(3);
	       values.put("x",tid.x);
	       values.put("y", tid.y);
	       values.put("z", realz(tid.level));
	       values.put("image", image);
	       tdb.beginTransaction();
	    try { 
		   // Creates the table if absent, then deletes any tile at the same x, y and z, so the
		   // insert leaves one row for it.
		   tdb.execSQL("CREATE TABLE IF NOT EXISTS tiles " +
					"(x integer, y integer, z integer, image blob)");  
		   this.removeTile(tid);
		   tdb.setTransactionSuccessful();
	    } catch (Exception e)
		{
		  Log.e("TileDataBase","creating table",e);
		}
	  finally {
		  tdb.endTransaction();
	  }
	  tdb.beginTransaction();
	  try {
		   long newId=tdb.insert("tiles", null, values);
		   tdb.setTransactionSuccessful();
		   // insert returns -1 on failure instead of throwing.
		   return newId!=-1L;
	   } catch  (Exception e)
		{
		  Log.e("TileDataBase","inserting tile",e);
		  return false;
		}	  
	  finally {
		  tdb.endTransaction();
	  }
	}
	
	/**
	 * Remove a tile
	 * @param tid TileID
	 * @return False on failure
	 */
	
	public boolean removeTile(TileID tid)
	{   
		tdb.beginTransaction();
	    try { 
		   // Returns true even when no row matched.
		   tdb.execSQL("DELETE FROM tiles "+
		             "WHERE x = " +tid.x+
		             " and y = "+tid.y+" and z = " +realz(tid.level));
		   tdb.setTransactionSuccessful();
		   return true;
	   } catch (Exception e){
		   Log.e("TileDataBase","removing tile",e);
		   return false;
	   }  
	  finally {
		  
		  tdb.endTransaction();
	  }
		   
		
	}
	
	/**
	 * Create an output stream for TileDataBase insertion.<br>  
	 * @param tid TileID
	 * @return
	 */
	
	public OutputStream getOutputStream(TileID tid)
	{
		// The buffer starts at 1024 bytes and grows as data is written.
		return new TileOutputStream(tid,OUTPUTSTREAMBUFFERSIZE);
	}
	
	/**
	 * Converts between the mbTiles zoom and the navigation level
	 * @param z
	 * @return
	 */
	int realz(int z)
	{
		// Navigation level 17 is mbTiles zoom 0, and level 5 is zoom 12. Applying the conversion
		// twice gives back the original value.
		return 17-z;
	}
	

}

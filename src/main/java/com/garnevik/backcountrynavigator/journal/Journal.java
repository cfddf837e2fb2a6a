package com.garnevik.backcountrynavigator.journal;

import android.database.SQLException;

import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.tile.CoordinateBoundingBox;

/**
 * Static helpers that write journal rows through the shared Database; every SQLException is
 * swallowed.
 */
public class Journal {

	/**
	 * Usually tiles related operation
	 * @param layer
	 * @param name
	 * @param p
	 * @param zoom
	 * @param maxzoom
	 * @param boxes
	 * @return the row id of the new entry; -1 on error
	 */
	public static long LogDownloadStart(String layer,
											String name, Position p,
											int zoom, int maxzoom,
											CoordinateBoundingBox[] boxes){

		// Stored as "[" then "{minlat,minlon,maxlat,maxlon}" for each box with no separator, then
		// "]"; an empty array gives "[]".
		String cbbox="[";
		for (CoordinateBoundingBox b: boxes){
			cbbox +="{";
			cbbox += b.minlat+",";
			cbbox += b.minlon+",";
			cbbox += b.maxlat+",";
			cbbox += b.maxlon;
			cbbox +="}";
		}
		
		cbbox+="]";
		try{
			Database db = Database.getInstance();
			long rowid =db.insertJournal( name, layer, "LogDownloadStart", System.currentTimeMillis(),
					p.lon, p.lat, zoom, maxzoom, cbbox);
			db.close();
			return rowid;
		}catch(SQLException sqle){}
		// Also reached when insertion throws, so callers must check for -1 before passing the row
		// to LogDownloadComplete.
		return -1;
	}
	
	/**
	 * Marks an existing entry as a completed download and stores the number of tiles.
	 * @param row
	 * @param numberOfTilesUsed
	 */
	public static void LogDownloadComplete(long row, int numberOfTilesUsed){
		try{
			Database db = Database.getInstance();
			db.updateJournal( row,"LogDownloadComplete",numberOfTilesUsed);
			db.close();
		}catch(SQLException sqle){}
	}
	/**
	 * Usually tiles related operation
	 * @param layer
	 * @param name
	 * @param p
	 * @param zoom
	 * @param maxzoom
	 * @param boxes
	 */
	public static void LogDeleteTiles(String layer,
											String name, Position p,
											int zoom, int maxzoom,
											CoordinateBoundingBox[] boxes){

		// Must match the text LogDownloadStart stores exactly, since deleteJournal compares it for
		// equality.
		String cbbox="[";
		for (CoordinateBoundingBox b: boxes){
			cbbox +="{";
			cbbox += b.minlat+",";
			cbbox += b.minlon+",";
			cbbox += b.maxlat+",";
			cbbox += b.maxlon;
			cbbox +="}";
		}
		
		cbbox+="]";
		try{
			Database db = Database.getInstance();
			db.deleteJournal(layer,name,p,zoom,maxzoom,cbbox);
			db.close();
		}catch(SQLException sqle){}
	}
	
	/**
	 * Removes a single journal entry by its row id
	 * @param entryID
	 */
	public static void LogDeleteEntry(long entryID)
	{
		
		try{
			Database db = Database.getInstance();
			db.deleteJournalEntry( entryID);
		}catch(SQLException sqle){}
	}
	
	public static void LogPlaceFind(	String name, Position p, int zoom){
		try{
			Database db = Database.getInstance();
			// A place find has no layer, bounding boxes or max zoom, so these are stored as "", ""
			// and 0.
			db.insertJournal( name, "", "LogPlaceFind", System.currentTimeMillis(), p.lon, p.lat, zoom, 0, "" );
			db.close();
			
		}catch(SQLException sqle){}
	}

	/**
	 * Logs an import
	 * @param name
	 * @param whence where it comes from 
	 */
	public static void LogImport(String whence, String name){
		try{
			Database db = Database.getInstance();
			// The source goes into the layer column; the position and zoom columns are zero.
			db.insertJournal( name, whence, "LogImport", System.currentTimeMillis(), 0, 0, 0, 0, "" );
			db.close();
			
		}catch(SQLException sqle){}
	}

	/**
	 * Logs the creation of a trip
	 * @param name 
	 */
	public static void LogTripCreate(String name){
		try{
			Database db = Database.getInstance();
			// The trip name goes into the layer column and the name column is left empty.
			db.insertJournal( "", name, "LogTripCreate", System.currentTimeMillis(), 0, 0, 0, 0, "" );
			db.close();
		}catch(SQLException sqle){}
	}
}

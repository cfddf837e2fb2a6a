/*
 * Keeps one SQLite handle to a journal table stored in a "bcnav" directory on external storage,
 * creating the directory, file and table when it opens. Callers get the shared object through
 * getInstance, which opens the database on its first call. The constructor that takes a name also
 * changes the static file name used by every later open. Rows are added by insertJournal, changed
 * by row id in updateJournal, removed either by row id or by matching all of their descriptive
 * columns, and read back newest id first.
 */
package com.garnevik.backcountrynavigator.journal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.garnevik.backcountrynavigator.nav.Position;

import java.io.File;

public class Database {
	/**
	 * Not final: the named constructor overwrites it, so any open after that uses the new file
	 * name.
	 */
	private static String DATABASE_NAME="historyDB.sqlite";
	/**
	 * Created lazily by getInstance; the constructor that takes a name does not set it.
	 */
	public static Database INSTANCE=null;
	 private SQLiteDatabase  mDb=null;
	 /**
	  * Column names of the journal table; they must match the CREATE TABLE statement in
	  * openDataBase, since inserts, updates, deletes and the list adapter all refer to columns by
	  * these names.
	  */
	 public static final String JOURNAL_I_ID="_id";
	 public static final String JOURNAL_S_NAME="name";
	 public static final String JOURNAL_S_LAYER="layer";
	 public static final String JOURNAL_S_EVENTTYPE="eventType";
	 public static final String JOURNAL_L_EVENTTIME="eventTime";
	 public static final String JOURNAL_D_LONGITUDE="longitude";
	 public static final String JOURNAL_D_LATITUDE="latitude";
	 public static final String JOURNAL_I_ZOOM="zoom";
	 public static final String JOURNAL_I_MAXZOOM="maxzoom";
	 public static final String JOURNAL_S_CBBOX="cboundingBox";
	 public static final String JOURNAL_I_NUMBEROFTILES="numberOfTiles";
	 
	 
	 static final String DATABASE_JOURNAL_TABLE = "journal";
	
	 

	
	/**
	 * The first call builds the instance and opens the file; later calls return that same instance
	 * and handle.
	 */
	public static Database getInstance(){
		if (INSTANCE==null) {
			INSTANCE = new Database();
		}
		return INSTANCE;
	}
		
	/**
	 * The name is written to the static field before opening, so it stays in effect for later
	 * openDataBase calls.
	 */
	public Database(String dbName){
		DATABASE_NAME = dbName;
		openDataBase();
	}
	
	private Database(){
		openDataBase();
	}
	
	 public synchronized void openDataBase()
	 	throws SQLException {
		 
		final String DATABASE_DIR=Environment.getExternalStorageDirectory ().getAbsolutePath()+"/bcnav/";
		
		File dbDir =new File (DATABASE_DIR);
		// mkdir creates only the last directory level, so the storage root must already exist.
		if(dbDir.exists()==false) dbDir.mkdir();
		String myPath = DATABASE_DIR+DATABASE_NAME;
		
		// CREATE_IF_NECESSARY makes an empty file on first run; each call replaces the previous
		// mDb handle.
		mDb = SQLiteDatabase.openDatabase(myPath, null,SQLiteDatabase.CREATE_IF_NECESSARY);
		
		// IF NOT EXISTS lets this run on every open without dropping existing rows; _id as INTEGER
		// PRIMARY KEY is the rowid that insert returns.
		mDb.execSQL( 
				"CREATE TABLE IF NOT EXISTS journal ( "
				+ "_id INTEGER PRIMARY KEY ASC, "
				+ "eventTime LONG,"
				+ "eventType STRING ,"
				+ "layer STRING,"
				+ "name STRING, " 
				+ "longitude DOUBLE, "
				+ "latitude DOUBLE, " 
				+ "zoom INTEGER, "
				+ "maxzoom INTEGER, "
				+ "cboundingBox STRING, "
				+ "numberOfTiles INTEGER "
				+ ");");
		 
	 }
  
	public synchronized void close() {
		
	}

	/**
	 * Save a journal entry.
	 * 
	 * @param name
	 *            - name of the entry.
	 * @param layer
	 *            - Layer for map event.
	 * @param eventType
	 *            - Identifier for type of event.
	 * @param zoom
	 *            - Level the position was most interesting if it applies.
	 * @param cboundingbox
	 *            - String represent series of bounding boxes.
	 * @return The row ID of the inserted name; -1 if an error occurred
	 * @throws SQLException
	 */

	public long insertJournal(String name, String layer, String eventType, long eventTime, double longitude,
			double latitude, int zoom, int maxzoom, String cboundingbox)
		throws SQLException
	{

		ContentValues initialValues = new ContentValues();
		initialValues.put(Database.JOURNAL_S_NAME, name);
		initialValues.put(Database.JOURNAL_S_LAYER, layer);
		initialValues.put(Database.JOURNAL_S_EVENTTYPE, eventType);
		initialValues.put(Database.JOURNAL_L_EVENTTIME, eventTime);
		initialValues.put(Database.JOURNAL_D_LONGITUDE, longitude);
		initialValues.put(Database.JOURNAL_D_LATITUDE, latitude);
		initialValues.put(Database.JOURNAL_I_ZOOM, zoom);
		initialValues.put(Database.JOURNAL_I_MAXZOOM, maxzoom);
		initialValues.put(Database.JOURNAL_S_CBBOX, cboundingbox);
		// New rows start with zero tiles; updateJournal writes the real count later.
		initialValues.put(Database.JOURNAL_I_NUMBEROFTILES, 0);

		return mDb.insert(DATABASE_JOURNAL_TABLE, null, initialValues);
	}

	public void updateJournal(long row, String eventType, int numberOfTilesUsed) throws SQLException
	{
			ContentValues initialValues = new ContentValues();
			initialValues.put(Database.JOURNAL_S_EVENTTYPE, eventType);
			initialValues.put(Database.JOURNAL_I_NUMBEROFTILES, numberOfTilesUsed);
			// The long id is appended as digits, e.g. "_id=42"; an id with no row updates nothing
			// and raises no error.
			mDb.update(DATABASE_JOURNAL_TABLE, initialValues, JOURNAL_I_ID+"="+row, null);
	}
	
	public void deleteJournal(String layer, String name, Position p, int zoom,int maxzoom, String cboundingbox)
			throws SQLException
	{
		// text values are bound as arguments so they are quoted and escaped
		String[] args = { String.valueOf(name), String.valueOf(layer), String.valueOf(cboundingbox) };
		// Every condition must hold, so only rows whose name, layer, position, zoom pair and box
		// string all equal the given values are removed, and every such row is removed.
		mDb.delete(DATABASE_JOURNAL_TABLE, JOURNAL_S_NAME+"=?"
				+" AND "
				+JOURNAL_S_LAYER+"=?"
				+ " AND "
				+JOURNAL_D_LONGITUDE + "="+p.lon
				+ " AND "
				+JOURNAL_D_LATITUDE + "="+p.lat
				+ " AND "
				+ JOURNAL_I_ZOOM + "="+zoom
				+ " AND "
				+ JOURNAL_I_MAXZOOM + "="+maxzoom
				+ " AND "
				+ JOURNAL_S_CBBOX + "=?"
				
				,args);
	}
	
	
	
	public void deleteJournalEntry(long row) throws SQLException
	{
		String[] args = { String.valueOf(row)};
		mDb.delete(DATABASE_JOURNAL_TABLE, JOURNAL_I_ID+"= ?"
		
				,args);
	}
	
	/**
	 * Return Cursor for all the journal entries, newest first
	 */
    public Cursor getAllJournals(){
    	return mDb.query(DATABASE_JOURNAL_TABLE, null, null, null, null, null, JOURNAL_I_ID + " DESC");
    }

	public void deleteAll() {
		// A null where clause removes every row but leaves the table in place.
		mDb.delete(DATABASE_JOURNAL_TABLE, null,null	);
	}
    


	

}

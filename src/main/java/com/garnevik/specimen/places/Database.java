/*
 * Stores place records, icon specifications and admin2 code names in one SQLite file on external
 * storage, loads them in bulk from tab-separated text files, and answers area and name-prefix
 * lookups. getInstance builds the shared instance and opens the file, which creates the four
 * tables and their indexes and caches geoname column indexes for a reusable InsertHelper. Loaders
 * parse each text line and write it through that helper or through ContentValues, and callers can
 * batch the writes with startDatabaseTransaction, commitTransaction and endDatabaseTransaction.
 * The admin2codes writer needs prepareForAdmin2Codes first. Latitude and longitude are stored as
 * integers scaled by COORDINATE_SCALE and divided back when read.
 */
package com.garnevik.specimen.places;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Database {

	/**
	 * Names of geoname source files that populateGeonameTable reads in order, each resolved under
	 * "/sdcard/".
	 */
	String[] mFilenames = { "AG.txt" };
	/**
	 * Default icon spec path, used when populateIconSpecTable gets null or an empty string; the
	 * file is read as tab-separated lines.
	 */
	static String ICONSPEC_FILE = "/sdcard/iconspec.xls";
	/**
	 * Static and non-final, so the private String constructor changes the file name that every
	 * later openDataBase uses.
	 */
	static String DATABASE_NAME = "critterSoftDb.sqlite";
	/**
	 * Folder under the external storage root; openDataBase creates it if missing and puts
	 * DATABASE_NAME inside it.
	 */
	static final String DB_FOLDER = "/bcnav/places/";
	final String GEONAME_I_ID = "_id";
	final String GEONAME_I_GEONAMEID = "geonameid";
	final String GEONAME_S_NAME = "name";
	final String GEONAME_S_ASCIINAME = "asciiname";
	final String GEONAME_S_ALTERNATENAMES = "alternatenames";
	final String GEONAME_I_LATITUDE = "lati";
	final String GEONAME_I_LONGITUDE = "longi";
	final String GEONAME_C_FEATURECLASS = "featureclass";
	final String GEONAME_S_FEATURECODE = "featurecode";
	final String GEONAME_S_COUNTRYCODE = "countrycode";
	final String GEONAME_S_ALTERNATECOUNTRYCODE = "cc2";
	final String GEONAME_S_ADMIN1CODE = "admin1code";
	final String GEONAME_S_ADMIN2CODE = "admin2code";
	final String GEONAME_S_ADMIN3CODE = "admin3code";
	final String GEONAME_S_ADMIN4CODE = "admin4code";
	final String GEONAME_I_POPULATION = "population";
	final String GEONAME_I_ELEVATION = "elevation";
	final String GEONAME_I_GTOP030 = "gtopo30";
	final String GEONAME_S_TIMEZONE = "timezone";
	final String GEONAME_S_MODIFICATIONDATE = "modificationdate";

	final String ALTERNATENAME_I_ID = "_id";
	final String ALTERNATENAME_I_GEONAMEID = "geonameid";
	final String ALTERNATENAME_S_ISOLANGUAGE = "isolanguage";
	final String ALTERNATENAME_S_ALTERNATENAME = "altname";
	final String ALTERNATENAME_S_ISPREFERREDNAME = "ispreferredname";
	final String ALTERNATENAME_S_ISSHORTNAME = "isshortname";

	final String ICONSPEC_I_ID = "_id";
	final String ICONSPEC_S_ICONNAME = "iconname";
	final String ICONSPEC_S_FEATURECODE = "featurecode";
	final String ICONSPEC_S_DESCRIPTION = "description";
	final String ICONSPEC_I_MINLEVEL = "minlevel";

	final String ADMIN2CODES_I_ID = "_id";
	final String ADMIN2CODES_S_CODES = "codes";
	final String ADMIN2CODES_S_NAME = "name";
	final String ADMIN2CODES_S_ASCIINAME = "asciiname";
	final String ADMIN2CODES_S_GEONAMEID = "geonameid";

	/**
	 * Set only by openDataBase; every query and insert method dereferences it, so they all need a
	 * successfully opened instance.
	 */
	SQLiteDatabase mDb = null;
	/**
	 * Reusable prepared insert for the geoname table, used by both insertGeoname overloads; the
	 * geo*Column fields hold its column indexes.
	 */
	DatabaseUtils.InsertHelper mInsertHelper = null;

	static final String DATABASE_GEONAME_TABLE = "geoname";
	static final String DATABASE_ALTERNATENAMES_TABLE = "alternatenames";
	static final String DATABASE_ICONSPEC_TABLE = "iconspec";
	static final String DATABASE_ADMIN2CODES_TABLE = "admin2codes";

	/**
	 * 4194304 is 2^22, so one stored unit is about 0.00000024 degrees; 59.5 degrees is stored as
	 * 249561088, and 180 degrees as 754974720, which still fits in an int.
	 */
	private static final double COORDINATE_SCALE = 4194304.0; // fixed-point scale for stored coordinates

	/**
	 * The single instance, created lazily by getInstance and reset to null when opening fails.
	 */
	private static Database mDbObject;

	/**
	 * Returns the shared instance and opens the database on first use; if opening throws, it
	 * returns null and the next call tries again from scratch.
	 */
	public static Database getInstance() {
		if (mDbObject == null) {
			mDbObject = new Database();
			try {
				mDbObject.openDataBase();
			} catch (Exception e) {
				e.printStackTrace();
				// Clearing the field keeps a half-opened instance from being handed out later.
				mDbObject = null;
			}
		}
		return mDbObject;
	}

	/**
	 * Replaces the static DATABASE_NAME before any opening, so the change holds for the whole
	 * class and not only this object.
	 */
	private Database(String name) {
		DATABASE_NAME = name;
	}

	private Database() {

	}

	/**
	 * Opens or creates the database file, makes sure every table and index exists, then builds the
	 * geoname InsertHelper and caches its column indexes. Without this call mDb and mInsertHelper
	 * stay null. SQLException from the platform propagates to getInstance.
	 */
	private void openDataBase() throws SQLException {

		// create folder if it does not exist
		File folder = new File(Environment.getExternalStorageDirectory(), DB_FOLDER);
		// SQLiteDatabase.openDatabase does not create parent folders, so the folder has to exist
		// before the open call.
		if (!folder.exists()) {
			folder.mkdirs();
		}
		mDb = SQLiteDatabase.openDatabase(Environment.getExternalStorageDirectory() + DB_FOLDER + DATABASE_NAME, null, SQLiteDatabase.CREATE_IF_NECESSARY);
		// Turns off SQLiteDatabase's own Java-level locking for this connection.
		mDb.setLockingEnabled(false);

		// IF NOT EXISTS means an existing file keeps its old table definition; editing the column
		// list here does not change tables already on disk. geonameid is UNIQUE, which the replace
		// path of insertGeoname depends on.
		mDb.execSQL("CREATE TABLE IF NOT EXISTS " + DATABASE_GEONAME_TABLE + " ( " + GEONAME_I_ID + " INTEGER PRIMARY KEY ASC, " + GEONAME_I_GEONAMEID + " INTEGER UNIQUE ," + GEONAME_S_NAME + " STRING," + GEONAME_S_ASCIINAME + " STRING," + GEONAME_S_ALTERNATENAMES + " STRING," + GEONAME_I_LATITUDE + " INTEGER," + GEONAME_I_LONGITUDE
				+ " INTEGER," + GEONAME_C_FEATURECLASS + " STRING," + GEONAME_S_FEATURECODE + " STRING, " + GEONAME_S_COUNTRYCODE + " STRING, " + GEONAME_S_ALTERNATECOUNTRYCODE + " STRING, " + GEONAME_S_ADMIN1CODE + " STRING, " + GEONAME_S_ADMIN2CODE + " STRING, " + GEONAME_S_ADMIN3CODE + " STRING, " + GEONAME_S_ADMIN4CODE
				+ " STRING, " + GEONAME_I_POPULATION + " INTEGER, " + GEONAME_I_ELEVATION + " INTEGER, " + GEONAME_I_GTOP030 + " INTEGER, " + GEONAME_S_TIMEZONE + " STRING, " + GEONAME_S_MODIFICATIONDATE + " STRING );");

		// Composite index starting with geonameid; the lookups by name and coordinate range below
		// do not filter on geonameid.
		mDb.execSQL("CREATE INDEX IF NOT EXISTS geoname_idx ON " + DATABASE_GEONAME_TABLE + "(" + GEONAME_I_GEONAMEID + "," + GEONAME_S_NAME + "," + GEONAME_I_LATITUDE + "," + GEONAME_I_LONGITUDE + ");");

		// Here geonameid is the primary key and _id is a plain integer, so the table holds at most
		// one row per geonameid.
		mDb.execSQL("CREATE TABLE IF NOT EXISTS " + DATABASE_ALTERNATENAMES_TABLE + " ( " + ALTERNATENAME_I_ID + " INTEGER ASC, " + ALTERNATENAME_I_GEONAMEID + " INTEGER PRIMARY KEY ," + ALTERNATENAME_S_ISOLANGUAGE + " STRING," + ALTERNATENAME_S_ALTERNATENAME + " STRING," + ALTERNATENAME_S_ISPREFERREDNAME + " STRING,"
				+ ALTERNATENAME_S_ISSHORTNAME + " STRING);");

		mDb.execSQL("CREATE INDEX IF NOT EXISTS alternatename_idx ON " + DATABASE_ALTERNATENAMES_TABLE + "(" + ALTERNATENAME_I_GEONAMEID + ");");

		// featurecode is the primary key and minlevel is UNIQUE, so two icon specs can share
		// neither a feature code nor a minimum level; insertIconSpec gets the rejection when
		// either repeats.
		mDb.execSQL("CREATE TABLE IF NOT EXISTS " + DATABASE_ICONSPEC_TABLE + " ( " + ICONSPEC_I_ID + " INTEGER, " + ICONSPEC_S_ICONNAME + " STRING," + ICONSPEC_S_FEATURECODE + " STRING PRIMARY KEY ASC," + ICONSPEC_S_DESCRIPTION + " STRING," + ICONSPEC_I_MINLEVEL
				+ " INTEGER UNIQUE);");

		mDb.execSQL("CREATE INDEX IF NOT EXISTS iconspec_idx ON " + DATABASE_ICONSPEC_TABLE + "(" + ICONSPEC_S_FEATURECODE + ");");

		// Rows are matched by getAdmin2Code through a LIKE pattern on the codes column and read
		// back for their name.
		mDb.execSQL("CREATE TABLE IF NOT EXISTS " + DATABASE_ADMIN2CODES_TABLE + " ( " + ADMIN2CODES_I_ID + " INTEGER PRIMARY KEY ASC, " + ADMIN2CODES_S_CODES + " STRING," + ADMIN2CODES_S_NAME + " STRING," + ADMIN2CODES_S_ASCIINAME + " STRING," + ADMIN2CODES_S_GEONAMEID
				+ " INTEGER );");

		mDb.execSQL("CREATE INDEX IF NOT EXISTS admin2codes_idx ON " + DATABASE_ADMIN2CODES_TABLE + "(" + ADMIN2CODES_S_CODES + "," + ADMIN2CODES_S_NAME + "," + ADMIN2CODES_S_ASCIINAME + "," + ADMIN2CODES_S_GEONAMEID + "," + ADMIN2CODES_I_ID + ");");

		// The helper reads the table's column list at this point, so the table must already exist;
		// the cached indexes below are only valid for this helper.
		mInsertHelper = new DatabaseUtils.InsertHelper(mDb, DATABASE_GEONAME_TABLE);
		geoIdCoulmn = mInsertHelper.getColumnIndex(GEONAME_I_GEONAMEID);
		geoNameColumn = mInsertHelper.getColumnIndex(GEONAME_S_NAME);
		geoAsciiNameColumn = mInsertHelper.getColumnIndex(GEONAME_S_ASCIINAME);
		geoAlternateNameColumn = mInsertHelper.getColumnIndex(GEONAME_S_ALTERNATENAMES);
		geoLatitudeColumn = mInsertHelper.getColumnIndex(GEONAME_I_LATITUDE);
		geoLongitudeColumn = mInsertHelper.getColumnIndex(GEONAME_I_LONGITUDE);
		geoFeatureClassColumn = mInsertHelper.getColumnIndex(GEONAME_C_FEATURECLASS);
		geoFeatureCodeColumn = mInsertHelper.getColumnIndex(GEONAME_S_FEATURECODE);
		geoCountryCodeColumn = mInsertHelper.getColumnIndex(GEONAME_S_COUNTRYCODE);
		geoAlternateCountryCodeColumn = mInsertHelper.getColumnIndex(GEONAME_S_ALTERNATECOUNTRYCODE);
		geoAdminCode1Column = mInsertHelper.getColumnIndex(GEONAME_S_ADMIN1CODE);
		geoAdminCode2Column = mInsertHelper.getColumnIndex(GEONAME_S_ADMIN2CODE);
		geoAdminCode3Column = mInsertHelper.getColumnIndex(GEONAME_S_ADMIN3CODE);
		geoAdminCode4Column = mInsertHelper.getColumnIndex(GEONAME_S_ADMIN4CODE);
		geoPopulationColumn = mInsertHelper.getColumnIndex(GEONAME_I_POPULATION);
		geoElevationColumn = mInsertHelper.getColumnIndex(GEONAME_I_ELEVATION);
		geoGtopo30Column = mInsertHelper.getColumnIndex(GEONAME_I_GTOP030);
		geoTimeZoneColumn = mInsertHelper.getColumnIndex(GEONAME_S_TIMEZONE);
		geoModificationDateColumn = mInsertHelper.getColumnIndex(GEONAME_S_MODIFICATIONDATE);
	}

	/**
	 * Converts the box corners to the stored fixed-point form and returns a cursor over at most
	 * 100 geoname rows strictly inside it, ordered by _id. Points exactly on an edge are left out,
	 * and a box whose min longitude exceeds its max longitude matches nothing. The caller owns and
	 * must close the cursor.
	 */
	public Cursor getPlacesForArea(double minlatitude, double minlongitude, double maxlatitude, double maxlongitude) {
		// The int cast truncates toward zero, so -10.1 becomes -42362470 and not -42362471; the
		// same rounding is applied on insert, so both sides agree.
		int iminlatitude = (int) (minlatitude * COORDINATE_SCALE);
		int iminlongitude = (int) (minlongitude * COORDINATE_SCALE);
		int imaxlatitude = (int) (maxlatitude * COORDINATE_SCALE);
		int imaxlongitude = (int) (maxlongitude * COORDINATE_SCALE);
		return mDb.query(DATABASE_GEONAME_TABLE, null, GEONAME_I_LATITUDE + " < " + imaxlatitude + " AND " + GEONAME_I_LATITUDE + " > " + iminlatitude + " AND " + GEONAME_I_LONGITUDE + " < " + imaxlongitude + " AND " + GEONAME_I_LONGITUDE + " > " + iminlongitude, null, null, null, ICONSPEC_I_ID + "  COLLATE NOCASE ASC LIMIT 100");

	}

	/**
	 * Counts rows by running an unfiltered query over every column and reading getCount, so the
	 * cost grows with the table.
	 */
	public int getGeonameTableSize() {
		Cursor c = mDb.query(DATABASE_GEONAME_TABLE, null, null, null, null, null, ICONSPEC_I_ID + "  COLLATE NOCASE ASC");
		int count = c.getCount();
		if (c != null) {
			c.close();
		}
		return count;
	}

	public void insertGeonameOld(GeoName name) {
		ContentValues initialValues = new ContentValues();
		if (name.getId() != 0) {
			initialValues.put(GEONAME_I_GEONAMEID, name.getId());// geonameid
		}
		if (name.getName() != null && !name.getName().equalsIgnoreCase("")) {
			initialValues.put(GEONAME_S_NAME, name.getName());
		}
		initialValues.put(GEONAME_S_ASCIINAME, name.getAsciiName());
		initialValues.put(GEONAME_S_ALTERNATENAMES, name.getAlternateNames());
		initialValues.put(GEONAME_I_LATITUDE, (int) (name.getLatitude() * COORDINATE_SCALE));
		initialValues.put(GEONAME_I_LONGITUDE, (int) (name.getLongitude() * COORDINATE_SCALE));
		initialValues.put(GEONAME_C_FEATURECLASS, name.getFeatureClass());
		initialValues.put(GEONAME_S_FEATURECODE, name.getFeatureCode());
		initialValues.put(GEONAME_S_COUNTRYCODE, name.getCountryCode());
		initialValues.put(GEONAME_S_ALTERNATECOUNTRYCODE, name.getAlternateCountryCode());
		initialValues.put(GEONAME_S_ADMIN1CODE, name.getAdminCode1());
		initialValues.put(GEONAME_S_ADMIN2CODE, name.getAdminCode2());
		initialValues.put(GEONAME_S_ADMIN3CODE, name.getAdminCode3());
		initialValues.put(GEONAME_S_ADMIN4CODE, name.getAdminCode4());
		initialValues.put(GEONAME_I_POPULATION, name.getPopulation());
		initialValues.put(GEONAME_I_ELEVATION, name.getElevation());
		initialValues.put(GEONAME_I_GTOP030, name.getGtopo30());
		initialValues.put(GEONAME_S_TIMEZONE, name.getTimezone());
		initialValues.put(GEONAME_S_MODIFICATIONDATE, name.getModificationDate());
	}

	private int geoIdCoulmn;
	private int geoNameColumn; // name
	private int geoAsciiNameColumn;
	private int geoAlternateNameColumn;
	private int geoLatitudeColumn;
	private int geoLongitudeColumn;
	private int geoFeatureClassColumn;
	private int geoFeatureCodeColumn;
	private int geoCountryCodeColumn;
	private int geoAlternateCountryCodeColumn;
	private int geoAdminCode1Column;
	private int geoAdminCode2Column;
	private int geoAdminCode3Column;
	private int geoAdminCode4Column;
	private int geoPopulationColumn;
	private int geoElevationColumn;
	private int geoGtopo30Column;
	private int geoTimeZoneColumn;
	private int geoModificationDateColumn;

	/**
	 * Writes one place through the shared helper; with currentlyExists true it uses INSERT OR
	 * REPLACE, so a row with the same geonameid is removed and a new row, with a new _id, takes
	 * its place. Fields equal to 0, null or "" are left unbound, and because prepareForInsert and
	 * prepareForReplace clear earlier bindings, those columns end up NULL.
	 */
	public void insertGeoname(GeoName name, boolean currentlyExists) {
		if (!currentlyExists) {
			mInsertHelper.prepareForInsert();
		} else {
			mInsertHelper.prepareForReplace();
		}

		// A geonameid of 0 is treated as absent; with the UNIQUE constraint, several rows with
		// NULL geonameid can still coexist.
		int tempntn = name.getGeonameId();
		if (tempntn != 0) {
			mInsertHelper.bind(geoIdCoulmn, tempntn);// geonameid
		}
		String tempstr = name.getName();
		if (tempstr != null && !tempstr.equalsIgnoreCase("")) {
			mInsertHelper.bind(geoNameColumn, tempstr);
		}
		tempstr = name.getAsciiName();
		if (tempstr != null && !tempstr.equalsIgnoreCase("")) {
			mInsertHelper.bind(geoAsciiNameColumn, tempstr);
		}
		tempstr = name.getAlternateNames();
		if (tempstr != null && !tempstr.equalsIgnoreCase("")) {
			mInsertHelper.bind(geoAlternateNameColumn, tempstr);
		}
		// Scaled the same way as in getPlacesForArea; a value that truncates to 0, such as
		// 0.0000001 degrees, is stored as NULL and then never satisfies the area query's range
		// tests.
		tempntn = (int) (name.getLatitude() * COORDINATE_SCALE);

		if (tempntn != 0) {
			mInsertHelper.bind(geoLatitudeColumn, tempntn);
		}
		tempntn = (int) (name.getLongitude() * COORDINATE_SCALE);
		if (tempntn != 0) {
			mInsertHelper.bind(geoLongitudeColumn, tempntn);
		}
		tempstr = name.getFeatureClass();
		if (tempstr != null && !tempstr.equalsIgnoreCase("")) {
			mInsertHelper.bind(geoFeatureClassColumn, tempstr);
		}
		tempstr = name.getFeatureCode();
		if (tempstr != null && !tempstr.equalsIgnoreCase("")) {
			mInsertHelper.bind(geoFeatureCodeColumn, tempstr);
		}
		tempstr = name.getCountryCode();
		if (tempstr != null && !tempstr.equalsIgnoreCase("")) {
			mInsertHelper.bind(geoCountryCodeColumn, tempstr);
		}
		tempstr = name.getAlternateCountryCode();
		if (tempstr != null && !tempstr.equalsIgnoreCase("")) {
			mInsertHelper.bind(geoAlternateCountryCodeColumn, tempstr);
		}
		tempstr = name.getAdminCode1();
		if (tempstr != null && !tempstr.equalsIgnoreCase("")) {
			mInsertHelper.bind(geoAdminCode1Column, tempstr);
		}
		tempstr = name.getAdminCode2();
		if (tempstr != null && !tempstr.equalsIgnoreCase("")) {
			mInsertHelper.bind(geoAdminCode2Column, tempstr);
		}
		tempstr = name.getAdminCode3();
		if (tempstr != null && !tempstr.equalsIgnoreCase("")) {
			mInsertHelper.bind(geoAdminCode3Column, tempstr);
		}
		tempstr = name.getAdminCode4();
		if (tempstr != null && !tempstr.equalsIgnoreCase("")) {
			mInsertHelper.bind(geoAdminCode4Column, tempstr);
		}
		// Population, elevation and gtopo30 of 0 are stored as NULL, so a real zero cannot be told
		// apart from a missing value.
		tempntn = name.getPopulation();
		if (tempntn != 0) {
			mInsertHelper.bind(geoPopulationColumn, tempntn);
		}
		tempntn = name.getElevation();
		if (tempntn != 0) {
			mInsertHelper.bind(geoElevationColumn, tempntn);
		}
		tempntn = name.getGtopo30();
		if (tempntn != 0) {
			mInsertHelper.bind(geoGtopo30Column, tempntn);
		}
		tempstr = name.getTimezone();
		if (tempstr != null && !tempstr.equalsIgnoreCase("")) {
			mInsertHelper.bind(geoTimeZoneColumn, tempstr);
		}
		tempstr = name.getModificationDate();
		if (tempstr != null && !tempstr.equalsIgnoreCase("")) {
			mInsertHelper.bind(geoModificationDateColumn, tempstr);
		}

		// Runs the bound statement; InsertHelper reports a failure by its return value, which is
		// ignored here, so a rejected row passes silently.
		mInsertHelper.execute();
	}

	/**
	 * Plain insert of one place with the same binding rules as the two-argument form; a geonameid
	 * that is already stored violates the UNIQUE constraint and the row is not written.
	 */
	public void insertGeoname(GeoName name) {
		mInsertHelper.prepareForInsert();

		int tempntn = name.getGeonameId();
		if (tempntn != 0) {
			mInsertHelper.bind(geoIdCoulmn, tempntn);// geonameid
		}
		String tempstr = name.getName();
		if (tempstr != null && !tempstr.equalsIgnoreCase("")) {
			mInsertHelper.bind(geoNameColumn, tempstr);
		}
		tempstr = name.getAsciiName();
		if (tempstr != null && !tempstr.equalsIgnoreCase("")) {
			mInsertHelper.bind(geoAsciiNameColumn, tempstr);
		}
		tempstr = name.getAlternateNames();
		if (tempstr != null && !tempstr.equalsIgnoreCase("")) {
			mInsertHelper.bind(geoAlternateNameColumn, tempstr);
		}
		tempntn = (int) (name.getLatitude() * COORDINATE_SCALE);

		if (tempntn != 0) {
			mInsertHelper.bind(geoLatitudeColumn, tempntn);
		}
		tempntn = (int) (name.getLongitude() * COORDINATE_SCALE);
		if (tempntn != 0) {
			mInsertHelper.bind(geoLongitudeColumn, tempntn);
		}
		tempstr = name.getFeatureClass();
		if (tempstr != null && !tempstr.equalsIgnoreCase("")) {
			mInsertHelper.bind(geoFeatureClassColumn, tempstr);
		}
		tempstr = name.getFeatureCode();
		if (tempstr != null && !tempstr.equalsIgnoreCase("")) {
			mInsertHelper.bind(geoFeatureCodeColumn, tempstr);
		}
		tempstr = name.getCountryCode();
		if (tempstr != null && !tempstr.equalsIgnoreCase("")) {
			mInsertHelper.bind(geoCountryCodeColumn, tempstr);
		}
		tempstr = name.getAlternateCountryCode();
		if (tempstr != null && !tempstr.equalsIgnoreCase("")) {
			mInsertHelper.bind(geoAlternateCountryCodeColumn, tempstr);
		}
		tempstr = name.getAdminCode1();
		if (tempstr != null && !tempstr.equalsIgnoreCase("")) {
			mInsertHelper.bind(geoAdminCode1Column, tempstr);
		}
		tempstr = name.getAdminCode2();
		if (tempstr != null && !tempstr.equalsIgnoreCase("")) {
			mInsertHelper.bind(geoAdminCode2Column, tempstr);
		}
		tempstr = name.getAdminCode3();
		if (tempstr != null && !tempstr.equalsIgnoreCase("")) {
			mInsertHelper.bind(geoAdminCode3Column, tempstr);
		}
		tempstr = name.getAdminCode4();
		if (tempstr != null && !tempstr.equalsIgnoreCase("")) {
			mInsertHelper.bind(geoAdminCode4Column, tempstr);
		}
		tempntn = name.getPopulation();
		if (tempntn != 0) {
			mInsertHelper.bind(geoPopulationColumn, tempntn);
		}
		tempntn = name.getElevation();
		if (tempntn != 0) {
			mInsertHelper.bind(geoElevationColumn, tempntn);
		}
		tempntn = name.getGtopo30();
		if (tempntn != 0) {
			mInsertHelper.bind(geoGtopo30Column, tempntn);
		}
		tempstr = name.getTimezone();
		if (tempstr != null && !tempstr.equalsIgnoreCase("")) {
			mInsertHelper.bind(geoTimeZoneColumn, tempstr);
		}
		tempstr = name.getModificationDate();
		if (tempstr != null && !tempstr.equalsIgnoreCase("")) {
			mInsertHelper.bind(geoModificationDateColumn, tempstr);
		}

		mInsertHelper.execute();
	}

	/**
	 * Inserts one icon spec row through SQLiteDatabase.insert, which returns -1 rather than
	 * throwing when featurecode or minlevel is already taken; _id is never set here.
	 */
	public void insertIconSpec(String name, String fcode, String description, int minlevel) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(ICONSPEC_S_ICONNAME, name);
		initialValues.put(ICONSPEC_S_FEATURECODE, fcode);
		initialValues.put(ICONSPEC_S_DESCRIPTION, description);
		initialValues.put(ICONSPEC_I_MINLEVEL, minlevel);
		mDb.insert(DATABASE_ICONSPEC_TABLE, null, initialValues);
	}

	/**
	 * Counts icon spec rows the same way as getGeonameTableSize, by reading the whole table.
	 */
	public int getIconSpecTableSize() {
		Cursor c = mDb.query(DATABASE_ICONSPEC_TABLE, null, null, null, null, null, ICONSPEC_I_ID + "  COLLATE NOCASE ASC");
		int count = c.getCount();
		if (c != null) {
			c.close();
		}
		return count;
	}

	/**
	 * Reads each file in mFilenames line by line, splits on tabs and expects at least 19 fields
	 * per line, in the order of the geoname columns. Each parsed line becomes a GeoName passed to
	 * insertGeoname. A bad line is logged and skipped; an IOException, including a missing file,
	 * stops the remaining files.
	 */
	public void populateGeonameTable() {
		try {
			for (int n = 0; n < mFilenames.length; n++) {
				InputStream instream = new FileInputStream("/sdcard/" + mFilenames[n]);
				BufferedReader myreader = new BufferedReader(new InputStreamReader(instream));
				String inputline;
				int count = 0;
				// Without an enclosing transaction started by the caller, each insert commits on
				// its own.
				while ((inputline = myreader.readLine()) != null) {
					String[] str_array = inputline.split("\t");
					if (str_array.length > 0) {
						try {
							GeoName values = new GeoName();
							// Fields are only tested after trim, but the untrimmed text is stored
							// or parsed; Integer.parseInt(" 12") throws, so such a line is
							// skipped.
							if (!str_array[0].trim().equalsIgnoreCase("")) {
								values.setId(Integer.parseInt(str_array[0]));
							} else {
								values.setId(0);
							}
							// A line with fewer than 19 fields throws
							// ArrayIndexOutOfBoundsException at the first missing index; the inner
							// catch skips it, and an empty line fails here at index 1.
							if (!str_array[1].trim().equalsIgnoreCase("")) {
								values.setName(str_array[1]);
							} else {
								values.setName("");
							}
							if (!str_array[2].trim().equalsIgnoreCase("")) {
								values.setAsciiName(str_array[2]);
							} else {
								values.setAsciiName("");
							}
							if (!str_array[3].trim().equalsIgnoreCase("")) {
								values.setAlternateNames(str_array[3]);
							} else {
								values.setAlternateNames("");
							}
							if (!str_array[4].trim().equalsIgnoreCase("")) {
								values.setLatitude(Double.parseDouble(str_array[4]));
							} else {
								// An empty latitude field makes Double.parseDouble throw
								// NumberFormatException, so the line is logged and not inserted;
								// longitude below behaves the same.
								values.setLatitude(Double.parseDouble(""));
							}
							if (!str_array[5].trim().equalsIgnoreCase("")) {
								values.setLongitude(Double.parseDouble(str_array[5]));
							} else {
								values.setLongitude(Double.parseDouble(""));
							}
							if (!str_array[6].trim().equalsIgnoreCase("")) {
								values.setFeatureClass(str_array[6]);
							} else {
								values.setFeatureClass("");
							}
							if (!str_array[7].trim().equalsIgnoreCase("")) {
								values.setFeatureCode(str_array[7]);
							} else {
								values.setFeatureCode("");
							}
							if (!str_array[8].trim().equalsIgnoreCase("")) {
								values.setCountryCode(str_array[8]);
							} else {
								values.setCountryCode("");
							}
							if (!str_array[9].trim().equalsIgnoreCase("")) {
								values.setAlternateCountryCode(str_array[9]);
							} else {
								values.setAlternateCountryCode("");
							}
							if (!str_array[10].trim().equalsIgnoreCase("")) {
								values.setAdminCode1(str_array[10]);
							} else {
								values.setAdminCode1("");
							}
							if (!str_array[11].trim().equalsIgnoreCase("")) {
								values.setAdminCode2(str_array[11]);
							} else {
								values.setAdminCode2("");
							}
							if (!str_array[12].trim().equalsIgnoreCase("")) {
								values.setAdminCode3(str_array[12]);
							} else {
								values.setAdminCode3("");
							}
							if (!str_array[13].trim().equalsIgnoreCase("")) {
								values.setAdminCode4(str_array[13]);
							} else {
								values.setAdminCode4("");
							}
							// Empty population, elevation and gtopo30 fields become 0, which
							// insertGeoname in turn stores as NULL.
							if (!str_array[14].trim().equalsIgnoreCase("")) {
								values.setPopulation(Integer.parseInt(str_array[14]));
							} else {
								values.setPopulation(0);
							}

							if (!str_array[15].trim().equalsIgnoreCase("")) {
								values.setElevation(Integer.parseInt(str_array[15]));
							} else {
								values.setElevation(0);
							}

							if (!str_array[16].trim().equalsIgnoreCase("")) {
								values.setGtopo30(Integer.parseInt(str_array[16]));
							} else {
								values.setGtopo30(0);
							}
							if (!str_array[17].trim().equalsIgnoreCase("")) {
								values.setTimezone(str_array[17]);
							} else {
								values.setTimezone("");
							}
							if (!str_array[18].trim().equalsIgnoreCase("")) {
								values.setModificationDate(str_array[18]);
							} else {
								values.setModificationDate("");
							}

							insertGeoname(values);
							// Counts only lines whose insert call returned without an exception,
							// not rows the database accepted.
							count++;
						} catch (Exception e) {
							Log.e("ERR", "ERR " + e.getLocalizedMessage());
						}
					}
				}

				instream.close();
				// n is the file index, so the first file logs as "inserted 0 = ...".
				Log.e("count", "inserted " + n + " = " + count);
			}
		} catch (IOException e) {
			Log.e("ERR", " populateGeonameTable " + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Loads icon specs from a tab-separated file with four fields per line: icon name, feature
	 * code, description and minimum level. Blank lines are skipped. Any exception, including a
	 * short line or a non-numeric level, ends the whole load; rows written before that stay in the
	 * table.
	 */
	public void populateIconSpecTable(String filepath) {
		try {
			if (filepath == null) {
				filepath = ICONSPEC_FILE;
			} else if (filepath.equalsIgnoreCase("") == true) {
				filepath = ICONSPEC_FILE;
			}
			// A missing file throws FileNotFoundException here, which the outer catch logs;
			// nothing is read.
			InputStream instream = new FileInputStream(filepath);
			try {
			BufferedReader myreader = new BufferedReader(new InputStreamReader(instream));
			String inputline;
			int count = 0;
			while ((inputline = myreader.readLine()) != null) {
				if (inputline.trim().equalsIgnoreCase(""))
					continue;
				String[] str_array = inputline.split("\t");
				if (str_array.length > 0) {
					// Field 3 must parse as an int; the other three are stored as text exactly as
					// split, with no trimming.
					insertIconSpec(str_array[0], str_array[1], str_array[2], Integer.parseInt(str_array[3]));
					// Incremented even when insertIconSpec is refused for a duplicate, so the
					// logged count is of attempts.
					count++;
				}
			}
			Log.e("count", "icon spec inserted  = " + count);
			} finally {
				// Runs on both normal end and exception, so the stream is closed before the outer
				// catch logs.
				instream.close();
			}

		} catch (Exception e) {
			Log.e("ERR", " populateIconSpecTable " + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Empties the geoname, iconspec and alternatenames tables; admin2codes rows are left in place.
	 */
	public void deleteAll() {
		mDb.delete(DATABASE_GEONAME_TABLE, null, null);
		mDb.delete(DATABASE_ICONSPEC_TABLE, null, null);
		mDb.delete(DATABASE_ALTERNATENAMES_TABLE, null, null);
	}

	// //////////////////////// INSERT FOR ADMINISTRATION CODE/////////////////////////////////////
	private int admin2CodesCodesColumn = 0;
	/**
	 * Column indexes for mAdmin2CodesInsertHelper; they stay 0 until prepareForAdmin2Codes fills
	 * them.
	 */
	private int admin2CodesNameColumn = 0;
	private int admin2CodesAsciiNameColumn = 0;
	private int admin2CodesGeonameIdColumn = 0;
	/**
	 * Null until prepareForAdmin2Codes runs; insertAdmin2Codes throws NullPointerException before
	 * that.
	 */
	DatabaseUtils.InsertHelper mAdmin2CodesInsertHelper = null;

	/**
	 * Commits the open transaction and at once starts a new one, so a long bulk load can save
	 * progress in batches while staying inside a transaction; outside a transaction it does
	 * nothing.
	 */
	public void commitTransaction() {
		if (mDb.inTransaction()) {
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
			mDb.beginTransaction();
		}
	}

	/**
	 * Builds the admin2codes InsertHelper and caches its column indexes; call it after the
	 * database is open and before any insertAdmin2Codes call.
	 */
	public void prepareForAdmin2Codes() {
		mAdmin2CodesInsertHelper = new DatabaseUtils.InsertHelper(mDb, DATABASE_ADMIN2CODES_TABLE);
		admin2CodesCodesColumn = mAdmin2CodesInsertHelper.getColumnIndex(ADMIN2CODES_S_CODES);
		admin2CodesNameColumn = mAdmin2CodesInsertHelper.getColumnIndex(ADMIN2CODES_S_NAME);
		admin2CodesAsciiNameColumn = mAdmin2CodesInsertHelper.getColumnIndex(ADMIN2CODES_S_ASCIINAME);
		admin2CodesGeonameIdColumn = mAdmin2CodesInsertHelper.getColumnIndex(ADMIN2CODES_S_GEONAMEID);
	}

	/**
	 * Inserts one admin2codes row with all four values bound unconditionally, so nulls and empty
	 * strings are stored as given; _id is left to SQLite.
	 */
	public void insertAdmin2Codes(Admin2Codes Admin2Codes) {
		mAdmin2CodesInsertHelper.prepareForInsert();
		mAdmin2CodesInsertHelper.bind(admin2CodesCodesColumn, Admin2Codes.getCodes());
		mAdmin2CodesInsertHelper.bind(admin2CodesNameColumn, Admin2Codes.getName());
		mAdmin2CodesInsertHelper.bind(admin2CodesAsciiNameColumn, Admin2Codes.getAsciiName());
		mAdmin2CodesInsertHelper.bind(admin2CodesGeonameIdColumn, Admin2Codes.getGeonameId());
		mAdmin2CodesInsertHelper.execute();
	}

	/**
	 * Returns up to 6 places whose name starts with the given text, ordered by _id. LIKE in SQLite
	 * ignores ASCII case, so "osl" finds "Oslo", and a % or _ in the text acts as a wildcard.
	 * Stored coordinates are divided back to degrees. Errors are printed and whatever was
	 * collected so far is returned, so the list may be empty.
	 */
	public ArrayList<GeoName> getPlaces(String street) {
		ArrayList<GeoName> matches = new ArrayList<GeoName>();
		Cursor cursor = null;
		String[] columns = { GEONAME_I_ID, GEONAME_I_GEONAMEID, GEONAME_S_NAME, GEONAME_S_ALTERNATENAMES, GEONAME_I_LATITUDE, GEONAME_S_ADMIN1CODE, GEONAME_S_ADMIN2CODE, GEONAME_S_COUNTRYCODE, GEONAME_I_LONGITUDE };
		try {
			// A null street becomes the pattern "null%" through string concatenation rather than
			// throwing.
			cursor = mDb.query(DATABASE_GEONAME_TABLE, columns, GEONAME_S_NAME + " LIKE ? ", new String[] { street + "%" }, null, null, ICONSPEC_I_ID + " COLLATE NOCASE ASC LIMIT 6");
			int count = cursor.getCount();
			// With no rows, moveToFirst is never called and the empty list is returned.
			if (count > 0) {
				cursor.moveToFirst();
				int geonameiColumn = cursor.getColumnIndex(GEONAME_I_GEONAMEID); // geonameid
				int nameColumn = cursor.getColumnIndex(GEONAME_S_NAME); // name
				int alternatenameColumn = cursor.getColumnIndex(GEONAME_S_ALTERNATENAMES); // alternatenames
				int latitudeColumn = cursor.getColumnIndex(GEONAME_I_LATITUDE); // latitude
				int longitudeColumn = cursor.getColumnIndex(GEONAME_I_LONGITUDE); // longitude
				int admin1codeColumn = cursor.getColumnIndex(GEONAME_S_ADMIN1CODE); // admin1code
				int admin2codeColumnn = cursor.getColumnIndex(GEONAME_S_NAME);
				int countrycodeColumn = cursor.getColumnIndex(GEONAME_S_COUNTRYCODE); // countrycode

				while (true) {
					try {
						GeoName temp_place = new GeoName();
						temp_place.setGeonameId(cursor.getInt(geonameiColumn));
						temp_place.setName(cursor.getString(nameColumn));
						temp_place.setAlternateNames(cursor.getString(alternatenameColumn));
						// Reverses the fixed-point scaling: a stored 249561088 gives back exactly
						// 59.5 degrees.
						temp_place.setLatitude(cursor.getInt(latitudeColumn) / COORDINATE_SCALE);
						temp_place.setLongitude(cursor.getInt(longitudeColumn) / COORDINATE_SCALE);
						temp_place.setAdminCode1(cursor.getString(admin1codeColumn));
						temp_place.setAdminCode2(cursor.getString(admin2codeColumnn));
						temp_place.setCountryCode(cursor.getString(countrycodeColumn));
						temp_place.setAdminCode2("");

						matches.add(temp_place);

						// moveToNext returns false after the last row, which ends the loop; an
						// exception while reading a row also ends it, keeping earlier rows.
						if (cursor.moveToNext() == false) {
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Closed on every path that reaches here, including after an exception in the query or the
		// loop.
		if (cursor != null) {
			cursor.close();
		}
		return matches;
	}

	/**
	 * Name search that also accepts "place,admin" input and returns up to 10 matches. Each match
	 * gets its admin2 code replaced by a name from getAdmin2Code, which costs one extra query per
	 * row. A null street throws NullPointerException at the contains test, which sits outside any
	 * try.
	 */
	public ArrayList<GeoName> getPlacesOld(String street) {
		ArrayList<GeoName> matches = new ArrayList<GeoName>();
		String[] location_parse_array = null;
		Cursor cursor = null;
		// Only text containing a comma is split; without one the search is a plain name prefix.
		if (street.contains(",")) {
			location_parse_array = street.split(",");
		}
		try {
			String[] columns = { GEONAME_I_ID, GEONAME_I_GEONAMEID, GEONAME_S_NAME, GEONAME_S_ALTERNATENAMES, GEONAME_I_LATITUDE, GEONAME_S_ADMIN1CODE, GEONAME_S_ADMIN2CODE, GEONAME_S_COUNTRYCODE, GEONAME_I_LONGITUDE };
			// An empty street returns the first 10 rows by _id, with no filter.
			if (street.equalsIgnoreCase("") == true) {
				cursor = mDb.query(DATABASE_GEONAME_TABLE, columns, null, null, null, null, ICONSPEC_I_ID + " COLLATE NOCASE ASC LIMIT 10");
			} else {
				if (location_parse_array == null) {
					cursor = mDb.query(DATABASE_GEONAME_TABLE, columns, GEONAME_S_NAME + " LIKE ?", new String[] { street + "%" }, null, null, ICONSPEC_I_ID + " COLLATE NOCASE ASC LIMIT 10");
				} else {
					// String.split drops trailing empty parts, so "Oslo," gives one part and admin
					// stays "", making its pattern "%", which matches any non-null admin2 or
					// country code; ",NO" gives an empty place name, so every name matches.
					String placename = location_parse_array[0];
					String admin = "";
					if (location_parse_array.length > 1) {
						admin = location_parse_array[1];
					}
					// For "Oslo,NO" the patterns are "Oslo%" for the name and "NO%" for either
					// admin2code or countrycode, so a match on either column is enough.
					cursor = mDb.query(DATABASE_GEONAME_TABLE, columns, GEONAME_S_NAME + " LIKE ? AND ( " + GEONAME_S_ADMIN2CODE + " LIKE ? OR " + " " + GEONAME_S_COUNTRYCODE + " LIKE ?)", new String[] { placename + "%", admin + "%", admin + "%" }, null, null,
							ICONSPEC_I_ID + " COLLATE NOCASE ASC LIMIT 10");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// A failed query returns the empty list at once, before the read loop can use a null
			// cursor.
			return matches;
		}

		// read the matching places
		try {
			int count = cursor.getCount();
			if (count > 0) {
				cursor.moveToFirst();
				GeoName temp_place = null;
				int geonameiColumn = cursor.getColumnIndex(GEONAME_I_GEONAMEID); // geonameid
				int nameColumn = cursor.getColumnIndex(GEONAME_S_NAME); // name
				int alternatenameColumn = cursor.getColumnIndex(GEONAME_S_ALTERNATENAMES); // alternatenames
				int latitudeColumn = cursor.getColumnIndex(GEONAME_I_LATITUDE); // latitude
				int longitudeColumn = cursor.getColumnIndex(GEONAME_I_LONGITUDE); // longitude
				int admin1codeColumn = cursor.getColumnIndex(GEONAME_S_ADMIN1CODE); // admin1code
				int admin2codeColumnn = cursor.getColumnIndex(GEONAME_S_ADMIN2CODE); // admin2code
				int countrycodeColumn = cursor.getColumnIndex(GEONAME_S_COUNTRYCODE); // countrycode

				while (true) {
					try {
						temp_place = new GeoName();
						temp_place.setGeonameId(cursor.getInt(geonameiColumn));
						temp_place.setName(cursor.getString(nameColumn));
						temp_place.setAlternateNames(cursor.getString(alternatenameColumn));
						temp_place.setLatitude(cursor.getInt(latitudeColumn) / COORDINATE_SCALE);
						temp_place.setLongitude(cursor.getInt(longitudeColumn) / COORDINATE_SCALE);
						temp_place.setAdminCode1(cursor.getString(admin1codeColumn));
						temp_place.setAdminCode2(cursor.getString(admin2codeColumnn));
						temp_place.setCountryCode(cursor.getString(countrycodeColumn));

						// Overwrites the admin2 code just read with the matching admin2codes name,
						// or "" when none matches.
						temp_place.setAdminCode2(getAdmin2Code(temp_place));

						matches.add(temp_place);

						if (cursor.moveToNext() == false) {
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cursor != null) {
			cursor.close();
		}
		return matches;
	}

	/**
	 * Looks up the first admin2codes row, by _id, whose codes start with the country code,
	 * contain the admin1 code afterwards and end with the admin2 code. Country "US" with admin1
	 * "CA" and admin2 "X" gives the pattern "US%CA%X". Returns "" when nothing matches or the
	 * query fails.
	 */
	public String getAdmin2Code(GeoName search) {
		// Starts as "", which is what callers get when no row matches or any exception occurs.
		String returnval = "";
		Cursor cursor = null;

		try {
			// String concatenation turns a null code into the text "null", so a place with no
			// admin1 code uses a pattern like "US%null%X" and will normally find nothing.
			cursor = mDb.query(DATABASE_ADMIN2CODES_TABLE, null, ADMIN2CODES_S_CODES + " LIKE ?", new String[] { search.getCountryCode() + "%" + search.getAdminCode1() + "%" + search.getAdminCode2() }, null, null, "_id COLLATE NOCASE ASC");
			int count = cursor.getCount();
			if (count > 0) {
				int codesnameColumn = cursor.getColumnIndex(ADMIN2CODES_S_NAME); // admin2codes name
				cursor.moveToFirst();

				// Only the first row is read even when the pattern matches several.
				returnval = cursor.getString(codesnameColumn);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cursor != null) {
			cursor.close();
		}

		return returnval;
	}

	/**
	 * Returns the number of admin2codes rows, but the query is limited to 10, so any table with 10
	 * or more rows reports 10; 0 also comes back when the query throws.
	 */
	public int getAdmin2CodeTableSize() {
		Cursor c = null;
		int returnval = 0;
		try {
			String[] columns = { "_id" };
			c = mDb.query(DATABASE_ADMIN2CODES_TABLE, columns, null, null, null, null, "_id COLLATE NOCASE ASC LIMIT 10");
			returnval = c.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (c != null) {
			c.close();
		}
		return returnval;
	}

	/**
	 * Starts a transaction on the shared connection; pair it with endDatabaseTransaction so the
	 * work is committed and the transaction closed.
	 */
	public void startDatabaseTransaction() {
		mDb.beginTransaction();
	}

	/**
	 * Marks the current transaction successful and ends it, committing everything since the last
	 * begin or commitTransaction; with no transaction open it does nothing.
	 */
	public void endDatabaseTransaction() {
		if (mDb.inTransaction()) {
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		}
	}
}

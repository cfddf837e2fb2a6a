/*
 * Starts a trip import from a local file path and a trip id given as intent extras. It creates a
 * trip database named by the id, infers the file type from the file extension and passes the path,
 * the database name and a format tag to ImportService. It finishes only when one of the four
 * format branches runs. ImportTask and finishImport describe a separate in-activity flow: a
 * FileImporter runs in the background while reporting progress out of 1000, and on success
 * BackCountryActivity opens the database centred on the imported bounds.
 */
package com.garnevik.specimen.everytrail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.garnevik.backcountrynavigator.BackCountryActivity;
import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.data.FileImporter;
import com.garnevik.backcountrynavigator.data.ImportListener;
import com.garnevik.backcountrynavigator.data.ImportService;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.os.AsyncTask;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class ImportTripActivity extends Activity {
	String mImportFileName;
	String mDbFileName;
	Button startButton;
	RadioGroup radioGroup;
	EditText mNewDbFile;
	ProgressBar mBar;
	Spinner mSpinnerDbChoices;
	/**
	 * In the shown code this starts as null, so the extension check in startImport always runs on
	 * the first call.
	 */
	private String mType;
	// Intent extra key for the name of the db file used in this operation
	public static final String DBFILENAME_EXTRA = "com.garnevik.backcountrynavigator.DbFile";
	/**
	 * Set only when a non-empty trip id is supplied. If it stays null, startImport stops early.
	 */
	BCNMapDatabase bdb = null;

	String mDbFileUsed = null;
	/**
	 * Never assigned or read in the shown code.
	 */
	String mAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.specimen_trip_details_new);
		startImport();
	}

	/** Opens the trip database and hands the file to the import service by type. */
	void startImport() {
		Bundle extras;

		// Get the bundle from intent
		extras = getIntent().getExtras();

		// Both the file path and the trip id come from the launching intent's extras.
		mImportFileName = extras.getString("localFilePath");
		String tripId = extras.getString("trip_Id");

		// The trip id is used both as the database name passed to ImportService and as the
		// argument to BCNMapDatabase.newTrip.
		if (tripId != null && tripId.length() > 0) {
			mDbFileUsed = tripId;
			bdb = BCNMapDatabase.newTrip(tripId);
		}

		if (bdb == null)
			return;

		if (mImportFileName == null) {
			// what we are supposed to import is not available

			return;
		}

		// get the type of the item to import
		if (mType == null || mType.equals("*/*")) {
			// Matching is done on the lower-cased name, so "Route.GPX" maps to application/gpx. A
			// name with none of the four extensions leaves mType null, which reaches the else
			// branch and clears bdb.
			if (mImportFileName.toLowerCase().endsWith(".gpx"))
				mType = "application/gpx";
			if (mImportFileName.toLowerCase().endsWith(".loc"))
				mType = "application/xml-loc";
			if (mImportFileName.toLowerCase().endsWith(".kml"))
				mType = "application/kml";
			if (mImportFileName.toLowerCase().endsWith(".kmz")) {
				mType = "application/kmz";
			}
		}
		// If we have a type, import the data
		if (mType != null) {

			// The four branches differ only in the Format extra ("gpx", "loc", "kml" or "kmz").
			// Each one starts ImportService and finishes this activity.
			if (mType.equals("application/gpx")) {
				Intent intent = new Intent(this, ImportService.class);
				intent.putExtra("Data", mImportFileName);
				intent.putExtra("DBName", mDbFileUsed);
				intent.putExtra("Format", "gpx");
				ImportTripActivity.this.startService(intent);
				this.finish();
			}
			if (mType.equals("application/xml-loc")) {
				Intent intent = new Intent(this, ImportService.class);
				intent.putExtra("Data", mImportFileName);
				intent.putExtra("DBName", mDbFileUsed);
				intent.putExtra("Format", "loc");
				ImportTripActivity.this.startService(intent);
				this.finish();
			}
			if (mType.equals("application/kml")
					|| mType.equals("application/vnd.google-earth.kml+xml")) {
				Intent intent = new Intent(this, ImportService.class);
				intent.putExtra("Data", mImportFileName);
				intent.putExtra("DBName", mDbFileUsed);
				intent.putExtra("Format", "kml");
				ImportTripActivity.this.startService(intent);
				this.finish();
			}
			if (mType.equals("application/kmz")
					|| mType.equals("application/vnd.google-earth.kmz")) {
				Intent intent = new Intent(this, ImportService.class);
				intent.putExtra("Data", mImportFileName);
				intent.putExtra("DBName", mDbFileUsed);
				intent.putExtra("Format", "kmz");
				ImportTripActivity.this.startService(intent);
				this.finish();
			}
		} else {
			bdb = null;
		}
	}

	/**
	 * Runs a FileImporter in the background and serves as its progress listener. A successful run
	 * hands the importer to finishImport.
	 */
	class ImportTask extends AsyncTask<FileImporter, Integer, FileImporter>
			implements ImportListener {

		@Override
		// Imports the file
		protected FileImporter doInBackground(FileImporter... params) {
			// Only the first importer passed to execute is used. It reports progress back through
			// this task.
			FileImporter importer = params[0];
			importer.setIListener(this);
			try {
				importer.importFile();
				return importer;
			} catch (XmlPullParserException e) {
				Log.e("ImportTask", "Importing File", e);
			} catch (IOException e) {
				Log.e("ImportTask", "Importing the File", e);
			} catch (java.lang.OutOfMemoryError e) {
				Log.e("ImportTask", "OutOfMemory Importing the File", e);
			} catch (Exception e) {
				Log.e("ImportTask", "Exception in import", e);
			}
			// Any parse, I/O, out-of-memory or other failure is logged and yields null, so
			// finishImport then does nothing.
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(FileImporter result) {
			super.onPostExecute(result);
			finishImport(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mBar.setVisibility(View.VISIBLE);
			// The progress scale is 0 to 1000, and values from reportProgress are passed to the
			// bar unchanged.
			mBar.setMax(1000);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			mBar.setProgress(values[0]);
		}

		@Override
		public boolean reportProgress(int progress) {
			// The progress is published first. The return value tells the importer whether the
			// task has been cancelled: true once it has, false otherwise.
			publishProgress(progress);
			if (isCancelled())
				return true;
			return false;
		}
	};

	/**
	 * Does nothing for a null importer. Otherwise it opens BackCountryActivity on the trip
	 * database and finishes this activity.
	 */
	void finishImport(FileImporter importer) {
		if (importer != null) {
			// Go directly to Back country activity
			Intent intent = new Intent();
			intent.setClass(ImportTripActivity.this, BackCountryActivity.class);
			intent.setAction(BackCountryActivity.OPEN_DATABASE);
			intent.putExtra(DBFILENAME_EXTRA, mDbFileUsed);
			// When the importer recorded bounds, the map centre is their midpoint. For example,
			// minlon -120 and maxlon -118 give longitude -119.0, and minlat 45 and maxlat 47 give
			// latitude 46.0.
			if (importer.bounded) {
				intent.putExtra("com.garnevik.backcountrynavigator.Longitude",
						(importer.minlon + importer.maxlon) / 2.0);
				intent.putExtra("com.garnevik.backcountrynavigator.Latitude",
						(importer.minlat + importer.maxlat) / 2.0);
			}
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

}

package com.garnevik.specimen.everytrail;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.specimen.everytrail.util.EveryTrailAPI;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Uploads a trip edited in EditTripActivity to EveryTrail: creates the trip from the extras, adds
 * its GPX file (a file name in the output folder), uploads the pictures of the trip database's
 * waypoints and commits the trip. The outcome is shown as a toast.
 */
public class TripUploadService extends IntentService {
	private static final String LOG_TAG = TripUploadService.class.getSimpleName();

	public TripUploadService() {
		super("TripUploadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// trip ids are above 999, lower numbers are error codes
		int tripId = EveryTrailAPI.createNewTrip(this, intent.getStringExtra("TRIP_TITLE"),
				intent.getStringExtra("TRIP_DESCRIPTION"), intent.getStringExtra("TRIP_TIPS"),
				intent.getStringExtra("TRIP_DATE"), intent.getStringExtra("TRIP_ACTIVITY"));
		if (tripId <= 999) {
			showResult(getString(R.string.ERROR) + EveryTrailAPI.getErrorDescription(tripId));
			return;
		}
		int code = EveryTrailAPI.addTripLocations(this, tripId, intent.getStringExtra("GPX_FILENAME"));
		if (code != 1000) {
			showResult(getString(R.string.ERROR) + EveryTrailAPI.getErrorDescription(code));
			return;
		}
		uploadPictures(tripId, intent.getStringExtra("WAYPOINT_DB_FILENAME"));
		int committed = EveryTrailAPI.commitTrip(this, tripId);
		if (committed > 999) {
			showResult(getString(R.string.trip_uploaded));
		} else {
			showResult(getString(R.string.ERROR) + EveryTrailAPI.getErrorDescription(committed));
		}
	}

	/**
	 * Uploads the picture of each waypoint that has one, at the waypoint's position and time.
	 */
	private void uploadPictures(int tripId, String dbFileName) {
		BCNMapDatabase bdb = dbFileName == null ? null : BCNMapDatabase.openExisting(dbFileName);
		if (bdb == null)
			return;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Cursor cursor = bdb.getDb().rawQuery("SELECT Latitude,Longitude,ttime,PictureFile FROM WayPoints"
				+ " WHERE PictureFile IS NOT NULL AND PictureFile<>''", null);
		try {
			while (cursor.moveToNext()) {
				try {
					EveryTrailAPI.imageUpload(this, tripId, cursor.getDouble(0), cursor.getDouble(1),
							formatter.format(new Date(cursor.getLong(2))), cursor.getString(3));
				} catch (Exception e) {
					Log.e(LOG_TAG, "picture upload failed", e);
				}
			}
		} finally {
			cursor.close();
		}
	}

	private void showResult(final String message) {
		Log.i(LOG_TAG, message);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}
}

/*
 * A form for naming and describing a trip before it is uploaded. On creation it fills the date
 * field with the current time. If the network is up, it fetches the list of activities in the
 * background and loads them into a spinner. Otherwise it shows a retry/cancel dialog until a
 * connection is found or the user leaves. Selecting a spinner item stores that item's text in the
 * spinner's tag. Save checks for a non-empty title, then passes the form values, the tag and two
 * file names taken from the launching intent to TripUploadService, and closes the screen.
 */
package com.garnevik.specimen.everytrail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;
import com.garnevik.os.AsyncTask;
import com.garnevik.specimen.everytrail.objects.ETActivity;
import com.garnevik.specimen.everytrail.util.EveryTrailAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class EditTripActivity extends AppCompatActivity {

	private EditText mTitleET = null;
	private EditText mDateET = null;
	private EditText mStoryET = null;
	private EditText mTipsET = null;
	private Spinner mActivityB = null;
	private ArrayAdapter<ETActivity> mSpinnerAdapter = null;
	private Button mSaveB = null;
	/**
	 * Backs the spinner adapter. Fetched activities are inserted at the front of this list.
	 */
	private ArrayList<ETActivity> mActivities = new ArrayList<ETActivity>();
	private Context mContext = this;
	/**
	 * Shown while the activity list is being fetched and hidden once the fetch returns.
	 */
	public ProgressBar progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        ThemeHelper.getInstance().setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.specimen_edittrip);

		mTitleET = (EditText) findViewById(R.id.titleET);
		mDateET = (EditText) findViewById(R.id.dateET);
		mStoryET = (EditText) findViewById(R.id.storyET);
		mTipsET = (EditText) findViewById(R.id.tipsET);
		mActivityB = (Spinner) findViewById(R.id.activityB);
		mSaveB = (Button) findViewById(R.id.saveB);
		progress = (ProgressBar) findViewById(R.id.progressBar1);
		// To set the Date Field with Current Date and Time
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The date field is pre-filled as text in yyyy-MM-dd HH:mm:ss form, and the user may edit
		// it before saving. Any exception from formatting is swallowed, leaving the field empty.
		Date currentDate = Calendar.getInstance().getTime();
		try {
			String date = formatter.format(currentDate);
			mDateET.setText("" + date);
		} catch (Exception e) {

		}

		mActivityB.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int index,
					long id) {

				// The spinner's tag carries the chosen activity as a string, which the save
				// handlers later read back instead of querying the spinner.
				mActivityB.setTag(parent.getItemAtPosition(index).toString());
				Toast.makeText(mContext, parent.getItemAtPosition(index).toString(), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		mSaveB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				 // Only the title is required. An empty title shows an error dialog and nothing is
				 // sent.
				 if (mTitleET.getText().toString().equalsIgnoreCase(""))
					displayError("Please enter a Trip Title");
				else {
					// String concatenation turns a null tag into the text "null". This happens
					// when nothing has been selected. The same applies to the two file-name extras
					// if the launching intent lacks them.
					String tripActivity = ""
							+ EditTripActivity.this.mActivityB.getTag();
					String tripTitle = mTitleET.getText().toString();
					String tripStory = mStoryET.getText().toString();
					String tripTips = mTipsET.getText().toString();
					String tripdate = mDateET.getText().toString();
					String gpxTripFileName = ""
							+ EditTripActivity.this.getIntent()
							.getStringExtra("GPX_FILENAME");
					String tripdbPath = ""
							+ EditTripActivity.this.getIntent()
							.getStringExtra("WAYPOINT_DB_FILENAME");
					// The upload is handed to a service through intent extras, so the activity can
					// finish right after startService.
					Intent tripUploadService = new Intent(getApplicationContext(),TripUploadService.class);
					tripUploadService.putExtra("GPX_FILENAME", gpxTripFileName);
					tripUploadService.putExtra("WAYPOINT_DB_FILENAME", tripdbPath);
					tripUploadService.putExtra("TRIP_TITLE", tripTitle);
					tripUploadService.putExtra("TRIP_DESCRIPTION", tripStory);
					tripUploadService.putExtra("TRIP_DATE", tripdate);
					tripUploadService.putExtra("TRIP_TIPS", tripTips);
					tripUploadService.putExtra("TRIP_ACTIVITY", tripActivity);
					startService(tripUploadService);
					finish();

				}
			}
		});

		verifyConnectivityandFetchActivity();

	}

	/**
	 * Fetches the activity list off the main thread. Any exception is printed and results in null.
	 */
	class FetchActivity extends AsyncTask<String, Integer, ArrayList<ETActivity>> {

		@Override
		protected ArrayList<ETActivity> doInBackground(String... params) {
			ArrayList<ETActivity> activity = null;
			try {
				activity = EveryTrailAPI.fetchActivitiesURL();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return activity;
		}

		@Override
		protected void onPostExecute(ArrayList<ETActivity> result) {

			super.onPostExecute(result);
			progress.setVisibility(View.GONE);
			// A null result, from a failed fetch, leaves the spinner without an adapter. The
			// progress bar is still hidden.
			if (result != null) {
				// Inserting at index 0 puts the fetched items before anything already in
				// mActivities. If the fetch runs again, the new copies are stacked in front of the
				// old ones.
				mActivities.addAll(0, result);
				mSpinnerAdapter = new ArrayAdapter<ETActivity>(mContext,
						android.R.layout.simple_spinner_item, mActivities);
				mSpinnerAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				mActivityB.setAdapter(mSpinnerAdapter);
			}
		}

	}

	/**
	 * Builds a dialog from the specimen_savetrippopup layout. Its upload button sends the same
	 * extras as the save button, starts TripUploadService, finishes the activity and dismisses the
	 * dialog.
	 */
	private void displayOptions() {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.specimen_savetrippopup, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(
				mContext);
		builder.setView(layout);
		final AlertDialog alertDialog = builder.create();

		Button uploadB = (Button) layout.findViewById(R.id.uploadB);
		uploadB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String tripActivity = ""
						+ EditTripActivity.this.mActivityB.getTag();
				String tripTitle = mTitleET.getText().toString();
				String tripStory = mStoryET.getText().toString();
				String tripTips = mTipsET.getText().toString();
				String tripdate = mDateET.getText().toString();
				String gpxTripFileName = ""
						+ getIntent()
						.getStringExtra("GPX_FILENAME");
				String tripdbPath = ""
						+ getIntent()
						.getStringExtra("WAYPOINT_DB_FILENAME");
				Intent tripUploadService = new Intent(EditTripActivity.this,TripUploadService.class);
				tripUploadService.putExtra("GPX_FILENAME", gpxTripFileName);
				tripUploadService.putExtra("WAYPOINT_DB_FILENAME", tripdbPath);
				tripUploadService.putExtra("TRIP_TITLE", tripTitle);
				tripUploadService.putExtra("TRIP_DESCRIPTION", tripStory);
				tripUploadService.putExtra("TRIP_DATE", tripdate);
				tripUploadService.putExtra("TRIP_TIPS", tripTips);
				tripUploadService.putExtra("TRIP_ACTIVITY", tripActivity);
				startService(tripUploadService);
				finish();
				if (alertDialog != null) {
					alertDialog.dismiss();
				}
			}
		});


		alertDialog.show();
	}

	/**
	 * Shows a titled error dialog whose OK button only dismisses it.
	 */
	private void displayError(String msg) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.error));
		builder.setMessage(msg);
		builder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}
	/**
	 * Method to check whether the Phone is connected to internet
	 *
	 * @return boolean Returns True if Phone has internet connectivity returns
	 *         False if Phone is not connected to internet
	 */
	private boolean isNetworkConnected() {
		// Uses the active network reported by ConnectivityManager. No active network, or one that
		// is not connected, counts as offline.
		NetworkInfo activeNetInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (activeNetInfo != null && activeNetInfo.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	private void verifyConnectivityandFetchActivity() {
		// When online, the fetch task is started and the progress bar is shown.
		if(isNetworkConnected()){
			FetchActivity fetchActivityTask = new FetchActivity();
			fetchActivityTask.execute();
			progress.setVisibility(View.VISIBLE);
		}else{
			// .show the alert with the message no network connectivity
			new AlertDialog.Builder(EditTripActivity.this)
					.setTitle(getString(R.string.str_no_network_connection))
					.setMessage(getString(R.string.str_check_network_connection_msg))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.str_retry), new DialogInterface.OnClickListener() {
						// The dialog is not cancelable, so it can only be left through Retry or
						// Cancel. Retry calls this method again, which either starts the fetch or
						// shows a fresh dialog. Cancel dismisses the dialog and closes the
						// activity.
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							verifyConnectivityandFetchActivity();
						}
					})
					.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
							finish();
						}
					})
					.create().show();
		}
	}
}

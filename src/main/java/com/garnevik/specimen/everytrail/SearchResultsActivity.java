/*
 * Shows trail search results: it reads the search parameters from the launching intent, runs a
 * background search, fills a list with the trips, then downloads one thumbnail per trip in a
 * second background task. Search.onPostExecute either installs TripsListAdapter and starts
 * FetchImages, or shows a toast and finishes when no trips came back. The adapter reads the shared
 * mTrips and mTripsImages lists, and every row shows a loading drawable until FetchImages hands
 * over its bitmaps. Tapping a row copies that trip's fields into extras for TripDetailsActivity.
 */
package com.garnevik.specimen.everytrail;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;
import com.garnevik.os.AsyncTask;
import com.garnevik.specimen.everytrail.objects.Picture;
import com.garnevik.specimen.everytrail.objects.Trip;
import com.garnevik.specimen.everytrail.util.EveryTrailAPI;

import java.io.InputStream;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;

public class SearchResultsActivity extends AppCompatActivity {
	/**
	 * Preview length used by getView: a longer description is cut to this many characters and
	 * followed by "...".
	 */
	private final int NUM_OF_CHARS_IN_TRIP_DESCRIPTION = 100;
	private Context mContext = this;
	private ListView mTripsList = null;
	public ProgressBar progress;
	private ArrayList<Trip> mTrips = new ArrayList<Trip>();
	/**
	 * Stays empty until FetchImages finishes, then holds one entry per trip in mTrips order, so an
	 * index equals a list position; entries can be null.
	 */
	private ArrayList<Bitmap> mTripsImages = new ArrayList<Bitmap>();
	private TripsListAdapter mListAdapter = null;
	private ProgressDialog mProgressDialog = null;
	double mLongitude = 0d;
	double mLatitude = 0d;
	ArrayList<Integer> mActivities = null;
	String mSearchTerm = "";
	double mProximity = 0d;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ThemeHelper.getInstance().setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.specimen_main);

		mLongitude = this.getIntent().getDoubleExtra("longitude", 0);
		mLatitude = this.getIntent().getDoubleExtra("latitude", 0);
		mSearchTerm = this.getIntent().getStringExtra("searchTerm");
		mActivities = this.getIntent().getIntegerArrayListExtra("activities");
		// With no "proximity" extra the search radius defaults to 99999, while missing coordinates
		// default to 0.
		mProximity = this.getIntent().getDoubleExtra("proximity", 99999);

		mTripsList = findViewById(R.id.tripsList);
		progress = findViewById(R.id.progressBar1);

		mTripsList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The clicked position indexes mTrips directly because the adapter serves rows
				// straight from that list.
				Trip trip = mTrips.get(position);

				Uri u = Uri.parse(trip.getGpx());

				String nm = trip.getName();
				String name = "";

				// An empty name becomes "Unspecified", and the literal text "null" becomes an
				// empty string.
				if (nm.equalsIgnoreCase("")) {
					name = "Unspecified";
				} else if (nm.equalsIgnoreCase("null")) {
					name = "";
				} else {
					name = nm;
				}

				String length = trip.getLength() + " " + trip.getLength_units();

				// Only the thumbnail URL of each picture is passed on, as a list of strings.
				ArrayList<String> pictures = new ArrayList<String>();
				for(Picture picture : trip.getPictures()) {
					pictures.add(picture.getThumbnail());
				}
				
				Intent i = new Intent(mContext, TripDetailsActivity.class);
				i.setDataAndType(u, "application/gpx");
				i.putExtra(mContext.getString(R.string.NAME), name);
				i.putExtra("location", trip.getLocation());
				i.putExtra("latitude", trip.getLatitude());
				i.putExtra("longitude", trip.getLongitude());
				i.putExtra("length", length);
				i.putExtra("description", trip.getDescription());
				i.putExtra("tips", trip.getTips());
				i.putExtra("date", trip.getDate());
				i.putExtra("rating", trip.getRating());
				i.putExtra("currentLatitude", mLatitude);
				i.putExtra("currentLongitude", mLongitude);
				i.putExtra("tripId", trip.getId());
				i.putExtra("activities", trip.getActivity());
				i.putExtra("username", trip.getUsername());
				i.putExtra("pictures", pictures);
				
				mContext.startActivity(i);
			}
		});

		new Search().execute();

		mProgressDialog = ProgressDialog.show(this, "", "Searching...", true);
		progress.setVisibility(View.VISIBLE);
	}

	// background worker thread
	class Search extends AsyncTask<String, Integer, Void> {
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Dismissing only while the activity is not finishing and the dialog is still showing
			// avoids touching a dialog whose window is already gone.
			if (!isFinishing() && mProgressDialog != null
					&& mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			// If the search threw, mTrips keeps its initial empty list, so this falls to the
			// toast-and-finish branch. The null check covers the API returning null.
			if (mTrips != null && mTrips.size() > 0) {
				mListAdapter = new TripsListAdapter();
				mTripsList.setAdapter(mListAdapter);

				// fetch images
				new FetchImages().execute();
			} else {
				Toast.makeText(mContext, R.string.no_trips_found,
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			// get trips
			try {
				// Runs on the worker thread and replaces mTrips as a whole. Any exception is
				// printed and the previous list is left in place.
				mTrips = EveryTrailAPI.fetchSearchURL(mContext, mSearchTerm,
						mLongitude, mLatitude, mActivities, mProximity);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
	}

	class TripsListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mTrips.size();
		}

		@Override
		public Trip getItem(int position) {
			return mTrips.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout row;

			// A recycled row is reused as is. A new row is a fresh RelativeLayout with the row
			// layout inflated into it.
			if (convertView == null) {
				row = new RelativeLayout(mContext);
				String infService = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater li = (LayoutInflater) getSystemService(infService);
				li.inflate(R.layout.specimen_mytrip_row, row, true);
			} else {
				row = (RelativeLayout) convertView;
			}

			TextView title = row.findViewById(R.id.tripTitleTV);
			TextView details = row.findViewById(R.id.tripDetailsTV);
			TextView price = row.findViewById(R.id.tripPriceTV);

			RatingBar ratingBar = row.findViewById(R.id.ratingRB);
			ratingBar.setFocusable(false);
			// Returning true swallows every touch and the bar is not focusable, so the stars only
			// display the rating.
			ratingBar.setOnTouchListener(new View.OnTouchListener() {
			    @Override
			    public boolean onTouch(View v, MotionEvent event) {
			        return true;  // the listener has consumed the event
			    }
			});

			ImageView iv = row.findViewById(R.id.tripIV);

			Trip trip = getItem(position);

			String nm = trip.getName();
			String name = "";

			if (nm.equalsIgnoreCase("")) {
				name = "Not Specified";
			} else {
				name = nm;
			}

			title.setText(name);

			// build description
			String description = trip.getDescription();

			// At most two fraction digits and no grouping. For example, a length of 12340 gives
			// "12.34" km or "7.67" mi, using the decimal separator of the default locale.
			NumberFormat format = NumberFormat.getInstance();

			format.setMaximumFractionDigits(2);

			format.setGroupingUsed(false);
			
			String distance = "";
			String units = "";

			// For example, a 150-character description shows its first 100 characters followed by
			// "...".
			if (description.length() > NUM_OF_CHARS_IN_TRIP_DESCRIPTION) {
				description = description.substring(0,
						NUM_OF_CHARS_IN_TRIP_DESCRIPTION) + "...";
			}

			// The length is treated as metres: it is multiplied by miles per metre, or divided by
			// 1000 for kilometres.
			if (!BCNSettings.MetricDisplay.get()) {
				distance = format.format(trip.getLength() * 0.000621371192);
				units = "mi";
			} else {
				distance = format.format(trip.getLength() / 1000.0);
				units = "km";
			}

			details.setText(distance
					+ " " + units + "\n" + description);
			ratingBar.setRating(trip.getRating());
			// The price view is hidden on every search-result row.
			price.setVisibility(View.INVISIBLE);

			// Before any images arrive, the loading drawable is shown. Afterwards a null bitmap,
			// or a position past the end of the list (caught as an exception), falls back to the
			// app icon.
			if (mTripsImages.size() > 0) {
				try {
					Bitmap bmImg = mTripsImages.get(position);

					if (bmImg != null) {
						iv.setImageBitmap(bmImg);
					} else {
						iv.setImageResource(R.drawable.icon);
					}
				} catch (Exception e) {
					iv.setImageResource(R.drawable.icon);
				}
			} else {
				iv.setImageResource(R.drawable.loading);
			}

			return row;
		}
	}

	// background worker thread
	class FetchImages extends AsyncTask<String, Integer, Void> {
		/**
		 * Filled on the worker thread and handed to mTripsImages only in onPostExecute, so the
		 * adapter never reads a half-built list.
		 */
		private final ArrayList<Bitmap> mFetchedImages = new ArrayList<Bitmap>();

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progress.setVisibility(View.GONE);
			// Appends one bitmap or null per trip, matching mTrips positions.
			mTripsImages.addAll(mFetchedImages);

			if (mListAdapter != null) {
				// Redraws the rows so the thumbnails replace the loading drawable.
				mListAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			// iterate through trips
			for (Trip t : mTrips) {
				Bitmap bmImg = null;
				try {
					// Only the first picture's thumbnail is used; a trip with no pictures, or any
					// failed download, adds a null entry and the loop goes on.
					URL newurl = new URL(BCNSettings.serverUrl(t.getPictures().get(0).getThumbnail()));
					try (InputStream in = newurl.openConnection().getInputStream()) {
						bmImg = BitmapFactory.decodeStream(in);
					}
				} catch (Exception e) {

				}
				// Adding null for failures keeps each image index aligned with its trip's position
				// in mTrips.
				mFetchedImages.add(bmImg);
			}

			return null;
		}
	}
}

/*
 * Shows the signed-in user's trips and favorite trips in two tabs, whose lists share one adapter
 * class and the mTrips list. Opening the activity or changing tabs starts FetchTrips, which loads
 * that tab's trips using credentials saved by Utilities. If its tab is still current when it
 * finishes, it replaces mTrips, installs a new MyTripsAdapter and starts FetchImages to download
 * one thumbnail per trip in trip order. The adapter shows a placeholder until a bitmap exists at
 * that position. Tapping a row packs the trip's fields into an intent for TripDetailsActivity.
 */
package com.garnevik.specimen.everytrail;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;
import com.garnevik.os.AsyncTask;
import com.garnevik.specimen.everytrail.objects.Guide;
import com.garnevik.specimen.everytrail.objects.Picture;
import com.garnevik.specimen.everytrail.objects.Trip;
import com.garnevik.specimen.everytrail.util.EveryTrailAPI;
import com.garnevik.specimen.everytrail.util.Utilities;

import java.io.InputStream;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;

public class MyTripsActivity extends AppCompatActivity {
	private TabHost mTabHost = null;
	
	private ListView mTripsList = null;
	private ListView mGuideList = null;
	private ListView mFavoriteList = null;
	private MyTripsAdapter mListAdapter = null;
	private Context mContext = this;
	/**
	 * Holds the trips of whichever tab loaded last; both click listeners and the adapter index
	 * into it by list position.
	 */
	private ArrayList<Trip> mTrips = new ArrayList<Trip>();
	private ArrayList<Guide> mGuides = new ArrayList<Guide>();
	/**
	 * Thumbnails for the My Trips tab, kept in the same order as mTrips so list position i matches
	 * image i; access is synchronized on the list because FetchImages fills it off the main thread
	 * while getView reads it.
	 */
	private ArrayList<Bitmap> mTripsImages = new ArrayList<Bitmap>();
	private ArrayList<Bitmap> mGuidesImages = new ArrayList<Bitmap>();
	/**
	 * Favorites thumbnails, filled in the same order as mTrips but without a lock.
	 */
	private ArrayList<Bitmap> mFavoritesImages = new ArrayList<Bitmap>();
    public ProgressBar progress = null;
	/**
	 * Descriptions longer than this many characters are cut to it in each row.
	 */
	private final int NUM_OF_CHARS_IN_TRIP_DESCRIPTION = 100;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		ThemeHelper.getInstance().setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.specimen_mytrips);

        mTripsList = (ListView)findViewById(R.id.tripsList);
        mGuideList = (ListView)findViewById(R.id.guidesList);
        mFavoriteList = (ListView)findViewById(R.id.favList);
        progress = (ProgressBar) findViewById(R.id.progressBar1);
        
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup();
        
        // Only these two tabs are added; their tags myTrips and Favorites are what the tab
        // listener, FetchTrips and FetchImages compare against.
        mTabHost.addTab(mTabHost.newTabSpec("myTrips").setIndicator("My Trips").setContent(R.id.tripsList));
    	mTabHost.addTab(mTabHost.newTabSpec("Favorites").setIndicator("Favorites").setContent(R.id.favList));
    	
    	ListView myTripsList = (ListView) mTabHost.getChildAt(0).findViewById(R.id.tripsList);
    	myTripsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long id) {
				Trip trip = mTrips.get(position);
		    	// The trip's gpx value becomes the intent's data URI, typed application/gpx.
		    	Uri uri = Uri.parse(trip.getGpx());
		    	String name = trip.getName();
		    	if (name.equalsIgnoreCase("")){
		    		name = "Unspecified";
		    	}
		    	String location = trip.getLocation();
		    	// Length is passed as text: the raw number, a space, then the trip's own unit
		    	// string, not the converted value shown in the row.
		    	String length = trip.getLength()+" "+trip.getLength_units();
		    	String description = trip.getDescription();
		    	String date = trip.getDate();
		    	float rating = trip.getRating();
		    	int tripId = trip.getId();
		    	String tips = trip.getTips();
		    	String activities = trip.getActivity();
		    	String username = trip.getUsername();
		    	// Only the thumbnail address of each picture is passed on, in the trip's order.
		    	ArrayList<String> pictures = new ArrayList<String>();
		    	for (Picture pic: trip.getPictures()){
		    		pictures.add(pic.getThumbnail());
		    	}
		    	
				Intent intent = new Intent(mContext, TripDetailsActivity.class);
				intent.setDataAndType(uri, "application/gpx");
				// The key for the name comes from a string resource here, while the favorites
				// listener uses the literal key name.
				intent.putExtra(getString(R.string.NAME), name);
				intent.putExtra("location", location);
				intent.putExtra("latitude", trip.getLatitude());
				intent.putExtra("longitude", trip.getLongitude());
				intent.putExtra("length", length);
				intent.putExtra("description", description);
				intent.putExtra("tips", tips);
				intent.putExtra("date", date);
				intent.putExtra("rating", rating);
				// The current position extras are filled with the trip's own coordinates.
				intent.putExtra("currentLatitude", trip.getLatitude());
				intent.putExtra("currentLongitude", trip.getLongitude());
				intent.putExtra("tripId", tripId);
				intent.putExtra("activities", activities);
				intent.putExtra("username", username);
				intent.putExtra("pictures", pictures);
				startActivity(intent);
			}
    		
    	});
    	
    	ListView favList = (ListView) mTabHost.getChildAt(0).findViewById(R.id.favList);
    	favList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long id) {
		    	// Favorites rows also read mTrips, which holds the favorites once a Favorites
		    	// fetch has finished.
		    	Trip trip = mTrips.get(position);
		    	Uri uri = Uri.parse(trip.getGpx());
		    	String name = trip.getName();
		    	if (name.equalsIgnoreCase("")){
		    		name = "Unspecified";
		    	}
		    	String location = trip.getLocation();
		    	String length = trip.getLength()+" "+trip.getLength_units();
		    	String description = trip.getDescription();
		    	String date = trip.getDate();
		    	float rating = trip.getRating();
		    	int tripId = trip.getId();
		    	String tips = trip.getTips();
		    	String activities = trip.getActivity();
		    	String username = trip.getUsername();
		    	ArrayList<String> pictures = new ArrayList<String>();
		    	for (Picture pic: trip.getPictures()){
		    		pictures.add(pic.getThumbnail());
		    	}
		    	
				Intent intent = new Intent(mContext, TripDetailsActivity.class);
				intent.setDataAndType(uri, "application/gpx");
				intent.putExtra("name", name);
				intent.putExtra("location", location);
				intent.putExtra("latitude", trip.getLatitude());
				intent.putExtra("longitude", trip.getLongitude());
				intent.putExtra("length", length);
				intent.putExtra("description", description);
				intent.putExtra("tips", tips);
				intent.putExtra("date", date);
				intent.putExtra("rating", rating);
				intent.putExtra("currentLatitude", trip.getLatitude());
				intent.putExtra("currentLongitude", trip.getLongitude());
				intent.putExtra("tripId", tripId);
				intent.putExtra("activities", activities);
				intent.putExtra("username", username);
				intent.putExtra("pictures", pictures);
				startActivity(intent);
				
			}
    		
    	});
    	// Each tab change starts a new fetch and shows the progress bar; a tag other than the two
    	// added tabs would fetch guides into mGuides.
    	mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			@Override
			public void onTabChanged(String tabId) {
				
				if (tabId.equalsIgnoreCase("myTrips")){
			        new FetchTrips().execute("myTrips");
				}
				else if (tabId.equalsIgnoreCase("Favorites")){
			        new FetchTrips().execute("Favorites");				
				}
				else{
					new FetchTrips().execute("myGuides");
				}
				progress.setVisibility(View.VISIBLE);
                Toast.makeText(mContext, R.string.loading_colon,
                        Toast.LENGTH_SHORT).show();
			}
    		
    	});
    	mTabHost.setCurrentTab(0);
    	// The initial My Trips load is started here explicitly, and the progress bar stays visible
    	// until FetchImages or an empty result hides it.
    	new FetchTrips().execute("myTrips");
        progress.setVisibility(View.VISIBLE);
        
        mTabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.tab_indicator_ab_bcn);
        mTabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.tab_indicator_ab_bcn);
        
        mTabHost.getTabWidget().setDividerDrawable(null);
        

        TextView tv1 = (TextView)mTabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
        TextView tv2 = (TextView)mTabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
        tv1.setTextColor(getResources().getColorStateList(android.R.color.tab_indicator_text));
        tv2.setTextColor(getResources().getColorStateList(android.R.color.tab_indicator_text)	);
        
	}
	
	class FetchImages extends AsyncTask<String, Integer, Void>{

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progress.setVisibility(View.GONE);
			if (mListAdapter != null) {
				mListAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected Void doInBackground(String... arg0) {
			// The tab tag chooses which list is walked and which bitmap list is filled.
			String tab = arg0[0].toString();
			
			if (tab.equalsIgnoreCase("myTrips")){

				for (Trip trip: mTrips){
					try {
						Bitmap bitmap;
						// Only the first picture's thumbnail is fetched, with its address passed
						// through BCNSettings.serverUrl; a trip without pictures throws here and
						// gets a null entry.
						InputStream in = new URL(BCNSettings.serverUrl(trip.getPictures().get(0).getThumbnail())).openConnection().getInputStream();
						try {
							bitmap = BitmapFactory.decodeStream(in);
						} finally {
							in.close();
						}
						synchronized (mTripsImages) {
							mTripsImages.add(bitmap);
						}
					} catch (Exception ex) {
						synchronized (mTripsImages) {
							// A null placeholder keeps the bitmap list aligned with mTrips, so
							// getView shows the default icon for that row.
							mTripsImages.add(null);
						}
					}
				}
			}
			else if (tab.equalsIgnoreCase("Favorites")){

				for (Trip trip: mTrips){
					try {
						Bitmap bitmap;
						InputStream in = new URL(BCNSettings.serverUrl(trip.getPictures().get(0).getThumbnail())).openConnection().getInputStream();
						try {
							bitmap = BitmapFactory.decodeStream(in);
						} finally {
							in.close();
						}
						mFavoritesImages.add(bitmap);
					} catch (Exception ex) {
						mFavoritesImages.add(null);
					}
				}
			}
			else{
				for (Guide guide: mGuides){
					try {
						// A guide whose download fails adds nothing, so mGuidesImages can end up
						// shorter than mGuides.
						Bitmap bitmap = BitmapFactory.decodeStream(new URL(BCNSettings.serverUrl(guide.getPicture().getThumbnail())).openConnection().getInputStream());
						mGuidesImages.add(bitmap);
					} catch (Exception ex) {
					}
				}
			}
			
			
			
			return null;
		}
		
		
	}
	class FetchTrips extends AsyncTask<String, Integer, Void> {
		/**
		 * The tag this task was started with, read in onPostExecute to see whether the user has
		 * since changed tabs.
		 */
		private String mTab = null;
		private ArrayList<Trip> mFetchedTrips = new ArrayList<Trip>();
		// Set when the fetch failed, so the user is told of the error and not of an empty list.
		private boolean mFailed = false;

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Results for a tab that is no longer shown are dropped: myTrips maps to tab 0, any
			// other tag to tab 1. Example: a Favorites fetch finishing after the user went back to
			// My Trips compares 0 with 1 and returns.
			if (mTabHost.getCurrentTab() != ("myTrips".equalsIgnoreCase(mTab) ? 0 : 1)) {
				return;
			}
			// mTrips is replaced by a new list object, not cleared, so the previous list stays
			// intact for any FetchImages loop still walking it.
			mTrips = mFetchedTrips;
			if(mTabHost.getCurrentTab()==0){
				if (mTrips.size() == 0) {

					// With mFailed set the toast shows the error text for code 10, otherwise the
					// empty-list message; with no trips on the first tab the activity finishes.
					Toast.makeText(mContext, mFailed ? getString(R.string.ERROR) + EveryTrailAPI.getErrorDescription(10) : getString(R.string.no_trips_found),
							Toast.LENGTH_SHORT).show();
					progress.setVisibility(View.GONE);
					finish();
				} else {
					mListAdapter = new MyTripsAdapter();
					mTripsList.setAdapter(mListAdapter);
					mListAdapter.notifyDataSetInvalidated();
					synchronized (mTripsImages) {
						// Cleared before the new FetchImages starts so thumbnails from an earlier
						// list are not shown against these rows.
						mTripsImages.clear();
					}
					
					FetchImages fetchImagesTask = new FetchImages();
					fetchImagesTask.execute("myTrips");

				}
			}
			else {
				if (mTrips.size() == 0) {

					Toast.makeText(mContext, mFailed ? getString(R.string.ERROR) + EveryTrailAPI.getErrorDescription(10) : getString(R.string.no_favorites),
							Toast.LENGTH_SHORT).show();
					progress.setVisibility(View.GONE);
					// With no favorites the user is sent back to the My Trips tab, whose change
					// listener starts a fresh My Trips fetch.
					mTabHost.setCurrentTab(0);
				} else {
					mListAdapter = new MyTripsAdapter();
					mFavoriteList.setAdapter(mListAdapter);
					mFavoritesImages.clear();

					FetchImages fetchImagesTask = new FetchImages();
					fetchImagesTask.execute("Favorites");

				}
			}
			
			
		}

		@Override
		protected Void doInBackground(String... params) {
			// Stored before the try so onPostExecute knows the tab even when the fetch throws.
			mTab = params[0];
			try {
				String username = Utilities.getUsername(mContext);
				String password = Utilities.getPassword(mContext);
				int id = Utilities.getUserID(mContext);
				String tab = params[0].toString();
				if (tab.equalsIgnoreCase("myTrips")){
					mFetchedTrips = EveryTrailAPI.getUserTrips(mContext, username, password, id);
				}
				else if (tab.equalsIgnoreCase("Favorites")){
					mFetchedTrips = EveryTrailAPI.getUserFavoriteTrips(mContext, id);
				}
				else {
					// The guides branch writes mGuides directly and leaves mFetchedTrips empty.
					mGuides = EveryTrailAPI.getUserGuides(mContext, username,
						password);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				mFailed = true;
				return null;
			}
			return null;
		}

    }
	class MyTripsAdapter extends BaseAdapter {


        /**
         * Converts meters to miles, so a trip length is taken to be in meters.
         */
        final double METERSTOMILES = 0.000621371192;
        @Override
        public int getCount() {
        	// Both tabs count and read from mTrips, since it holds the current tab's trips.
        	if(mTabHost.getCurrentTab() == 0)
        		return mTrips.size();
        	else {
            	return mTrips.size();
				
			}
        }
        

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
        	if(mTabHost.getCurrentTab() == 0)
        		return mTrips.get(position);
        	else{
        		return mTrips.get(position);
        		
        	}
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	
            RelativeLayout item = null;
            // A new row wraps the inflated layout in a RelativeLayout; a recycled row is reused as
            // it is.
            if (convertView == null) {
                item = new RelativeLayout(mContext);
                LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                li.inflate(R.layout.specimen_mytrip_row, item, true);
            } else {
                item = (RelativeLayout) convertView;
            }
            TextView titleTV = (TextView) item.findViewById(R.id.tripTitleTV);
            TextView detailsTV = (TextView) item.findViewById(R.id.tripDetailsTV);
            TextView priceTV = (TextView) item.findViewById(R.id.tripPriceTV);
            RatingBar rating = (RatingBar) item.findViewById(R.id.ratingRB);
            ImageView image = (ImageView) item.findViewById(R.id.tripIV);
            int tab = mTabHost.getCurrentTab();
            
            Trip trip  = (Trip) getItem(position);
           	String name = trip.getName();
           	if (name.equalsIgnoreCase("")){
           		name = "Not Specified";
           	}
           	titleTV.setText(name);
           	String description = trip.getDescription();

            NumberFormat numberFormat = NumberFormat.getInstance();
            numberFormat.setMaximumFractionDigits(2);
            numberFormat.setGroupingUsed(false);

           	// Example: a 150-character description is cut to its first 100.
           	if (description.length() > NUM_OF_CHARS_IN_TRIP_DESCRIPTION){
           		description = description.substring(0, NUM_OF_CHARS_IN_TRIP_DESCRIPTION);
           	}
            String units;
            double length;
            // Example: a 5000 m trip shows 3.11 mi (5000 × 0.000621371192 = 3.1069, kept to two
            // fraction digits) or, with metric display, 5 km.
            if(!BCNSettings.MetricDisplay.get()){
                length = METERSTOMILES * trip.getLength();
                units = "mi";
            }
            else {
                length = trip.getLength()/1000.0;
                units = "km";
            }
            detailsTV.setText(numberFormat.format(length)+" " +units+"\n"+description);
           	float rating_num = trip.getRating();
           	rating.setRating(rating_num);
           	priceTV.setVisibility(View.INVISIBLE);
           	if(tab == 0){
           		synchronized (mTripsImages) {
           		// No bitmap yet at this position shows the loading image; a null entry from a
           		// failed download shows the default icon.
           		if(mTripsImages.size() > 0 && position < mTripsImages.size()){
           			Bitmap image_bitmap = mTripsImages.get(position);
           			if(image_bitmap != null){
           				image.setImageBitmap(image_bitmap);
           			}
           			else{
           				image.setImageResource(R.drawable.icon);
           			}
           		}
           		else{
           			image.setImageResource(R.drawable.loading);
           		}
           		}
           	}
           	else{
           		// On the favorites tab a missing bitmap shows the default icon rather than the
           		// loading image, and the list is read without a lock.
           		if(mFavoritesImages.size() > 0 && position < mFavoritesImages.size()){
           			Bitmap image_bitmap = mFavoritesImages.get(position);
           			if(image_bitmap != null){
           				image.setImageBitmap(image_bitmap);
           			}
           			else{
           				image.setImageResource(R.drawable.icon);
           			}
           		}
           		else{
           			image.setImageResource(R.drawable.icon);
           		}
           	}
            return item;
        }
        
    }

}

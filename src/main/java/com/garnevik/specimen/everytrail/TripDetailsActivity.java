/*
 * Shows one trip passed in through Intent extras, with a shortened description and tips, two
 * WebViews loading the same embedded map page, and a two-tab host that switches between details
 * and the large map. FetchImages downloads each picture URL in the background into mTripsImages,
 * and ImageAdapter reads that list for the gallery once the task notifies it. The add button opens
 * TripName's name dialog. A name that passes IsValidFilename is checked against an existing .bcn
 * file: if one exists, ConfirmDialog offers to open it or replace it; otherwise Asnytask runs
 * ImportTripFile, which hands the trip's track URL to ImportService and closes the activity.
 */
package com.garnevik.specimen.everytrail;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garnevik.backcountrynavigator.BackCountryActivity;
import com.garnevik.backcountrynavigator.data.ImportService;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;
import com.garnevik.os.AsyncTask;
import com.garnevik.specimen.everytrail.util.EveryTrailAPI;
import com.garnevik.specimen.everytrail.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Activity showing the details, map and photos of a single EveryTrail trip.
 */
public class TripDetailsActivity extends AppCompatActivity {
	private TabHost mTabHost = null;    
    private final String mMapUrl = "http://www.everytrail.com/iframe2.php?";
    private final String mDownLoadGPXURL = "http://www.everytrail.com/downloadGPX.php?";
    /**
     * Maximum number of description characters shown in the overview before "..." is appended.
     */
    private final int NUM_OF_CHARS_IN_TRIP_DESCRIPTION = 100;
    /**
     * Holds the activity itself so the anonymous listeners and the inner tasks can build intents
     * and toasts without qualifying this.
     */
    private Context mContext = this;
    private ArrayList<String> mPicturesUrls = null;
    /**
     * Filled by FetchImages off the UI thread and read by ImageAdapter. It starts empty, so the
     * gallery first shows a single loading placeholder.
     */
    private ArrayList<Bitmap> mTripsImages = new ArrayList<Bitmap>();
    private ImageAdapter mGalleryAdapter = null;
    /**
     * Made visible when an image fetch or an import starts, and hidden again in each task's
     * onPostExecute.
     */
    public ProgressBar progress;

    public void onCreate(Bundle icicle) {

		// The theme is applied before super.onCreate and setContentView, so the inflated views
		// pick it up.
		ThemeHelper.getInstance().setTheme(this);
		super.onCreate(icicle);
		setContentView(R.layout.specimen_trip_details_new);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		String tripName = getIntent().getStringExtra(getString(R.string.NAME));
		// Missing coordinate extras default to 0.
		double lat = getIntent().getDoubleExtra("latitude", 0);
		double lng = getIntent().getDoubleExtra("longitude", 0);
		double currentLatitude = getIntent().getDoubleExtra("currentLatitude", 0);
		double currentLongitude = getIntent().getDoubleExtra("currentLongitude", 0);
		String details = getIntent().getStringExtra("description");
		String tips = getIntent().getStringExtra("tips");
		int tripID = getIntent().getIntExtra("tripId", 0);
		mPicturesUrls = getIntent().getStringArrayListExtra("pictures");
		String activity = getIntent().getStringExtra("activities");
		String userName = getIntent().getStringExtra("username");
		float[] results = new float[3];
		// distanceBetween writes the distance in meters into results[0] and bearings into the
		// later slots, so the array needs room for three values.
		Location.distanceBetween(currentLatitude, currentLongitude, lat, lng, results);
		String overview = "";

		// The description extra must be present here. For example, a 250-character description
		// becomes its first 100 characters plus "...", while one of exactly 100 characters is
		// shown whole.
		if (details.length() > (NUM_OF_CHARS_IN_TRIP_DESCRIPTION)) {
			overview = details.substring(0, NUM_OF_CHARS_IN_TRIP_DESCRIPTION) + "...";
		} else {
			overview = details;
		}

		String tipsNewLine = "";

		// Tips are cut at a literal 100 characters and, unlike the description, get no ellipsis.
		if (tips.length() > 100) {
			tipsNewLine = tips.substring(0, 100);
		} else {
			tipsNewLine =  tips;
		}


		
		progress = (ProgressBar)findViewById(R.id.progressBar1);
		
		((TextView)findViewById(R.id.titleTV)).setText("" + tripName);
		
		((TextView)findViewById(R.id.detailsTV)).setText( getString(R.string.overview_newline) + overview);
		((TextView)findViewById(R.id.tipsTV)).setText( getString(R.string.tips_newline) + tipsNewLine);

		((TextView)findViewById(R.id.userTV)).setText( getString(R.string.by) + userName);
		((TextView)findViewById(R.id.activityTV)).setText(activity);

		((TextView)findViewById(R.id.detailsTV)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,ExpandDetailsActivity.class);
				// Passes the full description from the launching intent, not the truncated
				// overview, so the expanded screen shows all of it.
				intent.putExtra("description", "" + getIntent().getStringExtra("description"));
				startActivity(intent);
			}
		});

		((TextView)findViewById(R.id.tipsTV)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,ExpandDetailsActivity.class);
				// Sends the full tips under the same "description" key, so ExpandDetailsActivity
				// reads one key for either text.
				intent.putExtra("description", "" + getIntent().getStringExtra("tips"));
				startActivity(intent);
			}
		});

		((Button)findViewById(R.id.addB)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TripName();
			}
		});

		WebView map_web = (WebView)findViewById(R.id.mapWeb);
		WebSettings map_web_settings = map_web.getSettings();
		map_web_settings.setSavePassword(false);
		map_web_settings.setSaveFormData(false);
		// Both WebViews get identical settings. JavaScript is enabled because the embedded map
		// page is interactive.
		map_web_settings.setJavaScriptEnabled(true);
		map_web_settings.setSupportZoom(true);

		WebView map_web_mini = (WebView)findViewById(R.id.mapminiWeb);
		WebSettings map_web_settings1 = map_web_mini.getSettings();
		map_web_settings1.setSavePassword(false);
		map_web_settings1.setSaveFormData(false);
		map_web_settings1.setJavaScriptEnabled(true);
		map_web_settings1.setSupportZoom(true);

		// For a trip id of 42 this yields mMapUrl followed by "trip_id=42". The mini map appends
		// width and height of 100 to the same address.
		String url = mMapUrl + "trip_id=" + tripID;

		map_web.loadUrl(BCNSettings.serverUrl(url));
		map_web_mini.loadUrl(BCNSettings.serverUrl(url)+"&width=100"+"&height=100");

		// Tab Initialization
		mTabHost = (TabHost)findViewById(android.R.id.tabhost);
		// setup() must run before addTab on a TabHost obtained through findViewById.
		mTabHost.setup();

		mTabHost.addTab(mTabHost.newTabSpec("details")
				.setIndicator("Details")
				.setContent(R.id.detailsTopMostRL));

		// The Map tab shows the full-size WebView, while the mini map stays inside the details
		// layout.
		mTabHost.addTab(mTabHost.newTabSpec("maps")
				.setIndicator("Map")
				.setContent(R.id.mapWeb));

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override 
			public void onTabChanged(String arg0) {
				// Matches the tag given to newTabSpec above, so the toast appears only when
				// switching to the map.
				if (arg0.equalsIgnoreCase("maps")) {
					Toast.makeText(mContext, R.string.loading_please_wait, Toast.LENGTH_SHORT).show();
				}					  
			}
		});

		mTabHost.setCurrentTab(0);

		Gallery g = (Gallery) findViewById(R.id.photosG);
		mGalleryAdapter = new ImageAdapter(this);
		g.setSpacing(2);
		g.setAdapter(mGalleryAdapter);
		// The progress bar is shown right after the fetch starts. FetchImages hides it in
		// onPostExecute.
		new FetchImages().execute();

		progress.setVisibility(View.VISIBLE) ;

		// Children 0 and 1 exist because exactly two tabs were added above.
		mTabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.tab_indicator_ab_bcn);
		mTabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.tab_indicator_ab_bcn);
		mTabHost.getTabWidget().setDividerDrawable(null);
		TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(0)
				.findViewById(android.R.id.title);
		TextView tv1 = (TextView) mTabHost.getTabWidget().getChildAt(1)
				.findViewById(android.R.id.title);
		tv.setTextColor(getResources().getColorStateList(android.R.color.tab_indicator_text));
		tv1.setTextColor(getResources().getColorStateList(android.R.color.tab_indicator_text));
	}
	/**
	 * Re-reads the trip id from the intent and starts the import. The ImportTripFile constructor
	 * shows its modal dialog on this calling thread.
	 */
	public void Asnytask(){
		int tripId = getIntent().getIntExtra("tripId", 0);

		new ImportTripFile(tripId).execute();
		progress.setVisibility(View.VISIBLE) ;
	}
	public String ppName;
	/**
	 * ppName is shared state: it is prefilled from the "name" extra and overwritten by the dialog.
	 * ConfirmDialog then uses it as TRIPNAME, and importTripFile passes it on as DBName.
	 */
	public void TripName(){
		ppName = getIntent().getStringExtra("name");

		// Inflate the layout for this action
		LayoutInflater inflater = LayoutInflater.from(this);
		final View layout = inflater.inflate(R.layout.tripdetail_name, null);

		final EditText trip = (EditText)layout.findViewById(R.id.eTName);;

		if (ppName!=null) {
			trip.setText(ppName);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		// Not cancelable, so the dialog closes only through Save or Cancel.
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.download_trip));
		builder.setPositiveButton(getString(R.string.save),new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Stores the typed text before validating, so the existence check and any later
				// import use the same name.
				ppName = trip.getText().toString();

				if(!ppName.equalsIgnoreCase("")){
					if(IsValidFilename(ppName))
					{
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(TripDetailsActivity.this);
						// With storage path "/sdcard" and name "Hike", the checked file is
						// "/sdcard/bcnav/data/Hike.bcn". The stored path is used as is, including
						// its default.
						String str_storage_path = pref.getString("storage_path_preference", "mnt/sdcard");

						Log.i("name",ppName);
						String s = str_storage_path + "/bcnav/data/"+ppName+".bcn";
						Log.i("path",s);
						File f = new File(s);
						// The dialog is dismissed in both branches before the next step opens its
						// own dialog.
						if (f.exists()){
							dialog.dismiss();
							Log.i("f.exists","f.exists");
							ConfirmDialog();
						}else{
							dialog.dismiss();
							Asnytask();
						}

					}else{
						Toast toast = Toast.makeText(TripDetailsActivity.this, "Invalid Characters in File Name, please retry", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
						toast.show();

					}
				}
				else{
					Toast toast = Toast.makeText(TripDetailsActivity.this, "Fill Necessary Fields", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
					toast.show();
				}
			}
		}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog ad = builder.create();
		ad.show();
	}
	/**
	 * Tests a name by creating an empty file with that name at the external storage root and
	 * deleting it again. A name that already exists there counts as valid. An IOException, or a
	 * create that leaves no file, yields false.
	 */
	private boolean IsValidFilename(final String str) {
		final File myFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), str);
		if (!myFile.exists())
			try {
				myFile.createNewFile();
				if (myFile.exists()) {
					myFile.delete();
					return true;
				}
			} catch (final IOException e) {
				e.printStackTrace();
			}
		else
			return true;

		return false;
	}
	private void ConfirmDialog()
	{
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getString(R.string.str_trip_exist));
		alertDialog.setMessage(getString(R.string.str_trip_already_exist));
		// Neutral button: opens BackCountryActivity with the trip name and closes this screen
		// instead of importing.
		alertDialog.setButton3(getString(R.string.use_existing_trip), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(TripDetailsActivity.this, BackCountryActivity.class);						    				
				intent.putExtra("TRIPNAME", ppName);
				startActivity(intent);
				finish();
			}
		});
		alertDialog.setButton(getString(R.string.replace_existing_trip), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {


				// Replacing runs the same import as a new name, under the same ppName.
				Asnytask();

			}


		});
		alertDialog.setButton2(getString(R.string.download_cancel_label), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});




		alertDialog.show();
	}






	/**
	 * Runs on ImportTripFile's background thread. It parses the id back to an int, asks
	 * EveryTrailAPI for the trip's track location, and starts ImportService. The format is chosen
	 * by a case-insensitive suffix check: for example, ".../123.GPX" gives "gpx", and any other
	 * suffix adds no Format extra. Any exception is logged, and the activity stays open.
	 */
	public void importTripFile(String tripIdStr, Context context) {

		String userName = Utilities.getUsername(context);
		String password = Utilities.getPassword(context);
		try {
			final int tripID = Integer.parseInt(tripIdStr);
			String data = BCNSettings.serverUrl(EveryTrailAPI.getTrip(context, userName, password, tripID).getKml());
			Intent intent = new Intent(this,ImportService.class);
			intent.putExtra("Data", data);
			intent.putExtra("DBName", ppName);
			if (data.toLowerCase().endsWith(".gpx"))
				intent.putExtra("Format", "gpx");
			if (data.toLowerCase().endsWith(".loc"))
				intent.putExtra("Format", "loc");
			if (data.toLowerCase().endsWith(".kml"))
				intent.putExtra("Format", "kml");
			if (data.toLowerCase().endsWith(".kmz"))
				intent.putExtra("Format", "kmz");
			startService(intent);
			finish();
		} catch (Exception e) {
			Log.e("ImportGPX", "Exception getting trip_id.gpx",e);
		}
	}
	
    /**
     * Constructed on the UI thread, where it shows a non-cancelable progress dialog. onPostExecute
     * later dismisses that dialog and hides the progress bar.
     */
    class ImportTripFile extends AsyncTask<String, Integer, Void> {
    	
    	private ProgressDialog mProgressDialog;
    	int tripId ;

    	public ImportTripFile(int tripId) {
    		this.tripId = tripId;
    		this.mProgressDialog = ProgressDialog.show(TripDetailsActivity.this, "", "Importing please wait...", true);
    	}

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progress.setVisibility(View.GONE) ;
            mProgressDialog.dismiss();
        }

		@Override
		protected Void doInBackground(String... arg0) {
			try {
				// The id is turned into a string because importTripFile takes a string and parses
				// it back.
				importTripFile(""+tripId, mContext);
			} catch (Exception e) {
				e.printStackTrace();
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
			}
			return null;
		}
        
    }
    
    /**
     * Downloads pictures one after another in list order. A URL that throws is skipped silently,
     * so the gallery can hold fewer images than there are URLs.
     */
    class FetchImages extends AsyncTask<String, Integer, Void>
    {
        protected void onPostExecute(Void result) 
        {
            super.onPostExecute(result);
            progress.setVisibility(View.GONE) ;            
            // The adapter is notified once, after all downloads finish, so every image appears at
            // the same time.
            if (mGalleryAdapter != null) {
            	mGalleryAdapter.notifyDataSetChanged(); 
            }
        }

		@Override
		protected Void doInBackground(String... params)  {	
			if (mPicturesUrls != null) {
				for (String picUrl : mPicturesUrls) {
					Bitmap mBitmap = null;
					
		        	URL url;
					
					try {
						url = new URL(BCNSettings.serverUrl(picUrl));
						URLConnection conn = url.openConnection();
						InputStream stream = conn.getInputStream();
						mBitmap = BitmapFactory.decodeStream(stream);
						mTripsImages.add(mBitmap);
					} catch (Exception e) {
					    
					}
				}
			}
			return null;
		}        
    }   
    
    public class ImageAdapter extends BaseAdapter {
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;		
		}

		/**
		 * Reports one item while the list is empty so the loading placeholder gets drawn. For
		 * example, zero images give a count of 1, and three images give 3.
		 */
		public int getCount() {
			if (mTripsImages.size() == 0) {
				return 1;
			} else {
				return mTripsImages.size();
			}
			
		}

		public Bitmap getItem(int position) {
			return mTripsImages.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds a new ImageView on every call without reusing convertView. Each view is stretched
		 * to a fixed 150 by 100 size with FIT_XY.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView i = new ImageView(mContext);
			if (mTripsImages == null ) { 
				i.setImageResource(R.drawable.icon);
			} else if (mTripsImages.size() == 0) {
				i.setImageResource(R.drawable.loading);
			} else {
				i.setImageBitmap(mTripsImages.get(position));
			}
			
			i.setLayoutParams(new Gallery.LayoutParams(150, 100));
			i.setScaleType(ImageView.ScaleType.FIT_XY);
			
			i.setBackgroundResource(mGalleryItemBackground);
			
			return i;
		}

		int mGalleryItemBackground;
	}

}

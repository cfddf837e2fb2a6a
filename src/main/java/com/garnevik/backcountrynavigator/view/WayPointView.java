/*
 * Inflates the waypoint editing layout into this LinearLayout, fills its fields from one database
 * row, and writes edits back to the WayPoints table keyed by the waypoint id. setWayPoint loads
 * name, description, notes, elevation, coordinates, symbol, link, HTML long description and
 * picture path, and records the id last. saveWayPoint reads the fields back and converts elevation
 * to meters when the display is not metric. An id of -1, set by clear, marks an unpopulated view,
 * and both save paths skip it. Losing focus saves only when bdb is non-null and the id is not -1.
 */
package com.garnevik.backcountrynavigator.view;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.utils.LRUBitmapCaching;
import com.garnevik.backcountrynavigator.waypoint.WaypointSymbolAdapter;
import com.garnevik.backcountrynavigator.waypoint.WaypointSymbolFactory;

import java.io.File;
import java.text.NumberFormat;
import java.text.ParseException;

//User Interface waypoint view in editing state

//TODO MAY want to change to preference editor
public class WayPointView extends LinearLayout {
	// Models
	EditText mName;
	EditText mDescription;
	EditText mNotes;
	TextView mLink;
	EditCoordinate mCoord;
	EditText mElevation;
	ImageButton mSymbolButton;
	ViewGroup mLinkRow;
	WebView mWebView;
	private WaypointSymbolFactory mSymbolFactory;
	private ImageButton mGalleryButton;
	private String picturePath = null;

	/**
	 * Row key in the WayPoints table; -1 means no waypoint is loaded, and saving is skipped in
	 * that state.
	 */
	long mWayPointID;
	// Model Control
	BCNMapDatabase bdb;
	/**
	 * Used both to display and to parse elevation; init limits it to zero fraction digits, so
	 * elevations show as whole meters or feet.
	 */
	private NumberFormat degreeFormat;
	final String mimeType = "text/html";
	final String encoding = "utf-8";
	/**
	 * Feet per meter. Elevation is stored in meters, so it is multiplied by this for display in
	 * feet and divided by it when saving.
	 */
	private static final double FEETFROMMETERS = 3.2808399;
	private Context mContext;
	public WayPointView(Context $co, AttributeSet $attrSet) {
		super($co, $attrSet);
		init($co);
	}

	public WayPointView(Context $co) {
		super($co);
		init($co);
	}

	/**
	 * Inflates the layout with the application context and adds it filling this view. The
	 * findViewById lookups must come after addView, because they search this view's children.
	 */
	void init(Context $co) {
		mContext = $co;
		Context con = $co.getApplicationContext();
		LayoutInflater inflater = (LayoutInflater) con
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// noinspection ConstantConditions
		View child = inflater.inflate(
				R.layout.waypoint, null);
		// set View to fill parent
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		addView(child, lp);
		
		mName = (EditText) findViewById(R.id.waypoint_name_edit);
		mDescription = (EditText) findViewById(R.id.waypoint_description_edit);
		mCoord = (EditCoordinate) findViewById(R.id.waypoint_coord_edit);
		mNotes = (EditText) findViewById(R.id.waypoint_notes_edit);
		mLink = (TextView) findViewById(R.id.waypoint_link_view);
		mElevation = (EditText) findViewById(R.id.waypoint_elevation_edit);
		mLinkRow = (ViewGroup) findViewById(R.id.waypoint_link_row);
		mWebView = (WebView) findViewById(R.id.waypoint_webview);
		mSymbolButton = (ImageButton) findViewById(R.id.waypoint_symbol_button);
		mGalleryButton = (ImageButton) findViewById(R.id.btn_choose_photo);
		mSymbolFactory = new WaypointSymbolFactory(con);
		degreeFormat = NumberFormat.getInstance();
		degreeFormat.setMaximumFractionDigits(0);
		
	
	}

	/**
	 * Writes the edited fields to the row matching mWayPointID. A null pictureLocation keeps the
	 * previously loaded picturePath instead of clearing it. If the elevation text does not parse,
	 * Elevation is left out of values and the stored value is unchanged. For example, 1000 entered
	 * in feet mode is stored as about 304.8 meters. Database errors are logged rather than thrown.
	 */
	public void saveWayPoint(BCNMapDatabase $bdb, String pictureLocation) {
		if ($bdb == null) {
			return;
		}
		if (mWayPointID == -1) {
			// Don't save if it hasn't been populated
			return;
		}
		String[] dur = new String[] { String.valueOf(mWayPointID) };
		// make sure saved picturelocation not null
		if (pictureLocation != null) {
			picturePath = pictureLocation;
		}
		ContentValues values = new ContentValues();
		values.put("Name", mName.getText().toString());
		values.put("Description", mDescription.getText().toString());
		values.put("Comment", mNotes.getText().toString());
        values.put("PictureFile", picturePath);
		double value;
		try {
			value = degreeFormat.parse(mElevation.getText().toString()).doubleValue();
			if(BCNSettings.MetricDisplay.get()){
				//keep as meters m
			} else {
				// convert feet to meters
				value = value/FEETFROMMETERS;
			}
			values.put("Elevation", value);
		} catch (ParseException nfe) {
		}
		// Coordinates are written on every save, whether or not elevation parsed.
		Position temp = mCoord.getPosition();
		values.put("Longitude", temp.lon);
		values.put("Latitude", temp.lat);
		try {

			$bdb.getDb().update("WayPoints", values, "PointID= ?", dur);
		} catch (Exception e) {
			Log.e("WayPointView", "Writing waypoint to database", e);
		}

	}

	/**
	 * Updates only the PictureFile column, for waypointnum rather than mWayPointID. picturePath is
	 * assigned before the null check, so a null location also clears the cached path. Returns true
	 * whenever the update runs, even if no row matched.
	 */
	public boolean savePictureOnly(BCNMapDatabase $bdb, String pictureLocation,
			long waypointnum) {

		picturePath = pictureLocation;

		if (pictureLocation == null) {
		
			return false;
		}
		if (waypointnum == -1) {
			// Don't save if it hasn't been populated
			return false;
		}

		String[] dur = new String[] { String.valueOf(waypointnum) };
		ContentValues values = new ContentValues();
		values.put("PictureFile", picturePath);
		// call db update
		int worked;
		worked = $bdb.getDb().update("WayPoints", values, "PointID= ?", dur);
		if (worked > 0) {
			
		}

		return true;

	}

	/**
	 * Reads the stored path through the database helper and leaves picturePath untouched.
	 */
	public String getPicturePathQ(BCNMapDatabase $bdb, long waypointnum) {
		String path;
		path = $bdb.queryPicturePath(waypointnum);
		return path;
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		// Passing the current picturePath makes the save keep whatever picture was loaded or set.
		if (!gainFocus && bdb != null && mWayPointID != -1) {
			saveWayPoint(bdb, picturePath);
		}
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	/**
	 * Expects a cursor with a single row and reads each column by name. mWayPointID is assigned
	 * only after every field has been filled.
	 */
	public void setWayPoint(Cursor wayPoint) {
		String symbolname;
		wayPoint.moveToFirst(); // Expecting single cursor row
		mName.setText(wayPoint.getString(wayPoint.getColumnIndex("Name")));
		mDescription.setText(wayPoint.getString(wayPoint
				.getColumnIndex("Description")));
		// check for picture. set visibility for button, if there exists a file at the pathname
		picturePath=wayPoint.getString(wayPoint
				.getColumnIndex("PictureFile"));
				
		// Only an existing file makes the gallery button visible. A stored path to a missing file
		// shows a short centered toast instead.
		if(picturePath!=null){
			// check that  file exists
			File picturefile= new File(picturePath);
			if(picturefile.exists()){
				// turn on visibility
				mGalleryButton.setVisibility(View.VISIBLE);
				
			}else{
				
				
				// set a message for each and print that message on a toast
	            
	            Context context = mContext;
	            CharSequence text = mContext.getString(R.string.str_picture_missing);
	            int duration = Toast.LENGTH_SHORT;

	            Toast toast = Toast.makeText(context, text, duration);
	            toast.setGravity(Gravity.CENTER, 0, 15);
	            toast.show();



			}
			
			
		}
		
		
		
		// For example, a stored 100 m is shown as 100 in metric mode, or as 328 in feet mode (100
		// × 3.2808399 ≈ 328.08, rounded by degreeFormat).
		if (BCNSettings.MetricDisplay.get()) {
			mElevation.setText(degreeFormat.format(wayPoint.getDouble(wayPoint
					.getColumnIndex("Elevation"))));
		} else {
			// elevation is stored to the database in meters
			// we want to display feet
			double value = wayPoint.getDouble(wayPoint
					.getColumnIndex("Elevation"));
			// convert to feet ft*3.2809
			value = value * FEETFROMMETERS;
			mElevation.setText(degreeFormat.format(value));
		}
		
		
		mNotes.setText(wayPoint.getString(wayPoint.getColumnIndex("Comment")));
		double lon = wayPoint.getDouble(wayPoint.getColumnIndex("Longitude"));
		double lat = wayPoint.getDouble(wayPoint.getColumnIndex("Latitude"));
		mCoord.setPosition(new Position(lon, lat));
		symbolname = wayPoint
				.getString(wayPoint.getColumnIndex("SymbolName"));
		// The symbol name maps through the factory to a bitmap from the shared cache. An unknown
		// or null name leaves the button image as it was.
		if (symbolname != null) {
			String mSymbolIfn = mSymbolFactory.getSymbol(symbolname);
			if (mSymbolIfn != null) {
				Bitmap data = LRUBitmapCaching.getINSTANCE(getContext())
						.getSymbolNoneScale(
								mSymbolIfn);
				mSymbolButton.setImageBitmap(data);
			}
		}
		String linkurl = wayPoint.getString(wayPoint
				.getColumnIndex("LinkUrl"));
		String linkname = wayPoint.getString(wayPoint
				.getColumnIndex("LinkName"));
		// Visibility is turned on when a link is present and off otherwise.
		if (linkurl != null && linkname != null) {
			// The link appears only when both URL and name are present; it is wrapped as an HTML
			// anchor and made clickable with LinkMovementMethod.
			String formattedName = "<a href=\"" + linkurl + "\">" + linkname
					+ "</a>";
			mLink.setText(Html.fromHtml(formattedName));
			mLink.setMovementMethod(LinkMovementMethod.getInstance());
			mLink.setVisibility(View.VISIBLE);
		} else {
			mLink.setVisibility(View.GONE);
		}
		// The view is cleared before loading, so an earlier waypoint's HTML is not left showing.
		// JavaScript stays disabled for the loaded text.
		mWebView.getSettings().setJavaScriptEnabled(false);
		mWebView.clearView();
		String webtext = wayPoint
				.getString(wayPoint.getColumnIndex("LongDescription"));
		if (webtext != null && webtext.length() > 0) {
			mWebView.loadDataWithBaseURL(null, webtext, mimeType, encoding, null);
			mWebView.setVisibility(View.VISIBLE);
		} else {
			mWebView.setVisibility(View.GONE);
		}
		mWayPointID = wayPoint.getLong(wayPoint.getColumnIndex("PointID"));
	}

	public long getWayPointID() {
		return mWayPointID;
	}

	/**
	 * Resetting the id to -1 makes later saveWayPoint calls and focus-loss saves do nothing until
	 * setWayPoint runs again.
	 */
	public void clear() {
		// TODO other Data
		bdb = null;
		mWayPointID = -1;

	}

	public String getLabel() {
		return mName.getText().toString() + ": "
				+ mDescription.getText().toString();
	}

	public Position getPosition() {
		return mCoord.getPosition();
	}

	// creates a new dialog with a grid view for the waypoint symbol picker
	public void showSymbolChooser(final long wid, final BCNMapDatabase db) {
		// Shows a grid of waypoint symbols in a dialog. Picking one stores its name, taken from
		// the item view's tag, on waypoint wid. It also updates the button image, using the item
		// id as a drawable resource.
		WaypointSymbolAdapter pad = new WaypointSymbolAdapter(mSymbolFactory,
				getContext());
		GridView grid = (GridView) View.inflate(getContext(), R.layout.grid_1,
				null);
		grid.setAdapter(pad);
		// set up the click listener for each item in the grid view
		// call setWaypointSymbol
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// send proper id to the dialog button click listener
			public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
				String symbolName = (String) v.getTag();
				db.setWayPointSymbol(wid, symbolName);
				WayPointView.this.mSymbolButton.setImageResource((int) id);
			}
		});
		final AlertDialog dlg = new AlertDialog.Builder(getContext())
				.setView(grid)
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							// Just cancel
							public void onClick(DialogInterface dialog,
									int button) {
								dialog.dismiss();
							}
						}).create();

		// Replaces the listener set above; this one is created after dlg so it can dismiss the
		// dialog. It also saves the chosen name as LastIcon in the default preferences.
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// send proper id to the dialog button click listener
			public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
				String symbolName = (String) v.getTag();
				db.setWayPointSymbol(wid, symbolName);
				Context context = getContext();
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("LastIcon", symbolName);
				editor.commit();
				WayPointView.this.mSymbolButton.setImageResource((int) id);
				dlg.dismiss();

			}
		});
		dlg.show();
	}

	public String getPicturePath() {
		return picturePath;
	}
	
}

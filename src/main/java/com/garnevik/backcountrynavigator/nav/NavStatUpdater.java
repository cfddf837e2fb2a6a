/*
 * Turns each location update from the navigator into display strings for the navigation statistics
 * grids and relays the same values onward. The class registers as an observer of the navigator,
 * and each LOCATION notification runs navigatorLocation, which reads the current fix and a
 * TripStatistics object from StatCollector. It converts these to metric, imperial or nautical text
 * and writes them into one shared map keyed by label, which both grid adapters then receive. Label
 * lists come from "#"-separated preference strings, with spaces turned into underscores to match
 * the map keys. Goto labels are kept only while the navigator has a goto position. The constructor
 * must bind the grids and run loadStatLabels before any notification, because update pushes values
 * into the adapters built there.
 */
package com.garnevik.backcountrynavigator.nav;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.raldalin.app.interfaces.Statistics;
import com.raldalin.app.interfaces.UserLocation;
import com.raldalin.app.interfaces.Waypoint;
import com.garnevik.backcountrynavigator.customadapter.NavStatGridAdapter;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.utils.UnitConversionHelper;
import com.garnevik.backcountrynavigator.view.EditCoordinate;
import com.google.android.apps.mytracks.stats.TripStatistics;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

/**
 * This class update the statistics as seen on the map and in the navigation view.
 */
public class NavStatUpdater implements Observer {

	private final static SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
	private final static int TIMEOFFSET = TimeZone.getDefault().getRawOffset();
	static final int STRINGBUFFERSIZE = 32;
    String[] labels; // String array from string XML resource.
	/**
	 * Holds one string per entry of the navstat_labels array; the constructor sizes it to match
	 * and fills every entry with an empty string.
	 */
	String[] contentString;
	Navigator navigator;
	private TextView mtvTotalStart;
	private TextView mtvTotalStartOnMap;
	private Spinner spinner;
	Date time;
	Activity context;

	/** Metric to English Conversion */
	public static final float MILESFROMMETERS = 0.0006213712f;

	/** Meters to kilometers conversion */
	public static final float KMSFROMMETERS = 0.001f;
	
	static final double FEETFROMMETERS = 3.2808399;

	public static final float FEETFROMMETERSFLOAT = 3.28084F;

	/** Meters per second to kilometers per hour. */
	static final float KPHFROMMETERSPERSECOND = 3.6f; // 1 m/s = 3.6 km/h;

	/** Meters per second to miles per hour. */
	static final float MPHFROMMETERSPERSECOND = 2.2369363f;

	/** NumberFormat with one fraction digit */
	NumberFormat oneFractionFormat;
	private NumberFormat twodigitformat;
	private Waypoint gotoWaypoint;
	private ArrayList<String> statFullPageLabel = new ArrayList<String>();
	private NavStatGridAdapter mFullPageStatAdapter = null;
	private LayoutInflater mInflater;
	
	private GridView gridFullPageStat;
	private ArrayList<String> statOnMapLabel = new ArrayList<String>();
	private NavStatGridAdapter onMapStatAdapter;
	private GridView gridOnMapStat;

	/**
	 * Maps underscore labels to formatted values, for example the preference label "Total
	 * Distance" is stored under "Total_Distance"; both adapters read this same map and
	 * resetTripStatistics clears it.
	 */
	private HashMap<String, String> statValue = new HashMap<String, String>();
	private final String LOG_TAG = NavStatUpdater.class.getSimpleName();
	private TripStatistics tripStats;
	private TextView mtvAvgMovingSpeed;
	
	private String strMovingTime;
	private String strAvgMovingSpeed;
	private String strMaxSpeed;
	private TextView mtvMovingTime;
	private TextView mtvMaxSpeed;
	private String strHeading = "";
	private TextView mtvAltitudeGain;
	private TextView mtvMinAltitude;
	private TextView mtvMaxAltitude;
	private TextView mtvMinGrade;
	private TextView mtvMaxGrade;

	private String strAltitudeGain;
	private String strAltitudeMin;
	private String strAltitudeMax;
	private String strGotoRange;
	private String strGotoBearing;
	private String strTotalDistance;
	private String strElevationGain;
	private String strMinGrade;
	private String strMaxGrade;
	/**
	 * A new instance is made on each location update in navigatorLocation, and gotLocation and
	 * elevationMinMax write into it, so they may only run after it exists.
	 */
	private Statistics statsForRelay;
	/**
	 * Keeps the last known bearing, starting at 0, so a fix without a bearing still gives the
	 * relayed location a heading.
	 */
	private float recentHeading = 0.0f;
	private UnitConversionHelper uc;
	/**
	 * Re-read from settings on every location update, so a unit change shows on the next fix.
	 */
	private boolean isNauticalMile = false;
	CoordinateConversion converter = new CoordinateConversion();
	UserLocation userlocation;
	NumberFormat degreeFormat;
	NumberFormat fractionFormat;
	private NumberFormat twoFractionFormat;
	NumberFormat fourFractionFormat;
	private String strSpeed;
	private String strAccuracy;
	private String strAltitude;

	/**
	 * Constructor for this class that loads the required XML resources, prepares the
	 * number formats and binds the statistic grids; registers itself as observer of
	 * the navigator.
	 * @param context
	 * @param navigator
	 * @param statsView  for navigation use
	 * @param onMapView  for overlay on map use
	 */
	public NavStatUpdater(Activity context, Navigator navigator,
			ViewGroup statsView, ViewGroup onMapView){
		this.context = context;
		this.navigator = navigator;
		mInflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// From here on the navigator may call update, which relies on the adapters that
		// loadStatLabels creates later in this constructor.
		this.navigator.addObserver(this);
		this.labels = context.getResources().getStringArray(R.array.navstat_labels);
		this.contentString = new String[labels.length];
		for(int i=0; i < contentString.length;i++){
			contentString[i] = "";
		}
		// Uses the default locale with grouping and no fraction digits, so 1234.6 shows as "1,235"
		// in an English locale.
		degreeFormat = NumberFormat.getInstance();
		degreeFormat.setMaximumFractionDigits(0);

		// Same rounding as degreeFormat but without grouping separators; used for grade
		// percentages.
		fractionFormat = NumberFormat.getInstance();
		fractionFormat.setMaximumFractionDigits(0);
		fractionFormat.setGroupingUsed(false);

		// The English locale makes the decimal separator a dot whatever the device locale, so
		// 12.34 shows as "12.3".
		oneFractionFormat = NumberFormat.getInstance(Locale.ENGLISH);
		oneFractionFormat.setMaximumFractionDigits(1);

		twoFractionFormat = NumberFormat.getInstance(Locale.ENGLISH);
		twoFractionFormat.setMaximumFractionDigits(2);

		fourFractionFormat = NumberFormat.getInstance();
		fourFractionFormat.setMaximumFractionDigits(4);

		// Pads whole numbers to at least two digits, so 5 becomes "05" in the hh:mm:ss strings.
		twodigitformat = NumberFormat.getInstance();
		twodigitformat.setMinimumIntegerDigits(2);
		twodigitformat.setMaximumFractionDigits(0);
		uc = UnitConversionHelper.getINSTANCE();

		// statsView must contain both the full-page grid and the start-time view; they are looked
		// up without a null check.
		gridFullPageStat = (GridView) statsView.findViewById(R.id.grid_new_stat);
		mtvTotalStart = (TextView) statsView.findViewById(R.id.stat_total_beginning);

		// The on-map grid and its start-time view are only looked up when an on-map layout is
		// given.
		if(onMapView != null){
			gridOnMapStat = (GridView) onMapView.findViewById(R.id.grid_new_stat_on_map);
			mtvTotalStartOnMap = (TextView) onMapView.findViewById(R.id.stat_total_beginning);
		}
		// Builds both label lists and adapters, and must run after the grids above have been
		// found.
		loadStatLabels();
		final LinearLayout l_stat_reset = (LinearLayout) statsView.findViewById(R.id.l_stat_reset);
		final LinearLayout l_stat_resetOnMap = (LinearLayout) onMapView.findViewById(R.id.l_stat_reset);
		// The view is registered for a context menu, the menu is opened, and the view is
		// unregistered again, so the menu opens on a plain click while a later long press does not
		// open it.
		l_stat_reset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NavStatUpdater.this.context.registerForContextMenu(l_stat_reset);
				NavStatUpdater.this.context.openContextMenu(l_stat_reset);
				NavStatUpdater.this.context.unregisterForContextMenu(l_stat_reset);
			}
		});

		l_stat_resetOnMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NavStatUpdater.this.context.registerForContextMenu(l_stat_resetOnMap);
				NavStatUpdater.this.context.openContextMenu(l_stat_resetOnMap);
				NavStatUpdater.this.context.unregisterForContextMenu(l_stat_resetOnMap);
			}
		});

		this.navigator.hasGotoPos();
	}

	@Override
	public void update(Observable observable, Object data) {
		changeSpinner();

		// Only LOCATION notifications rebuild the values and refresh both grids; other
		// notification values leave the grids as they are.
		if (data.equals(Navigator.LOCATION)) {
			navigatorLocation();
			mFullPageStatAdapter.setStatValues(statValue);
			mFullPageStatAdapter.notifyDataSetChanged();
			
			onMapStatAdapter.setStatValues(statValue);
			onMapStatAdapter.notifyDataSetChanged();
		} else if (data.equals(Navigator.GPSSTATUS)) {
			navigator.getGpsStatus();
		}
	}

	/**
	 * Output Location to Stats View
	 * @param location
 	 * @param isMetricsPreferred
	 * @param tripStats 
	 * @param nmeaAltitude 
	 */
	private void gotLocation(Location location,	boolean isMetricsPreferred, TripStatistics tripStats, String nmeaAltitude) {
		// tripStats is stored in a field because elevationMinMax reads it from there, so this
		// assignment must come before that call.
		isNauticalMile = BCNSettings.nauticalMile.get();
		this.tripStats = tripStats;
		
		// Sum of all the time spent moving while recording the current track.
		if (tripStats.getMovingTime() != 0) {
			// The moving time is in milliseconds and is split into hh:mm:ss; for example 3725000
			// ms gives 1 h, 2 min and 5 s, shown as "01:02:05". Hours do not wrap at 24.
			float totalMilis = tripStats.getMovingTime();
			int second = (int) (totalMilis / 1000) % 60;
			int min = (int) (totalMilis / 60000) % 60	;
			int hour = (int) (totalMilis / 3600000);
			strMovingTime = twodigitformat.format(hour) 
					+ ":" + twodigitformat.format(min) 
					+ ":" + twodigitformat.format(second);
			// Written only when the moving time is nonzero, so otherwise the map keeps whatever
			// value it held before.
			statValue.put("Moving_Time", strMovingTime);
			statsForRelay.setMovingTime(strMovingTime);
		}
		
		// Average speed while moving (m/s). NaN if the speed is unknown.
		if (!Double.isNaN(tripStats.getAverageMovingSpeed())){
			// Imperial units with the nautical setting give knots through the helper, imperial
			// alone gives mph, and metric gives kph; for example 10 m/s gives "22.4 mph" or "36
			// kph".
			if(!isMetricsPreferred){
				double metersPerSecond = tripStats.getAverageMovingSpeed();
				if(isNauticalMile){
					strAvgMovingSpeed = uc.toKnots(metersPerSecond);
				}else{
					strAvgMovingSpeed=  oneFractionFormat.format(metersPerSecond * MPHFROMMETERSPERSECOND) + " mph";
				}
			}else{
				double kph = tripStats.getAverageMovingSpeed() * KPHFROMMETERSPERSECOND;
				strAvgMovingSpeed=  oneFractionFormat.format(kph) + " kph";
			}
			statValue.put("Avg_Moving_Speed", strAvgMovingSpeed);
			statsForRelay.setAvgMovingSpeed(strAvgMovingSpeed);
			
		}
		
		// The maximum speed (m/s).
		if (!Double.isNaN(tripStats.getMaxSpeed())){
			if(!isMetricsPreferred){
				double metersPerSecond = tripStats.getMaxSpeed();
				if(isNauticalMile){
					strMaxSpeed = uc.toKnots(metersPerSecond);
				}else{
					strMaxSpeed=  oneFractionFormat.format(metersPerSecond * MPHFROMMETERSPERSECOND) + " mph";
				}
			}else{
				double kph = tripStats.getMaxSpeed() * KPHFROMMETERSPERSECOND;
				strMaxSpeed=  oneFractionFormat.format(kph) + " kph";
			}
			// Max speed uses the same unit choice as the average speed above, for example 5 m/s
			// gives "18 kph".
			statValue.put("Max_Speed", strMaxSpeed);
			statsForRelay.setMaxSpeed(strMaxSpeed);
		}
		
		// Altitude update
		
		if(BCNSettings.nmeaenable.get() && (nmeaAltitude != null && !nmeaAltitude.isEmpty())){
			// Show max and min elevation info
			elevationMinMax(isMetricsPreferred);
		}else if (location.hasAltitude()) {
			// Show max and min elevation info
			elevationMinMax(isMetricsPreferred);
		}

		//The sum of all the positive elevation changes while recording the current track.
		String altitudeGain = isMetricsPreferred
				? degreeFormat.format(tripStats.getTotalElevationGain()) + " m"
				: degreeFormat.format(tripStats.getTotalElevationGain()*FEETFROMMETERS) + " ft";
		// This replaces the gain that elevationMinMax just stored with the same value in the
		// preferred unit. Later steps may overwrite it again.
		statValue.put("Altitude_Gain", altitudeGain);

		// The minimum grade.
		if(!Double.isInfinite(tripStats.getMinGrade())){
			// Grades are fractions, so 0.074 becomes 7.4 and shows as "7 %"; infinite values are
			// skipped and leave the earlier map entry in place.
			strMinGrade = fractionFormat.format(tripStats.getMinGrade() * 100) + " %";
			statValue.put("Min_Grade", strMinGrade);
			statsForRelay.setMinGrade(strMinGrade);
		}

		// The maximum grade.
		if(!Double.isInfinite(tripStats.getMaxGrade())){
			strMaxGrade = fractionFormat.format(tripStats.getMaxGrade() * 100) + " %";
			statValue.put("Max_Grade", strMaxGrade);
			statsForRelay.setMaxGrade(strMaxGrade);
		}
			
		// The total time runs from start to stop time once a stop time is set, and otherwise from
		// start to now; for example a start 90 s ago shows "00:01:30".
		if (tripStats.getStartTime() > 0) {
			float totalTime;
			long nowTime = Calendar.getInstance().getTimeInMillis();
			if (tripStats.getStopTime() > 0) {
				totalTime = tripStats.getStopTime() - tripStats.getStartTime();
			} else {
				totalTime = nowTime - tripStats.getStartTime();
			}
			int second = (int) (totalTime / 1000) % 60;
			int min = (int) (totalTime / 60000) % 60	;
			int hour = (int) (totalTime / 3600000);
			String totalTimeStr = twodigitformat.format(hour) 
					+ ":" + twodigitformat.format(min) 
					+ ":" + twodigitformat.format(second);
			statValue.put("Total_Time", totalTimeStr);
		}	
	}

	/**
	 * This method used to reset OdoMeter operation: the totals start again from here, and the
	 * statistics since this reset are shown.
	 */
	public void resetOdometer() {
		// Setting the reset flag makes navigatorLocation read the application statistics instead
		// of the per-track statistics from then on.
		StatCollector.getInstance().reset();
		StatCollector.getInstance().setIsLastReset(true);
		resetTripStatistics();
	}

	private void resetTripStatistics() {
		// Pushing the emptied map blanks both grids until the next location update fills them
		// again.
		statValue.clear();
		mFullPageStatAdapter.setStatValues(statValue);
		mFullPageStatAdapter.notifyDataSetChanged();
		
		onMapStatAdapter.setStatValues(statValue);
		onMapStatAdapter.notifyDataSetChanged();
		
		mtvTotalStart.setText("");
		mtvTotalStartOnMap.setText("");
	}

	private void navigatorLocation() {
		isNauticalMile = BCNSettings.nauticalMile.get();
		// Fresh relay objects on each update mean that a value not found in this fix, such as
		// speed, is missing from what is relayed this time.
		statsForRelay = new Statistics();
		userlocation = new UserLocation();
		gotoWaypoint = new Waypoint();
		Location location = navigator.getCurrentLocation();
		boolean isMetricsPreferred = BCNSettings.MetricDisplay.get();
		TripStatistics totalStats = null;
		// After an odometer reset the application statistics are shown, otherwise the statistics
		// for the current track; totalStats feeds both gotLocation and the total distance block
		// below.
		if(StatCollector.getInstance().getIsLastReset()){
			totalStats = StatCollector.getInstance().getApplicationStatistics();
		}else{
			totalStats = StatCollector.getInstance().getStatisticsForTrack();
		}
		
		// Without a fix only the start time, total distance and relays below run, and the
		// location-based map entries keep their earlier values.
		if(location != null){
			
			String nmeaAltitude = navigator.getNmeaAltitude();
			gotLocation(location, isMetricsPreferred, totalStats, nmeaAltitude);

			// The local Position takes longitude first, while the relayed Position below takes
			// latitude first.
			String posString = EditCoordinate.formatPosition(new Position(location.getLongitude(),location.getLatitude()));
			userlocation.setDescription(posString);
			com.raldalin.app.interfaces.Position pos = new com.raldalin.app.interfaces.Position(location.getLatitude(),location.getLongitude());
			userlocation.setPosition(pos);
			statValue.put("Location", posString);
			// When the fix has no bearing, the Heading entry keeps its old text and the relayed
			// heading falls back to recentHeading.
			if (location.hasBearing()) {
				float heading = location.getBearing();
				strHeading = degreeFormat.format(heading)+ "\u00B0";
				statValue.put("Heading", strHeading);
				this.recentHeading = heading;
				userlocation.setHeading(heading);
			}else{
				userlocation.setHeading(recentHeading);
			}
			// Speed uses the same unit choice as the trip speeds, for example 1.5 m/s gives "5.4
			// kph".
			if(location.hasSpeed()){
				if(!isMetricsPreferred){
					float metersPerSecond = location.getSpeed();
					if(isNauticalMile){
						strSpeed = uc.toKnots(metersPerSecond);
					}else{
						strSpeed=  oneFractionFormat.format(metersPerSecond * MPHFROMMETERSPERSECOND) + " mph";
					}
				}else{
					float kph = location.getSpeed() * KPHFROMMETERSPERSECOND;
					strSpeed=  oneFractionFormat.format(kph) + " kph";
				}
				statValue.put("Speed", strSpeed);
				userlocation.setSpeed(strSpeed);
			}
			
			// An NMEA altitude wins when that setting is on and the string is non-empty; a
			// non-numeric string makes parseDouble throw NumberFormatException.
			if(BCNSettings.nmeaenable.get() && (nmeaAltitude != null && !nmeaAltitude.equals(""))){
				setAltitude(Double.parseDouble(nmeaAltitude), isMetricsPreferred);
			}else if(location.hasAltitude()){
				setAltitude(location.getAltitude(), isMetricsPreferred);
			}
			// Accuracy is rounded to whole units, for example 5 m gives "16 ft" or "5 m".
			if(location.hasAccuracy()){
				if(!isMetricsPreferred){
					strAccuracy = degreeFormat.format(location.getAccuracy()*FEETFROMMETERS) + " ft";
				}else{
					strAccuracy = degreeFormat.format(location.getAccuracy())+ " m";
				}
				statValue.put("Accuracy", strAccuracy);
				userlocation.setAccuracy(strAccuracy);
			}
			// Imperial ranges switch from feet to miles above 400 m and metric ranges switch to km
			// above 1000 m; for example 300 m gives "984.25 ft" and 2500 m gives "2.5 k".
			if (navigator.hasGotoPos()) {
				float distance = navigator.getGotoDistance();
				if(!isMetricsPreferred){
					if(distance > 400){
						if(isNauticalMile){
							strGotoRange = uc.toNauticalMiles(distance);
						}else{
							strGotoRange = twoFractionFormat.format(distance*MILESFROMMETERS) + " mi";
						}
					}else{
						strGotoRange = twoFractionFormat.format(distance*FEETFROMMETERSFLOAT) + " ft";
					}
				}else{
					if(distance > 1000){
						strGotoRange = twoFractionFormat.format(distance*KMSFROMMETERS) + " k";
					}else{
						strGotoRange = twoFractionFormat.format(distance) + " m";
					}
				}
				// Distance and Bearing are stored only when they appear in the full-page list; the
				// on-map list is not checked here.
				if(statFullPageLabel.contains("Distance")){
					statValue.put("Distance", strGotoRange);
				}
				gotoWaypoint.setDescription(strGotoRange);
				float bearing;
				// The displayed bearing can be magnetic, but the relayed waypoint below always
				// gets the true bearing from getGotoBearing.
				if (BCNSettings.MagneticDegrees.get()) {
					bearing = navigator.getGotoMagneticBearing();
				} else{
					bearing = navigator.getGotoBearing();
				}
				strGotoBearing = degreeFormat.format(bearing) + "\u00B0";
				if(statFullPageLabel.contains("Bearing")){
					statValue.put("Bearing", strGotoBearing);
				}
				gotoWaypoint.setBearing(navigator.getGotoBearing());
				gotoWaypoint.setName(navigator.getGotoDestination());
				// ETA needs a course from the fix; a fix without speed reports 0 m/s under the
				// Android Location contract, which makes getETA return "00:00:00".
				if (location.hasBearing()) {
					String arrivalTime = getETA(
							location.getSpeed(), // meters / second
							location.getBearing(), // course
							navigator.getGotoDistance(), // distance to dest
							navigator.getGotoBearing()); // bearing
					// The key comes from the est_time_arrival string with spaces turned into
					// underscores, so it matches a grid label only when that text equals the
					// preference label.
					statValue.put(context.getString(R.string.est_time_arrival).replace(" ", "_"), arrivalTime); // Estimated Time to Arrival
				}
			}
		}
		// Start time, total distance and total gain are shown only once the selected statistics
		// have a positive start time.
		if(totalStats.getStartTime()>0){
			statValue.put("Start_Time", new Date(totalStats.getStartTime()).toString());
			mtvTotalStart.setText(new Date(totalStats.getStartTime()).toString());
			mtvTotalStartOnMap.setText(new Date(totalStats.getStartTime()).toString());
			double metersTravelled = totalStats.getTotalDistance();
			if (!isMetricsPreferred) {
				// The total distance uses the same 400 m and 1000 m switch points as the goto
				// range, but converts feet with the double constant.
				if(metersTravelled > 400){
					if(isNauticalMile){
						strTotalDistance = uc.toNauticalMiles(metersTravelled);
					}else{
						strTotalDistance = twoFractionFormat.format(metersTravelled*MILESFROMMETERS) + " mi";
					}
				}else{
					strTotalDistance = twoFractionFormat.format(metersTravelled*FEETFROMMETERS)+ " ft";
				}
			} else {
				if(metersTravelled > 1000){
					strTotalDistance = twoFractionFormat.format(metersTravelled*KMSFROMMETERS) + " k";
				}else{
					strTotalDistance = twoFractionFormat.format(metersTravelled)+" m";
				}
			}

			statValue.put("Total_Distance", strTotalDistance);
			statsForRelay.setDistanceTravelled(strTotalDistance);
			if(!isMetricsPreferred){
				strElevationGain = degreeFormat.format(totalStats.getTotalElevationGain()*FEETFROMMETERS) + " ft";
			}else{
				strElevationGain = degreeFormat.format(totalStats.getTotalElevationGain()) + " m";
			}
			// This overwrites the Altitude_Gain already written in gotLocation and
			// elevationMinMax, so when a start time exists this value is the one shown. Both
			// branches append a unit.
			statValue.put("Altitude_Gain", strElevationGain);
			statsForRelay.setElevationGain(strElevationGain);
		}
		// Location and statistics are relayed on every update, the goto waypoint only while a goto
		// position exists, and nearest waypoints only when there is a fix.
		NavStatRelay nsm = NavStatRelay.getInstance(context);
		nsm.relayLocation(userlocation);
		if(navigator.hasGotoPos()){
			nsm.relayGotoWaypoint(gotoWaypoint);
		}
		nsm.relayStatistics(statsForRelay);
		if(location != null){
			nsm.relayNearestWaypoints(new Position(location.getLongitude(), location.getLatitude()));
		}
	}

	/**
	 * Inflates the statactioncontextmenu resource into the context menu that the reset views'
	 * click handlers open.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = context.getMenuInflater();
		inflater.inflate(R.menu.statactioncontextmenu, menu);
	}

	/**
	 * Show the elevation gain and the min and max elevation in the user's preferred unit.
	 * @param isMetricsPreferred user Preferred Unit
	 */
	private void elevationMinMax(boolean isMetricsPreferred) {
		// Reads the tripStats field set at the start of gotLocation; for example 100 m of gain
		// shows as "328 ft" or "100 m".
		if(!isMetricsPreferred){
			strAltitudeGain = degreeFormat.format(tripStats.getTotalElevationGain()*FEETFROMMETERS) + " ft";
			strAltitudeMin = degreeFormat
					.format(tripStats.getMinElevation()*FEETFROMMETERS) + " ft";
			strAltitudeMax = degreeFormat
					.format(tripStats.getMaxElevation()*FEETFROMMETERS) + " ft";
		}else{
			
			strAltitudeGain = degreeFormat.format(tripStats.getTotalElevationGain()) + " m";
			strAltitudeMin = degreeFormat
					.format(tripStats.getMinElevation()) + " m";
			strAltitudeMax = degreeFormat
					.format(tripStats.getMaxElevation()) + " m";
		}
		
		// Writes into statsForRelay, so it depends on navigatorLocation having created that object
		// for this update.
		statValue.put("Altitude_Gain", strAltitudeGain);
		statsForRelay.setElevationGain(strAltitudeGain);
		statValue.put("Min_Altitude", strAltitudeMin);
		statsForRelay.setMinElevation(strAltitudeMin);
		statValue.put("Max_Altitude", strAltitudeMax);
		statsForRelay.setMaxElevation(strAltitudeMax);
	}

	/**
	 * Format the current elevation in the preferred unit and store it for display and relay.
	 * 
	 * @param elMeters elevation in meters
	 * @param isMetricsPreferred - metric or imperial unit
	 * 
	 */
	private void setAltitude(double elMeters, boolean isMetricsPreferred) {
		
		// For example 1500 m shows as "4,921 ft" in an English locale, because degreeFormat groups
		// thousands.
		if(!isMetricsPreferred){
			strAltitude = degreeFormat.format(elMeters*FEETFROMMETERS) + " ft";
		}else{
			strAltitude = degreeFormat.format(elMeters)+ " m";
		}
		Log.e(LOG_TAG, " **** Altitude: " + elMeters + " | " +  strAltitude );
		statValue.put("Altitude", strAltitude);
		// userlocation is recreated in navigatorLocation before this call, so the elevation
		// belongs to the current update.
		userlocation.setElevation(strAltitude);
	}

	private void totalTime() {
		navigator.isStarted();
	}

	/**
	 * Rebuilds the label lists so that the goto-only labels appear or disappear with the current
	 * goto state.
	 */
	public void startStopGOTOOption(){
		loadStatLabels();
	}

	/**
	 * Rebuilds both adapters from the current preferences; values reach the new adapters on the
	 * next location update.
	 */
	public void refreshStatUI(){
		loadStatLabels();
	}

	private void loadStatLabels() {
		// When a preference is missing, the default list with all eighteen statistics is used.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String statString = preferences.getString("trip_full_stats_preference",
				"Location#Bearing#Distance#Heading#Speed#Est Time Arrival#Accuracy#Altitude#Total Distance#Total Time#Moving Time#Avg Moving Speed#Altitude Gain#Max Speed#Min Altitude#Max Altitude#Min Grade#Max Grade");
		String[] tempStat = statString.split("#") ;
		statFullPageLabel.clear();
		// Bearing, Distance and Est Time Arrival are kept only while a goto position exists; every
		// other label is added with spaces turned into underscores.
		This:	for(String stats : tempStat){
			// Goto-related stats are only shown while a goto position is set
			if(stats.equalsIgnoreCase("bearing") ||
					stats.equalsIgnoreCase("distance") ||
					stats.equalsIgnoreCase("est time arrival")){
				if(navigator.hasGotoPos()){
					statFullPageLabel.add(stats.replace(" ", "_"));
				}
				continue This;
			}else{
				statFullPageLabel.add(stats.replace(" ", "_"));

			}
		}
		// A new adapter is built on each call, and update pushes values into whichever adapter is
		// current.
		mFullPageStatAdapter = new NavStatGridAdapter(context, statFullPageLabel, false);
		this.gridFullPageStat.setAdapter(mFullPageStatAdapter);

		// The on-map list is filtered the same way from its own preference key.
		statString = preferences.getString("trip_stats_preference",
				"Location#Bearing#Distance#Heading#Speed#Est Time Arrival#Accuracy#Altitude#Total Distance#Total Time#Moving Time#Avg Moving Speed#Altitude Gain#Max Speed#Min Altitude#Max Altitude#Min Grade#Max Grade");
		tempStat = statString.split("#") ;
		statOnMapLabel.clear();
		This:	for(String stats : tempStat){
			if(stats.equalsIgnoreCase("bearing") ||
					stats.equalsIgnoreCase("distance") ||
					stats.equalsIgnoreCase("est time arrival")){
				if(navigator.hasGotoPos()){
					statOnMapLabel.add(stats.replace(" ", "_"));
				}
				continue This;
			}else{
				statOnMapLabel.add(stats.replace(" ", "_"));

			}
		}
		// The on-map adapter is only created when the on-map grid was found in the constructor.
		if(gridOnMapStat != null){
			onMapStatAdapter = new NavStatGridAdapter(context, statOnMapLabel, true);
			this.gridOnMapStat.setAdapter(onMapStatAdapter);
		}
	}
	

	/**
	 * Estimated time of arrival based upon speed, dist to dest, and bearing to dest
	 *
	 * @return hh:mm:ss
	 */
	private String getETA(float speed, float course, float dist, float brg) {
		// Projects the ground speed onto the direction of the destination. For example, 2 m/s with
		// a 60° gap between course and bearing gives 1 m/s toward the goal, so 3600 m takes 3600 s
		// and shows "01:00:00". When the projection is zero or negative (heading sideways or
		// away), seconds stays 0 and the result is "00:00:00".
		double projSpeed = speed * Math.cos(Math.toRadians(brg - course));
		double seconds = 0;

		if (projSpeed > 0)
			seconds = dist/projSpeed;

		// For example, 3725 s gives 62 whole minutes and 5 s,
		// then 1 hour and 2 minutes, shown as "01:02:05". Hours are not capped, so long trips can
		// show more than two hour digits.
		long min = (long) (seconds / 60);
		// Fractions of a second are cut off, so 59.9 s gives 59 seconds.
		long sec = (long) (seconds % 60);
		long hour = min / 60;

		min -= hour*60;
		return String.format("%02d:%02d:%02d", hour, min, sec);
	}

	public void changeSpinner() {
	}
}

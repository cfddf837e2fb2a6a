/*
 * Shows a track's elevation and speed as two line charts plotted against cumulative distance, with
 * a button that switches between them in a view flipper. onCreate opens the database named in the
 * intent, leaves early for a missing track id or a polygon, and styles the charts; onResume starts
 * a GraphTask until isDone is set. The task first reads the track points into unit-converted
 * arrays and then turns them into chart entries; after that it builds the data sets from those
 * entries and the chosen MetricObjects. These fields are shared between the steps, so
 * prepareTrackPointsValues must run before prepareChartEntries, and both must run before plotting.
 */
package com.garnevik.backcountrynavigator.graphchart;

import android.database.Cursor;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.data.MetricObject;
import com.garnevik.backcountrynavigator.data.MetricUtils;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.utils.PolygonDataHelper;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;
import com.garnevik.os.AsyncTask;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class GraphActivity extends AppCompatActivity implements
        View.OnClickListener {

    private GraphTask graphTask;
    private MetricUtils metricUtils;
    private BCNMapDatabase bdb;
    /**
     * -1 is also the intent default, so any negative value means no usable track was passed.
     */
    private long trackId = -1;
    private Button btnFlipper;
	private ViewFlipper chartFlipper;
	private float densityScale;
	private LineChart mLineChartElevation, mLineChartSpeed;
	/**
	 * After loading, each list holds a single array with one value per track point, or no array
	 * when the track has no points.
	 */
	private List<float[]> eleValues, speedValues;
	private List<Entry> mElevationList;
	private List<Entry> mSpeedList;
	/**
	 * Shared x-axis values: index x is the cumulative distance up to point x, in the unit held by
	 * xMetricObject.
	 */
	private float[] distanceValuesFloat;
	/**
	 * Set only once both charts have data, so a later onResume does not reload the track.
	 */
	private boolean isDone = false;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// Theme
		ThemeHelper.getInstance().setTheme(GraphActivity.this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.graphchart);

		// MetricUnits
		metricUtils = new MetricUtils(this);

		bdb = BCNMapDatabase.openExisting(getIntent().getStringExtra(
				"DBFileName"));

		// Get the track id from intent
		trackId = getIntent().getLongExtra("trackid", -1L);
		if (trackId < 0) {
			Log.d("TracksDetails",
					"MyTracksDetails intent was launched w/o track id.");
			finish();
			return;
		}

		// Make sure it is not a polygon
		PolygonDataHelper pdh = PolygonDataHelper.getInstance();
		pdh.setDatabase(bdb);
		if (pdh.isPolygon(trackId)) {
			Toast.makeText(this, "No graph available.", Toast.LENGTH_SHORT)
					.show();
			finish();
			return;
		}

		// Initialise graph stuff
		chartFlipper = (ViewFlipper) findViewById(R.id.ChartFlipper);
		btnFlipper = (Button) findViewById(R.id.ButtonFlipper);
		btnFlipper.setOnClickListener(this);
		// Line Chart
		mLineChartElevation = (LineChart) findViewById(R.id.line_graph_elevation);
		mLineChartSpeed = (LineChart) findViewById(R.id.line_graph_speed);
		densityScale = getResources().getDisplayMetrics().density;

		// Initialise list objects
		mElevationList = new ArrayList<>();
		mSpeedList = new ArrayList<>();

		// Styling
		stylingLineGraph();
	}

	private void stylingLineGraph() {

		mLineChartElevation.setBackgroundColor(getResources().getColor(
				R.color.dashboard_white));
		mLineChartSpeed.setBackgroundColor(getResources().getColor(
				R.color.dashboard_white));
		mLineChartElevation.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
		mLineChartElevation.getAxisRight().setDrawLabels(false);
		mLineChartSpeed.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
		mLineChartSpeed.getAxisRight().setDrawLabels(false);
	}

	private void prepareTrackPointsValues() {

		eleValues = new ArrayList<float[]>();
		speedValues = new ArrayList<float[]>();
		// The totals are reset so each run starts from zero instead of adding to an earlier
		// result.
		totalDistanceFloat = 0.f;
		maxElevationFloat = 0f;
		
		float distanceBetweenFloat = 0.f, speedFloat = 0.f;
		// Location.distanceBetween writes the distance in metres to index 0; the other two slots
		// receive bearings, which are not used here.
		float[] distanceFeedback = { 0.f, 0.f, 0.f };
		Cursor cursor = bdb.getTrackPoints(trackId);
		int numOfRecords = cursor.getCount();
		
		// One slot per cursor row; a slot keeps 0 if its speed cannot be computed.
		float[] speedValuesFloat = new float[numOfRecords];
		float[] eleValuesFloat = new float[numOfRecords];
		distanceValuesFloat = new float[numOfRecords];
		
		if (numOfRecords > 0) {
			int x = 0;
			cursor.moveToFirst();

			// The previous position starts at the first point itself, so the first point adds 0 m
			// to the distance.
			double lastLongitude = cursor.getDouble(cursor
					.getColumnIndex("lon"));
			double lastLatitude = cursor.getDouble(cursor
					.getColumnIndex("lat"));
			Date lastDate = getTimestamp(cursor);

			while (x < cursor.getCount()) {
				double currentLongitude = cursor.getDouble(cursor
						.getColumnIndex("lon"));
				double currentLatitude = cursor.getDouble(cursor
						.getColumnIndex("lat"));
				double currentElevation = cursor.getDouble(cursor
						.getColumnIndex("ele"));

				// Distance Between
				distanceBetweenFloat = 0.f;
				// Example: a point 100 m from the previous one and 20 s later adds 100 to the
				// total and gets a speed of 100 / 20 = 5 m/s.
				Location.distanceBetween(currentLatitude, currentLongitude,
						lastLatitude, lastLongitude, distanceFeedback);
				distanceBetweenFloat = distanceFeedback[0];

				// Speed
				try {
					// Current Date
					Date currentDate = getTimestamp(cursor);
					// Time difference in milliseconds
					long timeDifference = Math.abs(currentDate.getTime()
							- lastDate.getTime());
					// Change timeDifference from milliseconds to seconds
					float timeDifferenceFloat = (float) timeDifference / 1000;

					// Calculate speed
					speedFloat = (distanceBetweenFloat / timeDifferenceFloat);
					// On the first point both the distance and the time gap are 0, so 0/0 gives
					// NaN; a zero time gap with a non-zero distance gives infinity. Both cases are
					// plotted as 0.
					if (Float.isInfinite(speedFloat)
							|| Float.isNaN(speedFloat)) {
						speedFloat = 0.f;
					} else if (Float.isInfinite(speedFloat)
							|| Float.isNaN(speedFloat)) {
						speedFloat = 0.f;
					}
					speedValuesFloat[x] = speedFloat;

					lastDate = currentDate;

				} catch (Exception e) {
					// A null timestamp makes the subtraction throw, and the exception lands here:
					// this point's speed stays 0 and lastDate is not advanced, so the next gap is
					// measured from the last readable time.
					e.printStackTrace();
				}

				// Elevation
				eleValuesFloat[x] = new Float(currentElevation).floatValue();

				// length
				totalDistanceFloat = totalDistanceFloat + distanceBetweenFloat;

				// Max Elevation
				if (maxElevationFloat < eleValuesFloat[x]) {
					maxElevationFloat = eleValuesFloat[x];
				}
				distanceValuesFloat[x] = totalDistanceFloat;
				
				x++;
				lastLongitude = currentLongitude;
				lastLatitude = currentLatitude;
				cursor.moveToNext();
			}
			// distance range objects
			xMetricObject = metricUtils.getMetricObjectRange(totalDistanceFloat);
			for (int y = 0; y < distanceValuesFloat.length; y++) {
				String x_metricType = xMetricObject.getMetricType();
				if(x_metricType.equalsIgnoreCase("meters")){
					// already in meters
				}else if(x_metricType.equalsIgnoreCase("feet")){
					distanceValuesFloat[y] = metricUtils.toFeet(distanceValuesFloat[y]);
				}else if(x_metricType.equalsIgnoreCase("kms")){
					distanceValuesFloat[y] = metricUtils.toKms(distanceValuesFloat[y]);
				}else if(x_metricType.equalsIgnoreCase("miles")){
					distanceValuesFloat[y] = metricUtils.toMiles(distanceValuesFloat[y]);
				}
			}
			
			// elevation range objects
			eleMetricObject = metricUtils.getMetricObjectVerticalRange(maxElevationFloat);
			for (int z = 0; z < eleValuesFloat.length; z++) {
				
				String ele_metricType = eleMetricObject.getMetricType();
				if(ele_metricType.equalsIgnoreCase("meters")){
					// already in meters
				}else if(ele_metricType.equalsIgnoreCase("feet")){
					eleValuesFloat[z] = metricUtils.toFeet(eleValuesFloat[z]);
				}else if(ele_metricType.equalsIgnoreCase("kms")){
					eleValuesFloat[z] = metricUtils.toKms(eleValuesFloat[z]);
				}else if(ele_metricType.equalsIgnoreCase("miles")){
					eleValuesFloat[z] = metricUtils.toMiles(eleValuesFloat[z]);
				}
			}
			
			// speed range objects
			speedMetricObject = metricUtils.getMetricObjectSpeed(0f);
			for (int z = 0; z < speedValuesFloat.length; z++) {
				
				String speed_metricType = speedMetricObject.getMetricType();
				if(speed_metricType.equalsIgnoreCase("MPH")){
					
					speedValuesFloat[z] = metricUtils.toMph(speedValuesFloat[z]);
					
				}else if(speed_metricType.equalsIgnoreCase("KPH")){
					
					speedValuesFloat[z] = metricUtils.toKph(speedValuesFloat[z]);
					
				}
			}
			
			// Only this one array is added to each list, and only when the track has points.
			eleValues.add(eleValuesFloat);
			speedValues.add(speedValuesFloat);
		}

		cursor.close();
	}

	/**
	 * Reads the point time as epoch milliseconds, falling back to the known
	 * date formats. Returns null if none of them applies.
	 * 
	 * @param cursor
	 */
	private Date getTimestamp(Cursor cursor) {

		Date date = null;
		// The value is first read as epoch milliseconds; any parse failure falls through to the
		// date formats below.
		String time = cursor.getString(cursor.getColumnIndex("ttime"));
		try {
			date = new Date(Long.valueOf(time));
		} catch (Exception e) {
			// SimpleDateFormat.parse(String) needs only a leading match, so the first format in
			// the list that fits the start of the text decides which fields are read.
			for (String format : formats) {
				try {
					date = new SimpleDateFormat(format, Locale.US).parse(time);
					return date;
				} catch (Exception e2) {
					// try the next format
				}
			}
		}
		return date;
	}

	final String[] formats = { "yyyy-MM-dd'T'HH:mm:ss'Z'",
			"yyyy-MM-dd'T'HH:mm:ssZ",
			"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd HH:mm:ss.SSSZ",
			"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ssZ", "yyyy-MM-dd HH:mm",
			"yyyy-MM-dd HH:mmZ" };

	@Override
	public void onClick(View v) {
		
		// Without child views there is nothing to flip to, so the user is told that loading is
		// still in progress.
		if (chartFlipper.getChildCount() < 1) {
			Toast.makeText(this, getString(R.string.ga_still_loading_profile),
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (v.equals(btnFlipper)) {
			String text = btnFlipper.getText().toString();
			// The button label names the chart that is hidden: child 1 is speed and child 0 is
			// elevation. Each tap swaps the label to name the other chart.
			if (text.equalsIgnoreCase("Speed")) {
				chartFlipper.setDisplayedChild(1);
				btnFlipper.setText(R.string.elevation);
			} else if (text.equalsIgnoreCase("Elevation")) {
				chartFlipper.setDisplayedChild(0);
				btnFlipper.setText(R.string.stat_speed);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Cancels loading when the screen leaves; onResume then starts a fresh task unless isDone
		// was already set.
		graphTask.cancel(true);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Plot graph
		if (!this.isDone) {
			Toast.makeText(this, getString(R.string.ga_loading_profile),
					Toast.LENGTH_LONG).show();
			graphTask = new GraphTask();
			graphTask.execute("execute");
		}

	}

	private class GraphTask extends AsyncTask<String, Integer, Long> {

		public GraphTask() {
			super();
		}

		@Override
		protected Long doInBackground(String... params) {
			// Locks on the activity so two tasks cannot fill the shared value and entry fields at
			// the same time.
			synchronized (GraphActivity.this) {
				prepareTrackPointsValues();
				prepareChartEntries();
			}
			// The result is not used; the data is passed on through the activity's fields.
			return null;
		}

		 @Override protected void onPostExecute(Long result) {
		 super.onPostExecute(result);

		 Description xDescription = new Description();
		 // A single x-axis description serves both charts, because both plot against
		 // distanceValuesFloat.
		 xDescription.setText(getString(R.string.stat_target_range) + " ("
		 + xMetricObject.getMetricType()+")");
		 mLineChartElevation.setDescription(xDescription);
		 mLineChartSpeed.setDescription(xDescription);
		
		 String yEleDescription = getString(R.string.elevation) + " ("
		 + eleMetricObject.getMetricType()+")";
		 LineDataSet eleLineDataSet = new LineDataSet(mElevationList,
		 yEleDescription);
		 styleLineDataSet(eleLineDataSet);
		
		 LineData lineDataTrackElevation = new LineData(eleLineDataSet);
		 lineDataTrackElevation.setDrawValues(false);
		 mLineChartElevation.setData(lineDataTrackElevation);
		 mLineChartElevation.invalidate();

		 String ySpeedDescription = getString(R.string.stat_speed) + " ("
		 + speedMetricObject.getMetricType()+")";
		 LineDataSet speedLineDataSet = new LineDataSet(mSpeedList,
		 ySpeedDescription);
		 LineData lineDataSpeed = new LineData(speedLineDataSet);
		 lineDataSpeed.setDrawValues(false);
		
		 styleLineDataSet(speedLineDataSet);

		 mLineChartSpeed.setData(lineDataSpeed);
		 mLineChartSpeed.invalidate();
		  // Set after both charts receive data, so only a task that reached this point stops later
		  // reloads.
		  isDone=true;
		 }

		
	}
	
	private void prepareChartEntries() {

		// Cleared first so a repeated run replaces the previous entries instead of appending to
		// them.
		mElevationList.clear();
		mSpeedList.clear();

		// Elevation
		Iterator<float[]> eleValuesIterator = eleValues.iterator();
		while (eleValuesIterator.hasNext()) {
			float[] eleFloat = eleValuesIterator.next();
			
			// Loop through chart entries
			for (int x = 0; x < eleFloat.length; x++) {
				// Pairs the x-th cumulative distance with the x-th elevation; the arrays share an
				// index because both were filled in the same cursor pass.
				Entry entry = new Entry(distanceValuesFloat[x], eleFloat[x]);
				mElevationList.add(entry);
			}
		}

		// Speed
		Iterator<float[]> speedValuesIterator = speedValues.iterator();
		while (speedValuesIterator.hasNext()) {
			float[] speedFloat = speedValuesIterator.next();
			
			for (int x = 0; x < speedFloat.length; x++) {
				Entry entry = new Entry(distanceValuesFloat[x], speedFloat[x]);
				mSpeedList.add(entry);
			}
		}

	}

	private void styleLineDataSet(LineDataSet lineDataSet) {

		lineDataSet.setDrawFilled(true);
		lineDataSet.setDrawCircleHole(false);
		lineDataSet.setDrawCircles(false);
		// Older releases use the one-argument getColor; newer ones use the overload that takes a
		// theme, passed as null here.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			lineDataSet.setColor(getResources().getColor(R.color.bcn_accent));
			lineDataSet.setFillColor(getResources().getColor(R.color.bcn_accent));
		}else{
			lineDataSet.setColor(getResources().getColor(R.color.bcn_accent,
					null));
			lineDataSet.setFillColor(getResources().getColor(R.color.bcn_accent,
					null));
		}
	}
	
	/**
	 * Both are filled by prepareTrackPointsValues in metres and used there to choose the vertical
	 * and horizontal units.
	 */
	private float maxElevationFloat = 0f;
	private float totalDistanceFloat = 0.f;
	
	private MetricObject xMetricObject;
	private MetricObject eleMetricObject;
	private MetricObject speedMetricObject;

}

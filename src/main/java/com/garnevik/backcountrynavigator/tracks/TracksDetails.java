/*
 * Shows one recorded track: its editable name and description plus distance, time, speed,
 * elevation and grade statistics, and saves the edited name and description back to the track
 * database. The intent supplies the database file and track id, and onCreate fills the text fields
 * from the track row, then fills the statistics from a stored JSON summary. If that summary is
 * missing or throws partway through, isDone stays false and onResume starts ComputeTask, which
 * walks every track point and recomputes distance, elevation gained and lost, and duration. Save
 * writes the two fields to the Paths table and closes; cancel closes without writing.
 */
package com.garnevik.backcountrynavigator.tracks;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.os.AsyncTask;

import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects the intent extras "DBFileName" and "trackid"; without a non-negative track id the
 * activity finishes at once.
 */
public class TracksDetails extends Activity implements View.OnClickListener {

    /**
     * Opened in onCreate from dbPath and used for the track row, the statistics summary, the track
     * points and the name/description update.
     */
    private BCNMapDatabase bdb;
    /**
     * Defaults to -1 when the extra is absent; onCreate treats any negative value as missing.
     */
    private Long trackId;
    private EditText name;
    private EditText description;
    private AutoCompleteTextView category;
    private String dbPath;
    private TextView totalDistanceTextView;
    private TextView totalTimeTextView;
    private TextView tvAverageMovingSpeed, tvMovingSpeed, tvTotalTime;
    private TextView elevationGainedTextView;
    private TextView elevationLostTextView;
    private TextView tvTimeStart;
    private TextView tvTimeStop;
    private TextView tvMinAltitude, tvMaxAltitude, tvMinGrade, tvMaxGrade;
    /**
     * Read once in onCreate; chooses feet/miles versus meters/kilometers in convertMetrics and
     * convertMetricsFtMtr.
     */
    private boolean metric;
    /**
     * Allows at most one decimal place; unlike the local format in displayMoreDetail it keeps
     * locale grouping, so 1312.3 prints as "1,312.3" in an English locale.
     */
    private NumberFormat oneFractionFormat;
    /**
     * Multiplying meters by this gives miles, e.g. 1609.344 m gives about 1.0 mi.
     */
    public static final float MILESFROMMETERS = 0.0006213712f; /* exact 0.0006213711922 */
    public static final float KMSFROMMETERS = 0.001f;

    private AsyncTask<String, Integer, Long> computeTask;
    /**
     * Set when displayMoreDetail parses the whole summary or when ComputeTask finishes; while
     * false, every onResume starts a fresh ComputeTask.
     */
    private boolean isDone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mytracks_detail);

        Intent startingIntent = getIntent();
        dbPath = startingIntent.getStringExtra("DBFileName");
        // The database is opened before the id check, so it is opened even when the activity then
        // finishes.
        bdb = BCNMapDatabase.openExisting(dbPath);
        trackId = startingIntent.getLongExtra("trackid", -1);
        if (trackId < 0) {
            Log.d("TracksDetails", "MyTracksDetails intent was launched w/o track id.");
            finish();
            return;
        }
        // The cancel button is shown unless the caller passes false.
        boolean showCancel = startingIntent.getBooleanExtra("hasCancelButton", true);
        name = (EditText)findViewById(R.id.trackdetails_name);
        description = (EditText)findViewById(R.id.trackdetails_description);
        totalDistanceTextView = (TextView)findViewById(R.id.trackdetails_item_stats_total_distance_value);
        totalTimeTextView = (TextView)findViewById(R.id.trackdetails_item_stats_total_time_time_value);
        elevationGainedTextView = (TextView)findViewById(R.id.trackdetails_item_stats_elevation_gained_value);
        elevationLostTextView = (TextView)findViewById(R.id.trackdetails_item_stats_elevation_lost_value);

        tvTotalTime = (TextView)findViewById(R.id.stat_moving_time);
        tvTimeStart = (TextView)findViewById(R.id.trackdetails_item_stats_time_start_value);
        tvTimeStop = (TextView)findViewById(R.id.trackdetails_item_stats_time_end_value);
        tvAverageMovingSpeed = (TextView)findViewById(R.id.trackdetails_item_stats_average_moving_speed_value);
        tvMovingSpeed = (TextView)findViewById(R.id.trackdetails_item_stats_moving_speed_value);
        tvMinAltitude = (TextView)findViewById(R.id.trackdetails_item_stats_min_altitude_value);
        tvMaxAltitude = (TextView)findViewById(R.id.trackdetails_item_stats_max_altitude_value);
        tvMinGrade = (TextView)findViewById(R.id.trackdetails_item_stats_min_grade_value);
        tvMaxGrade = (TextView)findViewById(R.id.trackdetails_item_stats_max_grade_value);

        metric = BCNSettings.MetricDisplay.get();
        oneFractionFormat = NumberFormat.getInstance();
        oneFractionFormat.setMaximumFractionDigits(1);
        // a cancel button, responds by just closing the window
        Button cancelBtn = (Button)findViewById(R.id.trackdetails_cancel);
        if (showCancel) {
            cancelBtn.setOnClickListener(this);
            cancelBtn.setVisibility(View.VISIBLE);
        } else {
            cancelBtn.setVisibility(View.GONE);
        }


        // and a save button
        Button saveBtn = (Button)findViewById(R.id.trackdetails_save);
        saveBtn.setOnClickListener(this);

        // Both calls run on the UI thread before onResume, so a successful displayMoreDetail sets
        // isDone in time to stop the background recomputation.
        fillDialog();
        displayMoreDetail(trackId);
    }

    private void fillDialog() {

        // Only the first returned row is read; with no rows the name and description fields stay
        // empty.
        Cursor c = bdb.getPath(trackId);
        if (c.getCount() > 0) {
            c.moveToFirst();
            name.setText(c.getString(c.getColumnIndex("name")));
            description.setText(c.getString(c.getColumnIndex("desc")));
        }
        c.close();
    }

    /**
     * Runs on the ComputeTask thread, so every view update goes through runOnUiThread. The totals
     * are summed in locals that start at zero on every run.
     */
    private void computeStats() {

        // Points are read in cursor order, and distance is summed between consecutive rows, so the
        // order the database returns decides the total.
        Cursor c = bdb.getTrackPoints(trackId);
        float totalDistanceFloat = 0.0f, elevationGainedFloat = 0.0f, elevationLostFloat = 0.0f;
        float[] distanceResults = new float[3];
        double prevlon=0, prevlat=0, prevalt=0;
        boolean hadAlt = false;
        int count = c.getCount();
        int latidx = c.getColumnIndex("lat");
        int lonidx = c.getColumnIndex("lon");
        int altidx = c.getColumnIndex("ele");
        Timestamp startTime = null;
        Timestamp stopTime = null;
        if (count > 0) {
            c.moveToFirst();
            // start with the first point
            prevlon = c.getDouble(lonidx);
            prevlat = c.getDouble(latidx);
            // Elevation may be null; hadAlt records whether any elevation has been seen so the
            // first real value is not compared against the default of 0.
            if (!c.isNull(altidx)) {
                prevalt = c.getDouble(altidx);
                hadAlt = true;
            }
            // get the time of the first point
            startTime = stopTime = getTimestamp(c);
            for (int row = 0; row < c.getCount(); row++) {
                double lon = c.getDouble(lonidx);
                double lat = c.getDouble(latidx);
                // A missing elevation reuses the previous one, so gaps add no change: elevations
                // 100, null, 110 give a gain of 10.
                double alt = prevalt;
                if (!c.isNull(altidx)) {
                    alt = c.getDouble(c.getColumnIndex("ele"));
                    if (hadAlt) {
                        double elevdiff = alt - prevalt;
                        if (elevdiff > 0) {
                            elevationGainedFloat += elevdiff;
                        } else if (elevdiff < 0) {
                            // Losses are summed as negative numbers, so descending from 120 to 115
                            // adds -5 and the total lost is zero or below.
                            elevationLostFloat += elevdiff;
                        }
                    } else {
                        hadAlt = true;
                    }
                }
                // get the time at the current index
                Timestamp ts = getTimestamp(c);

                // The first result slot holds the distance in meters between this point and the
                // previous one.
                Location.distanceBetween(lat, lon, prevlat, prevlon, distanceResults);
                totalDistanceFloat += distanceResults[0];
                prevlat = lat;
                prevlon = lon;
                prevalt = alt;
                // Rows whose time cannot be read are skipped, and the earliest and latest times
                // seen become the start and stop, so out-of-order timestamps still give the full
                // span.
                if (ts != null) {
                    if (startTime == null) {
                        startTime = stopTime = ts;
                    } else if (ts.compareTo(startTime) < 0) {
                        // the current timestamp is before the start time
                        startTime = ts;
                    } else if (ts.compareTo(stopTime) > 0) {
                        stopTime = ts;
                    }
                }
                c.moveToNext();
            }
            // With no readable timestamps the span stays 0 and the time shows as 00:00:00.
            long lengthMilli = 0;
            if ((stopTime != null) && (startTime != null)) {
                lengthMilli = stopTime.getTime() - startTime.getTime();
            }
            // hours are not wrapped, so durations of a day or more show in full
            final String totalTime = String.format(Locale.US, "%02d:%02d:%02d", lengthMilli / 3600000, (lengthMilli / 60000) % 60, (lengthMilli / 1000) % 60);
            // The totals are copied into final locals so the anonymous Runnable can read them.
            final float distance = totalDistanceFloat;
            final float gained = elevationGainedFloat;
            final float lost = elevationLostFloat;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    totalDistanceTextView.setText(convertMetrics(distance));
                    elevationGainedTextView.setText(convertMetricsFtMtr(gained));
                    // Because the lost total is zero or negative it never passes the mile or
                    // kilometer thresholds, so it always prints in feet or meters.
                    elevationLostTextView.setText(convertMetrics(lost));
                    totalTimeTextView.setText(totalTime);
                }
            });
        }
        // With no points the views are left as displayMoreDetail set them.
        c.close();
    }

    final private static SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
    final private static int TIMEOFFSET = TimeZone.getDefault().getRawOffset();

    /**
     * SimpleDateFormat.parse accepts text with trailing characters left over, so patterns with
     * seconds come before shorter ones to keep seconds from being dropped; a quoted 'Z' is a
     * literal, so such times are read in the formatter's default time zone.
     */
    final String[] formats = new String[] {
            "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd HH:mm:ss.SSSZ",
            "yyyy-MM-dd HH:mm:ssZ", "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mmZ", "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd HH:mm"
    };

    /**
     * Reads the "ttime" column of the cursor's current row and returns it as a Timestamp, or null
     * when no form matches.
     */
    private Timestamp getTimestamp(Cursor c) {
        String timestamp = c.getString(c.getColumnIndex("ttime"));
        Timestamp output = null;

        try {
            // A purely numeric value is taken as epoch milliseconds; null or non-numeric text
            // throws and falls through to the date patterns.
            long millis = Long.valueOf(timestamp);
            output = new Timestamp(millis);
        } catch (Exception e) {

            // Patterns are tried in array order and the first one that parses wins.
            for (String format : formats) {
                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
                try {
                    Date date = sdf.parse(timestamp);
                    output = new Timestamp(date.getTime());
                    break;
                } catch (Exception error) {
                    // date is invalid
                }
            }

        }
        return output;

    }

    /**
     * Formats a height in feet or meters without switching units, e.g. 100 m gives "328.1" plus
     * the feet string when not metric.
     */
    private String convertMetricsFtMtr(float m) {
        StringBuilder stringBuilder;
        if (!metric) {
            String measure = oneFractionFormat.format(m * 3.2808399f);
            stringBuilder = new StringBuilder(measure);
            stringBuilder.append(getString(R.string.feet));
        } else {
            String measure = oneFractionFormat.format(m);
            stringBuilder = new StringBuilder(measure);
            stringBuilder.append(getString(R.string.meter));
        }
        return stringBuilder.toString();
    }

    /**
     * Chooses the unit by size: imperial values over 400 m become miles and others feet; metric
     * values over 1000 m become kilometers with a " k" suffix, e.g. 2500 m gives "2.5 k", and
     * others stay in meters.
     */
    private String convertMetrics(float m) {
        StringBuilder stringBuilder;
        if (!metric) {
            if (m > 400.0f) // use miles
            {
                String measure = oneFractionFormat.format(m * MILESFROMMETERS);
                stringBuilder = new StringBuilder(measure);
                stringBuilder.append(" mi");
            } else { //feet
                String measure = oneFractionFormat.format(m * 3.2808399f);
                stringBuilder = new StringBuilder(measure);
                stringBuilder.append(getString(R.string.feet));
            }
        } else {
            if (m > 1000.0) //use km
            {
                String measure = oneFractionFormat.format((m * KMSFROMMETERS));
                stringBuilder = new StringBuilder(measure);
                stringBuilder.append(" k");
            } else {
                String measure = oneFractionFormat.format(m);
                stringBuilder = new StringBuilder(measure);
                stringBuilder.append(getString(R.string.meter));
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Writes whatever is currently in the two text fields, including empty text, to the track's
     * row.
     */
    private void saveDialog() {
        ContentValues updater = new ContentValues();
        updater.put("name", name.getText().toString());
        updater.put("desc", description.getText().toString());
        String id[] = new String[1];
        id[0] = String.valueOf(trackId);
        // The track id is passed as a bound argument to match PathID rather than built into the
        // clause.
        bdb.getDb().update("Paths", updater, "PathID=?", id);
    }

    // detect the IDs and call the proper finish action button/click supports
    public void onClick(View v) {
        // Cancel closes without writing; save writes first and then closes.
        if (v.getId() == R.id.trackdetails_cancel) {
            finish();
        } else if (v.getId() == R.id.trackdetails_save) {
            saveDialog();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Requests cancellation of any running computation when the activity leaves the
        // foreground; isDone is still false then, so the next onResume starts over from zero.
        if (computeTask != null) computeTask.cancel(true);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate, so a summary that displayMoreDetail handled completely skips the
        // recomputation.
        if (!isDone) {
            computeTask = new ComputeTask();
            computeTask.execute("execute");
        }
    }

    /**
     * Runs computeStats and marks the statistics done; the string parameter and the return value
     * are unused by the shown code.
     */
    private class ComputeTask extends AsyncTask<String, Integer, Long> {
        @Override
        protected Long doInBackground(String... params) {
            computeStats();
            isDone = true;
            return null;
        }
    }

    /**
     * Fills the statistics views from the JSON summary stored for the track; any exception stops
     * filling at that point, logs, and leaves isDone false.
     */
    private void displayMoreDetail(long trackId) {
        // These locals shadow the fields of the same names; this oneFractionFormat turns grouping
        // off.
        boolean metric = BCNSettings.MetricDisplay.get();
        NumberFormat oneFractionFormat = NumberFormat.getInstance();
        oneFractionFormat.setMaximumFractionDigits(1);
        oneFractionFormat.setGroupingUsed(false);
        NumberFormat integerFormat = NumberFormat.getInstance();
        integerFormat.setMaximumFractionDigits(0);
        NumberFormat fractionThreeDigits = NumberFormat.getInstance();
        // Allows up to four decimal places for grades.
        fractionThreeDigits.setMaximumFractionDigits(4);
        String statistics = bdb.getTrackStatistics(trackId);
        // No stored summary leaves every statistic blank here and leaves isDone false.
        if (statistics == null) return;
        try {
            JSONObject jobj = new JSONObject(statistics);
            long timeStart, timeEnd;
            // Distance is shown only when positive, with the same thresholds as convertMetrics but
            // literal " ft" and " m" suffixes.
            if (jobj.getDouble("Total Distance") > 0.0) {
                double distance = jobj.getDouble("Total Distance");
                if (!metric) {
                    if (distance > 400.0) // use miles
                    {

                        totalDistanceTextView.setText(oneFractionFormat.format(distance * MILESFROMMETERS) + " mi");
                    } else { //feet
                        totalDistanceTextView.setText(oneFractionFormat.format(distance * 3.2808399) + " ft");
                    }
                } else {
                    if (distance > 1000.0) //use km
                    {

                        totalDistanceTextView.setText(oneFractionFormat.format((distance * KMSFROMMETERS)) + " k");
                    } else {
                        totalDistanceTextView.setText(oneFractionFormat.format(distance) + " m");
                    }
                }
            }
            // Elevation gain is shown only when nonzero and is rounded to whole feet or meters.
            if (jobj.getDouble("Elevation Gain") != 0.0) {
                if (!metric) {
                    double elevation = jobj.getDouble("Elevation Gain") * 3.2808399;
                    elevationGainedTextView.setText(integerFormat.format(elevation) + " ft");
                } else {
                    double elevation = jobj.getDouble("Elevation Gain");
                    elevationGainedTextView.setText(integerFormat.format(elevation) + " m");
                }
            }


            Timestamp StartTime = null;
            String tempStart = jobj.getString("Start Time");
            // Start time must be numeric milliseconds; other text throws NumberFormatException
            // here and the method ends in the general catch.
            timeStart = Long.valueOf(tempStart);
            try {
                StartTime = new Timestamp(Long.valueOf(tempStart));
            } catch (Exception e) {
                for (String format : formats) {
                    SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
                    try {
                        Date date = sdf.parse(tempStart);
                        StartTime = new Timestamp(date.getTime());
                    } catch (Exception error) {
                        // date is invalid
                    }
                }
            }

            // toGMTString prints the time in GMT regardless of the device time zone.
            tvTimeStart.setText(StartTime.toGMTString());

            Timestamp StopTime = null;
            String tempStop = jobj.getString("End Time");
            timeEnd = Long.valueOf(tempStop);
            try {
                StopTime = new Timestamp(Long.valueOf(tempStop));
            } catch (Exception e) {
                for (String format : formats) {
                    SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
                    try {
                        Date date = sdf.parse(tempStop);
                        StopTime = new Timestamp(date.getTime());
                    } catch (Exception error) {
                        // date is invalid
                    }
                }
            }

            tvTimeStop.setText(StopTime.toGMTString());


            NumberFormat nf = NumberFormat.getInstance();
            nf.setMinimumIntegerDigits(2);
            nf.setMaximumFractionDigits(0);


            // For example 5400000 ms gives 1 hour, 30 minutes and 0 seconds, shown as 01:30:00
            // because nf pads to two digits; hours are not wrapped.
            Long timeTotal = timeEnd - timeStart;

            int seconds = (int)(timeTotal / 1000f) % 60 ;
            int minutes = (int)(timeTotal / (1000f * 60)) % 60;
            int hours   = (int)(timeTotal / (1000f * 60 * 60));
            tvTotalTime.setText(nf.format(hours) + ":" + nf.format(minutes) + ":" + nf.format(seconds));

            // Speeds are in meters per second; NaN or non-positive values leave the view blank.
            if ((!Double.isNaN(jobj.getDouble("Average Moving Speed"))) && (jobj.getDouble("Average Moving Speed") > 0.0)) {
                if (!metric) {
                    // 2.236936 converts meters per second to miles per hour and 3.6 to kilometers
                    // per hour, e.g. 1.5 m/s gives 3.4 or 5.4.
                    double MovingSpeeds = jobj.getDouble("Average Moving Speed") * 2.236936330795288;
                    tvAverageMovingSpeed.setText(oneFractionFormat.format(MovingSpeeds) + this.getString(R.string.meters_per_hour) );

                } else {
                    double MovingSpeeds = jobj.getDouble("Average Moving Speed") * 3.6f;  //kmph;
                    tvAverageMovingSpeed.setText(oneFractionFormat.format(MovingSpeeds) + this.getString(R.string.kilometers_per_hour) );

                }
            }

            if ((!Double.isNaN(jobj.getDouble("Average Speed"))) && (jobj.getDouble("Average Speed") > 0.0)) {
                if (!metric) {
                    double Speeds = jobj.getDouble("Average Speed") * 2.236936330795288;
                    tvMovingSpeed.setText(oneFractionFormat.format(Speeds) + this.getString(R.string.meters_per_hour) );

                } else {
                    double Speeds = jobj.getDouble("Average Speed") * 3.6f;  //kmph;
                    tvMovingSpeed.setText(oneFractionFormat.format(Speeds) + this.getString(R.string.kilometers_per_hour) );

                }
            }

            // Minimum and maximum elevation are always written; a missing key throws JSONException
            // and stops the method here.
            if (!metric) {
                double MinAltitude = jobj.getDouble("Min Elevation") * 3.2808399;
                tvMinAltitude.setText(integerFormat.format(MinAltitude) + this.getString(R.string.feet));

                double MaxAltitude = jobj.getDouble("Max Elevation") * 3.2808399;
                tvMaxAltitude.setText(integerFormat.format(MaxAltitude) + this.getString(R.string.feet));
            } else {

                double MinAltitude = jobj.getDouble("Min Elevation");
                tvMinAltitude.setText(integerFormat.format(MinAltitude) + this.getString(R.string.meter));

                double MaxAltitude = jobj.getDouble("Max Elevation");
                tvMaxAltitude.setText(integerFormat.format(MaxAltitude) + this.getString(R.string.meter));
            }

            // Grades are fractions shown as percentages, e.g. 0.0523456 gives "5.2346 %"; infinite
            // values leave the view blank.
            if(!Double.isInfinite(jobj.getDouble("Min Grade")))
                tvMinGrade.setText(fractionThreeDigits.format(jobj.getDouble("Min Grade") * 100) + " %" );

            if(!Double.isInfinite(jobj.getDouble("Max Grade")))
                tvMaxGrade.setText(fractionThreeDigits.format(jobj.getDouble("Max Grade") * 100) + " %" );

            // Reached only when every preceding step succeeded, which is what prevents the
            // background recomputation.
            isDone = true;
        } catch (JSONException jse) {
            Log.e(TracksDetails.class.getSimpleName(), "JSONException @ displayMoreDetail() " + jse.getMessage());
        } catch (Exception e) {
            Log.e(TracksDetails.class.getSimpleName(), "Exception @ displayMoreDetail() " + e.getMessage());
        }
    }

}

/*
 * Shows and edits one track from a trip database whose path and track id come from the fragment
 * arguments, along with the track's stored statistics and its enclosed area. onCreateView opens
 * the database, loads the name and description with fillDialog and renders the statistics JSON
 * with displayMoreDetail. When no statistics are stored, ComputeTask rebuilds them from the track
 * points (recomputeStat, then saveTrackStat) and renders again. GetTrackPointsAndMeasureArea fills
 * in the area separately. Buttons and menu items save edits to the Paths table, pass the track id
 * back to the calling activity through setResult, or open export, graph, copy, delete and help
 * screens. tempTrName and tempTrDesc keep the loaded values so doHaveChanges can detect unsaved
 * edits.
 */
package com.garnevik.backcountrynavigator.fragments;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.garnevik.backcountrynavigator.ExportFileActivity;
import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.dialog.ColorPickerDialog;
import com.garnevik.backcountrynavigator.graphchart.GraphActivity;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.measure.AreaMeasurement;
import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.tracks.TracksCopying;
import com.garnevik.backcountrynavigator.utils.HelpActivityLauncher;
import com.garnevik.backcountrynavigator.utils.StatCollectorForRecomputing;
import com.garnevik.backcountrynavigator.utils.UnitConversionHelper;
import com.garnevik.os.AsyncTask;
import com.google.android.apps.mytracks.stats.TripStatistics;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class TrackDetailFragment extends Fragment implements View.OnClickListener {
    private static final String LOG_TAG = TrackDetailFragment.class.getSimpleName();
    
    /**
     * Set in onCreateView only when the dbname argument is present. Every method except the area
     * task uses it without checking, so they depend on that argument having been supplied.
     */
    private BCNMapDatabase bdb;

    /**
     * Multiplying meters by this gives statute miles, e.g. 1609.344 m × 0.0006213712 ≈ 1.0 mi.
     */
    public static final float MILESFROMMETERS=0.0006213712f;
    /**
     * Multiplying meters by this gives kilometers, e.g. 2500 m × 0.001 = 2.5.
     */
    public static final float KMSFROMMETERS=0.001f;
    private EditText name;
    private EditText description;
    private TextView totalDistanceTextView;
    private TextView totalTimeTextView;
    private TextView elevationGainedTextView;
    private TextView elevationLostTextView;
    private TextView tvTotalTime;
    private TextView tvTimeStart;
    private TextView tvTimeStop;
    private TextView tvAverageMovingSpeed;
    private TextView tvMovingSpeed;
    private TextView tvMinAltitude;
    private TextView tvMaxAltitude;
    private TextView tvMinGrade;
    private TextView tvMaxGrade;
    private TextView tvMovingTime;
    private TextView tvTrackArea;
    /**
     * Copied from the arguments in onCreateView. Dual-pane handling in cancelDiscardChangesDialog
     * and clearFieldsAndId later sets it to -1, while getTrackId() keeps returning the argument
     * value.
     */
    private Long trackId;
    private String dbPath;
    /**
     * Snapshot of the name and description that fillDialog last loaded. doHaveChanges compares the
     * edit fields against it.
     */
    private String tempTrName=null,tempTrDesc=null;
    /**
     * Assigned only when no statistics were stored at creation time. onPause cancels it.
     */
    private AsyncTask<String, Integer, Long> computeTask;
    private NumberFormat oneFractionFormat;

    private boolean isDualPane;

    /**
     * Bundle.getLong yields 0 when the key is absent. The trackId>0 checks in onCreateView and in
     * the area task treat that as no track.
     */
    public long getTrackId(){
        return getArguments().getLong("trackId");
    }

    public String getDbName(){
        return getArguments().getString("dbname");
    }
    
    /**
     * Absent means false, which selects single-pane behaviour: the options menu is inflated and
     * dismissing dialogs finishes the activity.
     */
    public boolean isDualPane(){
        return getArguments().getBoolean("dualpane");
    }

    /**
     * Reports false both when there are no arguments and when the key is missing.
     */
    public boolean getBackToHomeScreen(){
        Bundle bundle=getArguments();
        if (bundle==null){
            return false;
        }else if (bundle.containsKey("backmapscreen")){
            return bundle.getBoolean("backmapscreen");
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewContainer, Bundle savedInstanceState) {
        // With no container, no view is built and none of the fields or the database get
        // initialised.
        if (viewContainer==null) return null;

        View view=layoutInflater.inflate(R.layout.mytracks_detail, viewContainer,false);

        registerForContextMenu(view);

        // The id and database path come from the arguments before any database work, because
        // everything after them reads these fields.
        trackId=getTrackId();
        setHasOptionsMenu(true);
        dbPath=getDbName();
        if (dbPath != null) {
            bdb=BCNMapDatabase.openTrip(dbPath);
        }
        name=(EditText)view.findViewById(R.id.trackdetails_name);
        description=(EditText)view.findViewById(R.id.trackdetails_description);
        totalDistanceTextView=(TextView)view.findViewById(R.id.trackdetails_item_stats_total_distance_value);
        totalTimeTextView=(TextView)view.findViewById(R.id.trackdetails_item_stats_total_time_time_value);
        elevationGainedTextView=(TextView)view.findViewById(R.id.trackdetails_item_stats_elevation_gained_value);
        elevationLostTextView=(TextView)view.findViewById(R.id.trackdetails_item_stats_elevation_lost_value);
        tvTotalTime=(TextView)view.findViewById(R.id.stat_total_time);
        tvTimeStart=(TextView)view.findViewById(R.id.trackdetails_item_stats_time_start_value);
        tvTimeStop=(TextView)view.findViewById(R.id.trackdetails_item_stats_time_end_value);
        tvAverageMovingSpeed=(TextView)view.findViewById(R.id.trackdetails_item_stats_average_moving_speed_value);
        tvMovingSpeed=(TextView)view.findViewById(R.id.trackdetails_item_stats_moving_speed_value);
        tvMinAltitude=(TextView)view.findViewById(R.id.trackdetails_item_stats_min_altitude_value);
        tvMaxAltitude=(TextView)view.findViewById(R.id.trackdetails_item_stats_max_altitude_value);
        tvMinGrade=(TextView)view.findViewById(R.id.trackdetails_item_stats_min_grade_value);
        tvMaxGrade=(TextView)view.findViewById(R.id.trackdetails_item_stats_max_grade_value);
        tvMovingTime=(TextView)view.findViewById(R.id.stat_moving_time);
        tvTrackArea=(TextView)view.findViewById(R.id.trackdetails_item_stats_area);

        oneFractionFormat=NumberFormat.getInstance();
        oneFractionFormat.setMaximumFractionDigits(1);

        //Cancel button

        Button cancelButton=(Button)view.findViewById(R.id.trackdetails_cancel);
        cancelButton.setOnClickListener(this);
        cancelButton.setVisibility(View.VISIBLE);
        
        //save button
        Button saveButton=(Button)view.findViewById(R.id.trackdetails_save);
        saveButton.setOnClickListener(this);

        // Loading, statistics and area all need an open database. Without one the view is returned
        // with empty fields.
        if(bdb != null){
            String stat=bdb.getTrackStatistics(trackId);

            // When this branch runs, displayMoreDetail below finds nothing to show yet.
            // ComputeTask's onPostExecute calls it again once the statistics are saved.
            if( stat == null) {
                // No statistics saved yet for this track: compute them in the background
                computeTask = new ComputeTask();
                computeTask.execute("");
            }

            // Both calls run synchronously on the UI thread against the database.
            fillDialog(trackId);
            displayMoreDetail(trackId);

            // The help screen is considered only for a real track id and only when the
            // disable_help_screen preference is off. isFirstCheck then consults its own per-screen
            // flag.
            if(trackId>0){
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                final boolean displayMainHelpOnce = !prefs.getBoolean("disable_help_screen", false);
                if (displayMainHelpOnce){
                    isFirstCheck();
                }
            }

            // The area rows are always made visible. Their value stays empty unless the task finds
            // an area greater than zero.
            TableRow row=(TableRow)view.findViewById(R.id.tbl_row_stat_area);
            TableRow row1=(TableRow)view.findViewById(R.id.tbl_row_stat_area_value);
            row.setVisibility(View.VISIBLE);
            row1.setVisibility(View.VISIBLE);
            //Lets measure the area of this track
            new GetTrackPointsAndMeasureArea(trackId).execute();
        }

        return view;
    }



    /**
     * Writes both edit fields to the Paths row whose PathID matches the argument id, not the
     * trackId field. A save made after a dual-pane reset still targets the original track.
     */
    public void saveDialog(){
        ContentValues cv = new ContentValues();
        cv.put("name", name.getText().toString());
        cv.put("desc", description.getText().toString());
        String []whereArgs={String.valueOf(getTrackId())};
        bdb.getDb().update("Paths", cv, "PathID=?", whereArgs);
    }

    /**
     * Cancel finishes the activity. Save writes the edits first, as the options menu's save does.
     */
    @Override
    public void onClick(View view) {
        // Cancel finishes without checking for unsaved edits, unlike the home button in
        // onOptionsItemSelected.
        if(view.getId()==R.id.trackdetails_cancel){
            getActivity().finish();
        }
        else if(view.getId() == R.id.trackdetails_save){
            saveDialog();
            getActivity().setResult(R.id.itemTDetailSave);
            getActivity().finish();
        }
    }

    /**
     * Reads name and desc from the first row that bdb.getPath returns and records them as the
     * unchanged snapshot. When no row matches, it clears the snapshot and every field, including
     * the statistics. The cursor is closed in both cases.
     */
    public void fillDialog(long trackId){
        Cursor c=bdb.getPath(trackId);
        if (c.getCount()>0) {
            c.moveToFirst();
            tempTrName=c.getString(c.getColumnIndex("name"));
            tempTrDesc=c.getString(c.getColumnIndex("desc"));

            name.setText(tempTrName);
            description.setText(tempTrDesc);
        } else{
            tempTrName=null;
            tempTrDesc=null;
            clearField();
        }
        c.close();
        
        
    }

    /**
     * Parses the statistics JSON stored for the track and writes each value into its view in the
     * current unit settings. It does nothing when no statistics are stored. All sections share one
     * try block, so a missing or unparsable key stops the remaining sections, while views already
     * set keep their new text. saveTrackStat stores every value as a string, and getDouble parses
     * such strings, so "NaN" and "Infinity" come back as those doubles for the checks below.
     */
    private void displayMoreDetail(long trackId) {
        boolean displayMetric=BCNSettings.MetricDisplay.get();
        boolean isNauticalMile=BCNSettings.nauticalMile.get();
        // nf1 gives at most one decimal without grouping, nf0 whole numbers, and nf4 up to four
        // decimals. All three use the default locale's separators.
        NumberFormat nf1=NumberFormat.getInstance();
        nf1.setMaximumFractionDigits(1);
        nf1.setGroupingUsed(false);
        NumberFormat nf0=NumberFormat.getInstance();
        nf0.setMaximumFractionDigits(0);
        NumberFormat nf4=NumberFormat.getInstance();
        nf4.setMaximumFractionDigits(4);
        String stat = bdb.getTrackStatistics(trackId);
        if (stat!=null){
            Log.v(LOG_TAG, "Stat : " + stat);
            
            try{
                Log.w(LOG_TAG, "Statistic Result: " + stat);
                JSONObject jo = new JSONObject(stat);
                UnitConversionHelper unitConversionHelper=UnitConversionHelper.getINSTANCE();
                
                // A distance of zero or less leaves the view with whatever text it already had.
                if(jo.getDouble("Total Distance")>0) {
                    //total distance
                    double totalDistWithUnit;
                    if (!displayMetric){
                        // Imperial units switch from feet to miles above 400 m. For example, 350 m
                        // × 3.2808399 = 1148.29, shown as "1148.3 ft", and 5000 m × 0.0006213712 =
                        // 3.107, shown as "3.1 mi".
                        if (jo.getDouble("Total Distance")>400) {
                            //mile
                            if(isNauticalMile){
                                // With the nautical setting, formatting and unit text come
                                // entirely from UnitConversionHelper.
                                totalDistanceTextView.setText(unitConversionHelper.toNauticalMiles(jo.getDouble("Total Distance")));
                            } else {
                                double valueInMile = MILESFROMMETERS*jo.getDouble("Total Distance");
                                totalDistWithUnit=valueInMile;
                                String dist=nf1.format(totalDistWithUnit);
                                dist+=" mi";
                                totalDistanceTextView.setText(dist);
                            }
                        } else{
                            //feet
                            double valueInFeet= 3.2808399*jo.getDouble("Total Distance");
                            totalDistWithUnit=valueInFeet;
                            String dist=nf1.format(totalDistWithUnit);
                            dist+=" ft";
                            totalDistanceTextView.setText(dist);
                        }
                    } else {
                        //meteric
                        if (jo.getDouble("Total Distance")>1000) {
                            //Km
                            double valueInKms= KMSFROMMETERS*jo.getDouble("Total Distance");
                            totalDistWithUnit=valueInKms;
                            String dist=nf1.format(totalDistWithUnit);
                            dist+=" k";
                            totalDistanceTextView.setText(dist);
                        } else{
                            //meters
                            double valueInMitere=jo.getDouble("Total Distance");
                            totalDistWithUnit=valueInMitere;
                            String dist=nf1.format(totalDistWithUnit);
                            dist+=" m";
                            totalDistanceTextView.setText(dist);
                        }
                    }
                }
                // Any nonzero gain is shown, including a negative one, rounded to whole feet or
                // meters.
                if(jo.getDouble("Elevation Gain")!=0){
                    if (!displayMetric){
                        //feet
                        double elevationGain= 3.2808399*jo.getDouble("Elevation Gain");
                        String gain=nf0.format(elevationGain);
                        gain+=" ft";
                        elevationGainedTextView.setText(gain);
                    }else {
                        //meter
                        double elevationGain=jo.getDouble("Elevation Gain");
                        String gain=nf0.format(elevationGain);
                        gain+=" m";
                        elevationGainedTextView.setText(gain);
                    }
                }
                // Start and end are epoch-millisecond strings. lStart and lEnd drive the
                // total-time split below, and the Timestamps drive the displayed dates.
                String timestam=jo.getString("Start Time");
                long lStart=Long.valueOf(timestam);
                Timestamp timeStampStart = null;
                try{
                    timeStampStart=new Timestamp(Long.valueOf(timestam));
                } catch (Exception exce){
                    // Unlike getTimestampString, this loop does not stop at the first match. Each
                    // pattern that parses overwrites the result, so the last matching pattern
                    // wins, and no time zone is set for the quoted 'Z' patterns.
                    for(String element:formats){
                        try{
                            SimpleDateFormat formatter = new SimpleDateFormat(element, Locale.US);
                            Date date = formatter.parse(timestam);
                            timeStampStart=new java.sql.Timestamp(date.getTime());
                        }catch(Exception eor){
                            // try the next format
                        }
                    }
                }
                // Uses the default locale and time zone, so the displayed clock time depends on
                // the device settings.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
                String strDate = dateFormat.format(timeStampStart.getTime());
                tvTimeStart.setText(strDate);

                String timestamEnd=jo.getString("End Time");
                long lEnd=Long.valueOf(timestamEnd);
                // Starts from the start time, so if every parse of the end time fails, the stop
                // time shows the same value as the start.
                Timestamp timespstampEnd = timeStampStart;
                try{
                    timespstampEnd=new Timestamp(Long.valueOf(timestamEnd));
                } catch (Exception exce){
                    for(String element:formats){
                        try{
                            SimpleDateFormat formatter = new SimpleDateFormat(element, Locale.US);
                            Date date = formatter.parse(timestamEnd);
                            timespstampEnd=new java.sql.Timestamp(date.getTime());
                        }catch(Exception eor){
                            // try the next format
                        }
                    }
                }
                // The stop time is rendered like the start time above, in the default time zone.
                tvTimeStop.setText(dateFormat.format(timespstampEnd.getTime()));

                NumberFormat f=NumberFormat.getInstance();
                f.setMinimumIntegerDigits(2);
                f.setMaximumFractionDigits(0);
                // The difference is split into h:m:s, with hours not wrapped at 24. For example,
                // 5,025,000 ms gives s = 5025 % 60 = 45, m = 83 % 60 = 23 and h = 1, shown as
                // "01:23:45" because f pads to two digits.
                Long totTime = (lEnd-lStart);

                int s  = (int) (totTime / 1000.0f) % 60;
                int m  = (int) (totTime / (1000*60.0f)) % 60;
                int h  = (int) ((totTime / (1000.0f*60.0f*60.0f))  );
                tvTotalTime.setText(f.format(h)+":"+f.format(m)+":"+f.format(s));

                // The stored value is read as a long, held as a float and split into h:m:s the
                // same way as the total time.
                float movTime = jo.getLong("Moving Time");
                int s1  = (int) (movTime / 1000.0f) % 60;
                int m1 = (int) (movTime / (1000*60.0f)) % 60;
                int h1 = (int) ((movTime / (1000.0f*60.0f*60.0f))  );
                tvMovingTime.setText(f.format(h1)+":"+f.format(m1)+":"+f.format(s1));

                // Speeds are in meters per second: ×2.2369363 gives mph and ×3.6 gives km/h. For
                // example, 1.5 m/s shows as "3.4" or "5.4" plus the unit string resource. Missing,
                // NaN and non-positive values leave the view unchanged.
                if(jo.has("Average Moving Speed")){
                    if (!Double.isNaN(jo.getDouble("Average Moving Speed"))){
                        if (jo.getDouble("Average Moving Speed")>0.0){
                            if (!displayMetric){
                                //mph
                                NumberFormat nm=NumberFormat.getInstance();
                                nm.setMaximumFractionDigits(1);
                                nm.setGroupingUsed(false);
                                double value=jo.getDouble("Average Moving Speed");
                                if(isNauticalMile){
                                    tvAverageMovingSpeed.setText(unitConversionHelper.toKnots(value));
                                } else {
                                    double valueInMph= 2.2369363f*value;
                                    String gain=nm.format(valueInMph);
                                    gain+=getString(R.string.meters_per_hour);
                                    tvAverageMovingSpeed.setText(gain);
                                }

                            }else {
                                //kmh
                                double value=jo.getDouble("Average Moving Speed");
                                double valueInMitere=3.6f*value;
                                NumberFormat nm=NumberFormat.getInstance();
                                nm.setMaximumFractionDigits(1);
                                nm.setGroupingUsed(false);
                                String gain=nm.format(valueInMitere);
                                gain+=getString(R.string.kilometers_per_hour);
                                tvAverageMovingSpeed.setText(gain);
                            }
                        }
                    }
                }

                // Same conversion as above, written into tvMovingSpeed.
                if(jo.has("Average Speed")){
                    if (!Double.isNaN(jo.getDouble("Average Speed"))){
                        if (jo.getDouble("Average Speed")>0.0){
                            if (!displayMetric){
                                //m/h
                                NumberFormat nm=NumberFormat.getInstance();
                                nm.setMaximumFractionDigits(1);
                                nm.setGroupingUsed(false);
                                double value=jo.getDouble("Average Speed");
                                if(isNauticalMile){
                                    tvMovingSpeed.setText(unitConversionHelper.toKnots(value));
                                } else {
                                    double valueInMph= 2.2369363f*value;
                                    String gain=nm.format(valueInMph);
                                    gain+=getString(R.string.meters_per_hour);
                                    tvMovingSpeed.setText(gain);
                                }

                            }else {
                                //km/h
                                double value=jo.getDouble("Average Speed");
                                double valueInMitere=3.6f*value;
                                NumberFormat nm=NumberFormat.getInstance();
                                nm.setMaximumFractionDigits(1);
                                nm.setGroupingUsed(false);
                                String gain=nm.format(valueInMitere);
                                gain+=getString(R.string.kilometers_per_hour);
                                tvMovingSpeed.setText(gain);
                            }
                        }
                    }
                }

                // Also writes tvMovingSpeed, after the previous block. saveTrackStat writes no
                // "Max Speed" key, so this block runs only for statistics stored in another form.
                if(jo.has("Max Speed")){
                    if (!Double.isNaN(jo.getDouble("Max Speed"))){
                        if (jo.getDouble("Max Speed")>0.0){
                            if (!displayMetric){
                                //m/h
                                NumberFormat nm=NumberFormat.getInstance();
                                nm.setMaximumFractionDigits(1);
                                nm.setGroupingUsed(false);
                                double value=jo.getDouble("Max Speed");
                                if(isNauticalMile){
                                    tvMovingSpeed.setText(unitConversionHelper.toKnots(value));
                                } else {
                                    double valueInMph= 2.2369363f*value;
                                    String gain=nm.format(valueInMph);
                                    gain+=getString(R.string.meters_per_hour);
                                    tvMovingSpeed.setText(gain);
                                }
                            }else {
                                //km/h
                                double value=jo.getDouble("Max Speed");
                                double valueInMitere=3.6f*value;
                                NumberFormat nm=NumberFormat.getInstance();
                                nm.setMaximumFractionDigits(1);
                                nm.setGroupingUsed(false);
                                String gain=nm.format(valueInMitere);
                                gain+=getString(R.string.kilometers_per_hour);
                                tvMovingSpeed.setText(gain);
                            }
                        }
                    }
                }

                // Minimum and maximum elevation are shown as whole feet (×3.2808399) or whole
                // meters, with unit text from string resources.
                if (!displayMetric){
                    //feet
                    double min=jo.getDouble("Min Elevation");
                    double minf=min*3.2808399;
                    String minStr= nf0.format(minf);
                    minStr += getString(R.string.feet);
                    tvMinAltitude.setText(minStr);

                    double max=jo.getDouble("Max Elevation");
                    double maxf=max*3.2808399;
                    String maxStr= nf0.format(maxf);
                    maxStr	+= getString(R.string.feet);
                    tvMaxAltitude.setText(maxStr);
                }else {
                    //meter
                    double min=jo.getDouble("Min Elevation");
                    String minStr= nf0.format(min);
                    minStr += getString(R.string.meter);
                    tvMinAltitude.setText(minStr);

                    double max=jo.getDouble("Max Elevation");
                    String maxStr= nf0.format(max);
                    maxStr	+= getString(R.string.meter);
                    tvMaxAltitude.setText(maxStr);
                }

                // Grades are ratios shown as percentages, e.g. 0.0523 × 100 gives "5.23 %". An
                // infinite value leaves the view unchanged.
                if(!Double.isInfinite(jo.getDouble("Min Grade"))){
                    double minGrade=jo.getDouble("Min Grade");
                    double mingd=minGrade*100.0f;
                    String minstr=nf4.format(mingd);
                    minstr += " %";
                    tvMinGrade.setText(minstr);
                }

                if(!Double.isInfinite(jo.getDouble("Max Grade"))){
                    double maxGrade=jo.getDouble("Max Grade");
                    double maxgd=maxGrade*100.0f;
                    String maxstr=nf4.format(maxgd);
                    maxstr += " %";
                    tvMaxGrade.setText(maxstr);
                }
            }catch (JSONException e) {
                Log.e(LOG_TAG, "JSONException @ displayMoreDetail() " + e.getMessage());
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception @ displayMoreDetail() " + e.getMessage());
            }
        }
    } // end method displayMoreDetail


    /**
     * Rebuilds missing statistics off the UI thread, then re-renders them on the UI thread in
     * onPostExecute. It uses the trackId field as it stands when it runs.
     */
    private class ComputeTask extends AsyncTask<String, Integer, Long>{

        @Override
        protected Long doInBackground(String... strings) {

            // Checks again in the background so statistics stored since onCreateView are not
            // recomputed.
            String stat=bdb.getTrackStatistics(trackId);
            if(stat == null) {
                recomputeStat(trackId);
            }

            // The result is not used. onPostExecute only needs to know that the work finished.
            return null;
        }

        @Override
        protected void onPostExecute(Long aLong) {
            super.onPostExecute(aLong);
            displayMoreDetail(trackId);
        }
    }

    @Override
    public void onPause(){
        // Requests cancellation whenever the fragment pauses, so statistics may not be saved if
        // the user leaves during the computation.
        if(computeTask != null)
            computeTask.cancel(true);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Opens the picker preset to the track's current color. A chosen color is written to the
     * database at once, with no save step.
     */
    public void changeTrackColor() {
        int color=bdb.getPathColor(trackId);


        ColorPickerDialog dlg = new ColorPickerDialog(getActivity(), new ColorPickerDialog.OnColorChangedListener(){
                @Override
                public void colorChanged(int color) {
                    bdb.setPathColor(trackId, color);
                }
            }, color);
        dlg.show();
    }

    /**
     * Returns only the first track point, as "Longitude" and "Latitude" extras with result
     * itemTListCtxCenter, and finishes. If there are no points, nothing happens. Exceptions are
     * swallowed, and finally closes the cursor either way.
     */
    public void centerToTrack() {
        Cursor c=bdb.getTrackPoints(trackId);
        int indLat=c.getColumnIndex("lat");
        int indLon=c.getColumnIndex("lon");
        try{
            if(c.getCount()>0) {
                c.moveToFirst();
                double lon=c.getDouble(indLon);
                double lat=c.getDouble(indLat);
                Intent resIntent=new Intent();
                resIntent.putExtra("Longitude", lon);
                resIntent.putExtra("Latitude", lat);
                getActivity().setResult(R.id.itemTListCtxCenter, resIntent);
                getActivity().finish();
            }
        }catch(NullPointerException npe){

        }catch(Exception npe) {

        } finally {
            if(c!=null && !c.isClosed())
                c.close();
        }
    }

    /**
     * Blanks the edit fields, every statistics view and the area view. fillDialog uses it when the
     * track has no row.
     */
    public void clearField() {
        name.setText("");
        description.setText("");
        totalDistanceTextView.setText("");
        totalTimeTextView.setText("");
        elevationGainedTextView.setText("");
        elevationLostTextView.setText("");
        tvTotalTime.setText("");
        tvMovingTime.setText("");
        tvTimeStart.setText("");
        tvTimeStop.setText("");
        tvAverageMovingSpeed.setText("");
        tvMovingSpeed.setText("");
        tvMinAltitude.setText("");
        tvMaxAltitude.setText("");
        tvMinGrade.setText("");
        tvMaxGrade.setText("");
        tvTrackArea.setText("");
    }

    /**
     * getTimestampString tries these patterns in order and returns on the first that parses.
     * SimpleDateFormat.parse accepts a matching prefix, so an earlier shorter pattern can claim a
     * longer string, and reordering changes results. A quoted 'Z' is literal text, so
     * getTimestampString reads those patterns in UTC.
     */
    final String[] formats = {
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd HH:mm:ss.SSSZ",
            "yyyy-MM-dd HH:mm:ssZ",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mmZ",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    };

    boolean isCancelled = false;
    /**
     * Feeds every point of the track into the shared StatCollectorForRecomputing singleton, then
     * saves its totals. setTrackStatistics must be called first, and saveTrackStat reads the same
     * instance afterwards. The columns are required through getColumnIndexOrThrow. If a column is
     * missing the method throws before saving, but the cursor is still closed.
     */
    private void recomputeStat(long trackId2) {
        StatCollectorForRecomputing sp = StatCollectorForRecomputing.getInstance();
        sp.setTrackStatistics();

        Cursor trackCursor = bdb.getTrackPoints(trackId2);
        try {
        if(trackCursor != null && trackCursor.getCount() > 0) {
            int indexLatitude = trackCursor.getColumnIndexOrThrow("lat");
            int indexLongitude = trackCursor.getColumnIndexOrThrow("lon");
            int indexElevation = trackCursor.getColumnIndexOrThrow("ele");
            int indexTTime = trackCursor.getColumnIndexOrThrow("ttime");
            long end = 0;
            boolean isFirst = true;

            Timestamp timestp=null;
            // Starting from before the first row, moveToNext visits every point exactly once.
            while (trackCursor.moveToNext()) {
                Location loc = new Location("");
                loc.setLatitude(trackCursor.getDouble(indexLatitude));
                loc.setLongitude(trackCursor.getDouble(indexLongitude));
                loc.setAltitude(trackCursor.getDouble(indexElevation));
                String ttime = trackCursor.getString(indexTTime);
                timestp=getTimestampString(ttime);
                if ( timestp!= null)
                    loc.setTime(timestp.getTime());
                // Only the first point passes its time as the third argument; later points pass 0.
                // end becomes the time of the last timestamped point after the first. With times
                // t0, t1, t2, the first call gets t0 and end is t2. A single point, or no parsable
                // times, leaves end at 0.
                long waypointTime = 0;
                waypointTime = timestp!=null?timestp.getTime():0;

                if(isFirst) {
                    isFirst = false;
                    sp.addToTrackStastics(loc, null, (waypointTime));
                } else {
                    sp.addToTrackStastics(loc, null, 0);
                    if (timestp != null)
                        end = timestp.getTime();
                }

                Log.i(LOG_TAG,sp.getStatisticsForTrack().toString());

            }

            // Runs only when the cursor had rows, so a track without points gets no stored
            // statistics.
            saveTrackStat(end);
        }
        } finally {
            if (trackCursor != null)
                trackCursor.close();
        }
    }

    /**
     * Tries the text first as epoch milliseconds, so "1500" becomes Timestamp(1500). Otherwise it
     * returns the first pattern in formats that parses. It returns null when nothing matches, and
     * also for null input, since both Long.valueOf and parse throw and the exceptions are caught.
     */
    private Timestamp getTimestampString(String ttime) {
        Timestamp timeStamp=null;
        try{
            timeStamp=new Timestamp(Long.valueOf(ttime));
        }catch (Exception exce){
            for(String element:formats){
                try{
                    SimpleDateFormat formatter = new SimpleDateFormat(element,Locale.US);
                    // Patterns ending in a literal 'Z' carry no offset, so they are read in UTC.
                    // Patterns with the Z letter take the offset from the text, and the rest use
                    // the default zone.
                    if (element.endsWith("'Z'"))
                        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date date = formatter.parse(ttime);
                    timeStamp=new Timestamp(date.getTime());
                    return timeStamp;
                }catch(Exception eor){
                    // try the next format
                }
            }
        }
        return timeStamp;
    }

    /**
     * Serialises the collector's totals into the string-valued JSON that displayMoreDetail reads,
     * using end from recomputeStat as the end time. For example, a total distance of 1234.5 is
     * stored as "1234.5". The record is saved under the trackId field. On an exception it is only
     * logged, and nothing is stored.
     */
    private void saveTrackStat(long end) {
        TripStatistics ts=StatCollectorForRecomputing.getInstance().getStatisticsForTrack();
        try{
            Date date= new Date();
            Log.e(LOG_TAG, String.valueOf(date.getTime()));
            JSONStringer js=new JSONStringer()
                    .object()
                    .key("Start Time").value(String.valueOf(ts.getStartTime()))
                    .key("End Time").value(String.valueOf(end))
                    .key("Total Time").value(String.valueOf(ts.getTotalTime()))
                    .key("Moving Time").value(String.valueOf(ts.getMovingTime()))
                    .key("Total Distance").value(String.valueOf(ts.getTotalDistance()))
                    .key("Elevation Gain").value(String.valueOf(ts.getTotalElevationGain()))
                    .key("Min Elevation").value(String.valueOf(ts.getMinElevation()))
                    .key("Max Elevation").value(String.valueOf(ts.getMaxElevation()))
                    .key("Average Speed").value(String.valueOf(ts.getMaxSpeed()))
                    .key("Average Moving Speed").value(String.valueOf(ts.getAverageMovingSpeed()))
                    .key("Min Grade").value(String.valueOf(ts.getMinGrade()))
                    .key("Max Grade").value(String.valueOf(ts.getMaxGrade()))

                    .endObject();

            // JSONStringer's string form is the finished JSON text.
            bdb.insertToStatics(trackId, String.valueOf(js));

        }catch(NullPointerException npe){
            Log.e(LOG_TAG, "@saveTrackStat NullPointerException : " + npe.getMessage());
        } catch(JSONException e){
            Log.e(LOG_TAG,"@saveTrackStat JSONException : " + e.getMessage());
        }
    }

    /**
     * Lists the other trip databases, with the first one pre-selected. Tapping an entry
     * immediately starts TracksCopying for this one track, with this trip's path and the tapped
     * name, and closes the dialog. There is no separate confirm step.
     */
    private void loadTrip() {
        final String bcnavfiles[] = BCNMapDatabase.findOtherExistingTrip(dbPath);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.str_copy_title))
                .setSingleChoiceItems(bcnavfiles, 0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        ArrayList<Long> pathIdArrayList = new ArrayList<Long>();
                        pathIdArrayList.add(trackId);

                        String sourceDbName = bcnavfiles[which];
                        int orderType = 1;
                        new TracksCopying(getActivity(), dbPath, sourceDbName, orderType).execute(pathIdArrayList);

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        @SuppressWarnings("unused")
        AlertDialog d = builder.create();
        builder.show();
    }

    /**
     * The detail menu exists only in single-pane mode. In dual pane the options menu gets nothing
     * from this fragment.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (!isDualPane()){
            inflater.inflate(R.menu.track_detail_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if(item.getItemId()==R.id.itemTDetailSave){
            saveDialog();
            getActivity().setResult(R.id.itemTDetailSave);
            getActivity().finish();
            return true;
        }
        else if(item.getItemId()==R.id.itemTListCtxColor){
            Intent intent=new Intent();
            intent.putExtra("tid", trackId);
            getActivity().setResult(R.id.itemTListCtxColor, intent);
            getActivity().finish();
            return true;
        }
        else if(item.getItemId()==R.id.itemTListCtxCenter){
            Intent intent=new Intent();
            intent.putExtra("tid", trackId);
            getActivity().setResult(R.id.itemTListCtxCenter, intent);
            getActivity().finish();
            return true;
        }
        else if(item.getItemId()==R.id.itemTListCtxDelete){
            deleteConfirmationDialog();
            return true;
        }
        else if(item.getItemId()==R.id.itemTListCtxExport){
            exportTrackDialog();
            return true;
        }
        else if(item.getItemId()==R.id.itemTListCtxGraph){
            // The graph screen gets the database file name and the argument track id, and this
            // activity finishes.
            Intent intent=new Intent(getActivity(),GraphActivity.class);
            intent.putExtra("DBFileName", bdb.getFileName());
            intent.putExtra("trackid", getTrackId());
            startActivity(intent);
            getActivity().finish();
            return true;
        }
        else if(item.getItemId()==R.id.itemTListCtxCancel){
            cancelDiscardChangesDialog();
            return true;
        }
        else if(item.getItemId()==R.id.itemTListCtxCopy){
            loadTrip();
            return true;
        }
        else if(item.getItemId()==android.R.id.home){
            // Home asks for confirmation only when the name or description was edited.
            if (doHaveChanges())
                cancelDiscardChangesDialog();
            else
                getActivity().finish();
            return true;
        }
        else if(item.getItemId()==R.id.itemTListCtxHelp){
            showHelpScreen();
            return true;
        }

        return false;
    }

    /**
     * When there are edits, "yes" discards them and "no" saves them before leaving. In dual pane,
     * instead of finishing, it resets trackId to -1, reloads the fields, refreshes the menu and
     * reports -1 to mListener. The branch without edits resets in the same way but does not call
     * mListener.
     */
    public void cancelDiscardChangesDialog () {
        if(doHaveChanges()){
            AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
            builder2.setMessage(getString(R.string.discard_changes))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                            if(!isDualPane()){
                                getActivity().finish();
                            }else{
                                trackId=-1L;
                                fillDialog(trackId);
                                getActivity().supportInvalidateOptionsMenu();

                                if (mListener !=null)
                                    mListener.setCurrentTrackId(trackId);
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // saveDialog uses the argument id, so the save happens before trackId
                            // is reset below and still targets the edited track.
                            saveDialog();
                            if(!isDualPane()){
                                getActivity().setResult(R.id.itemTDetailSave);
                                getActivity().finish();
                            }else {
                                trackId=-1L;
                                fillDialog(trackId);
                                getActivity().supportInvalidateOptionsMenu();

                                if (mListener !=null)
                                    mListener.setCurrentTrackId(trackId);
                            }
                            Toast.makeText(getActivity(), getString(R.string.str_saved), Toast.LENGTH_SHORT).show();

                        }
                    });
            @SuppressWarnings("unused")
            AlertDialog d=builder2.create();
            builder2.show();
        }else {
            if(!isDualPane()){
                getActivity().finish();
            } else{
                trackId=-1L;
                fillDialog(trackId);
                getActivity().supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Passes the database name, the track name and a one-element id array to the export screen,
     * then finishes this activity.
     */
    public void exportTrackDialog() {
        String trackname = getTrackName(getTrackId());
        Intent intent = new Intent(getActivity(), ExportFileActivity.class);
        intent.putExtra("dbname", bdb.getName());
        intent.putExtra("track_name", trackname);
        long[] selectedItemIds={getTrackId()};
        intent.putExtra("selected_ids", selectedItemIds);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * The dialog cannot be cancelled with back, so the user must choose. "No" also finishes the
     * activity, but without a result. "Yes" deletes the path by its argument id and returns
     * itemTListCtxDelete.
     */
    public void deleteConfirmationDialog() {
        AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
        builder2.setCancelable(false);
        builder2.setMessage(getString(R.string.d_deletetrack_explanation))
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        getActivity().finish();
                    }
                })
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        bdb.deletePath(getTrackId());
                        getActivity().setResult(R.id.itemTListCtxDelete);
                        getActivity().finish();
                    }
                });
        @SuppressWarnings("unused")
        AlertDialog d=builder2.create();
        builder2.show();
    }

    /**
     * Compares against the name and description loaded by fillDialog, treating null as "". The
     * comparison is case-sensitive, so a change in letter case alone counts as a change.
     */
    public boolean doHaveChanges(){
        // A null snapshot is replaced by "" in the field itself, so later calls compare against ""
        // too.
        if(tempTrName==null)
            tempTrName = "";
        boolean result=false;
        boolean b1= (String.valueOf(name.getText()).equals(tempTrName));
        if(!b1)
            result=true;

        if(tempTrDesc==null)
            tempTrDesc = "";
        boolean b2= (String.valueOf(description.getText()).equals(tempTrDesc));
        if(!b2)
            result=true;

        return result;
    }

    /**
     * Only the id is reset and reported; the displayed fields keep their text.
     */
    public void clearFieldsAndId(){
        trackId=-1L;
        if (mListener !=null)
            mListener.setCurrentTrackId(trackId);
    }

    /**
     * Launches help when the help_track flag in help_preference is false or absent. Nothing here
     * sets that flag.
     */
    public void isFirstCheck() {
        SharedPreferences settings = getActivity().getSharedPreferences("help_preference", Context.MODE_PRIVATE);
        boolean showFirst = settings.getBoolean("help_track", false);
        if(!showFirst){
            showHelpScreen();
        }
    }

    private void showHelpScreen(){
        String[] list={"help_track"};
        // Uses request code 10005. onActivityResult here only forwards to super.
        HelpActivityLauncher.launchHelp(getActivity(), list, 10005);
    }

    /**
     * May be null. It is set by the host through setTrackDetailListener and told the new id (-1)
     * after dual-pane resets.
     */
    public TrackDetailListener mListener;
    public interface TrackDetailListener {
        public void setCurrentTrackId(long trackId);
    }
    
    public void setTrackDetailListener(TrackDetailListener activity){
        mListener=activity;
    }

    /**
     * Returns "" when no row matches. If the stored name column is null, it returns null.
     */
    public String getTrackName(long trackId) {
        Cursor c=bdb.getPath(trackId);
        String trackName="";
        if (c.getCount()>0) {
            c.moveToFirst();
            trackName=c.getString(c.getColumnIndex("name"));
        } 
        c.close();
        return trackName;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Computes the area enclosed by the track's points off the UI thread and shows it in
     * tvTrackArea.
     */
    public class GetTrackPointsAndMeasureArea extends AsyncTask<Void,Void,Double>{


        private long mPathId;
        public GetTrackPointsAndMeasureArea(long pathId){
            mPathId=pathId;
        }

        @Override
        protected Double doInBackground(Void... strings) {

            // Stays 0.0 when there is no database, the id is not positive, or there are fewer than
            // three points, since a polygon needs at least three.
            double totalArea=0.0;
            if(bdb!=null && mPathId>0){
                Cursor c=bdb.getTrackPoints(mPathId);
                if(c!=null && c.getCount()>2) {
                    ArrayList<Position> points = new ArrayList<Position>();
                    while (c.moveToNext()) {
                        // A row whose coordinates cannot be read is logged and skipped, so the
                        // polygon is built from the remaining points.
                        try {
                            double lon = c.getDouble(c.getColumnIndexOrThrow("lon"));
                            double lat = c.getDouble(c.getColumnIndexOrThrow("lat"));
                            // Position takes longitude first.
                            points.add(new Position(lon,lat));
                        } catch (Exception e) {
                            Log.e("TrackListFragment","Exception : " + e.getMessage());
                        }
                    }
                    AreaMeasurement areaMeasurement=new AreaMeasurement(points);
                    totalArea=areaMeasurement.areaOfPolygon();
                }
                if(c!=null)
                    c.close();
            }
            return totalArea;
        }

        @Override
        protected void onPostExecute(Double area) {
            super.onPostExecute(area);
            // Zero leaves the area view empty.
            if (area>0){
                String areaAtSquareMAtric=convertToSquareMetric(area);
                tvTrackArea.setText(areaAtSquareMAtric);
            }
        }

        /**
         * Treats its input as square meters and picks units from the current settings. Metric:
         * below 10,000 it shows square meters with up to 2 decimals, otherwise square kilometers,
         * e.g. 1,234,567 becomes "1.23 sq km". A hectare or acre preference overrides both
         * systems' thresholds and delegates to UnitConversionHelper.
         */
        private String convertToSquareMetric(double areaSqMeter) {
            DecimalFormat format=new DecimalFormat("#.##");
            boolean isPreferHectareAcre= BCNSettings.HectareAcre.get();
            UnitConversionHelper unitConversionHelper=UnitConversionHelper.getINSTANCE();
            if (BCNSettings.MetricDisplay.get()){
                if(isPreferHectareAcre){
                    return  unitConversionHelper.toHectareFromSqMeter(areaSqMeter);
                } else if (areaSqMeter<10000){
                    return  format.format(areaSqMeter) + " sq m";
                } else{
                    //format  to sq km upto 2 decimal
                    return  format.format(areaSqMeter/(1000f*1000f)) + " sq km";
                }
            } else {
                // Imperial: below 2000 m² it shows whole square feet, truncated, so 100 m² becomes
                // " 1076 sq ft". Below 1,280,000 m² it shows acres, so 40,000 m² becomes " 9.88
                // acres". Beyond that it shows square miles, so 2,589,988 m² becomes " 1 sq mi".
                // These strings begin with a space.
                if(isPreferHectareAcre){
                    return  unitConversionHelper.toAcreFromSqMeter(areaSqMeter);
                } else if (areaSqMeter<2000){
                    //format  to whole sq ft
                    return  " "+(int)(areaSqMeter*10.763910293579102) + " sq ft" ; //(sq m)X (10.76 sq ft)= convert to sq ft
                } else if (areaSqMeter<(1280*1000f)){
                    //format  to acres upto 2 decimal
                    return  " "+format.format(areaSqMeter*0.000247105381) + " acres" ; //(sq m)X (0.000247 acre)= convert to acre
                } else {
                    return  " "+format.format(areaSqMeter*3.861021e-07) + " sq mi" ; //(sq m)X (0.386*10^-6 sq mi)= convert to sq mi
                }
            }

        }
    }
}

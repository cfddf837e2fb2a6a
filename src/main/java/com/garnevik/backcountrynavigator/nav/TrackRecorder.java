/*
 * Turns a stream of location fixes into a stored track. Each accepted fix becomes a TrackPoints
 * row that points to the current track's Paths row and to the previously inserted point; it is
 * also fed to a TrackOptimizer and to the per-track accumulator in StatCollector. startRecording
 * creates a new Paths row, while continueRecording reopens an existing one and reloads its saved
 * statistics and last point. One of these must run before recordLocation, since they set the
 * database and optimizer. pauseRecording and stopRecording write the track's statistics as JSON
 * into the StatCollector table and then drop the database reference.
 */
package com.garnevik.backcountrynavigator.nav;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.location.Location;
import android.util.Log;

import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.tracks.TrackOptimizer;
import com.google.android.apps.mytracks.stats.TripStatistics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Records a track. Inserts a track point into the database for each incoming
 * location.
 */
public class TrackRecorder {


    private int mTrackNumber;
    private static final String TAG = "TrackRecorder";


    /**
     * Set by the start and continue methods and cleared by pause and stop.
     */
    boolean mRecording = false;

    /**
     * The default value to split tracks based on the number of recorded
     * locations. A value of 0 means that we don't split tracks based on the
     * number of recorded locations.
     */
    public static final int DEFAULT_SPLIT_FREQUENCY = 0;

    /**
     * The default value to announce the distance traveled based on the number
     * of recorded locations. A value of -1 means we don't announce the distance
     * traveled.
     */
    public static final int DEFAULT_ANNOUNCEMENT_FREQUENCY = -1;

    private int minRecordingInterval = 0;
    private int minRecordingDistance = 0;
    private int minRequiredAccuracy = 0;

    private long recordingTrackId = -1;


    /**
     * Row id of the current track in Paths; written into every point's PathID.
     */
    private long rowid;


    /**
     * Row id of the last inserted TrackPoints row. 0 means no point has been inserted in this
     * session, so the next point gets no PredecessorID.
     */
    private long lastRowID;

    /**
     * Last fix that passed the thresholds; distance and time for new fixes are measured from it,
     * not from the last fix seen.
     */
    Location lastRecordedLocation = null;


    private boolean isMoving;

    private BCNMapDatabase bdb;

    /**
     * Holds the same value as rowid once a track is started or continued. pauseRecording returns
     * it, and it keys the stored statistics.
     */
    private long trackId;

    private TrackOptimizer optimizer;

    Location lastLocation = null;

    Navigator navigator;

    /**
     * Expects at least three entries, in the units of Location.getTime, distanceTo and
     * getAccuracy: minimum interval in milliseconds, minimum distance in meters and maximum
     * accepted accuracy radius in meters.
     */
    public TrackRecorder(int[] thresholds) {
        minRecordingInterval = thresholds[0];
        minRecordingDistance = thresholds[1];
        minRequiredAccuracy = thresholds[2];
    }

    /**
     * Resumes recording into the existing track rowid. Point chaining restarts at lastRowID 0, so
     * the first new point has no predecessor link. Saved statistics for the track, if present,
     * replace the per-track accumulator; otherwise the accumulator already in StatCollector
     * carries on.
     */
    private void continueTrack() {
        StatCollector.getInstance().setIsLastReset(false);
        optimizer= new TrackOptimizer(bdb, rowid);
        optimizer.setRecordingMode(5.0f);
        lastRowID = 0;
        trackId = rowid;
        String trackStat = null;
        // Only positive ids are looked up; otherwise just the optimizer and the ids above are set.
        if(rowid > 0) {
            trackStat = isTrackStatExist(rowid);
            if(trackStat!=null) {
                StatCollector.getInstance().restore(trackStat);
            }
            String sql = "SELECT lon,lat FROM TrackPoints WHERE PathID="+trackId;
            Cursor cursor = bdb.getDb().rawQuery(sql, null);
            try {
                if (cursor.getCount() > 0) {
                    // The last row the query returns seeds the optimizer, so new points continue
                    // from where the stored track ended; an empty track leaves it unseeded.
                    cursor.moveToLast();
                    int lonIdx = cursor.getColumnIndexOrThrow("lon");
                    int latIdx = cursor.getColumnIndexOrThrow("lat");
                    float lon = cursor.getFloat(lonIdx);
                    float lat = cursor.getFloat(latIdx);
                    if(optimizer != null) {
                        optimizer.add(lon, lat);
                    }
                }
            } catch (Exception e) {
                // A failure while reading the last point is reported to Crashlytics and the track
                // still continues.
                FirebaseCrashlytics.getInstance().recordException(e);
            } finally {
                //This prevents leaking the cursor if exception is thrown
                if(cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Resets per-track statistics, then inserts a Paths row typed as a track with the default
     * color. The new row id becomes both rowid and trackId, and the point chain restarts at
     * lastRowID 0.
     */
    private void startTrack(String trackName) {
        StatCollector.getInstance().setTrackStatistics();
        ContentValues values2 = new ContentValues();

        Date now = new Date();

        values2.put("name", trackName);
        values2.put("color", BCNSettings.DefaultTrackColor.get());
        values2.put("PathType", "track"); //$NON-NLS-1$
        rowid = bdb.getDb().insert("Paths", "name", values2); //$NON-NLS-1$ //$NON-NLS-2$
        optimizer= new TrackOptimizer(bdb, rowid);
        optimizer.setRecordingMode(5.0f);
        lastRowID = 0;
        trackId = rowid;
        Log.v("","Starting tracks." + now.toString()+" : "+rowid);
    }


    /**
     * Returns true only when the fix was stored, and fixes with accuracy above the limit are
     * dropped. While nothing has been recorded yet, the distance and time checks always pass
     * because they start at infinity and Long.MAX_VALUE. Example with thresholds {5000, 10, 30}: a
     * fix accurate to 12 m, 15 m and 6 s from the last recorded fix is stored. One only 8 m away
     * is not, and the next fix is still measured from the older recorded point. Both comparisons
     * are strict, so exactly 10 m is rejected.
     */
    public boolean recordLocation(Location loc, String elevationString) {
        if(null == loc){
            Log.w(TAG, "Location changed, but location is null.");
            return false;
        }
        if(loc.getAccuracy()>minRequiredAccuracy){
            return false;
        }
        double distance = Double.POSITIVE_INFINITY;
        long timeDiff = Long.MAX_VALUE;
        if(lastRecordedLocation!=null){
            distance=loc.distanceTo(lastRecordedLocation);
        }
        if(lastLocation!=null){
            loc.distanceTo(lastLocation);
        }
        if(lastRecordedLocation!=null){
            timeDiff=loc.getTime()-lastRecordedLocation.getTime();
        }

        if(distance>minRecordingDistance && timeDiff>minRecordingInterval){
            StatCollector.getInstance().addToTrackStastics(loc, elevationString);
            insertLocation(loc, elevationString);
            lastRecordedLocation=loc;
            lastLocation = loc;
            return true;
        }
        lastLocation = loc;
        return false;
    }

    /**
     * Coordinates are stored as floats. Elevation comes from the NMEA string when that setting is
     * on and the string is non-empty, else from the fix's altitude, else 0; a non-numeric NMEA
     * string throws NumberFormatException. The optimizer gets the point even with no database set,
     * in which case no row is written and lastRowID stays unchanged.
     */
    boolean insertLocation(Location location, String elevationString) {
        ContentValues values = new ContentValues();
        float lon = (float)location.getLongitude();
        float lat = (float)location.getLatitude();


        optimizer.add(lon, lat);

        values.put("lon", lon);
        values.put("lat", lat);
        values.put("PathID", rowid); //$NON-NLS-1$
        // Links the point to the one inserted before it, forming a chain per recording session.
        if (lastRowID != 0)
            values.put("PredecessorID", lastRowID); //$NON-NLS-1$

        double elevation;
        if(BCNSettings.nmeaenable.get()&&elevationString!=null&&!elevationString.isEmpty()){
            elevation = Double.parseDouble(elevationString);
        }else if(location.hasAltitude()){
            elevation=location.getAltitude();
        }else{
            elevation = 0d;
        }
        values.put("ele", elevation); //$NON-NLS-1$
        values.put("ttime", location.getTime()); //$NON-NLS-1$

        if(bdb!=null&&bdb.getDb()!=null) {
            lastRowID = bdb.getDb().insert("TrackPoints", "lon",values); //$NON-NLS-1$
        }
        return true;
    }

    public void startRecording(BCNMapDatabase bdb, String trackName) {
        this.bdb = bdb;
        startTrack(trackName);
        mRecording = true;

    }

    /**
     * Statistics are saved first because saveTrackStat needs the database that is cleared
     * afterwards. Needs an optimizer, so a track must have been started or continued. Returns the
     * track id, or 0 when it is not positive.
     */
    public long pauseRecording() {
        saveTrackStat();
        mRecording = false;
        optimizer.done();
        bdb = null;
        navigator = null;
        if(trackId>0){
            return trackId;
        }else{
            return 0;
        }
    }

    public void continueRecording(BCNMapDatabase bdb, long rowid) {
        this.bdb = bdb;
        this.rowid =rowid;
        continueTrack();

        mRecording = true;
    }

    /**
     * Same teardown as pauseRecording, without returning the id.
     */
    public void stopRecording() {
        saveTrackStat();
        mRecording = false;
        optimizer.done();
        bdb = null;
        navigator = null;

    }

    /**
     * Inclusive range check: latitude within ±90 and longitude within ±180 degrees.
     */
    public static boolean isValidLocation(Location location) {
        return location != null && Math.abs(location.getLatitude()) <= 90
                && Math.abs(location.getLongitude()) <= 180;
    }

    /**
     * Serialises a copy of the per-track statistics to JSON, with every value as a string,
     * matching what StatCollector.restore(String) parses. End Time is the current wall-clock time
     * rather than the accumulator's stop time. The JSON is inserted as a new row for the track or
     * updates the existing one. A NullPointerException, such as from a null database, is logged
     * and nothing is saved.
     */
    private void saveTrackStat(){
        TripStatistics track_stats = new TripStatistics(StatCollector.getInstance().getStatisticsForTrack());
        JSONStringer stats;
        try {
            Date date = new Date();
            Log.e(TrackRecorder.class.getSimpleName(), String.valueOf(date.getTime()));
            stats = new JSONStringer().object().key("Start Time")
                    .value(String.valueOf(track_stats.getStartTime())).key("End Time").value(String.valueOf(date.getTime()))
                    .key("Total Time").value(String.valueOf(track_stats.getTotalTime()))
                    .key("Moving Time").value(String.valueOf(track_stats.getMovingTime()))
                    .key("Total Distance").value(String.valueOf(track_stats.getTotalDistance()))
                    .key("Elevation Gain").value(String.valueOf(track_stats.getTotalElevationGain()))
                    .key("Min Elevation").value(String.valueOf(track_stats.getMinElevation()))
                    .key("Max Elevation").value(String.valueOf(track_stats.getMaxElevation()))
                    .key("Average Speed").value(String.valueOf(track_stats.getAverageSpeed()))
                    .key("Average Moving Speed").value(String.valueOf(track_stats.getAverageMovingSpeed()))
                    .key("Min Grade").value(String.valueOf(track_stats.getMinGrade()))
                    .key("Max Grade").value(String.valueOf(track_stats.getMaxGrade()))
                    .key("Max Speed").value(String.valueOf(track_stats.getMaxSpeed()))
                    .key("Top").value(String.valueOf(track_stats.getTop()))
                    .key("Bottom").value(String.valueOf(track_stats.getBottom()))
                    .key("Left").value(String.valueOf(track_stats.getLeft()))
                    .key("Right").value(String.valueOf(track_stats.getRight())).endObject();
            Log.i("", "------------------------------------------------");
            Log.i("TripStatistics",String.valueOf(stats));
            Log.i("", "------------------------------------------------");

            String isExist = isTrackStatExist(trackId);
            if(isExist==null) {
                bdb.insertToStatics(trackId,String.valueOf(stats));
            }else{
                String UPDATE_QUERY = "UPDATE StatCollector SET Stat=? WHERE TrackID=?";
                bdb.getDb().execSQL(UPDATE_QUERY, new Object[]{String.valueOf(stats), trackId});
            }
        } catch (NullPointerException e) {
            Log.e(TrackRecorder.class.getSimpleName(),"@saveTrackStat NullPointerException : "+e.getMessage());
        } catch (JSONException e) {
            Log.e(TrackRecorder.class.getSimpleName(),"@saveTrackStat JSONException : "+e.getMessage());
        }
    }

    /**
     * Returns the second column of the first StatCollector row for the track, which saveTrackStat
     * and continueTrack treat as the stored JSON. Returns null when there is no row or the query
     * fails; null doubles as the not-yet-stored signal.
     */
    private String isTrackStatExist(long trackId) {
        String stat = null;
        String sql = "SELECT * FROM StatCollector WHERE TrackID="+trackId;
        Cursor cursor = null;
        try{
            cursor = bdb.getDb().rawQuery(sql,null);
            if(cursor.getCount()>0&&cursor.moveToFirst()){
                stat = cursor.getString(1);
            }
        }catch(SQLException e){
            return null;
        }finally{
            if(cursor!=null&&!cursor.isClosed()){
                cursor.close();
            }
        }
        return stat;
    }
}

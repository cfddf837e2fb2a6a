/*
 * Keeps two running trip-statistics accumulators in one shared instance: an application-wide one
 * fed by addToStatistics, and a per-track one fed by addToTrackStastics. The per-track accumulator
 * is replaced when a track starts or is continued. The application accumulator is written as JSON
 * to statistic.txt under the statistic directory by save, together with the last location passed
 * to setLocationApplication. The constructor reads it back through restore, so totals survive a
 * restart until reset deletes the file. The per-track accumulator is not written here: its figures
 * are read out through getStatisticsForTrack and reloaded from a JSON string through
 * restore(String).
 */
package com.garnevik.backcountrynavigator.nav;

import android.location.Location;
import android.os.Environment;
import android.util.Log;

import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.google.android.apps.mytracks.stats.TripStatistics;
import com.google.android.apps.mytracks.stats.TripStatisticsBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class StatCollector {
    /**
     * Single shared instance, created on the first getInstance call, so every caller works on the
     * same two accumulators.
     */
    private static StatCollector INSTANCE;
    private static final String DIR_PATH = BCNSettings.FileBase + "/statistic/";
    /**
     * Last location handed over by setLocationApplication. save writes its fields into the JSON
     * and writes nothing at all while it is null; reset clears it.
     */
    private Location tripComputerLocation;
    /**
     * Application-wide accumulator. This initial value is replaced by restore during construction.
     */
    private TripStatisticsBuilder tripStatisticBldr = new TripStatisticsBuilder();
    /**
     * Per-track accumulator, replaced by setTrackStatistics for a new track and by restore(String)
     * when a track is continued.
     */
    private TripStatisticsBuilder tripTrackStatisticBldr = new TripStatisticsBuilder();
    /**
     * Starts true and turns false once a track's statistics are set up; callers can also set it
     * through setIsLastReset.
     */
    private boolean isSinceLastReset = true;
    LinkedList<Location> recentTrackPointsList = new LinkedList<Location>();
    /**
     * Loads any saved application statistics before the instance is first returned, so the first
     * getInstance call reads the file.
     */
    private StatCollector() { restore(); }
    public static StatCollector getInstance() {
        if (INSTANCE == null)
            INSTANCE = new StatCollector();
        return INSTANCE;
    }
    /**
     * Discards the previous track's figures by starting a fresh accumulator for the new track.
     */
    public void setTrackStatistics(){
        tripTrackStatisticBldr =new TripStatisticsBuilder();
        isSinceLastReset = false;
    }
    /**
     * A paused accumulator is resumed before the fix is added, so points arriving after a pause
     * are counted. Timestamps come from the wall clock at the call, not from the location's own
     * time. Null locations are ignored.
     */
    public void addToStatistics(Location location, String elevationString){
        if(tripStatisticBldr!=null && location!=null){
            if(tripStatisticBldr.isPaused()){
                tripStatisticBldr.resume();
            }
            tripStatisticBldr.addLocation(location,(new Date().getTime()), elevationString);
        }
    }
    public void setLocationApplication(Location location){
        tripComputerLocation = location;
    }
    /**
     * Resumes unconditionally and stamps the point with the current wall-clock time.
     */
    public void addToTrackStastics(Location location, String elevationString){
        tripTrackStatisticBldr.resume();
        tripTrackStatisticBldr.addLocation(location, (new Date().getTime()), elevationString);
    }
    public TripStatistics getApplicationStatistics(){
        if(tripStatisticBldr!=null)
            return tripStatisticBldr.getStatistics();
        else
            return null;
    }
    public void setIsLastReset(boolean value){
        isSinceLastReset = value;
    }
    public boolean getIsLastReset(){
        return isSinceLastReset;
    }
    public TripStatistics getStatisticsForTrack(){
        return tripTrackStatisticBldr.getStatistics();
    }
    /**
     * Writes only when external storage is mounted, statistics exist and a location has been set.
     * Every value, including bounds, is written as a string via String.valueOf; restore relies on
     * org.json getInt, getDouble and getLong converting those strings back. I/O and JSON errors
     * are logged and otherwise swallowed.
     */
    public void save(){
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dir = new File(DIR_PATH);
            if(!dir.exists()){
                // mkdir creates only the last directory level, so the base directory must already
                // exist for the later write to succeed.
                dir.mkdir();
            }
            try {
                TripStatistics stats = getApplicationStatistics();
                if(stats!=null && tripComputerLocation!=null){
                    String latitude = "";
                    String longitude = "";
                    String bearing = "";
                    String speed = "0";
                    String altitude = "";
                    String accuracy = "";
                    if(tripComputerLocation!=null){
                        latitude= String.valueOf(tripComputerLocation.getLatitude());
                        longitude= String.valueOf(tripComputerLocation.getLongitude());
                        bearing = String.valueOf(tripComputerLocation.getBearing());
                        speed = String.valueOf(tripComputerLocation.getSpeed());
                        altitude = String.valueOf(tripComputerLocation.getAltitude());
                        accuracy = String.valueOf(tripComputerLocation.getAccuracy());
                    }
                    JSONStringer stats_json =  new JSONStringer().object().key("Start Time").value(String.valueOf(stats.getStartTime()))
                            .key("End Time").value(String.valueOf(stats.getStopTime())).key("Total Time").value(String.valueOf(stats.getTotalTime()))
                            .key("Moving Time").value(String.valueOf(stats.getMovingTime())).key("Total Distance").value(String.valueOf(stats.getTotalDistance()))
                            .key("Elevation Gain").value(String.valueOf(stats.getTotalElevationGain())).key("Min Elevation").value(String.valueOf(stats.getMinElevation()))
                            .key("Max Elevation").value(String.valueOf(stats.getMaxElevation())).key("Average Speed").value(String.valueOf(stats.getAverageSpeed()))
                            .key("Average Moving Speed").value(String.valueOf(stats.getAverageMovingSpeed())).key("Min Grade").value(String.valueOf(stats.getMinGrade()))
                            .key("Max Grade").value(String.valueOf(stats.getMaxGrade())).key("Max Speed").value(String.valueOf(stats.getMaxSpeed()))
                            .key("Top").value(String.valueOf(stats.getTop())).key("Bottom").value(String.valueOf(stats.getBottom())).key("Left").value(String.valueOf(stats.getLeft()))
                            .key("Right").value(String.valueOf(stats.getRight())).key("latitude").value(latitude)
                            .key("longitude").value(longitude).key("heading").value(bearing)
                            .key("speed").value(speed).key("altitude").value(altitude).key("accuracy").value(accuracy).endObject();
                    Log.i(StatCollector.class.getSimpleName(), "@save() : "+stats_json.toString());
                    writeStatistics(stats_json.toString());

                }
            } catch (IOException e) {
                Log.e(StatCollector.class.getSimpleName(),	"IOException @ save() "+e.getMessage());
            } catch (JSONException e) {
                Log.e(StatCollector.class.getSimpleName(),	"JSONException @ save() " +e.getMessage());
            }
        }
    }
    /**
     * Rebuilds the application accumulator from statistic.txt. Only bounds, extremes, times,
     * distance and elevation gain are read back; averages and the location fields that save writes
     * are not. If the file cannot be read, a fresh accumulator is used. If the JSON fails to
     * parse, the error is logged and the current accumulator is kept. Either way the accumulator
     * ends up resumed.
     */
    public void restore(){
        String stats = readStatistics();
        if(stats!=null){
            try {
                TripStatistics stat = new TripStatistics();
                JSONObject json = new JSONObject(stats);
                // setBounds takes left, top, right, bottom in that order, which differs from the
                // key order in the saved JSON.
                stat.setBounds(json.getInt("Left"), json.getInt("Top"), json.getInt("Right"), json.getInt("Bottom"));
                stat.setMaxElevation(json.getDouble("Max Elevation"));
                stat.setMaxGrade(json.getDouble("Max Grade"));
                stat.setMaxSpeed(json.getDouble("Max Speed"));
                stat.setMinElevation(json.getDouble("Min Elevation"));
                stat.setMinGrade(json.getDouble("Min Grade"));
                stat.setMovingTime(json.getLong("Moving Time"));
                stat.setStartTime(json.getLong("Start Time"));
                stat.setStopTime(json.getLong("End Time"));
                stat.setTotalDistance(json.getDouble("Total Distance"));
                stat.setTotalElevationGain(json.getDouble("Elevation Gain"));
                stat.setTotalTime(json.getLong("Total Time"));
                tripStatisticBldr = new TripStatisticsBuilder(stat);
            } catch (JSONException e) {
                Log.e(StatCollector.class.getSimpleName(),	"JSONException @ "+e.getMessage());
            }
        }else{
            tripStatisticBldr = new TripStatisticsBuilder();
        }
        tripStatisticBldr.resume();
    }

    /**
     * Clears only the application statistics and their file; the per-track accumulator and the
     * isSinceLastReset flag are left as they are.
     */
    public void reset(){
        Log.v(StatCollector.class.getSimpleName(),	"@reset()");
        tripStatisticBldr = new TripStatisticsBuilder();
        tripComputerLocation=null;
        File file = new File(DIR_PATH,"statistic.txt");
        if(file.exists()){
            file.delete();
        }
    }

    /**
     * Replaces the file wholesale: the old copy is deleted first, then the new JSON is written.
     * The writer is closed in finally even if append or flush throws, and that IOException still
     * reaches save.
     */
    private void writeStatistics(String stats) throws IOException{
        File file = new File(DIR_PATH,"statistic.txt");
        if(file.exists()){
            file.delete();
        }
        FileWriter writer = new FileWriter(file);
        try {
            writer.append(stats);
            writer.flush();
        } finally {
            writer.close();
        }

    }

    public void startGPS(){
        tripStatisticBldr.resume();
    }
    public void startTrack(){
        tripTrackStatisticBldr.resume();
    }
    public void pauseTrack(){
        tripTrackStatisticBldr.pause();
    }
    /**
     * Returns the file's lines with a newline after each one, or null when the file is missing or
     * unreadable. The added newlines are only whitespace to the JSON parser.
     */
    private String readStatistics(){
        File file = new File(DIR_PATH,"statistic.txt");
        StringBuilder text = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        }
        catch (IOException e) {
            return null;
        }
        finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Log.e(StatCollector.class.getSimpleName(), "IOException @ readStatistics() " + e.getMessage());
                }
            }
        }
        return String.valueOf(text);
    }
    /**
     * Track counterpart of restore(): loads the per-track accumulator from a JSON string like the
     * one TrackRecorder stores, then resumes it at the saved start time. A null string gives a
     * fresh accumulator. A parse failure is logged and leaves the current one in place.
     */
    public void restore(String stats) {
        if(stats!=null){
            try {
                TripStatistics stat = new TripStatistics();
                JSONObject json = new JSONObject(stats);
                stat.setBounds(json.getInt("Left"), json.getInt("Top"), json.getInt("Right"), json.getInt("Bottom"));
                stat.setMaxElevation(json.getDouble("Max Elevation"));
                stat.setMaxGrade(json.getDouble("Max Grade"));
                stat.setMaxSpeed(json.getDouble("Max Speed"));
                stat.setMinElevation(json.getDouble("Min Elevation"));
                stat.setMinGrade(json.getDouble("Min Grade"));
                stat.setMovingTime(json.getLong("Moving Time"));
                stat.setStartTime(json.getLong("Start Time"));
                stat.setStopTime(json.getLong("End Time"));
                stat.setTotalDistance(json.getDouble("Total Distance"));
                stat.setTotalElevationGain(json.getDouble("Elevation Gain"));
                stat.setTotalTime(json.getLong("Total Time"));
                tripTrackStatisticBldr = new TripStatisticsBuilder(stat);
                tripTrackStatisticBldr.resumeAt(json.getLong("Start Time"));
            } catch (JSONException e) {
                Log.e(StatCollector.class.getSimpleName(),	"JSONException @ "+e.getMessage());
            }
        }else{
            tripTrackStatisticBldr = new TripStatisticsBuilder();
        }
    }
}

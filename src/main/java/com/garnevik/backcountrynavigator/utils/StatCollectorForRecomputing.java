/*
 * Keeps two TripStatisticsBuilder accumulators in one shared, lazily created instance. One builds
 * application-wide statistics from addToStatistics. The other builds current-track statistics from
 * addToTrackStastics. setLocationApplication supplies the last known location. save writes the
 * application statistics and that location as JSON to statistic.txt under the statistic directory,
 * and the constructor's restore call rebuilds the application builder from that file, so totals
 * survive restarts. reset clears the application statistics and deletes the file.
 * setTrackStatistics starts a new track builder.
 */
package com.garnevik.backcountrynavigator.utils;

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

public class StatCollectorForRecomputing
{
    /**
     * Both writeStatistics and readStatistics use the file statistic.txt inside this directory.
     */
    private static final String DIR_PATH = BCNSettings.FileBase + "/statistic/";
    private static StatCollectorForRecomputing INSTANCE;
    private TripStatisticsBuilder tripStatisticBldr;
    private TripStatisticsBuilder tripTrackStatisticBldr;
    private Location tripComputerLocation;

    /**
     * Starts true and is set false by setTrackStatistics. Otherwise it changes only through
     * setIsLastReset, and this class never reads it for its own logic.
     */
    private boolean isSinceLastReset = true;

    LinkedList<Location> recentTrackPointsList = new LinkedList<>();

    public static StatCollectorForRecomputing getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new StatCollectorForRecomputing();
        }
        return INSTANCE;
    }

    /**
     * The track builder stays fresh. The application builder is replaced by restore, from the
     * saved file when it can be read.
     */
    private StatCollectorForRecomputing()
    {
        tripStatisticBldr = new TripStatisticsBuilder();
        tripTrackStatisticBldr = new TripStatisticsBuilder();
        restore();
    }

    /**
     * Replaces the track builder, so earlier track totals are dropped, and clears the
     * since-last-reset flag.
     */
    public void setTrackStatistics()
    {
        tripTrackStatisticBldr = new TripStatisticsBuilder();
        isSinceLastReset = false;
    }

    /**
     * A null location is ignored. A paused builder is resumed first so the point counts. The
     * timestamp is the current wall-clock time, not the Location's own time.
     */
    public void addToStatistics(Location location, String provider)
    {
        if (tripStatisticBldr != null && location != null)
        {
            if (tripStatisticBldr.isPaused())
                tripStatisticBldr.resume();
            tripStatisticBldr.addLocation(location, (new Date()).getTime(), provider);
        }
    }

    public void setLocationApplication(Location myLocation)
    {
        tripComputerLocation = myLocation;
    }

    /**
     * A positive timeWhenResume resumes the track at that time before adding the point. Zero or a
     * negative value adds the point without resuming.
     */
    public void addToTrackStastics(Location location, String provider, long timeWhenResume)
    {
        if (timeWhenResume > 0)
            tripTrackStatisticBldr.resumeAt(timeWhenResume);
        tripTrackStatisticBldr.addLocation(location, (new Date()).getTime(), provider);
    }

    public TripStatistics getApplicationStatistics()
    {
        if (tripStatisticBldr != null)
            return tripStatisticBldr.getStatistics();
        return null;
    }

    public void setIsLastReset(boolean isLastReset)
    {
        isSinceLastReset = isLastReset;
    }

    public boolean getIsLastReset()
    {
        return isSinceLastReset;
    }

    public TripStatistics getStatisticsForTrack()
    {
        return tripTrackStatisticBldr.getStatistics();
    }

    public void save()
    {
        // Saves only while external storage is mounted. Otherwise the call does nothing and
        // reports nothing.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            File dir = new File(DIR_PATH);
            if (!dir.exists())
            {
                // mkdir creates only the last directory level, so BCNSettings.FileBase must
                // already exist. If it does not, writing fails with an IOException, which is
                // logged below.
                dir.mkdir();
            }
            try
            {
                TripStatistics tripStatistics = getApplicationStatistics();
                // Nothing is written until setLocationApplication has supplied a location. After
                // reset clears it, save does nothing until a new location arrives.
                if (tripStatistics != null && tripComputerLocation != null)
                {
                    String curLat = "";
                    String curLon = "";
                    String curHead = "";
                    String curSpeed = "0";
                    String curAlt = "";
                    String curAcc = "";

                    if (tripComputerLocation != null)
                    {
                        curLat = String.valueOf(tripComputerLocation.getLatitude());
                        curLon = String.valueOf(tripComputerLocation.getLongitude());
                        curHead = String.valueOf(tripComputerLocation.getBearing());
                        curSpeed = String.valueOf(tripComputerLocation.getSpeed());
                        curAlt = String.valueOf(tripComputerLocation.getAltitude());
                        curAcc = String.valueOf(tripComputerLocation.getAccuracy());
                    }

                    // Every value is stored as a string. restore reads them back with getInt,
                    // getDouble and getLong, which JSONObject accepts for numeric strings.
                    JSONStringer localJSONStringer = new JSONStringer().
                            object().
                            key("Start Time").
                            value(String.valueOf(tripStatistics.getStartTime())).
                            key("End Time").
                            value(String.valueOf(tripStatistics.getStopTime())).
                            key("Total Time").
                            value(String.valueOf(tripStatistics.getTotalTime())).
                            key("Moving Time").
                            value(String.valueOf(tripStatistics.getMovingTime())).
                            key("Total Distance").
                            value(String.valueOf(tripStatistics.getTotalDistance())).
                            key("Elevation Gain").
                            value(String.valueOf(tripStatistics.getTotalElevationGain())).
                            key("Min Elevation").
                            value(String.valueOf(tripStatistics.getMinElevation())).
                            key("Max Elevation").
                            value(String.valueOf(tripStatistics.getMaxElevation())).
                            key("Average Speed").
                            value(String.valueOf(tripStatistics.getAverageSpeed())).
                            key("Average Moving Speed").
                            value(String.valueOf(tripStatistics.getAverageMovingSpeed())).
                            key("Min Grade").
                            value(String.valueOf(tripStatistics.getMinGrade())).
                            key("Max Grade").
                            value(String.valueOf(tripStatistics.getMaxGrade())).
                            key("Max Speed").
                            value(String.valueOf(tripStatistics.getMaxSpeed())).
                            key("Top").
                            value(String.valueOf(tripStatistics.getTop())).
                            key("Bottom").
                            value(String.valueOf(tripStatistics.getBottom())).
                            key("Left").
                            value(String.valueOf(tripStatistics.getLeft())).
                            key("Right").
                            value(String.valueOf(tripStatistics.getRight())).
                            key("latitude").
                            value(curLat).
                            key("longitude").
                            value(curLon).
                            key("heading").
                            value(curHead).
                            key("speed").
                            value(curSpeed).
                            key("altitude").
                            value(curAlt).
                            key("accuracy").
                            value(curAcc).
                            endObject();
                    Log.i(StatCollectorForRecomputing.class.getSimpleName(),
                            "@save() : " + localJSONStringer.toString());
                    // The same JSON string that was logged is written, replacing any earlier file.
                    writeStatistics(localJSONStringer.toString());
                }
            }
            catch (IOException e)
            {
                Log.e(StatCollectorForRecomputing.class.getSimpleName(),
                        "IOException @ save() " + e.getMessage());
            }
            catch (JSONException e)
            {
                Log.e(StatCollectorForRecomputing.class.getSimpleName(),
                        "JSONException @ save() " + e.getMessage());
            }
        }
    }

    /**
     * With no readable file, readStatistics gives null and a fresh builder is made. A parse error
     * is logged and keeps the current builder. Either way the builder is resumed at the end.
     */
    public void restore()
    {
        String str = readStatistics();
        if (str != null)
        {
            try
            {
                TripStatistics tripStatistics = new TripStatistics();
                JSONObject localJSONObject = new JSONObject(str);
                // setBounds takes the bounds in left, top, right, bottom order, which differs from
                // the order save writes them in.
                tripStatistics.setBounds(localJSONObject.getInt("Left"),
                        localJSONObject.getInt("Top"),
                        localJSONObject.getInt("Right"),
                        localJSONObject.getInt("Bottom"));
                tripStatistics.setMaxElevation(localJSONObject.getDouble("Max Elevation"));
                tripStatistics.setMaxGrade(localJSONObject.getDouble("Max Grade"));
                tripStatistics.setMaxSpeed(localJSONObject.getDouble("Max Speed"));
                tripStatistics.setMinElevation(localJSONObject.getDouble("Min Elevation"));
                tripStatistics.setMinGrade(localJSONObject.getDouble("Min Grade"));
                tripStatistics.setMovingTime(localJSONObject.getLong("Moving Time"));
                tripStatistics.setStartTime(localJSONObject.getLong("Start Time"));
                tripStatistics.setStopTime(localJSONObject.getLong("End Time"));
                tripStatistics.setTotalDistance(localJSONObject.getDouble("Total Distance"));
                tripStatistics.setTotalElevationGain(localJSONObject.getDouble("Elevation Gain"));
                tripStatistics.setTotalTime(localJSONObject.getLong("Total Time"));
                // Only the fields above are read back. The average speeds and the location fields
                // that save writes are not restored.
                tripStatisticBldr = new TripStatisticsBuilder(tripStatistics);
            }
            catch (JSONException localJSONException)
            {
                Log.e(StatCollectorForRecomputing.class.getSimpleName(), "JSONException @ " + localJSONException.getMessage());
            }
        }
        else
        {
            tripStatisticBldr = new TripStatisticsBuilder();
        }
        // Ensures the application builder accumulates after startup without waiting for startGPS.
        tripStatisticBldr.resume();
    }

    /**
     * Touches only the application statistics. The track builder and the since-last-reset flag
     * keep their state.
     */
    public void reset()
    {
        Log.v(StatCollectorForRecomputing.class.getSimpleName(), "@reset()");
        tripStatisticBldr = new TripStatisticsBuilder();
        tripComputerLocation = null;
        File file = new File(DIR_PATH, "statistic.txt");
        if (file.exists())
        {
            file.delete();
        }
    }

    /**
     * Deletes the old file, then writes the whole string in one go. The writer is closed in
     * finally even if append throws.
     */
    private void writeStatistics(String data) throws IOException
    {
        File file = new File(DIR_PATH, "statistic.txt");
        if (file.exists())
        {
            file.delete();
        }
        FileWriter writer = new FileWriter(file);
        try
        {
            writer.append(data);
            writer.flush();
        }
        finally
        {
            writer.close();
        }
    }

    /**
     * Explicit resume for the application builder. addToStatistics also resumes it on its own.
     */
    public void startGPS()
    {
        tripStatisticBldr.resume();
    }

    public void startTrack()
    {
        tripTrackStatisticBldr.resume();
    }

    /**
     * The track stays paused until startTrack, or until addToTrackStastics is called with a
     * positive resume time.
     */
    public void pauseTrack()
    {
        tripTrackStatisticBldr.pause();
    }

    /**
     * Reads the whole file, adding '\n' after each line. A missing or unreadable file gives null.
     * An empty file gives "", which makes JSONObject throw in restore, where the exception is
     * caught.
     */
    private String readStatistics()
    {
        File file = new File(DIR_PATH, "statistic.txt");
        String returnData = null;
        StringBuilder text = new StringBuilder();

        try
        {
            BufferedReader br = new BufferedReader(new FileReader(file));
            try
            {
                String line;

                while ((line = br.readLine()) != null)
                {
                    text.append(line);
                    text.append('\n');
                }
                returnData = String.valueOf(text);
            }
            finally
            {
                br.close();
            }
        }
        catch (IOException e)
        {
            returnData = null;
        }
        return returnData;
    }
}

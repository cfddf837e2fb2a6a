/*
 * Replacement for MyTracks' com.google.android.apps.mytracks.stats.TripStatisticsBuilder (not
 * served): written from this project's callers, with only the members they use.
 */
package com.google.android.apps.mytracks.stats;

import android.location.Location;

/**
 * Sums up the statistics of a trip from its locations. A new builder is paused: locations count
 * only between resume() (or resumeAt) and pause(). Distance and climb across a pause are not
 * counted.
 */
public class TripStatisticsBuilder {
    /** Slower than this (m/s) between two locations counts as standing still (1.6 km/h). */
    static final double MIN_MOVING_SPEED = 0.44444445;

    private final TripStatistics data;
    private boolean paused = true;
    private Location lastLocation;
    private long lastTime = -1;
    private double lastElevation = Double.NaN;

    public TripStatisticsBuilder() {
        data = new TripStatistics();
    }

    /**
     * Continues from earlier statistics, e.g. of a paused track.
     */
    public TripStatisticsBuilder(TripStatistics statistics) {
        data = new TripStatistics(statistics);
    }

    public boolean isPaused() {
        return paused;
    }

    public void pause() {
        if (paused)
            return;
        long stop = lastTime > 0 ? lastTime : System.currentTimeMillis();
        data.setStopTime(stop);
        if (data.getStartTime() > 0)
            data.setTotalTime(stop - data.getStartTime());
        paused = true;
        lastLocation = null;
        lastElevation = Double.NaN;
    }

    /**
     * Resumes now; the start time is taken from the first location after it if not known yet.
     */
    public void resume() {
        paused = false;
        data.setStopTime(-1);
    }

    /**
     * Resumes as from the given time (ms); it becomes the start time if there is none yet.
     */
    public void resumeAt(long time) {
        resume();
        if (data.getStartTime() <= 0)
            data.setStartTime(time);
    }

    /**
     * Adds a location. Its time is the location's own time, else systemTime. Its elevation is
     * elevationString (e.g. an NMEA altitude) when that is a number, else the location's altitude.
     *
     * @return false when the location was not taken (paused, or no location)
     */
    public boolean addLocation(Location location, long systemTime, String elevationString) {
        if (paused || location == null)
            return false;
        long time = location.getTime() > 0 ? location.getTime() : systemTime;
        double elevation = Double.NaN;
        if (elevationString != null && !elevationString.isEmpty()) {
            try {
                elevation = Double.parseDouble(elevationString);
            } catch (NumberFormatException e) {
                // not a number: use the fix's altitude
            }
        }
        if (Double.isNaN(elevation) && location.hasAltitude())
            elevation = location.getAltitude();

        if (data.getStartTime() <= 0)
            data.setStartTime(time);
        data.setTotalTime(time - data.getStartTime());

        int lat = (int) (location.getLatitude() * 1E6);
        int lon = (int) (location.getLongitude() * 1E6);
        data.setBounds(Math.min(data.getLeft(), lon), Math.max(data.getTop(), lat),
                Math.max(data.getRight(), lon), Math.min(data.getBottom(), lat));

        if (!Double.isNaN(elevation)) {
            data.setMinElevation(Math.min(data.getMinElevation(), elevation));
            data.setMaxElevation(Math.max(data.getMaxElevation(), elevation));
        }

        double speed = location.hasSpeed() ? location.getSpeed() : 0;
        if (lastLocation != null) {
            double distance = location.distanceTo(lastLocation);
            long dt = time - lastTime;
            data.setTotalDistance(data.getTotalDistance() + distance);
            if (dt > 0) {
                double stepSpeed = distance / (dt / 1000.0);
                if (!location.hasSpeed())
                    speed = stepSpeed;
                if (stepSpeed >= MIN_MOVING_SPEED)
                    data.setMovingTime(data.getMovingTime() + dt);
            }
            if (!Double.isNaN(elevation) && !Double.isNaN(lastElevation)) {
                double climb = elevation - lastElevation;
                if (climb > 0)
                    data.setTotalElevationGain(data.getTotalElevationGain() + climb);
                if (distance > 0) {
                    double grade = climb / distance;
                    data.setMinGrade(Math.min(data.getMinGrade(), grade));
                    data.setMaxGrade(Math.max(data.getMaxGrade(), grade));
                }
            }
        }
        data.setMaxSpeed(Math.max(data.getMaxSpeed(), speed));

        lastLocation = location;
        lastTime = time;
        if (!Double.isNaN(elevation))
            lastElevation = elevation;
        return true;
    }

    /**
     * @return a copy of the statistics so far
     */
    public TripStatistics getStatistics() {
        return new TripStatistics(data);
    }
}

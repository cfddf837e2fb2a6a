/*
 * Replacement for MyTracks' com.google.android.apps.mytracks.stats.TripStatistics (not served):
 * written from this project's callers, with only the members they use.
 */
package com.google.android.apps.mytracks.stats;

/**
 * The statistics of a trip or track. Times are in milliseconds (start and stop -1 while unknown),
 * distances and elevations in metres, speeds in metres per second, grades as fractions
 * (0.08 = 8 %). The bounds are in microdegrees (degrees * 1E6).
 */
public class TripStatistics {
    private long startTime = -1;
    private long stopTime = -1;
    private long totalTime;
    private long movingTime;
    private double totalDistance;
    private double totalElevationGain;
    private double maxSpeed;
    private double minElevation = Double.POSITIVE_INFINITY;
    private double maxElevation = Double.NEGATIVE_INFINITY;
    private double minGrade = Double.POSITIVE_INFINITY;
    private double maxGrade = Double.NEGATIVE_INFINITY;
    private int left = Integer.MAX_VALUE;
    private int right = Integer.MIN_VALUE;
    private int top = Integer.MIN_VALUE;
    private int bottom = Integer.MAX_VALUE;

    public TripStatistics() {
    }

    public TripStatistics(TripStatistics other) {
        startTime = other.startTime;
        stopTime = other.stopTime;
        totalTime = other.totalTime;
        movingTime = other.movingTime;
        totalDistance = other.totalDistance;
        totalElevationGain = other.totalElevationGain;
        maxSpeed = other.maxSpeed;
        minElevation = other.minElevation;
        maxElevation = other.maxElevation;
        minGrade = other.minGrade;
        maxGrade = other.maxGrade;
        setBounds(other.left, other.top, other.right, other.bottom);
    }

    public long getStartTime() { return startTime; }
    public void setStartTime(long startTime) { this.startTime = startTime; }

    public long getStopTime() { return stopTime; }
    public void setStopTime(long stopTime) { this.stopTime = stopTime; }

    public long getTotalTime() { return totalTime; }
    public void setTotalTime(long totalTime) { this.totalTime = totalTime; }

    public long getMovingTime() { return movingTime; }
    public void setMovingTime(long movingTime) { this.movingTime = movingTime; }

    public double getTotalDistance() { return totalDistance; }
    public void setTotalDistance(double totalDistance) { this.totalDistance = totalDistance; }

    public double getTotalElevationGain() { return totalElevationGain; }
    public void setTotalElevationGain(double totalElevationGain) { this.totalElevationGain = totalElevationGain; }

    public double getMaxSpeed() { return maxSpeed; }
    public void setMaxSpeed(double maxSpeed) { this.maxSpeed = maxSpeed; }

    public double getMinElevation() { return minElevation; }
    public void setMinElevation(double minElevation) { this.minElevation = minElevation; }

    public double getMaxElevation() { return maxElevation; }
    public void setMaxElevation(double maxElevation) { this.maxElevation = maxElevation; }

    public double getMinGrade() { return minGrade; }
    public void setMinGrade(double minGrade) { this.minGrade = minGrade; }

    public double getMaxGrade() { return maxGrade; }
    public void setMaxGrade(double maxGrade) { this.maxGrade = maxGrade; }

    /**
     * Total distance over total time; 0 before any time has passed.
     */
    public double getAverageSpeed() {
        return totalTime > 0 ? totalDistance / (totalTime / 1000.0) : 0;
    }

    /**
     * Total distance over the time spent moving; 0 before any moving time.
     */
    public double getAverageMovingSpeed() {
        return movingTime > 0 ? totalDistance / (movingTime / 1000.0) : 0;
    }

    public int getLeft() { return left; }
    public int getRight() { return right; }
    public int getTop() { return top; }
    public int getBottom() { return bottom; }

    public void setBounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}

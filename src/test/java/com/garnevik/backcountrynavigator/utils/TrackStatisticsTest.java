/*
 * Feeds a short hand-built track into the recomputing statistics collector and checks each figure
 * it derives from it. The figures are distance, total and moving time, average and top speed,
 * elevation gain and range, steepest up and down grade, and the bounding box.
 */
package com.garnevik.backcountrynavigator.utils;

import static org.junit.Assert.*;

import android.location.Location;

import com.google.android.apps.mytracks.stats.TripStatistics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackStatisticsTest {
    static final long T0 = 1700000000000L;

    /**
     * Every point has longitude -121.7, so the left and right bounds below are equal; its time is
     * T0 plus the given seconds, in milliseconds.
     */
    static Location point(double lat, double ele, long seconds) {
        Location l = new Location("");
        l.setLatitude(lat);
        l.setLongitude(-121.7);
        l.setAltitude(ele);
        l.setTime(T0 + seconds * 1000);
        return l;
    }

    /**
     * A stored track recomputed as the track details do: the first point starts the clock.
     */
    @Test
    public void recomputedTrackCountsMovingTimeClimbGradesAndBounds() {
        StatCollectorForRecomputing collector = StatCollectorForRecomputing.getInstance();
        // Starts a fresh statistics record in the collector before the first point is added.
        collector.setTrackStatistics();
        // 55.57 m per 0.0005° of latitude; 30 s per leg is 1.85 m/s
        collector.addToTrackStastics(point(45.5, 1000, 0), null, T0);
        collector.addToTrackStastics(point(45.5005, 1000, 30), null, 0);
        collector.addToTrackStastics(point(45.5005, 1000, 90), null, 0);    // a minute's rest
        collector.addToTrackStastics(point(45.501, 1010, 120), null, 0);    // up 10 m
        collector.addToTrackStastics(point(45.5015, 1005, 150), null, 0);   // down 5 m
        TripStatistics stats = collector.getStatisticsForTrack();

        assertEquals(3 * 55.57, stats.getTotalDistance(), 0.3);
        assertEquals(T0, stats.getStartTime());
        // From the first point at 0 s to the last at 150 s gives 150000 ms.
        assertEquals(150000, stats.getTotalTime());
        // The standstill from 30 s to 90 s is left out: 150 - 60 = 90 s of moving time.
        assertEquals(90000, stats.getMovingTime());
        assertEquals(3 * 55.57 / 90, stats.getAverageMovingSpeed(), 0.01);
        assertEquals(3 * 55.57 / 150, stats.getAverageSpeed(), 0.01);
        // The top speed is one 55.57 m leg in 30 s, about 1.85 m/s.
        assertEquals(55.57 / 30, stats.getMaxSpeed(), 0.01);
        // Only the 10 m climb counts as gain; the 5 m descent does not reduce it.
        assertEquals(10, stats.getTotalElevationGain(), 0.001);
        assertEquals(1000, stats.getMinElevation(), 0.001);
        assertEquals(1010, stats.getMaxElevation(), 0.001);
        // Grade is height change over leg distance: 10 / 55.57 ≈ 0.18 up, and -5 / 55.57 ≈ -0.09
        // down.
        assertEquals(10 / 55.57, stats.getMaxGrade(), 0.001);
        assertEquals(-5 / 55.57, stats.getMinGrade(), 0.001);
        // Bounds are stored as degrees times one million, so 45.5015° becomes 45501500.
        assertEquals(45501500, stats.getTop());
        assertEquals(45500000, stats.getBottom());
        assertEquals(-121700000, stats.getLeft());
        assertEquals(-121700000, stats.getRight());
    }
}

/*
 * Feeds simulated fixes and a compass bearing to a started Navigator, then checks the goto bearing
 * and distance, the declination, and where the map bearing comes from. It also checks a GNSS
 * first-fix event as NavStatAdapter shows it. Every event reaches the Navigator through the shadow
 * LocationManager and is handled only after the main looper is idled.
 */
package com.garnevik.backcountrynavigator.nav;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavigatorTest {

    @Test
    public void bearingsFollowDeclinationAndSpeed() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager lm = app.getSystemService(LocationManager.class);
        Navigator navigator = new Navigator(app);
        NavStatAdapter stats = new NavStatAdapter(app, navigator);
        navigator.start();
        // The target lies 0.01° due north of the first fix, so the true bearing is 0 and the
        // distance is about 1111 m.
        navigator.setGotoPos(new Position(-121.7, 45.51), "North");
        navigator.setCompassBearing(100);

        // walking slower than 1.6 km/h: the map turns by the compass
        Location slow = TrackRecordingTest.fix(0, 45.5, -121.7, 1000);
        slow.setSpeed(0.3f);
        slow.setBearing(200);
        shadowOf(lm).simulateLocation(slow);
        shadowOf(Looper.getMainLooper()).idle();
        float declination = navigator.getDeclination();
        assertEquals("east declination in Oregon", 15, declination, 1.5);
        assertEquals(0, navigator.getGotoBearing(), 0.01);
        // The magnetic bearing is the true bearing minus the declination, wrapped into 0–360: 0 −
        // 15 gives 345.
        assertEquals(360 - declination, navigator.getGotoMagneticBearing(), 0.01);
        assertEquals(1111.42, navigator.getGotoDistance(), 0.5);
        // At 0.3 m/s, which is 1.08 km/h, the map bearing is the compass reading plus the
        // declination, e.g. 100 + 15 = 115.
        assertEquals(100 + declination, navigator.getMapBearing(), 0.01);
        assertTrue(navigator.isMapBearingFromCompass());

        // faster: by the GPS course
        Location fast = TrackRecordingTest.fix(1, 45.5001, -121.7, 1000);
        fast.setSpeed(3);
        fast.setBearing(200);
        shadowOf(lm).simulateLocation(fast);
        shadowOf(Looper.getMainLooper()).idle();
        // At 3 m/s, which is 10.8 km/h, the fix's own bearing of 200 is used as it is, with no
        // declination added.
        assertEquals(200, navigator.getMapBearing(), 0.01);
        assertFalse(navigator.isMapBearingFromCompass());

        // GNSS status reaches the observers as GPS status: time to the first fix
        shadowOf(lm).simulateGnssStatusFirstFix(1500);
        shadowOf(Looper.getMainLooper()).idle();
        // Row 7 of the stats adapter shows the time to first fix, printed with a grouping
        // separator.
        assertEquals("1,500", TripDataTest.row(stats, 7));
    }
}

/*
 * Checks that a heading from the orientation sensor reaches the compass views and turns what they
 * draw. A shadow orientation sensor is registered, the CompassView observes a Navigator, and the
 * Navigator is resumed before a 90° heading is sent to the sensor listeners. Both views are then
 * rendered into bitmaps and sampled for their red marks. Native graphics mode makes the drawing
 * produce real pixels to sample.
 */
package com.garnevik.backcountrynavigator.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.View;

import com.garnevik.backcountrynavigator.nav.Navigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompassViewsTest {

    @Test
    public void compassViewsTurnWithTheSensorHeading() {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // Added to the shadow manager before navigator.resume() so there is an orientation sensor
        // for the Navigator to listen to.
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        Navigator navigator = new Navigator(app);
        CompassView compass = new CompassView(app);
        navigator.addObserver(compass);
        navigator.resume();

        // the device's top points east
        SensorEvent event = SensorEventBuilder.newBuilder().setSensor(orientation)
                .setValues(new float[]{90, 0, 0}).setTimestamp(System.nanoTime()).build();
        shadowOf(sensors).sendSensorEventToListeners(event);
        // The event's first value, the azimuth, becomes the compass bearing unchanged.
        assertEquals(90, navigator.getCompassBearing(), 0);

        // so the needle's north (red) end points to the screen's left
        Bitmap drawn = draw(compass, 200);
        // The 200-pixel view has its centre at (100, 100). The point 40 pixels to its left must
        // show the needle red, and the point 40 pixels above it, where north sits at bearing 0,
        // must not.
        assertEquals(0xFFD32F2F, drawn.getPixel(100 - 40, 100));
        assertNotEquals(0xFFD32F2F, drawn.getPixel(100, 100 - 40));

        // and the GPS compass turns its red N from the top to the left
        GPSCompassView gpsCompass = new GPSCompassView(app);
        gpsCompass.setBearing(navigator.getCompassBearing());
        drawn = draw(gpsCompass, 240);
        // On the 240-pixel dial, the left strip (x 0–80, y 80–160) must hold more than 20 red
        // pixels, and the top strip (x 80–160, y 0–60) none.
        assertTrue(redPixels(drawn, 0, 80, 40, 160) > 20);
        assertEquals(0, redPixels(drawn, 80, 0, 160, 60));
    }

    static Bitmap draw(View view, int size) {
        // Exact measure specs force the view to size × size before layout, matching the bitmap it
        // is drawn into.
        view.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Counts pixels in the half-open box [left, right) × [top, bottom) with red above 200 and
     * green below 80. The needle's 0xFFD32F2F (red 211, green 47) passes, while white or grey does
     * not.
     */
    static int redPixels(Bitmap b, int left, int top, int right, int bottom) {
        int n = 0;
        for (int x = left; x < right; x++)
            for (int y = top; y < bottom; y++)
                if (Color.red(b.getPixel(x, y)) > 200 && Color.green(b.getPixel(x, y)) < 80)
                    n++;
        return n;
    }
}

/*
 * Opens SharingLocationActivity with a position and zoom level as extras, types a description and
 * taps share, then checks that a chooser wrapping an ACTION_SEND intent with the built text is
 * started and that the activity finishes.
 */
package com.garnevik.specimen.sharinglocation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.garnevik.backcountrynavigator.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharingLocationActivityTest {
    @Test
    public void shareSendsTheCurrentPosition() {
        Intent intent = new Intent().putExtra("CORDINATES", "45.37346;-121.69591").putExtra("ZOOMLEVEL", "14");
        SharingLocationActivity a = Robolectric.buildActivity(SharingLocationActivity.class, intent).setup().get();
        ((EditText) a.findViewById(R.id.ed_share_description)).setText("Camp");
        a.findViewById(R.id.btn_share_location).performClick();

        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The "lat;lon" extra becomes "lat,lon" in the q parameter and ZOOMLEVEL becomes z=14,
        // after the description and a newline.
        assertEquals("Camp\n Location URL:http://maps.google.com/maps?q=45.37346,-121.69591&iwloc=A&hl=en&z=14",
                send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(a.isFinishing());
    }
}

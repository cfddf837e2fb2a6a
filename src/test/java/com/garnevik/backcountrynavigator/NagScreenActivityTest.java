/*
 * Starts the nag screen with a day count of 12, checks that the used-days text contains it and
 * that the benefits text is filled, then taps "not now" and expects the activity to finish.
 */
package com.garnevik.backcountrynavigator;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.TextView;

import com.garnevik.backcountrynavigator.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NagScreenActivityTest {
    @Test
    public void showsUsedDaysAndNotNowCloses() {
        // The assertion only looks for the digits 12 within the text, so the wording around them
        // may change.
        Intent intent = new Intent().putExtra("day", 12);
        ActivityController<NagScreenActivity> c = Robolectric.buildActivity(NagScreenActivity.class, intent).setup();
        NagScreenActivity a = c.get();
        assertTrue(((TextView) a.findViewById(R.id.tv_nagscreen_usedemofor)).getText().toString().contains("12"));
        assertTrue(((TextView) a.findViewById(R.id.tv_nagscreen_benefits)).getText().length() > 0);
        a.findViewById(R.id.tv_nagscreen_notnow).performClick();
        assertTrue(a.isFinishing());
    }
}

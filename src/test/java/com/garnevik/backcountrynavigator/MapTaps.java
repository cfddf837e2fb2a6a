package com.garnevik.backcountrynavigator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.garnevik.backcountrynavigator.library.R;

import org.robolectric.Robolectric;

/** The map screen as a user taps it: a row of its navigation list, the screen opened, the answer back. */
public class MapTaps {
    /** The intent a row of the map's navigation list starts */
    public static Intent row(BackCountryActivity map, int row) {
        while (shadowOf(map).getNextStartedActivity() != null) ;   // what opened before (the nag screen)
        shadowOf((ListView) map.findViewById(R.id.left_nav_list)).performItemClick(row);
        return shadowOf(map).getNextStartedActivity();
    }

    /** Row 4 (the trip overview), a tap on one of its panels: the screen the map opens for it */
    public static Intent tripPanel(BackCountryActivity map, int panel) {
        TripDataActivity overview = Robolectric.buildActivity(TripDataActivity.class, row(map, 4)).setup().get();
        overview.findViewById(panel).performClick();
        answer(map, overview);
        return shadowOf(map).getNextStartedActivity();
    }

    /** The screen that an activity started last, running as Android would run it */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return (T) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** Hands a closed screen's result back to the activity that started it for one */
    public static void answer(Activity to, Activity screen) {
        shadowOf(to).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }
}

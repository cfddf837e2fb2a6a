package com.garnevik.backcountrynavigator;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The map screen.
 */
public class BackCountryActivity extends AppCompatActivity {
    public static final String OPEN_LOCATION = "com.garnevik.backcountrynavigator.OPEN_LOCATION";
    public static final String OPEN_DATABASE = "com.garnevik.backcountrynavigator.OPEN_DATABASE";
    public static final String LAUNCH_ADDON = "com.garnevik.backcountrynavigator.LAUNCH_ADDON";
}

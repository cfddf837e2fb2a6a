package com.garnevik.backcountrynavigator;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;

/**
 * The settings screen, opened from the navigation list's "Settings" row. Its rows write the
 * default preferences that CommonFunction.setAppPreference reads; the map applies them when this
 * screen closes. The storage row opens StoragePathChooser.
 */
public class SettingsActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.getInstance().setTheme(this);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}

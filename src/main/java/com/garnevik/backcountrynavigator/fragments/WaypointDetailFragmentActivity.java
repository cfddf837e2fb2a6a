/*
 * Shows a single waypoint's detail screen. It adds one WaypointDetailFragment to the content view
 * and intercepts Back, so that unsaved edits go through the fragment's discard dialog before the
 * activity closes.
 */
package com.garnevik.backcountrynavigator.fragments;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.garnevik.backcountrynavigator.utils.ThemeHelper;

/**
 * Hosts WaypointDetailFragment in single pane mode, with the intent's extras as its arguments
 * ("waypointId", "dbname", "isdualpane", "isnewwaypoint", "wp_new_name", "wp_new_description").
 * Back asks the fragment about unsaved changes first.
 */
public class WaypointDetailFragmentActivity extends AppCompatActivity {
    WaypointDetailFragment detail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to the views created from here
        // on.
        ThemeHelper.getInstance().setTheme(this);
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // After a recreation the fragment manager restores the fragment itself, so it is only
        // looked up again; adding it a second time would stack a second copy.
        if (savedInstanceState == null) {
            detail = new WaypointDetailFragment();
            detail.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, detail)
                    .commit();
        } else {
            detail = (WaypointDetailFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && detail != null) {
            // With unsaved changes, Back only opens the discard dialog and the activity stays
            // open.
            if (detail.doHaveChanges()) {
                detail.cancelDiscardChangesDialog();
            } else {
                if (detail.isNewWayPoint()) {
                    // For a new waypoint, the caller gets a result telling it to return to the
                    // home screen.
                    setResult(WaypointDetailFragment.BACKTO_HOME_SCREEN);
                }
                finish();
            }
            // Back is consumed here whenever a fragment is present, so the default handling never
            // runs for it.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

/*
 * Translucent-themed hub screen that summarizes the current trip from intent extras (its name and
 * its waypoint and track counts) and offers panels for showing, sharing, importing, switching and
 * creating trips, finding trails, and backup or restore. All the panels and the underlined
 * change-trip link share one click handler. It returns the tapped view's id as the result code and
 * closes, so the caller decides which action to run. On a fresh start the "help_trip_data" help
 * screen opens unless help is turned off globally or that screen was dismissed before. A
 * saved-state flag keeps it from reopening when the activity is recreated.
 */
package com.garnevik.backcountrynavigator;

import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.utils.HelpActivityLauncher;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;

public class TripDataActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the translucent theme applies when the window
        // is created.
        ThemeHelper.getInstance().setThemeTranslucent(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trip_data_layout);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ThemeHelper.getInstance().setThemeViewBackground(getApplicationContext(), findViewById(R.id.container));

        String exsitingDbName = getIntent().getStringExtra("existingtrip");
        // The counts default to 0 when the caller leaves them out.
        int tracksCount = getIntent().getIntExtra("trackscount", 0);
        int wayPointsCount = getIntent().getIntExtra("waypointcount", 0);
        TextView tvExsitingDbName = (TextView) findViewById(R.id.tv_tripdb_db);

        String existingDbText = getString(R.string.str_trip_showing_trip_db_name,
                exsitingDbName);
        tvExsitingDbName.setText(existingDbText);
        TextView tvTracks = (TextView) findViewById(R.id.tv_tripdb_track_waypoint_list);
        // The arguments go in the order trip name, waypoint count, track count, so the
        // placeholders in the format string must follow that same order.
        String navInfo = String.format(getResources().getString(R.string.str_trip_new_nav_first), exsitingDbName, wayPointsCount, tracksCount);
        tvTracks.setText(navInfo);

        ((RelativeLayout) findViewById(R.id.ln_panel_show_current_trip)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.ln_panel_share_trip)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.ln_panel_import_trip)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.ln_panel_switch_trip)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.ln_panel_create_trip)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.ln_panel_find_trail)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.ln_panel_backup_restore)).setOnClickListener(this);
        TextView tvChangeTrip = (TextView) findViewById(R.id.tv_tripdb_change_trip);
        tvChangeTrip.setPaintFlags(tvChangeTrip.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvChangeTrip.setOnClickListener(this);

        SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(this);
        // onSaveInstanceState always stores "helpshowed" as true, so any recreation from saved
        // state skips this block, and help opens automatically at most once per fresh launch.
        if (savedInstanceState == null || !savedInstanceState.getBoolean("helpshowed")) {
            // This global switch lives in the default preferences. The per-screen dismissal flag
            // is checked separately in isFirstCheck, in the "help_preference" file.
            boolean helpDisabled = sharedPreference.getBoolean("disable_help_screen", false);
            if (!helpDisabled) {
                this.isFirstCheck();// to check the first run
            }

        }

    }

    // The id of the clicked panel is returned as the result code
    @Override
    public void onClick(View v) {
        setResult(v.getId());
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up moves to the parent activity declared for this one instead of returning a result
            // code to the caller.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        if (item.getItemId() == R.id.menu_help) {
            // An explicit menu request opens help even when the screen was marked not to show
            // again, using the same request code as the automatic launch.
            HelpActivityLauncher.launchHelp(this, new String[]{"help_trip_data"}, 10005);
            return true;
        }

        // Returning false lets items not handled here continue through the normal menu handling.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_help_only, menu);
        return true;
    }

    /**
     * Opens help only when "help_trip_data" is not set to true in the private "help_preference"
     * file, with false as the default when the key is missing.
     */
    private void isFirstCheck() {
        SharedPreferences helppref = getSharedPreferences("help_preference", MODE_PRIVATE);
        boolean dontShowAgain = helppref.getBoolean("help_trip_data", false);
        if (!dontShowAgain) {
            HelpActivityLauncher.launchHelp(this, new String[]{"help_trip_data"}, 10005);
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The flag is written on every save, even when help was skipped because it was disabled.
        savedInstanceState.putBoolean("helpshowed", true);
    }
}

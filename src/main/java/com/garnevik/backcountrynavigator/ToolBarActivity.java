/*
 * Shows a toolbar screen whose buttons are shown, hidden or relabelled from the launching intent's
 * "centered", "recording" and "gpson" extras and from a stored paused-track id. A tap on any
 * button returns that button's view id as the activity result code and closes the screen.
 */
package com.garnevik.backcountrynavigator;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class ToolBarActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.toolbar);
		Intent intent = getIntent();
		View mylocation = findViewById(R.id.tbn_recenter);
		mylocation.setOnClickListener(this);
		// The recenter button is only useful when the map is not already centred on the user, so
		// it is hidden when the "centered" extra is true.
		if (intent.getBooleanExtra("centered", false)) {
			mylocation.setVisibility(View.GONE);
		} else {
			mylocation.setVisibility(View.VISIBLE);
		}
		View record = findViewById(R.id.tbn_record_track);
		record.setOnClickListener(this);
		ImageView rview = (ImageView) findViewById(R.id.tbn_record_image);
		TextView rtview = (TextView) findViewById(R.id.tbn_record_text);
		View gpsoff = findViewById(R.id.tbn_gps_off);
		gpsoff.setOnClickListener(this);
		View pauseTrack = findViewById(R.id.tbn_pause_track);
		pauseTrack.setOnClickListener(this);
		TextView prView = (TextView) findViewById(R.id.tbn_pause_text);
		ImageView pView = (ImageView) findViewById(R.id.tbn_pause_image);
		View gpssatelliteview = findViewById(R.id.tbn_satellite_view);
		gpssatelliteview.setOnClickListener(this);
		// A stored id above the default of 0 means a track was paused, so the pause button is
		// shown and offers to continue it.
		SharedPreferences prefs = getSharedPreferences("pauseTrackRecord", 0);
		long pausetrackid = prefs.getLong("pausetrackid", 0);
		if (pausetrackid > 0) {
			pauseTrack.setVisibility(View.VISIBLE);
			prView.setText(R.string.tb_trackpause_continue);
			pView.setImageResource(R.drawable.track_continue);
		}
		// While recording, the pause text and icon are reset to "pause" even if a paused id was
		// stored, because these later assignments win. GPS-off is hidden because recording needs
		// GPS.
		if (intent.getBooleanExtra("recording", false)) {
			rview.setImageResource(R.drawable.track_stop);
			rtview.setText(R.string.tb_trackrecord_stop);
			gpsoff.setVisibility(View.GONE);
			gpssatelliteview.setVisibility(View.VISIBLE);
			pauseTrack.setVisibility(View.VISIBLE);
			prView.setText(R.string.tb_trackpause);
			pView.setImageResource(R.drawable.track_pause);
		} else {
			rview.setImageResource(R.drawable.track_record);
			rtview.setText(R.string.tb_trackrecord);
			// When not recording, the GPS-off and satellite buttons follow the "gpson" extra, and
			// the pause button keeps whatever the stored-id check set.
			if (intent.getBooleanExtra("gpson", false)) {
				gpsoff.setVisibility(View.VISIBLE);
				gpssatelliteview.setVisibility(View.VISIBLE);
			} else {
				gpsoff.setVisibility(View.GONE);
				gpssatelliteview.setVisibility(View.GONE);
			}
		}
		ImageButton close = (ImageButton) findViewById(R.id.btn_toolbar_close);
		close.setOnClickListener(this);
	}

	public void onClick(View v) {
		// The result code is the clicked view's id, for example R.id.tbn_record_track. The close
		// button likewise returns its own id.
		setResult(v.getId());
		finish();
	}
}

/*
 * Dialog-themed screen that shows which trip a new track will be saved to, prefills an editable
 * track name from the launching intent, and hands the edited name back to the caller. Starting the
 * recording and tapping the change-trip link both finish with the tapped view's id as the result
 * code and the name under "trackname". Cancel closes the screen without setting a result.
 */
package com.garnevik.backcountrynavigator;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;

public class TrackNameActivity extends AppCompatActivity {

    private EditText edTrackName;
    private String tripData = null;
    private String trackName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that the dialog theme is in effect when
        // the window and layout are built.
        ThemeHelper.getInstance().setThemeDialog(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track_naming_layout);
        tripData = getIntent().getStringExtra("tripname");
        trackName = getIntent().getStringExtra("trackname");
        edTrackName = (EditText) findViewById(R.id.ed_track_name);
        TextView textView = (TextView) findViewById(R.id.tv_track_tripname);
        textView.setText(getString(R.string.str_track_save_to_trip_msg, tripData));
        // When the caller sends no "trackname" extra, trackName is null and the field starts out
        // empty.
        edTrackName.setText(trackName);
        Button btn1 = (Button) findViewById(R.id.btn_track_startrecording);
        btn1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResultIntent(R.id.btn_track_startrecording);
            }
        });
        Button btn2 = (Button) findViewById(R.id.btn_track_cancelrecording);
        btn2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // No setResult here, so the caller receives the default RESULT_CANCELED and no
                // track name.
                finish();
            }
        });
        TextView changeTrip = (TextView) findViewById(R.id.tv_track_changetrip);
        changeTrip.setPaintFlags(changeTrip.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        changeTrip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResultIntent(R.id.tv_track_changetrip);
            }
        });
    }

    // The id of the clicked view is returned as the result code
    private void setResultIntent(int SELECTED_BUTTON) {
        Intent resultIntent = new Intent();
        // This reads the field as it is at the moment of the click, so any edits are included, and
        // an empty field gives "".
        String trackName = String.valueOf(edTrackName.getText());
        resultIntent.putExtra("trackname", trackName);
        setResult(SELECTED_BUTTON, resultIntent);

        finish();
    }
}

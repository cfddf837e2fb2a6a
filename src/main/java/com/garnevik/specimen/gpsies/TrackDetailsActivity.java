/*
 * Shows one track's title and file id from the starting intent's extras. When its Import button is
 * pressed, it hands the track's download link to ImportActivity as GPX data; with no link it shows
 * an error toast instead.
 */
package com.garnevik.specimen.gpsies;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garnevik.backcountrynavigator.ImportActivity;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.utils.Const;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;

/**
 * One GPSies track picked in GPSiesSearchActivity (extras TAG_FILE_ID, TAG_TITLE,
 * TAG_DOWNLOAD_LINK): shows its title and imports its GPX file through ImportActivity.
 */
public class TrackDetailsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // takes its colours and styles.
        ThemeHelper.getInstance().setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gpsies_track_details);

        // Read once here and captured by the click listener; it is null when the extra is absent.
        final String downloadLink = getIntent().getStringExtra(Const.getInstance().TAG_DOWNLOAD_LINK);
        ((TextView) findViewById(R.id.tvTrackTitle)).setText(getIntent().getStringExtra(Const.getInstance().TAG_TITLE));
        ((TextView) findViewById(R.id.tvTrackFileId)).setText(getIntent().getStringExtra(Const.getInstance().TAG_FILE_ID));

        Button btnImport = (Button) findViewById(R.id.btnImportTrack);
        btnImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A track without a download link has nothing to import.
                if (downloadLink == null || downloadLink.length() == 0) {
                    Toast.makeText(TrackDetailsActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent in = new Intent(TrackDetailsActivity.this, ImportActivity.class);
                // The link, passed through BCNSettings.serverUrl, becomes the intent's data with
                // type application/gpx, which is all ImportActivity receives of the track.
                in.setDataAndType(Uri.parse(BCNSettings.serverUrl(downloadLink)), "application/gpx");
                startActivity(in);
            }
        });
    }
}

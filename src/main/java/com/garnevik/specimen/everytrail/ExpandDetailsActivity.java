/*
 * Shows the string passed in the "description" intent extra in a single TextView, after applying
 * the app theme.
 */
package com.garnevik.specimen.everytrail;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;

public class ExpandDetailsActivity extends AppCompatActivity {
	public void onCreate(Bundle savedInstanceState) {
        ThemeHelper.getInstance().setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.specimen_detailed);
		String data = getIntent().getStringExtra("description");
		TextView desc = (TextView)findViewById(R.id.textTV);
		// Concatenating with "" shows the text "null" when the extra is missing.
		desc.setText(""+data);
	}
}

/*
 * Shows the HTML explanation of prebuilt maps in a themed screen.
 */
package com.garnevik.backcountrynavigator;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;

/**
 * "What are pre-built maps"?
 * Shows an explanation of pre-built maps.
 */
public class PrebuiltMapExplainationActivity extends AppCompatActivity {
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeHelper.getInstance().setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prebuiltmap_explaination_layout);
		
		TextView tvExplain=(TextView)findViewById(R.id.tv_pme_prebuilt_map_explanation);
		tvExplain.setText(Html.fromHtml(getString(R.string.prebuilt_map_explaination)));
		// Without LinkMovementMethod the links in the HTML text would not respond to taps.
		tvExplain.setMovementMethod(LinkMovementMethod.getInstance());
	}
}

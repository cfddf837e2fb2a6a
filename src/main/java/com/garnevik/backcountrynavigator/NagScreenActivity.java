/*
 * Upgrade prompt showing the demo day count from the "day" extra, with 0 when absent. It also
 * shows HTML-formatted benefit text. "Not now" closes the screen, and the upgrade button opens a
 * store listing through ACTION_VIEW.
 */
package com.garnevik.backcountrynavigator;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;

/**
 * This activity will prompt a user to upgrade or quit.
 *
 */
public class NagScreenActivity extends AppCompatActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeHelper.getInstance().setThemeDialog(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nag_screen_layout);
		
		Intent intent =getIntent();
		int day=intent.getIntExtra("day", 0);
		TextView tvUsedemfo=(TextView)findViewById(R.id.tv_nagscreen_usedemofor);
		tvUsedemfo.setText(getString(R.string.used_demo_for,day));
		
		TextView tvBenefits=(TextView)findViewById(R.id.tv_nagscreen_benefits);
		tvBenefits.setText(Html.fromHtml(getString(R.string.upgrade_benefits)));
		
		View tvNotNow=findViewById(R.id.tv_nagscreen_notnow);
		tvNotNow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		View btnNow=findViewById(R.id.btn_nagscreen_upgradenow);
		
		btnNow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.garnevik.backcountrynavigator.license"));
				startActivity(intent);
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		super.onKeyDown(keyCode, event);
		// super always runs first. The method then reports the Back key as not handled (false) and
		// every other key as handled (true).
		return keyCode != KeyEvent.KEYCODE_BACK;
	}
}

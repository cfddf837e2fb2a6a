/*
 * A start screen with two buttons. One opens NewAccountActivity and the other opens LoginActivity.
 * The theme is applied before the layout is set, and each click simply starts the chosen activity
 * without finishing this one.
 */
package com.garnevik.specimen.everytrail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;

public class BeforeLoginActivity extends AppCompatActivity{
	
	Button mCreateAccount = null;
	Button mLogin = null;
	/**
	 * Holds the activity itself, so the anonymous click listeners can build intents without
	 * qualifying this.
	 */
	Context mContext = this;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated layout uses
        // it.
        ThemeHelper.getInstance().setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.specimen_before_login);
		
		mCreateAccount = (Button) findViewById(R.id.newAccountB);
		mLogin = (Button) findViewById(R.id.loginB);
		
		mCreateAccount.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				startActivity(new Intent(mContext , NewAccountActivity.class));
			}
		});
		
		mLogin.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				startActivity(new Intent(mContext , LoginActivity.class));
			}
		});
	}

}

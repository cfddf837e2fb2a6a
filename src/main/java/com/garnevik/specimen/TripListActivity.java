/*
 * An activity that only shows the specimen_main layout when it is created. It also exposes a
 * public int constant set to 37.
 */
package com.garnevik.specimen;

import android.app.Activity;
import android.os.Bundle;

import com.garnevik.backcountrynavigator.library.R;

public class TripListActivity extends Activity {
	public static final int CHECKFOREXISTENCE = 37;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.specimen_main);
		
	}

	
}

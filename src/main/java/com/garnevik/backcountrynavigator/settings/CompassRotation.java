package com.garnevik.backcountrynavigator.settings;

import android.content.Context;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

/**
 * How far the screen is turned from the device's natural orientation, which the compass views add
 * to the sensor heading so that the needle points the same way in landscape as in portrait.
 */
public class CompassRotation {

	/**
	 * @return the display rotation in degrees: 0, 90, 180 or 270
	 */
	public static int getrotation(View view) {
		Display display = view.getDisplay();
		if (display == null) {
			// not attached to a window yet
			WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
			display = wm.getDefaultDisplay();
		}
		switch (display.getRotation()) {
			case Surface.ROTATION_90:
				return 90;
			case Surface.ROTATION_180:
				return 180;
			case Surface.ROTATION_270:
				return 270;
			default:
				return 0;
		}
	}
}

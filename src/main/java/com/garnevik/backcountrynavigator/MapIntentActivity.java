/*
 * Declares an activity class that has no members of its own.
 */
package com.garnevik.backcountrynavigator;

import android.app.Activity;

public class MapIntentActivity extends Activity {
}

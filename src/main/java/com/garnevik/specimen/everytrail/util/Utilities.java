/*
 * Each getter and setter opens the default SharedPreferences of the given context, so every value
 * is shared with any other code using those preferences.
 */
package com.garnevik.specimen.everytrail.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Keeps the EveryTrail login (user name, password, user id) in the default preferences. An empty
 * user name means nobody is logged in.
 */
public class Utilities {

	private static final String PREF_USERNAME = "everytrail_username";
	private static final String PREF_PASSWORD = "everytrail_password";
	private static final String PREF_USER_ID = "everytrail_user_id";

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getUsername(Context context) {
		// The default "" also covers a user name that was never stored.
		return prefs(context).getString(PREF_USERNAME, "");
	}

	public static void setUsername(Context context, String username) {
		// commit writes synchronously before returning, so these setters block the calling thread.
		prefs(context).edit().putString(PREF_USERNAME, username).commit();
	}

	public static String getPassword(Context context) {
		return prefs(context).getString(PREF_PASSWORD, "");
	}

	public static void setPassword(Context context, String password) {
		prefs(context).edit().putString(PREF_PASSWORD, password).commit();
	}

	public static int getUserID(Context context) {
		// 0 is returned when no id was stored.
		return prefs(context).getInt(PREF_USER_ID, 0);
	}

	public static void setUserID(Context context, int userID) {
		prefs(context).edit().putInt(PREF_USER_ID, userID).commit();
	}
}

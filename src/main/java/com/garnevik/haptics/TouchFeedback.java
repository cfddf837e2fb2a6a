/*
 * Plays haptic effects through a Launcher, gated by an enabled flag that starts from the
 * touch_feedback preference (true when unset). If creating the Launcher throws, it stays null and
 * both playing and stopping do nothing.
 */
package com.garnevik.haptics;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.immersion.uhl.Launcher;

public class TouchFeedback
{
	public static final int MAP_SCROLL_EFFECT = 24;
	public static final int ZOOM_IN_EFFECT = 36;
	public static final int ZOOM_IN_MULTISTEP_EFFECT = 33;
	public static final int ZOOM_OUT_EFFECT = 42;
	public static final int ZOOM_OUT_MULTISTEP_EFFECT = 39;



	private Launcher mLauncher;
	private boolean  enabled;

	public TouchFeedback(Context context)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		enabled = preferences.getBoolean("touch_feedback", true);
		try
		{
			mLauncher = new Launcher(context);
		}
		catch (Exception e)
		{
			Log.e("BackCountry Navigator", "Failed to create launcher: " + e);
		}
	}

	/**
	 * Stops regardless of the enabled flag.
	 */
	public void stopPlayingEffects()
	{
		if (mLauncher != null)
		{
			mLauncher.stop();
		}
	}
	/**
	 * Effect indices such as the constants above go straight to Launcher.play; playback failures
	 * are logged, not thrown.
	 */
	public void playEffect(int effectIndex)
	{
		if (isEnabled() && mLauncher != null)
		{
			try
			{
				mLauncher.play(effectIndex);
			}
			catch (Exception e)
			{
				Log.e("BackCountry Navigator", "Failed to play built-in effect, index " + effectIndex +
						": " + e);
			}
		}
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Changes only this object's flag; the stored preference is not written.
	 */
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
}

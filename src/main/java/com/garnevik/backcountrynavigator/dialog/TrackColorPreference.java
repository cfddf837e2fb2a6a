/*
 * Preference row for the track colour. The summary is tinted from BCNSettings.DefaultTrackColor at
 * construction. A click opens ColorPickerDialog seeded from the "colorvalue" shared preference,
 * with fallback -16777114. The picked colour is committed to that key, copied into BCNSettings,
 * applied to the summary and logged.
 */
package com.garnevik.backcountrynavigator.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;

public class TrackColorPreference extends Preference implements Preference.OnPreferenceClickListener {

    public TrackColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The initial tint comes from the in-memory setting, not from "colorvalue"; colorChanged
        // writes both, so they stay in step after a pick.
        int color = BCNSettings.DefaultTrackColor.get();
        Spannable spannableStr = new SpannableString(context.getString(R.string.current_track_color));
        spannableStr.setSpan(new ForegroundColorSpan(color), 0, spannableStr.length(),0);
        setSummary(spannableStr);
        setOnPreferenceClickListener(this);

    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        int color = sp.getInt("colorvalue", -16777114);

        ColorPickerDialog dialog = new ColorPickerDialog(this.getContext(), new ColorPickerDialog.OnColorChangedListener() {

            @Override
            public void colorChanged(int color) {
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                edit.putInt("colorvalue", color);
                // commit() writes synchronously, so the stored value is in place before the
                // setting and the summary change.
                edit.commit();
                BCNSettings.DefaultTrackColor.set(color);

                Spannable spannableStr = new SpannableString(getContext().getString(R.string.current_track_color));
                spannableStr.setSpan(new ForegroundColorSpan(color), 0, spannableStr.length(),0);
                preference.setSummary(spannableStr);
                Log.i("Track Color", "Changed to " + color);
            }

        }, color);
        dialog.show();
        // False leaves the click unconsumed, so default handling still runs.
        return false;
    }
}

/*
 * Preference row that shows and edits the GPS marker stroke colour. The XML-inflation constructor
 * reads "gpsmarker_stroke" from the default shared preferences, copies it into
 * BCNSettings.DefaultGPSPointerStrokeColor and tints the summary with it. A click opens
 * ColorPickerDialog seeded with the stored colour, and a pick is committed to the same key,
 * mirrored into BCNSettings and applied to the summary. Only that constructor sets the fields and
 * registers the click listener; the other constructors leave sharedpref and mContext null.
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

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;

public class GPSPointerStrokeColorPreference extends Preference implements Preference.OnPreferenceClickListener {
    private SharedPreferences sharedpref;
    private Context mContext;
    public GPSPointerStrokeColorPreference(Context context, AttributeSet attrs,
                                       int defStyle) {
        super(context, attrs, defStyle);
    }

    public GPSPointerStrokeColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        sharedpref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Key and fallback -16777114 match onPreferenceClick, so the picker opens at the colour
        // the summary shows.
        int color = sharedpref.getInt("gpsmarker_stroke", -16777114);
        BCNSettings.DefaultGPSPointerStrokeColor.set(color);

        Spannable spannableStr =  new SpannableString(mContext.getString(R.string.str_gps_stroke_summary));
        spannableStr.setSpan(new ForegroundColorSpan(color), 0, spannableStr.length(),0);
        setSummary(spannableStr);

        setOnPreferenceClickListener(this);
    }

    public GPSPointerStrokeColorPreference(Context context) {
        super(context);
    }



    @Override
    public boolean onPreferenceClick(final Preference preference) {
        final SharedPreferences sp = sharedpref;
        int color = sp.getInt("gpsmarker_stroke", -16777114);

        ColorPickerDialog dialog = new ColorPickerDialog(this.getContext(), new ColorPickerDialog.OnColorChangedListener() {

            @Override
            public void colorChanged(int color) {
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                edit.putInt("gpsmarker_stroke", color);
                // commit() stores the value synchronously before the shared setting and the
                // summary change.
                edit.commit();
                BCNSettings.DefaultGPSPointerStrokeColor.set(color);

                Spannable spannableStr = new SpannableString(mContext.getString(R.string.str_gps_stroke_summary));
                spannableStr.setSpan(new ForegroundColorSpan(color), 0, spannableStr.length(),0);
                preference.setSummary(spannableStr);
            }

        }, color);
        dialog.show();

        // Returning false leaves the click unconsumed, so the framework's default click handling
        // still runs.
        return false;
    }
}

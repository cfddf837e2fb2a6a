package com.garnevik.backcountrynavigator.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;

/**
 * Preference row for the GPS marker fill colour, stored under "gpsmarker_fill". Its summary is
 * tinted with that colour, and a click opens a ColorPickerDialog.
 */
public class GPSPointerFillColorPreference extends Preference implements Preference.OnPreferenceClickListener {
    private SharedPreferences sharedpref;
    private Context mContext;
    public GPSPointerFillColorPreference(Context context, AttributeSet attrs,
                                          int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only this constructor sets sharedpref, mContext and the click listener. onPreferenceClick
     * reads sharedpref, so the other constructors leave it unset.
     */
    public GPSPointerFillColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        sharedpref = PreferenceManager.getDefaultSharedPreferences(getContext());
        int color = sharedpref.getInt("gpsmarker_fill", 2013239552);

        // Copies the stored colour into BCNSettings so the value is in memory before the picker is
        // ever opened.
        BCNSettings.DefaultGPSPointerFillColor.set(color);

        //Skip the colored summary when the color is fully transparent black
        if ((color != Color.parseColor("#00000000")) )
        {
            // Initialize a new SpannableString object
            Spannable spannableStr = new SpannableString(mContext.getString(R.string.str_gps_fill_summary));

            // Apply the specified foreground color to a section of the text
            spannableStr.setSpan(new ForegroundColorSpan(color), 0, spannableStr.length(), 0);
            setSummary(spannableStr);
        }

        setOnPreferenceClickListener(this);
    }

    public GPSPointerFillColorPreference(Context context) {
        super(context);
    }



    @Override
    public boolean onPreferenceClick(final Preference preference) {
        final SharedPreferences sp = sharedpref;
        // With no stored value the picker opens at the same 2013239552 fallback used in the
        // constructor.
        int color = sp.getInt("gpsmarker_fill", 2013239552);

        ColorPickerDialog dialog = new ColorPickerDialog(this.getContext(), new ColorPickerDialog.OnColorChangedListener() {

            @Override
            public void colorChanged(int color) {
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                edit.putInt("gpsmarker_fill", color);
                // commit() writes synchronously, so the new value is on disk before the in-memory
                // setting changes.
                edit.commit();

                BCNSettings.DefaultGPSPointerFillColor.set(color);

                // Initialize a new SpannableString object
                Spannable spannableStr = new SpannableString(mContext.getString(R.string.str_gps_fill_summary));
                // Apply the specified foreground color to a section of the text
                spannableStr.setSpan(new ForegroundColorSpan(color), 0, spannableStr.length(),0);
                preference.setSummary( spannableStr);
            }

        }, color);
        dialog.show();

        // Returning false leaves the click unconsumed by this listener.
        return false;
    }
}

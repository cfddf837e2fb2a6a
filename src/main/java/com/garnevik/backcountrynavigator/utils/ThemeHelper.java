/*
 * Applies the user's theme choice, read from the "pref_bcnav_theme" default preference, to
 * activities and views. Every method makes the same test: a missing value or "0" picks the dark
 * variant and any other string picks the light one, so a third theme would need a change in each
 * method. The activity setters choose between paired styles for normal, dialog, dialog without
 * bottom, translucent and no-action-bar windows, while two methods set a view's background color
 * instead.
 */
package com.garnevik.backcountrynavigator.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;

import com.garnevik.backcountrynavigator.library.R;

public class ThemeHelper {
    /**
     * "0" is both the fallback when the preference is unset and the stored value that means dark.
     */
    private static final String defaultTheme = "0";
    private static ThemeHelper INSTANCE;

    private ThemeHelper() {

    }

    public static ThemeHelper getInstance()
    {
        if (INSTANCE == null) {
            INSTANCE = new ThemeHelper();
        }
        return INSTANCE;
    }


    /**
     * Activity.setTheme only affects views created afterwards, so this has to run before the
     * activity inflates its content view.
     */
    public void setTheme(Activity activity)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        String themeValue = sharedPref.getString("pref_bcnav_theme", defaultTheme);

        if (themeValue.equals(defaultTheme))
            activity.setTheme(R.style.Theme_MGarnevik);
        else
            activity.setTheme(R.style.Theme_MGarnevik_Light);
    }

    public void setThemeDialog(Activity activity)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        String themeValue = sharedPref.getString("pref_bcnav_theme", defaultTheme);

        if (themeValue.equals(defaultTheme))
            activity.setTheme(R.style.Theme_MGarnevik_Dialog);
        else
            activity.setTheme(R.style.Theme_MGarnevik_Light_Dialog);
    }

    public void setThemeDialogNoBottom(Activity activity)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        String themeValue = sharedPref.getString("pref_bcnav_theme", defaultTheme);

        if (themeValue.equals(defaultTheme))
            activity.setTheme(R.style.Theme_MGarnevik_Dialog_NoBottom);
        else
            activity.setTheme(R.style.Theme_MGarnevik_Light_Dialog_NoBottom);
    }

    public void setThemeTranslucent(Activity activity)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        String themeValue = sharedPref.getString("pref_bcnav_theme", defaultTheme);

        if (themeValue.equals(defaultTheme))
            activity.setTheme(R.style.Theme_MGarnevik_Translucent);
        else
            activity.setTheme(R.style.Theme_MGarnevik_Light_Translucent);
    }

    public void setThemeNoActionBar(Activity activity)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        String themeValue = sharedPref.getString("pref_bcnav_theme", defaultTheme);

        if (themeValue.equals(defaultTheme))
            activity.setTheme(R.style.Theme_MGarnevik_NoActionBar);
        else
            activity.setTheme(R.style.Theme_MGarnevik_Light_NoActionBar);
    }

    public void setThemeViewBackground(Context context, View view) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String themeValue = sharedPref.getString("pref_bcnav_theme", defaultTheme);

        // The color comes straight from the color resource, not from the activity's theme, so it
        // follows the preference even if the activity uses another style.
        if (themeValue.equals(defaultTheme))
            view.setBackgroundColor(context.getResources().getColor(R.color.primary_material_dark));
        else
            view.setBackgroundColor(context.getResources().getColor(R.color.primary_material_light));
    }

    public void setThemePanelBackground(Context context, View view) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String themeValue = sharedPref.getString("pref_bcnav_theme", defaultTheme);

        if (themeValue.equals(defaultTheme))
            view.setBackgroundColor(context.getResources().getColor(R.color.dark_theme_panel_color));
        else
            view.setBackgroundColor(context.getResources().getColor(R.color.light_theme_panel_color));
    }

    public int getStyleAttributeResourceId(Context context, int attr)
    {
        TypedValue typedvalue = new TypedValue();
        // resolveRefs set to true follows attribute references to the final resource, and the id
        // returned is the resourceId field of that result; the boolean telling whether the
        // attribute was found is not checked.
        context.getTheme().resolveAttribute(attr, typedvalue, true);
        int resId = typedvalue.resourceId;
        return resId;
    }

}

/*
 * Starts HelpActivity for a result, passing the screens array as its "screens" extra, then
 * replaces the default transition with the slide-in-up and slide-out-down animations.
 */
package com.garnevik.backcountrynavigator.utils;

import android.app.Activity;
import android.content.Intent;

import com.garnevik.backcountrynavigator.HelpActivity;
import com.garnevik.backcountrynavigator.library.R;

public class HelpActivityLauncher {
    public static void launchHelp(Activity activity, String screens[], int requestCode) {
        Intent i = new Intent(activity, HelpActivity.class);
        i.putExtra("screens", screens);
        activity.startActivityForResult(i, requestCode);
        // Must follow startActivityForResult, because it only changes the animation of the
        // transition just started.
        activity.overridePendingTransition(R.anim.slide_in_up_translate, R.anim.slide_out_down_translate);
    }
}

/*
 * Builds three styled notifications meant for a paired wearable: the current location, progress
 * toward a waypoint, and trip statistics. Each public method assembles a body in a
 * SpannableStringBuilder as plain labels followed by bold values, using the private builderAppend
 * helpers, then centres and enlarges the whole body and colours a separate title. The result is
 * posted through NotificationCompat with a WearableExtender under a fixed ID for its kind. A new
 * call therefore replaces the earlier notification of the same kind and leaves the other two in
 * place. No state is kept between calls, so the methods can be called in any order.
 */
package com.garnevik.backcountrynavigator.nav;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.raldalin.app.interfaces.Statistics;
import com.raldalin.app.interfaces.UserLocation;
import com.raldalin.app.interfaces.Waypoint;
import com.garnevik.backcountrynavigator.library.R;

public class NavWearableNotifier {
    /**
     * Each kind has its own ID; calling notify() with an ID that is already showing updates that
     * notification instead of adding a second one.
     */
    static final int NOTID_LOCATION=13569;
    static final int NOTID_GOTOWAYPOINT=13570;
    static final int NOTID_STATS=13571;

    /**
     * Scale factor for RelativeSizeSpan: body text is drawn at 1.4 times its normal size, so a
     * 14sp default becomes 19.6sp.
     */
    static final float ENLARGE=1.4f;

    /**
     * Records the length before appending so the span covers exactly the new text. For example,
     * appending a 4-character value to a 7-character builder spans 7 to 11.
     * SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended right after from being pulled into the span.
     */
    private static void builderAppend(SpannableStringBuilder sb, CharSequence txt, Object what,int flags)
    {
        int starting=sb.length();
        builderAppend(sb,txt);
        sb.setSpan(what,starting,sb.length(),flags);
    }
    /**
     * Plain append with no span, used for the labels.
     */
    private static void builderAppend(SpannableStringBuilder sb, CharSequence txt)
    {
        sb.append(txt);
    }


    public static void notifyLocation(Context context, UserLocation loc)
    {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Only the values are bold; each following label starts with a newline, so every
        // label/value pair sits on its own line.
        builderAppend(builder,loc.getDescription(),new StyleSpan(Typeface.BOLD),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builderAppend(builder,"\nEl:");
        builderAppend(builder,loc.getElevation(),new StyleSpan(Typeface.BOLD),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builderAppend(builder,"\nSpd:");
        builderAppend(builder,loc.getSpeed(),new StyleSpan(Typeface.BOLD),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builderAppend(builder,"\nAcc:");
        builderAppend(builder,loc.getAccuracy(),new StyleSpan(Typeface.BOLD),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Applied after all appends so the span runs from 0 to the final length and covers every
        // line; setting it earlier would leave later lines uncentred and unenlarged.
        builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),0,builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(ENLARGE),0,builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder titleBuilder = new SpannableStringBuilder();
        builderAppend(titleBuilder,"BackCountry Navigator");
        // The title is a separate spannable, so this fully opaque colour applies to the title only
        // and not to the body.
        titleBuilder.setSpan(new ForegroundColorSpan(Color.argb(255,102,153,0)),0,titleBuilder.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The WearableExtender marks the notification for wearable display, while the spannable
        // title and text keep their styling.
        NotificationCompat.Builder bldr = new NotificationCompat.Builder(context)
                .extend(new NotificationCompat.WearableExtender())
                .setSmallIcon(R.drawable.s2_icon)
                .setContentTitle(titleBuilder)
                .setContentText(builder);
        NotificationManagerCompat notificationManager =NotificationManagerCompat.from(context);
        // Posting under NOTID_LOCATION replaces any earlier location notification.
        notificationManager.notify(NOTID_LOCATION, bldr.build());
    }

    public static void notifyGotoWaypoint(Context context, Waypoint wpt)
    {
        // Uses the same layout as notifyLocation: four label/value lines with bold values, then
        // centring and enlargement over the whole body.
        SpannableStringBuilder builder = new SpannableStringBuilder();

        builderAppend(builder,"Heading:");
        builderAppend(builder,"354\u00BA",new StyleSpan(Typeface.BOLD),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builderAppend(builder,"\nTarget:");
        builderAppend(builder,"234\u00BA",new StyleSpan(Typeface.BOLD),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builderAppend(builder,"\nDist:");
        builderAppend(builder,"1024ft",new StyleSpan(Typeface.BOLD),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builderAppend(builder,"\nSpd:");
        builderAppend(builder,"3.2mph",new StyleSpan(Typeface.BOLD),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),0,builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(ENLARGE),0,builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder titleBuilder = new SpannableStringBuilder();
        builderAppend(titleBuilder,"Paradise Creek Falls");
        titleBuilder.setSpan(new ForegroundColorSpan(Color.argb(255,86,152,201)),0,titleBuilder.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Differs from the other kinds only in its icon, title colour and notification ID.
        NotificationCompat.Builder bldr = new NotificationCompat.Builder(context)
                .extend(new NotificationCompat.WearableExtender())
                .setSmallIcon(R.drawable.s1_icon)
                .setContentTitle(titleBuilder)
                .setContentText(builder);
        NotificationManagerCompat notificationManager =NotificationManagerCompat.from(context);
        notificationManager.notify(NOTID_GOTOWAYPOINT, bldr.build());
    }

    public static void notifyStats(Context context, Statistics statistics)
    {
        //TODO: Add real statistics
        SpannableStringBuilder builder = new SpannableStringBuilder();

        builderAppend(builder,"Time:");
        builderAppend(builder,"1:32",new StyleSpan(Typeface.BOLD),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builderAppend(builder,"\nMoving:");
        builderAppend(builder,"0:59",new StyleSpan(Typeface.BOLD),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builderAppend(builder,"\nAve Spd:");
        builderAppend(builder,"2.3mph",new StyleSpan(Typeface.BOLD),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builderAppend(builder,"\nMax:");
        builderAppend(builder,"6.1mph",new StyleSpan(Typeface.BOLD),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),0,builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(ENLARGE),0,builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableStringBuilder titleBuilder = new SpannableStringBuilder();
        // Here the title itself is a label plus a bold value, so the title can carry more than one
        // span.
        builderAppend(titleBuilder,"Travelled:");
        builderAppend(titleBuilder,"3.2mi",new StyleSpan(Typeface.BOLD),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Set after both appends so the colour covers the label and the bold value; the two spans
        // overlap on the value.
        titleBuilder.setSpan(new ForegroundColorSpan(Color.argb(255,255,102,0)),0,titleBuilder.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        NotificationCompat.Builder bldr = new NotificationCompat.Builder(context)
                .extend(new NotificationCompat.WearableExtender())
                .setSmallIcon(R.drawable.s3_icon)
                .setContentTitle(titleBuilder)
                .setContentText(builder);
        NotificationManagerCompat notificationManager =NotificationManagerCompat.from(context);
        notificationManager.notify(NOTID_STATS, bldr.build());
    }

}

/*
 * Collects notification settings through setters and turns them into a Notification in build(),
 * keeping one NotificationCompat builder and one Notification per instance. Below API 11, an
 * ongoing notification is assembled by hand on a custom progress layout; otherwise every stored
 * value is copied onto the compat builder. Setters only store values, so all of them must be
 * called before build(). setContentTitle and setContentText must also come before buildChannel,
 * which uses them as the channel's name and description.
 */
package com.garnevik.backcountrynavigator.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.garnevik.backcountrynavigator.library.R;

public class NotificationCompatHelper {

    /**
     * Created with the channel ID, so its notifications post to that channel on API 26 and above.
     */
    private NotificationCompat.Builder mNotificationCompat;
    /**
     * Starts as an empty Notification that only the pre-11 path fills in; on newer levels build()
     * and getNotification() replace it.
     */
    private Notification mNotification;
    /**
     * Created here only below API 11, or supplied through setRemoteView.
     */
    private RemoteViews mRemoteView;

    private String mContentTitle;
    private String mContentText;
    private String mSubText;
    private long mWhen;
    private String mTicker;
    private int mSmallIcon;
    private Bitmap mLargeIcon;
    private PendingIntent mPendingIntent;
    /**
     * Progress bar values, applied only to ongoing notifications.
     */
    private int max;
    private int progress;
    private boolean indeterminate;
    private boolean mAutoCancel = false;
    private boolean mOngoing = false;

    private boolean doVibrate = false;

    private boolean playSound = false;
    private boolean doLED = false;

    private int apiLevel = Build.VERSION.SDK_INT;
    private boolean isBigText = false;
    private String mChannelID;

    /**
     * The channel ID is stored for buildChannel, but the channel itself is not created here.
     */
    public NotificationCompatHelper(Context context, String channelId) {
        mChannelID = channelId;
        mNotificationCompat = new NotificationCompat.Builder(context,channelId);
        mNotification = new Notification();
        if ( apiLevel < 11 ) {
            mRemoteView = new RemoteViews( context.getPackageName(), R.layout.notification_download_progress);
        }
    }

    public void setPendingIntent(PendingIntent pendingIntent) {
        mPendingIntent = pendingIntent;
    }

    public void setAutoCancel(boolean autoCancel) {
        mAutoCancel = autoCancel;
    }

    public void setOngoing(boolean ongoing) {
        mOngoing = ongoing;
    }

    public void setWhen(long when) {
        mWhen = when;
    }

    public void setRemoteView(RemoteViews remoteView) {
        mRemoteView = remoteView;
    }

    public void setContentTitle(String contentTitle) {
        mContentTitle = contentTitle;
    }

    public void setContentText(String contentText) {
        mContentText = contentText;
    }

    public void setTicker(String ticker) {
        mTicker = ticker;
    }

    public void setSmallIcon(int smallIcon) {
        mSmallIcon = smallIcon;
    }

    public void setLargeIcon(Bitmap largeIcon) {
        mLargeIcon = largeIcon;
    }

    public void setLED(boolean doLED){
        this.doLED = doLED;
    }

    public void setDoVibrate(boolean vibrate){
        doVibrate = vibrate;
    }
    public void setPlaySound(boolean sound){
        playSound = sound;
    }

    public void setBigText(boolean enable) {
        isBigText = enable;
    }

    /**
     * max and progress are passed on unchanged, and indeterminate makes the bar ignore them.
     */
    public void setProgress(int max, int progress, boolean indeterminate) {
        this.max = max;
        this.progress = progress;
        this.indeterminate = indeterminate;
    }

    public void setSubText (String text) {
        mSubText = text;
    }

    /**
     * Above API 10, this builds from the builder's current state; the stored setter values reach
     * the builder only through build().
     */
    public Notification getNotification(){
        if( apiLevel > 10 )
            mNotification = mNotificationCompat.build();

        // Sets the sound on the builder, either the default notification tone or none.
        if(playSound){
            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mNotificationCompat.setSound(notificationSound);
        }else{
            mNotificationCompat.setSound(null);
        }

        if ( doLED ) {
            // Applies a fixed colour, with the light on for 3000 ms and off for 3000 ms.
            mNotificationCompat.setLights( 7798531, 3000, 3000 );
        }

        return mNotification;
    }

    public void buildChannel(NotificationManager manager) {
        // Notification channels exist only from API 26, so older levels skip this entirely.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance;
            // Pro channels use low importance, all others the default importance
            if(mChannelID.startsWith("bcnavpro_"))
                importance = NotificationManager.IMPORTANCE_LOW;
            else
                importance = NotificationManager.IMPORTANCE_DEFAULT;

            // The content title becomes the channel's user-visible name, so it must be set first.
            NotificationChannel notificationChannel = new NotificationChannel(mChannelID, mContentTitle, importance);
            notificationChannel.setDescription(mContentText);
            manager.createNotificationChannel(notificationChannel);
        }
    }

    public Notification build(){

        // The custom layout is used only when all three conditions hold; a notification that is
        // not ongoing falls through to the compat path even on old levels.
        if (mOngoing && apiLevel < 11 && mRemoteView != null) {
            //for early os<11, use custom view for notification
            if(mContentTitle != null)
                mRemoteView.setTextViewText(R.id.download_progress_title, mContentTitle);
            if(mContentText != null)
                mRemoteView.setTextViewText(R.id.download_progress_explanation, mContentText);
            if(mPendingIntent != null)
                mNotification.contentIntent = mPendingIntent;
            // A zero time leaves the Notification's own "when" value in place.
            if(mWhen != 0)
                mNotification.when = mWhen;
            if(mTicker != null)
                mNotification.tickerText = mTicker;

            // Marks the notification as ongoing so the user cannot dismiss it.
            mNotification.flags |= Notification.FLAG_ONGOING_EVENT;

            mRemoteView.setProgressBar( R.id.download_progress_horizontal, max, progress, indeterminate );
            mNotification.contentView = mRemoteView;

            mNotification.icon = mSmallIcon;
        } else {
            // otherwise use NotificationCompat
            if (mOngoing) {
                // The progress bar is attached only to ongoing notifications; otherwise the
                // progress values are ignored.
                mNotificationCompat.setProgress(max, progress, indeterminate);
            }

            if(mContentTitle != null)
                mNotificationCompat.setContentTitle(mContentTitle);

            if(mContentText != null)
                mNotificationCompat.setContentText(mContentText);

            // The expanded style repeats the content text.
            if( isBigText ) {
                mNotificationCompat.setStyle(new NotificationCompat.BigTextStyle().bigText(mContentText));
            }

            if(mPendingIntent != null)
                mNotificationCompat.setContentIntent(mPendingIntent);

            // Only positive times are applied, so zero or a negative value keeps the builder's
            // default time.
            if(mWhen > 0)
                mNotificationCompat.setWhen(mWhen);

            if(mSubText != null)
                mNotificationCompat.setSubText(mSubText);

            mNotificationCompat.setAutoCancel(mAutoCancel);
            mNotificationCompat.setOngoing(mOngoing);

            if(mTicker != null)
                mNotificationCompat.setTicker(mTicker);

            // 0 means no icon was set, so the builder keeps whatever icon it had.
            if(mSmallIcon != 0)
                mNotificationCompat.setSmallIcon(mSmallIcon);

            if(mLargeIcon != null)
                mNotificationCompat.setLargeIcon(mLargeIcon);

            // Each call builds from the same builder, so values applied in earlier calls are kept.
            mNotification =   mNotificationCompat.build();
        }

        return mNotification;

    }
}

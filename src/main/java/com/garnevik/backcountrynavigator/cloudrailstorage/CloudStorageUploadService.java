/*
 * Backs up a selected trip to cloud storage in the background and shows the upload in
 * notifications. A start intent without a "cancel" extra is handled on the IntentService worker
 * thread, which posts an ongoing custom notification, reads the selected id and name, and passes
 * mNotificationListener to performBackupingTrip on the shared CloudRailStorageService. The
 * listener updates the progress bar and text, then replaces the notice with a result notification.
 * The notification's cancel button sends a "cancel" intent, and onStartCommand clears the upload
 * flag on the main thread while the worker may still be uploading.
 */
package com.garnevik.backcountrynavigator.cloudrailstorage;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.garnevik.backcountrynavigator.BackCountryActivity;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.utils.NotificationCompatHelper;

import java.util.Random;

public class CloudStorageUploadService extends IntentService {

    /**
     * Fixed id, so every progress post replaces the same ongoing notice and a cancel can remove
     * it.
     */
    private static final int NOTIFICATION_ID = 1;

    private static final String LOG_TAG = CloudStorageUploadService.class.getSimpleName();

    /**
     * Values from the current start intent; the name fills the notification texts.
     */
    private String mKeySelected;
    private String mNameSelected;

    private RemoteViews mRemoteViews;
    private NotificationCompat.Builder mNotification;
    private NotificationManager mNotiMngr;
    private CloudRailStorageService mCloudService;

    /**
     * The system creates the service through this no-argument constructor; the class name becomes
     * the worker thread name.
     */
    public CloudStorageUploadService() {
        super(LOG_TAG);
    }

    public CloudStorageUploadService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Done once per instance; onStartCommand's cancel path and the listener both depend on
        // these fields.
        mNotiMngr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mCloudService = CloudRailStorageService.getInstance(getApplicationContext());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents are still queued by onStartCommand and end up here; skipping them keeps a
        // cancel from starting another backup.
        if (!intent.hasExtra("cancel")) {
            startNotification();
            mKeySelected = intent.getStringExtra("selected_id");
            mNameSelected = intent.getStringExtra("selected_name");

            // Blocks the worker thread for this intent; further uploads queue behind it.
            mCloudService.performBackupingTrip(mKeySelected, mNotificationListener);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(LOG_TAG, "onStartCommand");

        // Checked before the intent is queued, since the worker thread may be busy inside the
        // current upload and could not see the cancel in time.
        if (intent.hasExtra("cancel")) {
            Log.w(LOG_TAG, "Cancel Upload");
            mCloudService.setContinueUpload(false);
            mNotiMngr.cancel(NOTIFICATION_ID);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void startNotification() {
        // Channel id matches the one created below; on Android O and later the notification needs
        // that channel to be shown.
        mNotification = new NotificationCompat.Builder(getApplicationContext(), "cloudstorage_upload_start");
        mRemoteViews = new RemoteViews(getPackageName(), R.layout.notification_backup_download_layout);
        mNotification.setContent(mRemoteViews);
        mNotification.setAutoCancel(false);
        mNotification.setOngoing(true);
        mNotification.setSmallIcon(R.drawable.ic_push_notification);

        // The pending intent brings the cancel request back into this service through
        // onStartCommand.
        Intent intent = new Intent(this, CloudStorageUploadService.class);
        intent.putExtra("cancel", 1);
        intent.putExtra("selected_id", mKeySelected);
        intent.putExtra("selected_name", mNameSelected);

        PendingIntent pIntent = PendingIntent.getService(this, 0, intent, 0);

        mRemoteViews.setOnClickPendingIntent(R.id.imgbtn_noti_cancel, pIntent);

        // Channels exist only from Android O onward; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence notifyName = "Uploading";
            String notifyDescription = "Uploading to cloud storage.";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel("cloudstorage_upload_start", notifyName, importance);
            notificationChannel.setDescription(notifyDescription);
            mNotiMngr.createNotificationChannel(notificationChannel);
        }

        mNotiMngr.notify(NOTIFICATION_ID, mNotification.build());
    }


    private void showNotification(String title, String message) {

        Intent intent = new Intent(getApplicationContext(), BackCountryActivity.class);
        // Tapping the result notice opens BackCountryActivity.
        PendingIntent pi = PendingIntent.getActivity(CloudStorageUploadService.this, 0, intent, 0);
        NotificationCompatHelper notificationHelper = new NotificationCompatHelper(getApplicationContext(), "cloud_upload_service");
        notificationHelper.setAutoCancel(true);
        notificationHelper.setPendingIntent(pi);
        notificationHelper.setSmallIcon(R.drawable.ic_push_notification);
        notificationHelper.setContentTitle(title);
        notificationHelper.setContentText(message);
        notificationHelper.buildChannel(mNotiMngr);

        // Random id from 0 to 99 so that result notices usually stack instead of replacing each
        // other.
        mNotiMngr.notify(new Random().nextInt(100), notificationHelper.build());

    }

    /**
     * Listener handed to performBackupingTrip; it relies on mNotification and mRemoteViews made by
     * startNotification for this intent.
     */
    private final CloudStorageUploadListener mNotificationListener = new CloudStorageUploadListener() {
        @Override
        public void onUploadPrepare() {
            // Indeterminate progress while the backup is being prepared.
            mNotification.setProgress(0, 0, true);
            mRemoteViews.setTextViewText(R.id.tv_noti_title, getString(R.string.back_up_in_progress));
            mRemoteViews.setTextViewText(R.id.tv_noti_message, getString(R.string.backing_up_trip_database_from, mNameSelected));
            mNotiMngr.notify(NOTIFICATION_ID, mNotification.build());
        }

        @Override
        public void onUploadProgress(int progress, int total) {
            if (mNotification != null) {
                // Progress 2 of total 8 fills a quarter of the bar and the text starts with "2/8
                // ".
                mRemoteViews.setProgressBar(R.id.prog_noti, total, progress, false);
                mRemoteViews.setTextViewText(R.id.tv_noti_message, progress + "/" + total + " " + getString(R.string._uploading, mNameSelected));
                mNotiMngr.notify(NOTIFICATION_ID, mNotification.build());
            }
        }

        @Override
        public void onUploadCompleted(int count, int total) {
            if (mNotification != null) {
                // The ongoing notice is removed first, and the outcome is posted as a new
                // auto-cancelling notification.
                mNotiMngr.cancel(NOTIFICATION_ID);
                String title = getString(R.string.upload_completed);
                String message = count + "/" + total + " " + getString(R.string.uploaded_successfully_to, mNameSelected);
                showNotification(title, message);
            }
        }

        @Override
        public void onUploadCancel() {
            // A cancelled backup ends with a "failed" result notice.
            mNotiMngr.cancel(NOTIFICATION_ID);
            String title = getString(R.string.upload_failed);
            String message = getString(R.string.upload_cancel);
            showNotification(title, message);
        }

    };


    /**
     * Callbacks through which performBackupingTrip reports a backup, with done counts and totals
     * for progress and completion.
     */
    public interface CloudStorageUploadListener {

        void onUploadPrepare();

        void onUploadProgress(int progress, int total);

        void onUploadCompleted(int count, int total);

        void onUploadCancel();

    }

}

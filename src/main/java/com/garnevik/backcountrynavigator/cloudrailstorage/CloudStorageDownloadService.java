/*
 * Restores trip databases from cloud storage in the background and mirrors the restore in
 * notifications. Each start intent without a "cancel" extra is handled on the IntentService worker
 * thread: it posts an ongoing custom notification, reads the selected id and name, and calls
 * performRestoringTrip on the shared CloudRailStorageService singleton with mNotificationListener.
 * The listener's callbacks refresh that notification and finally swap it for a dismissible result
 * notice. A cancel intent comes from the notification's cancel button and is acted on in
 * onStartCommand on the main thread, so it can clear the download flag while the worker is still
 * busy.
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

public class CloudStorageDownloadService extends IntentService {

    /**
     * Id of the ongoing progress notification; each update reposts under it so the same notice is
     * replaced, and cancelling clears it. Result notices use random ids instead.
     */
    private static final int NOTIFICATION_ID = 1;

    private static final String LOG_TAG = CloudStorageDownloadService.class.getSimpleName();

    /**
     * Id and display name of the trip source, read from the current start intent; the name appears
     * in the notification texts.
     */
    private String mKeySelected;
    private String mNameSelected;

    private RemoteViews mRemoteViews;
    private NotificationCompat.Builder mNotification;
    private NotificationManager mNotiMngr;

    private CloudRailStorageService mCloudService;

    /**
     * Callbacks passed to performRestoringTrip. They draw on mNotification and mRemoteViews built
     * by startNotification, so startNotification has to run first for the current intent.
     */
    private final CloudStorageDownloadListener mNotificationListener = new CloudStorageDownloadListener() {

        @Override
        public void onDownloadPrepare() {
            // Sets the builder's progress to indeterminate (max and value 0) before any count is
            // known.
            mNotification.setProgress(0, 0, true);
            mRemoteViews.setTextViewText(R.id.tv_noti_title, getString(R.string.download_in_progress));
            mRemoteViews.setTextViewText(R.id.tv_noti_message, getString(R.string.download_trip_database_from, mNameSelected));
            mNotiMngr.notify(NOTIFICATION_ID, mNotification.build());

        }

        @Override
        public void onDownloadProgress(int progress, int total) {
            if (mNotification != null) {
                // The bar's max is the total, so progress 3 of total 12 fills a quarter of it and
                // the text gets "3/12".
                mRemoteViews.setProgressBar(R.id.prog_noti, total, progress, false);
                mRemoteViews.setTextViewText(R.id.tv_noti_message, getString(R.string.writing_trip_databases, progress + "/" + total));
                mNotiMngr.notify(NOTIFICATION_ID, mNotification.build());

            }
        }

        @Override
        public void onDownloadCompleted(int count, int total) {
            if (mNotification != null) {
                // The ongoing notice cannot be swiped away, so it is removed here, and the result
                // goes out as a separate auto-cancelling notification.
                mNotiMngr.cancel(NOTIFICATION_ID);
                String title = getString(R.string.download_completed);
                // For example 4 of 5 databases gives "4/5 " followed by the localized success text
                // with the source name.
                String message = count + "/" + total + " " + getString(R.string.downloaded_successfully_from, mNameSelected);
                showNotification(title, message);
            }
        }

        @Override
        public void onDownloadCancel() {
            mNotiMngr.cancel(NOTIFICATION_ID);
            String title = getString(R.string.download_failed);
            String message = getString(R.string.download_cancel);
            showNotification(title, message);
        }

    };

    /**
     * Lets a caller name the worker thread; the system creates services through the no-argument
     * form below, which uses the class name.
     */
    public CloudStorageDownloadService(String name) {
        super(name);
    }

    public CloudStorageDownloadService() {
        super(LOG_TAG);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Log.e(LOG_TAG, "onHandleIntent");
        // Cancel intents also reach this queue after onStartCommand has acted on them; skipping
        // them here keeps a cancel from starting a new restore.
        if (!intent.hasExtra("cancel")) {
            startNotification();
            mKeySelected = intent.getStringExtra("selected_id");
            mNameSelected = intent.getStringExtra("selected_name");

            // Runs on the worker thread; later intents wait in the IntentService queue until this
            // call returns.
            mCloudService.performRestoringTrip(mKeySelected, mNotificationListener);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(LOG_TAG, "onStartCommand");

        // Handled here on the main thread rather than in onHandleIntent, because the worker may
        // still be inside the running restore; the flag on the shared service is what lets that
        // restore stop.
        if (intent.hasExtra("cancel")){
            mCloudService.setContinueDownload(false);
            mNotiMngr.cancel(NOTIFICATION_ID);
        }

        // Still queues the intent, cancel ones included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set once per service instance; the listener, the notification helpers and the cancel
        // path all use these two fields.
        mNotiMngr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mCloudService = CloudRailStorageService.getInstance(getApplicationContext());

    }

    private void startNotification() {

        // This channel id has to match the channel created below on Android O and later.
        mNotification = new NotificationCompat.Builder(getApplicationContext(), "cloudstorage_download_service");
        mRemoteViews = new RemoteViews(getPackageName(), R.layout.notification_backup_download_layout);
        mNotification.setContent( mRemoteViews);
        mNotification.setAutoCancel(false);
        mNotification.setOngoing(true);
        mNotification.setSmallIcon(R.drawable.ic_push_notification);

        // Tapping the cancel button restarts this service with a "cancel" extra, which
        // onStartCommand turns into a stop request.
        Intent intent = new Intent(this, CloudStorageDownloadService.class);
        intent.putExtra("cancel", 1);
        intent.putExtra("selected_id", mKeySelected);
        intent.putExtra("selected_name", mNameSelected);

        PendingIntent pIntent = PendingIntent.getService(this, 0, intent, 0);

        mRemoteViews.setOnClickPendingIntent(R.id.imgbtn_noti_cancel, pIntent);

        // Notification channels exist only from Android O onward, so older versions skip this
        // block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence notifyName = "Downloading";
            String notifyDescription = "Downloading from cloud storage.";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel("cloudstorage_download_service", notifyName, importance);
            notificationChannel.setDescription(notifyDescription);
            mNotiMngr.createNotificationChannel(notificationChannel);


        }

        mNotiMngr.notify(NOTIFICATION_ID, mNotification.build());
    }

    private void showNotification(String title, String message) {

        Intent intent = new Intent(getApplicationContext(), BackCountryActivity.class);
        // Tapping the result notice opens BackCountryActivity.
        PendingIntent pi = PendingIntent.getActivity(CloudStorageDownloadService.this, 0, intent, 0);
        NotificationCompatHelper notificationHelper = new NotificationCompatHelper(getApplicationContext(), "cloud_download_service_push");
        notificationHelper.setAutoCancel(true);
        notificationHelper.setPendingIntent(pi);
        notificationHelper.setPlaySound(true);
        notificationHelper.setSmallIcon(R.drawable.ic_push_notification);
        notificationHelper.setContentTitle(title);
        notificationHelper.setContentText(message);
        notificationHelper.buildChannel(mNotiMngr);

        // A random id from 0 to 99 usually keeps one result notice from replacing another.
        mNotiMngr.notify(new Random().nextInt(100), notificationHelper.build());

    }


    /**
     * Callbacks through which performRestoringTrip reports a restore; progress and completion each
     * carry a done count and a total.
     */
    public interface CloudStorageDownloadListener {

        void onDownloadPrepare();

        void onDownloadProgress(int progress, int total);

        void onDownloadCompleted(int count, int total);

        void onDownloadCancel();

    }

}

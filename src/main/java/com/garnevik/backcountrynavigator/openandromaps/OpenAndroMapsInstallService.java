/*
 * Handles installation of map packages as a bound IntentService. Each request intent supplies a
 * link, a target directory and a file name; the service records them, holds a partial wake lock,
 * and takes a single-permit semaphore. A DownloadManager completion receiver looks up the download
 * id stored in preferences and posts a notification when that download did not succeed. Unpacking
 * extracts a zip into a directory and remembers the last .map path in mFilePath, which
 * finishInstallating later reads to build a "finished" notification and to push the map onto a
 * most-recent list in SharedPreferences. Bound clients get the instance through the binder, set a
 * listener, read progress and the downloading flag, and set the cancel flag, which the unpack loop
 * checks before each entry.
 */
package com.garnevik.backcountrynavigator.openandromaps;

import android.app.DownloadManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.garnevik.backcountrynavigator.BackCountryActivity;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.map.MapsForgeAtlasServer;
import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.utils.NotificationCompatHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class OpenAndroMapsInstallService extends IntentService {
    private static final String LOG_TAG = OpenAndroMapsInstallService.class
            .getSimpleName();

    /**
     * The ongoing install notification uses this id. Finish, error and cancel notifications all
     * use id + 1, so each replaces the previous one, and download-status notices use id + 2.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * updateProgress calls downloadProgess with (progress, true, false) and indeterminateProgress
     * with (100, false, true). installationFinish may receive null when no .map entry was
     * extracted.
     */
    public interface OpenAndroMapsInstallProgressListener {
        void downloadProgess(int progress, boolean isDetermine,
                             boolean indeterminate);

        void installationFinish(String file);

        void errorMessage(String error);
    }

    private final IBinder mBinder = new OpenAndroMapsInstallServiceBinder();

    private SharedPreferences mPref;
    /**
     * Written by unpackMapPackage for each extracted entry ending in ".map" and read by
     * finishInstallating, so it keeps its value from an earlier request until a new .map is found.
     */
    private String mFilePath;
    private String mLink;
    private String mFileName;
    /**
     * May be null; every callback site checks for null first.
     */
    private OpenAndroMapsInstallProgressListener mListener;
    private NotificationCompatHelper mNotification;
    private PowerManager.WakeLock mWakeLock;
    private PowerManager mPowerMngr;
    private NotificationManager mNotiMngr;
    private DownloadManager mDM;
    private Intent mIntent;

    public OpenAndroMapsInstallService() {
        super("OpenAndroMapsInstallServiceNew");
    }

    /**
     * Holds one permit, so the first acquire in onHandleIntent returns at once. A later request
     * blocks until cancelDownloadNotification releases the permit.
     */
    private Semaphore semaphore;
    /**
     * Atomic because cancelDownload is called by bound clients while the extraction loop reads the
     * flag.
     */
    private AtomicBoolean mCancelled = new AtomicBoolean(false);
    private AtomicBoolean isDownloading = new AtomicBoolean(false);
    /**
     * Last percentage passed to the listener. updateProgress uses it to drop repeated values, and
     * getCurrentProgress returns it.
     */
    private int prevProg = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        mPowerMngr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off. It is acquired once here
        // and released at the end of onHandleIntent.
        mWakeLock = mPowerMngr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        mWakeLock.acquire();

        // This preferences file also holds "download_enqueue_key", which the completion receiver
        // reads, and the prebuilt-map lists that LayerChoices maintains.
        mPref = getSharedPreferences("com.critermap.backcountrynavigator.MapPreferences",
                Context.MODE_PRIVATE);
        mNotiMngr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        mNotification = new NotificationCompatHelper(this, "openandroidmaps_install_service");
        mDM = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        semaphore = new Semaphore(1);
        Log.i(LOG_TAG, "Service Started");
        // The receivers stay registered for the service's lifetime and are unregistered in
        // onDestroy.
        startBroadcastReceiver();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(LOG_TAG, "Service Destroy");
        stopBroadcastReceiver();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns the custom binder, so clients call this service's public methods directly
        // instead of using IPC messages.
        super.onBind(intent);
        return mBinder;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // The flag is cleared for each new request, so a cancel from an earlier request does
            // not stop this one.
            mCancelled.set(false);
            String link = intent.getStringExtra("link");
            String saveTo = intent.getStringExtra("save_to");
            String fileName = intent.getStringExtra("file_name");
            mFileName = fileName;
            mLink = link;
            mIntent = new Intent(getApplicationContext(),
                    OpenAndroMapsInstallActivity.class);
            mIntent.putExtra("link", link);
            // This runs on the IntentService worker thread, so a blocked acquire delays every
            // queued intent until the permit is released.
            semaphore.acquire();
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "InterruptedException :" + e.getMessage());
        }
        // The wake lock taken in onCreate is released here, whether or not the acquire was
        // interrupted.
        mWakeLock.release();
    }

    /**
     * Set to true to cancel the unpacking
     */
    public void cancelDownload(boolean param) {
        Log.i(LOG_TAG, "Cancel Set");
        mCancelled.set(param);
    }

    public boolean isCancelled() {
        return mCancelled.get();
    }

    /**
     * Unpacks the zip file into the destination directory
     *
     * @return path of the unpacked map file, "cancel", or an error message
     */
    private String unpackMapPackage(String zipPath, String sourcePath) {
        indeterminateProgress();
        ZipInputStream zipInputStream = null;
        try {
            FileInputStream inputStream = new FileInputStream(zipPath);
            zipInputStream = new ZipInputStream(new BufferedInputStream(
                    inputStream));
            ZipEntry entry = null;
            byte[] buffer = new byte[1024];
            // Canonical form resolves "..", symlinks and duplicate separators, so each entry can
            // be compared with it as a plain string.
            String basePath = new File(sourcePath + "/").getCanonicalPath();

            while ((entry = zipInputStream.getNextEntry()) != null) {
                // On cancel, files already extracted stay on disk and the zip is kept.
                if (isCancelled()) {
                    return "cancel";
                }
                String outPath = sourcePath + "/" + entry.getName();
                // Rejects entries that would escape the target. With sourcePath "/data/maps", the
                // entry "../x.map" resolves to "/data/x.map", which lacks the "/data/maps/"
                // prefix, so the method returns "error:Entry outside target directory: ../x.map".
                if (!isInsideDirectory(basePath, new File(outPath))) {
                    zipInputStream.close();
                    throw new IOException("Entry outside target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    File file = new File(outPath);
                    file.mkdirs();
                } else {
                    // Throws FileNotFoundException, which is caught below and reported as
                    // "error:", if the entry's parent directory has not been created by an earlier
                    // directory entry.
                    FileOutputStream fos = new FileOutputStream(outPath);
                    try {
                        int count = 0;
                        while ((count = zipInputStream.read(buffer)) != -1) {
                            fos.write(buffer, 0, count);
                        }
                    } finally {
                        fos.close();
                    }
                    zipInputStream.closeEntry();

                    // If the zip holds several .map files, the last one extracted wins.
                    if (outPath.endsWith(".map")) {
                        Log.i(LOG_TAG, "Path of Map : " + outPath);
                        mFilePath = outPath;
                    }
                }
            }

            zipInputStream.close();
            File zipFile = new File(zipPath);
            zipFile.delete();
        } catch (IOException e) {
            return "error:" + e.getMessage();
        } finally {
            // Also covers the early "cancel" return and the exception paths. ZipInputStream
            // ignores a second close, so closing again after a normal finish has no effect.
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return mFilePath;
    }

    private static boolean isInsideDirectory(String basePath, File file) throws IOException {
        String path = file.getCanonicalPath();
        // The trailing separator keeps sibling names from matching. With base "/a/maps", the path
        // "/a/maps2/x" fails, while "/a/maps/x" passes.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.equals(basePath) || path.startsWith(prefix);
    }


    /**
     * Updates download progress bar
     */
    private void updateProgress(int progress) {
        Log.i(LOG_TAG, "Progress : " + progress);
        if (progress != prevProg) {
            prevProg = progress;
            if (mListener != null) {
                mListener.downloadProgess(progress, true, false);
            }
        }
    }

    /**
     * Shows indeterminate progress
     */
    private void indeterminateProgress() {
        // Resetting to 0 ensures the next determinate value differs from prevProg and reaches the
        // listener. getCurrentProgress reports 0 meanwhile.
        prevProg = 0;
        if (mListener != null) {
            mListener.downloadProgess(100, false, true);
        }
        // With the indeterminate flag set, the bar animates and ignores the 100/100 values.
        mNotification.setProgress(100, 100, true);
        mNotification.setContentTitle(getString(R.string.installaling_ellips));
        mNotification.setContentText(getString(R.string.installing_in_progress));
        mNotification.setWhen(System.currentTimeMillis());
        mNotiMngr.notify(NOTIFICATION_ID, mNotification.build());
    }

    /**
     * Finishing unpacking and creating notification
     */
    private void finishInstallating() {
        Log.i(LOG_TAG, "Finishing");
        if (mListener != null) {
            mListener.installationFinish(mFilePath);
        }
        mNotiMngr.cancel(NOTIFICATION_ID);
        Intent intent = new Intent(getApplicationContext(),
                BackCountryActivity.class);
        // These coordinates are used when mFilePath is set but no database or center could be
        // read. When mFilePath is null, the intent carries no action, data or extras.
        double x = -120.0;
        double y = 45.0;
        if (mFilePath != null) {
            // May return null, in which case the intent gets the action and default coordinates
            // but no data URI.
            MapsForgeAtlasServer database = MapsForgeAtlasServer.create(mFilePath, getApplicationContext());
            intent.setAction(BackCountryActivity.OPEN_LOCATION);
            if (database != null) {
                Position ll = database.getCenter();
                if (ll != null) {
                    x = ll.lon;
                    y = ll.lat;
                }
                intent.setData(database.getUri());
                // The stored list is read before adding, so the new map goes to the head of the
                // existing list instead of replacing it.
                LayerChoices choices = new LayerChoices();
                choices.readPrebuiltMap();
                choices.addPrebuiltMap(database.getShortName(), database.getUri().toString() );
            }
            intent.putExtra("com.garnevik.backcountrynavigator.Longitude",x);
            intent.putExtra("com.garnevik.backcountrynavigator.Latitude",y);
            intent.putExtra("mappackage","prebuilt_map");
        }

        // Request code 0 with FLAG_UPDATE_CURRENT means a later finish replaces the extras of an
        // earlier pending intent instead of creating a second one.
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(),
                0, intent,
                PendingIntent.FLAG_ONE_SHOT + PendingIntent.FLAG_UPDATE_CURRENT + Intent.FILL_IN_DATA);


        NotificationCompatHelper noti = new NotificationCompatHelper(this, "openandromaps_install_service_completed");
        noti.setAutoCancel(true);
        noti.setOngoing(false);
        noti.setSmallIcon(R.drawable.ic_launcher);
        noti.setContentTitle(getString(R.string.install_finished_title));
        noti.setContentText(getString(R.string.n_download_new_results, mFileName));
        noti.setWhen(System.currentTimeMillis());
        noti.setPendingIntent(pIntent);
        noti.buildChannel(mNotiMngr);
        mNotiMngr.notify(NOTIFICATION_ID + 1, noti.build());
        // Lets isDownloading report false to clients once the finish notification is posted.
        isDownloading.set(false);
    }

    /**
     * Replaces the progress notification with an error notification showing the given text, and
     * clears the downloading flag. The listener is not called.
     */
    private void errorMessage(String message) {

        mNotiMngr.cancel(NOTIFICATION_ID);
        NotificationCompatHelper noti = new NotificationCompatHelper(this, "openandromaps_error_service");
        noti.setAutoCancel(true);
        noti.setOngoing(false);
        noti.setSmallIcon(R.drawable.ic_launcher);
        noti.setContentTitle(getString(R.string.ERROR));
        noti.setContentText(message);
        noti.setWhen(System.currentTimeMillis());
        noti.buildChannel(mNotiMngr);
        mNotiMngr.notify(NOTIFICATION_ID + 1, noti.build());
        isDownloading.set(false);
    }

    /**
     * Cancel download notification
     */
    private void cancelDownloadNotification() {

        mNotiMngr.cancel(NOTIFICATION_ID);
        NotificationCompatHelper cnoti = new NotificationCompatHelper(this, "openandromaps_install_service_cancel");
        cnoti.setAutoCancel(true);
        cnoti.setOngoing(false);
        cnoti.setSmallIcon(R.drawable.ic_launcher);
        cnoti.setContentTitle(getString(R.string.download_cancel_label));
        cnoti.setContentText(getString(R.string.cancel));
        cnoti.setWhen(System.currentTimeMillis());
        cnoti.buildChannel(mNotiMngr);
        mNotiMngr.notify(NOTIFICATION_ID + 1, cnoti.build());
        semaphore.release();
        isDownloading.set(false);
    }

    public void setProgressListener(OpenAndroMapsInstallProgressListener listener) {
        mListener = listener;
    }

    public boolean isDownloading() {
        return isDownloading.get();
    }

    /**
     * Returns the last value sent through updateProgress, or 0 after indeterminateProgress.
     */
    public int getCurrentProgress() {
        return prevProg;
    }

    /**
     * Service Binder Class
     */
    public class OpenAndroMapsInstallServiceBinder extends Binder {
        public OpenAndroMapsInstallService getService() {
            return OpenAndroMapsInstallService.this;
        }
    }

    /**
     * Every completion broadcast triggers a query for the id stored under "download_enqueue_key",
     * not the id carried by the broadcast. A stored value of -1 or less means nothing to check.
     */
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                long downloadId = mPref.getLong("download_enqueue_key", -1);
                if (downloadId > -1) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor cur = mDM.query(query);

                    // The cursor is empty if the download record no longer exists, in which case
                    // nothing is posted.
                    if (cur.moveToFirst()) {
                        int columnIndex = cur
                                .getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
                        int status = cur.getInt(columnIndex);

                         // A successful download is only logged here; nothing is unpacked from
                         // this receiver.
                         if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            String uriString = cur.getString(cur
                                    .getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));

                            Log.i(LOG_TAG, "Download Successful : " + uriString);
                        } else {
                            NotificationCompatHelper cnoti = new NotificationCompatHelper(getApplicationContext(), "openandromaps_install_service_cancel");
                            cnoti.setAutoCancel(true);
                            cnoti.setOngoing(false);
                            cnoti.setSmallIcon(R.drawable.ic_launcher);
                            cnoti.setContentTitle(getString(R.string.download));
                            cnoti.setContentText(getDownloadStatus(status));
                            cnoti.setWhen(System.currentTimeMillis());

                            cnoti.buildChannel(mNotiMngr);
                            // Uses id + 2 so this status notice does not replace the install or
                            // finish notification.
                            mNotiMngr.notify(NOTIFICATION_ID + 2, cnoti.build());
                        }
                    }
                    cur.close();
                }
            }
        }
    };

    /**
     * Registered and unregistered together with the completion receiver. The two calls must stay
     * paired, because unregisterReceiver throws IllegalArgumentException for a receiver that is
     * not registered.
     */
    private BroadcastReceiver downloadTapNotificationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    private void startBroadcastReceiver() {
        registerReceiver(downloadCompleteReceiver, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(downloadTapNotificationReceiver, new IntentFilter(
                DownloadManager.ACTION_NOTIFICATION_CLICKED));
    }

    private void stopBroadcastReceiver() {
        unregisterReceiver(downloadCompleteReceiver);
        unregisterReceiver(downloadTapNotificationReceiver);
    }

    /**
     * Maps a DownloadManager status code to fixed English text; any unknown code gets the default
     * message.
     */
    private String getDownloadStatus(int status) {
        String text = "";

        switch (status) {
            case DownloadManager.STATUS_PAUSED:
                text = "Download paused!";
                break;
            case DownloadManager.STATUS_PENDING:
                text = "Download pending!";
                break;
            case DownloadManager.STATUS_RUNNING:
                text = "Download in progress!";
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                text = "Download complete!";
                break;
            case DownloadManager.STATUS_FAILED:
                text = "Download failed!";
                break;
            default:
                text = "Download is nowhere in sight";
                break;
        }

        return text;
    }

    /**
     * Keeps two parallel lists where index i pairs a map location (choice) with its label, most
     * recent first. They are stored in preferences as two "|"-joined strings and hold at most
     * MAXCHOICES entries after an add.
     */
    class LayerChoices {

        final static int MAXCHOICES = 4;

        ArrayList<String> choiceList = new ArrayList<String>();
        ArrayList<String> labelList = new ArrayList<String>();

        private SharedPreferences prefs;
        public LayerChoices() {
            prefs = getSharedPreferences("com.critermap.backcountrynavigator.MapPreferences",
                    Context.MODE_PRIVATE);
        }

        /**
         * Acts only when the "cmapstorage" preference is "prebuilt_map", ignoring case; otherwise
         * the lists and stored values are left unchanged.
         */
        public void addChoice(String mapLabel, String mapFile) {
            String ms = prefs.getString("cmapstorage", "maintilecache");
            String msd = BCNSettings.FileBase.get();
            if (ms.equalsIgnoreCase("prebuilt_map")) {
                choiceList.clear();
                labelList.clear();
                readPrebuiltMap();
                addPrebuiltMap(mapLabel, mapFile);
            }
        }

        private void readPrebuiltMap() {
            String groupChoice = prefs.getString("PrebuiltMapLayerChoiceGroup", "");
            String groupLabel = prefs.getString("PrebuiltMapLayerLabelGroup", "");
            // split takes a regex, so the pipe is escaped. "a|b" and "A" yield one pair (a, A);
            // items beyond the shorter array are ignored.
            String[] choices = groupChoice.split("\\|");
            String[] labels = groupLabel.split("\\|");
            choiceList.clear();
            labelList.clear();
            for (int i = 0; i < choices.length && i < labels.length; i++) {
                String choice = choices[i];
                String label = labels[i];
                // Pairs with an empty choice or label are skipped so the two lists stay aligned.
                if (choice.length() > 0 && label.length() > 0) {
                    choiceList.add(choice);
                    labelList.add(label);
                }
            }
        }

        /**
         * An existing choice moves to the front with the new label. Otherwise, when the list is
         * full, the last entry is dropped. For example, [m1,m2,m3,m4] plus m5 becomes
         * [m5,m1,m2,m3]; adding m2 then gives [m2,m5,m1,m3].
         */
        private void addPrebuiltMap(String label, String choice) {
            Log.i(LOG_TAG, "Label " + label);
            Log.i(LOG_TAG, "Choice " + choice);

            for (int i = 0; i < choiceList.size(); i++) {
                if (choiceList.get(i).equals(choice)) {
                    choiceList.remove(i);
                    labelList.remove(i);
                    choiceList.add(0, choice);
                    labelList.add(0, label);
                    writePrebuilt();
                    return;
                }
            }
            if (choiceList.size() >= MAXCHOICES) {
                choiceList.remove(choiceList.size() - 1);
                labelList.remove(labelList.size() - 1);
            }
            choiceList.add(0, choice);
            labelList.add(0, label);
            writePrebuilt();
        }

        /**
         * Joins with "|" and no trailing separator, so choices and labels must not contain "|" or
         * they will split differently on the next read. commit writes synchronously.
         */
        protected void writePrebuilt() {
            SharedPreferences.Editor editor = prefs.edit();
            String groupChoice = "";
            String groupLabel = "";
            for (int i = 0; i < choiceList.size(); i++) {
                groupChoice += choiceList.get(i);
                groupLabel += labelList.get(i);
                if (i != choiceList.size() - 1) {
                    groupChoice += "|";
                    groupLabel += "|";
                }
            }
            editor.putString("PrebuiltMapLayerChoiceGroup", groupChoice);
            editor.putString("PrebuiltMapLayerLabelGroup", groupLabel);
            editor.commit();

        }

    }

}

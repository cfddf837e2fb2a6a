/*
 * Downloads a country's zipped, tab-separated place dump, unpacks the matching entry and inserts
 * each row into the places Database. handleCommand reads the COUNTRY and ISREPLACE extras, moves
 * the service to the foreground with a progress notification and starts an ImportHandler task,
 * counting it in mRunningImports. The task reports download and then import progress into that
 * shared notification. Its onPostExecute stops the service once the count reaches zero, and
 * onDestroy then posts a final notice chosen by the shared isImportSuccess and isDatabaseError
 * flags. Foreground calls go through methods looked up by reflection in onCreate: startForeground
 * and stopForeground when present, otherwise setForeground.
 */
package com.garnevik.specimen.places;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.garnevik.backcountrynavigator.BackCountryActivity;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PlacesImporterService extends Service {

    /**
     * Base of the download address; the task appends the upper-cased country code and ".zip", then
     * passes the result through BCNSettings.serverUrl.
     */
    private static final String DUMP_URL = "https://download.geonames.org/export/dump/";
    private static final String SDCARD_DESTINATION_FOLDER = "places/";
    private static final String NOTIFICATION_TITLE = "TrailGuide";
    private static final String NOTIFICATION_SCROLL_ERROR_TEXT = "Import error!";
    /**
     * Used as is by onDestroy; no country is appended to it.
     */
    private static final String NOTIFICATION_SCROLL_DONE_TEXT = "Places imported for ";

    private NotificationManager mNM = null;
    private Notification mNotification = null;

    static final String ACTION_FOREGROUND = "com.example.android.apis.FOREGROUND";
    private String mCountry = "";
    /**
     * Number of ImportHandler tasks started and not yet finished; onPostExecute calls stopSelf
     * only when this drops to zero.
     */
    private int mRunningImports = 0;

    /**
     * Shared by all tasks started in this service's life: any failing task clears it and nothing
     * sets it back, so one failure turns the final notice into the error text.
     */
    private boolean isImportSuccess = true;
    private boolean mIsReplaceable = false;

    /**
     * Set when no Database instance exists; onDestroy then shows the R.string.UNINSTALL_DEMO text
     * in place of both the done and the error text.
     */
    private boolean isDatabaseError = false;


    // ----------------------------------------------------------------------

    // Need to define parameters for method we will be calling with reflection.
    private static final Class<?>[] mSetForegroundSignature = new Class[]{
            boolean.class};
    /**
     * Parameter types used to look up startForeground(int, Notification) by reflection in
     * onCreate.
     */
    private static final Class<?>[] mStartForegroundSignature = new Class[]{
            int.class, Notification.class};
    private static final Class<?>[] mStopForegroundSignature = new Class[]{
            boolean.class};

    private Method mSetForeground;
    private Method mStartForeground;
    private Method mStopForeground;
    /**
     * Argument arrays are reused: each compat call fills the slots just before invoking.
     */
    private Object[] mSetForegroundArgs = new Object[1];
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];


    /**
     * Every exception from the reflective call is logged and swallowed, so a failed foreground
     * change never stops the import.
     */
    void invokeMethod(Method method, Object[] args) {
        try {
            method.invoke(this, args);
        } catch (InvocationTargetException e) {
            // Should not happen.
            Log.w("ApiDemos", "Unable to invoke method", e);
        } catch (IllegalAccessException e) {
            // Should not happen.
            Log.w("ApiDemos", "Unable to invoke method", e);
        } catch (Exception exception) {
            // Should not happen.
            Log.w("ApiDemos", "Unable to invoke method", exception);
        }
    }

    /**
     * Called once when a command starts and again on every progress update with the same id, so
     * the same notification is updated in place.
     */
    void startForegroundCompat(int id, Notification notification) {
        // If we have the new startForeground API, then use it.
        if (mStartForeground != null) {
            mStartForegroundArgs[0] = id;
            mStartForegroundArgs[1] = notification;
            invokeMethod(mStartForeground, mStartForegroundArgs);
            return;
        }

        // Fall back on the old API.
        mSetForegroundArgs[0] = Boolean.TRUE;
        // On the fallback path setForeground does not post a notification itself, so the next line
        // posts it through mNM.
        invokeMethod(mSetForeground, mSetForegroundArgs);
        mNM.notify(id, notification);
    }

    /**
     * This is a wrapper around the new stopForeground method, if it is available
     * otherwise it calls the older API method.
     */

    void stopForegroundCompat(int id) {
        // If we have the new stopForeground API, then use it.
        if (mStopForeground != null) {
            // Passing true also removes the foreground notification.
            mStopForegroundArgs[0] = Boolean.TRUE;
            try {
                mStopForeground.invoke(this, mStopForegroundArgs);
            } catch (InvocationTargetException e) {
                // Should not happen.
                Log.w("ApiDemos", "Unable to invoke stopForeground", e);
            } catch (IllegalAccessException e) {
                // Should not happen.
                Log.w("ApiDemos", "Unable to invoke stopForeground", e);
            }
            return;
        }

        // Fall back on the old API.  Note to cancel BEFORE changing the
        // foreground state, since we could be killed at that point.
        mNM.cancel(id);
        mSetForegroundArgs[0] = Boolean.FALSE;
        invokeMethod(mSetForeground, mSetForegroundArgs);
    }


    /**
     * The early return leaves mSetForeground null, which is fine because the compat methods use it
     * only when mStartForeground is null.
     */
    @Override
    public void onCreate() {
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        try {
            // getMethod sees public methods including inherited ones, so these find the platform
            // Service methods when the platform has them.
            mStartForeground = getClass().getMethod("startForeground",
                    mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground",
                    mStopForegroundSignature);
            return;
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            mStartForeground = mStopForeground = null;
        }

        try {
            mSetForeground = getClass().getMethod("setForeground",
                    mSetForegroundSignature);
        } catch (NoSuchMethodException e) {
            // With neither API present the service cannot run in the foreground, so creation fails
            // here.
            throw new IllegalStateException(
                    "OS doesn't have Service.startForeground OR Service.setForeground!");
        }
    }


    // ----------------------------------------------------------------------

    /**
     * Leave the foreground state and post a notification that the import finished.
     */

    @Override
    public void onDestroy() {

        // Uses the same id as startForegroundCompat so the ongoing progress notification is the
        // one removed.
        stopForegroundCompat(R.string.foreground_service_started);

        CharSequence text;

        Notification not = new Notification(R.drawable.noti_dlplaces_done, NOTIFICATION_TITLE, System.currentTimeMillis());

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, BackCountryActivity.class), 0);

        if (isImportSuccess) {
            text = NOTIFICATION_SCROLL_DONE_TEXT;
        } else {
            text = NOTIFICATION_SCROLL_ERROR_TEXT;
        }

        // Checked last so that a missing database overrides both the done and the error text.
        if (this.isDatabaseError) {
            text = this.getString(R.string.UNINSTALL_DEMO);
        }

        // Reuses the progress layout with the bar hidden, so only the text shows.
        not.contentView = new RemoteViews(getPackageName(), R.layout.specimen_progress_noti);
        not.contentView.setViewVisibility(R.id.progress, View.GONE);
        not.contentView.setTextViewText(R.id.text, text);
        not.contentIntent = contentIntent;

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Random r = new Random();

        // A random id posts each finished notice as a new notification instead of replacing an
        // earlier one.
        nm.notify(r.nextInt(), not);
    }


    @Override
    public void onStart(Intent intent, int startId) {
        // Entry point on older platforms; newer ones call onStartCommand, and both lead to
        // handleCommand.
        handleCommand(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        // START_NOT_STICKY keeps the system from restarting the service with a null intent after
        // killing it, so handleCommand gets intents only from startService.
        return START_NOT_STICKY;
    }

    void handleCommand(Intent intent) {

        // getStringExtra returns null when the extra is absent; then no notification, foreground
        // change or task is started.
        this.mCountry = intent.getStringExtra("COUNTRY");

        if (mCountry != null) {
            this.mIsReplaceable = intent.getBooleanExtra("ISREPLACE", false);
            // Replaces the shared notification, so progress from every running task is drawn on
            // the latest one.
            mNotification = this.createProgressNotification();
            Notification notification = mNotification;
            startForegroundCompat(R.string.foreground_service_started, notification);

            ImportHandler importHandler = new ImportHandler();
            // The argument is ignored. doInBackground reads the task's copies of mCountry and
            // mIsReplaceable instead.
            mRunningImports++;
            importHandler.execute("");
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so no binder is given out.
        return null;
    }

    /**
     * A null stream is skipped and errors from close are printed rather than thrown, so the
     * finally block can call it after streams were already closed or never opened.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * One import run: it downloads the zip into the places folder on external storage, reads the
     * entry named with the country code line by line into Database, and deletes the zip in every
     * outcome.
     */
    class ImportHandler extends AsyncTask<String, Integer, Void> {
        /**
         * Copied when the task is created, so a later start does not change them under this task.
         */
        private String mCountry = PlacesImporterService.this.mCountry;
        private final boolean mIsReplaceable = PlacesImporterService.this.mIsReplaceable;
        /**
         * Holds the download size first and is later reset to the chosen zip entry's uncompressed
         * size, so one progress formula serves both stages.
         */
        private long fileLength = 0;
        /**
         * Chooses between the downloading and the importing text in onProgressUpdate.
         */
        private boolean isDownloadComplete = false;

        @Override
        protected Void doInBackground(String... params) {

            // Checked before any transaction starts, so this early return leaves nothing to end.
            if (Database.getInstance() == null) {
                isDatabaseError = true;
                return null;
            }

            // Opened before the download. The finally block ends it, also when the download or
            // the import fails, so the places database is not left locked.
            Database.getInstance().startDatabaseTransaction();

            // Built before the code is upper-cased, so the local file name keeps the case that
            // came in the intent.
            File outputFile = new File(Environment.getExternalStorageDirectory(), SDCARD_DESTINATION_FOLDER + mCountry + ".zip");
            File directory = new File(Environment.getExternalStorageDirectory(), SDCARD_DESTINATION_FOLDER);

            InputStream input = null;
            OutputStream output = null;
            ZipFile zf = null;

            try {

                if (!directory.exists()) {
                    directory.mkdir();
                }

                Log.i("Places", "Download startd");

                // Upper-cased for the download address and for matching the zip entry name.
                mCountry = mCountry.toUpperCase();

                URL url = new URL(BCNSettings.serverUrl(DUMP_URL + mCountry + ".zip"));

                URLConnection connection = url.openConnection();
                connection.connect();
                // getContentLength returns -1 when the server sends no length; the percentages
                // below are then negative and nothing is published until the final 100.
                fileLength = connection.getContentLength();

                // openStream opens its own connection; the one above only supplies the length.
                input = new BufferedInputStream(url.openStream());
                output = new FileOutputStream(outputFile);

                byte data[] = new byte[1024];

                int total = 0;
                int count = 0;
                int lastPercent = 0;

                isDownloadComplete = false;

                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                    total += count;
                    double percentDbl = ((double) total / (double) fileLength) * 100;
                    int percent = (int) percentDbl;
                    // Progress is published only after a jump of more than 5 points: with
                    // fileLength 1,000,000, reading 60,000 bytes gives 6, and 6 - 0 > 5 publishes
                    // 6.
                    if (percent - lastPercent > 5) {
                        publishProgress(new Integer[]{percent});
                        lastPercent = percent;
                    }
                }

                // Closed before ZipFile opens the file, so the archive is complete on disk when it
                // is read.
                output.flush();
                output.close();
                input.close();

                // Sent unconditionally, since the threshold above can skip the last few percent.
                publishProgress(new Integer[]{100});

                isDownloadComplete = true;

                Log.i("Places", "Download done");
                Log.i("Places", "Import starting...");

                zf = new ZipFile(outputFile);

                BufferedReader bufferedReader = null;

                for (Enumeration entries = zf.entries(); entries.hasMoreElements(); ) {

                    ZipEntry entry = ((ZipEntry) entries.nextElement());

                    // The first entry whose name contains the upper-cased code is read; the others
                    // are skipped.
                    if (entry.getName().contains(mCountry)) {
                        fileLength = entry.getSize();
                        InputStream zin = zf.getInputStream(entry);
                        bufferedReader = new BufferedReader(new InputStreamReader(zin));
                        break;
                    }
                }

                // No matching entry: the zip is removed and the task returns, and the finally
                // block still closes the archive and ends the transaction.
                if (bufferedReader == null) {
                    Log.e("Places", "Error extracting zip");
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }
                    return null;
                }

                // Resets the bar for the import stage; isDownloadComplete already switches the
                // text.
                publishProgress(new Integer[]{1});


                long startTime = Calendar.getInstance().getTimeInMillis();

                int lineCount = 0;
                String line;

                int totalRead = 0;
                int prevPercent = 0;

                GeoName geoName = null;

                while ((line = bufferedReader.readLine()) != null) {

                    try {

                        geoName = new GeoName();
                        // String.split drops trailing empty strings, so a row whose last columns
                        // are empty gives fewer than 19 fields; fields[18] then throws and the row
                        // is skipped by the catch below.
                        String fields[] = line.split("\t");

                        try {
                            // Each numeric column falls back to 0 when it is empty or not a
                            // number, so one bad value does not drop the row.
                            geoName.setGeonameId(Integer.parseInt(fields[0]));
                        } catch (Exception exception) {
                            geoName.setGeonameId(0);
                        }

                        geoName.setName(fields[1] + "");
                        geoName.setAsciiName(fields[2] + "");
                        geoName.setAlternateNames(fields[3] + "");

                        try {
                            geoName.setLatitude(Double.parseDouble(fields[4]));
                        } catch (Exception exception) {
                            geoName.setLatitude(0);
                        }

                        try {
                            geoName.setLongitude(Double.parseDouble(fields[5]));
                        } catch (Exception exception) {
                            geoName.setLongitude(0);
                        }

                        geoName.setFeatureClass(fields[6] + "");
                        geoName.setFeatureCode(fields[7] + "");
                        geoName.setCountryCode(fields[8] + "");
                        geoName.setAlternateCountryCode(fields[9] + "");
                        geoName.setAdminCode1(fields[10] + "");
                        geoName.setAdminCode2(fields[11] + "");
                        geoName.setAdminCode3(fields[12] + "");
                        geoName.setAdminCode4(fields[13] + "");

                        try {
                            geoName.setPopulation(Integer.parseInt(fields[14]));
                        } catch (Exception exception) {
                            geoName.setPopulation(0);
                        }

                        try {
                            geoName.setElevation(Integer.parseInt(fields[15]));
                        } catch (Exception exception) {
                            geoName.setElevation(0);
                        }

                        try {
                            geoName.setGtopo30(Integer.parseInt(fields[16]));
                        } catch (Exception exception) {
                            geoName.setGtopo30(0);
                        }

                        geoName.setTimezone(fields[17] + "");
                        geoName.setModificationDate(fields[18] + "");

                        // mIsReplaceable comes from the ISREPLACE extra and tells Database how to
                        // treat rows already stored.
                        Database.getInstance().insertGeoname(geoName, mIsReplaceable);

                        // Checked before lineCount is incremented, so it commits after rows 1,
                        // 5001, 10001 and so on.
                        if (lineCount % 5000 == 0) {
                            Database.getInstance().commitTransaction();
                        }

                        lineCount++;

                        // Counts the line's bytes in the default charset without its line break,
                        // so the percentage runs slightly below the true share of the entry read.
                        totalRead = totalRead + line.getBytes().length;
                        double percentDbl = ((double) totalRead / (double) fileLength) * 100;
                        int percent = (int) percentDbl;

                        if (percent - prevPercent > 5) {
                            publishProgress(new Integer[]{percent});
                            prevPercent = percent;
                        }

                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }

                bufferedReader.close();

                Database.getInstance().endDatabaseTransaction();

                publishProgress(new Integer[]{100});

                Calendar now = Calendar.getInstance();
                long timeTaken = now.getTimeInMillis() - startTime;

                Log.i("Places", "Time Taken " + timeTaken + " ms");
                Log.i("Places", "Import ... DONE = " + lineCount);

            } catch (Exception exception) {
                exception.printStackTrace();
                isImportSuccess = false;
            } finally {

                if (zf != null) {
                    try {
                        zf.close();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                closeQuietly(output);
                closeQuietly(input);

                // The zip is removed in every outcome, so only the database rows remain after a
                // run.
                if (outputFile.exists()) {
                    outputFile.delete();
                }
                Database.getInstance().endDatabaseTransaction();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Ends the service once no import is running, which runs onDestroy to leave the
            // foreground state and post the finished notification.
            if (--mRunningImports == 0) {
                PlacesImporterService.this.stopSelf();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... percent) {

            // Guards against progress arriving before handleCommand has built the notification.
            if (mNotification == null) {
                return;
            }

            mNotification.contentView.setProgressBar(R.id.progress, 100, percent[0], false);

            if (!isDownloadComplete) {
                mNotification.contentView.setTextViewText(R.id.text, "Downloading " + mCountry + " places " + percent[0] + "%");
            } else {
                mNotification.contentView.setTextViewText(R.id.text, "Importing places database for " + mCountry + " " + percent[0] + "% ");
            }

            // Reposts the notification so the changed RemoteViews reach the screen.
            startForegroundCompat(R.string.foreground_service_started, mNotification);
        }
    }


    /**
     * Loads the admin2 code list: it downloads a tab-separated text file and inserts the first
     * four columns of each line through Database.insertAdmin2Codes.
     */
    class Admin2CodesHandler extends AsyncTask<String, Integer, Void> {

        String admin2CodesUrl = "https://download.geonames.org/export/dump/admin2Codes.txt";

        @Override
        protected Void doInBackground(String... params) {

            // Called before the download starts, so it runs even when the download later fails.
            Database.getInstance().prepareForAdmin2Codes();

            try {

                Log.i("Places", "Download of admin2code startd");

                URL url = new URL(BCNSettings.serverUrl(admin2CodesUrl));

                URLConnection connection = url.openConnection();
                connection.connect();

                InputStream input = new BufferedInputStream(url.openStream());

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(input));

                int count = 0;

                String line = "";

                while ((line = bufferedReader.readLine()) != null) {

                    // A line with fewer than four fields throws on indexing and jumps to the outer
                    // catch, ending the whole load instead of skipping that line.
                    String[] fields = line.split("\t");

                    Admin2Codes admin2Codes = new Admin2Codes();
                    admin2Codes.setCodes(fields[0] + "");
                    admin2Codes.setName(fields[1] + "");
                    admin2Codes.setAsciiName(fields[2] + "");
                    admin2Codes.setGeonameId(fields[3] + "");

                    Database.getInstance().insertAdmin2Codes(admin2Codes);

                    // Checked before count is incremented, so it commits after rows 1, 26, 51 and
                    // so on.
                    if (count % 25 == 0) {
                        Database.getInstance().commitTransaction();
                    }

                    count++;
                }

                bufferedReader.close();


            } catch (Exception exception) {
                // Any download or insert error is printed and ends the load; rows committed before
                // it stay in the database.
                exception.printStackTrace();
            } finally {

                Log.i("Places", "Download of admin2code done");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Create a notification to inform the user that service is
     * running.
     */
    public Notification createProgressNotification() {
        CharSequence text = getString(R.string.application_name);
        long when = System.currentTimeMillis();

        Notification notification = new Notification(R.drawable.noti_dlplaces, text, when);

        notification.contentView = new RemoteViews(getPackageName(), R.layout.specimen_progress_noti);
        // Starts the bar at 0 of 100; onProgressUpdate fills it from the published percentages.
        notification.contentView.setProgressBar(R.id.progress, 100, 0, false);
        // Uses the mCountry just read by handleCommand, so this must be called after that field is
        // set.
        notification.contentView.setTextViewText(R.id.text, getString(R.string.downloading_mapname_string, mCountry));

        // Tapping the notification opens BackCountryActivity.
        notification.contentIntent = PendingIntent.getActivity(getBaseContext(), 0, new Intent(getBaseContext(), BackCountryActivity.class), 0);

        //Keep the notification ongoing while the import runs
        notification.flags = Notification.FLAG_ONGOING_EVENT;


        return notification;
    }

}

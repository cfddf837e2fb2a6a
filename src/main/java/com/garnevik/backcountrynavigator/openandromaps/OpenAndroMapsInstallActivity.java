/*
 * Lets the user download a map package from a link, choose the folder it is saved to, follow the
 * progress and then open the installed map. The link comes from the intent data or a "link" extra.
 * Pressing install starts OpenAndroMapsService with the save folder and link, and also enqueues
 * the same URL with the system DownloadManager. The download id is kept in preferences under
 * ENQUEUE_KEY, so a later launch or resume can pick the download up again. A ProgressListenerTask
 * polls that id to drive the percent display, while the bound service reports the unpack and
 * install stages and the extracted map path through a listener.
 */
package com.garnevik.backcountrynavigator.openandromaps;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garnevik.backcountrynavigator.BackCountryActivity;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.map.DBAtlasServer;
import com.garnevik.backcountrynavigator.map.MapsForgeAtlasServer;
import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;
import com.garnevik.os.AsyncTask;

import java.io.File;

public class OpenAndroMapsInstallActivity extends AppCompatActivity {
    /**
     * Preference key holding the DownloadManager id of the running download; -1 means no download
     * is tracked, and every place that reads it tests against -1.
     */
    public static final String ENQUEUE_KEY = "download_enqueue_key";
    /**
     * Preference key for the folder maps are saved to, written after the folder browser returns
     * and read in onCreate with a default under the app's file base.
     */
    public static final String PREF_DATA_OAM_PATH = "openandromaps_saveto_path";
    private static final int REQUEST_CODE = 100;
    private static final String LOG_TAG = OpenAndroMapsInstallActivity.class.getSimpleName();
    private static final int REQUEST_PERMISSION_WRITE_EXT_STORAGE = 1;
    private Button btnInstall, btnCancel, btnView;
    private TextView tvSaveToPath, tvFileToDownloadPath, tvProgressPercent, tvMessage;
    private ProgressBar mProgressBar;
    private ProgressListenerTask progressListener;
    private SharedPreferences mPref;
    private DownloadManager mDMngr;
    private ServiceConnection mServiceConnection;
    private OpenAndroMapsService mService;
    private boolean isDownloading = false, isDoneDownloading = false;
    /**
     * mDownloadedMapPath stays null until the service reports an extracted path, and
     * viewDownloadedMap branches on that null.
     */
    private String mSaveToPath, mFileName = null, mUrl = null, mDownloadedMapPath;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result from the folder browser started with REQUEST_CODE changes the
        // path; a cancelled browse keeps the current one.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            if (data != null) {
                mSaveToPath = data.getStringExtra("save_to_oam");

                SharedPreferences.Editor edit = mPref.edit();
                edit.putString(PREF_DATA_OAM_PATH, mSaveToPath);
                // commit writes synchronously, so the new path is stored before the label is
                // updated and before any install press can read it.
                edit.commit();

                tvSaveToPath.setText(mSaveToPath);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.getInstance().setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_openandromaps_layout);

        // Runtime permission requests only exist above API 22, so older devices skip the storage
        // check entirely.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            permissionWriteExtStorage();
        }

        tvSaveToPath = (TextView) findViewById(R.id.tv_openandromaps_path);
        tvFileToDownloadPath = (TextView) findViewById(R.id.tv_openandromaps_download_name);
        mProgressBar = (ProgressBar) findViewById(R.id.progbar_openandromaps_progress);
        tvProgressPercent = (TextView) findViewById(R.id.tv_openandromaps_progress_percent);
        tvMessage = (TextView) findViewById(R.id.tv_progress_openandromaps_title);

        btnInstall = (Button) findViewById(R.id.btn_openandromaps_startdownload);
        btnView = (Button) findViewById(R.id.btn_openandromaps_viewdownloaded);
        btnCancel = (Button) findViewById(R.id.btn_openandromaps_canceldownload);

        mDMngr = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);

        // if started from using URI
        Uri intentUri = getIntent().getData();
        // Intent data wins first, but a "link" extra read just below overwrites mUrl, so an
        // explicit link takes priority over the data URI.
        if (intentUri != null) {
            mUrl = intentUri.toString();
            if (mUrl.startsWith("backcountrynav-action-map:")) {
                mUrl = mUrl.substring(mUrl.indexOf(":", 0) + 3, mUrl.length());
            }
            if (mUrl.startsWith("orux-map:")) {
                mUrl = mUrl.substring(mUrl.indexOf(":", 0) + 3, mUrl.length());
            }
            if (!mUrl.startsWith("http")) {
                mUrl = "http://" + mUrl;
            }
        }

        // if started from receiving mUrl link
        Intent i = getIntent();
        if (i.hasExtra("link")) {
            mUrl = i.getStringExtra("link");
        }

        // load preferences
        mPref = getSharedPreferences("com.critermap.backcountrynavigator.MapPreferences", 0);
        // Mode 0 opens the preferences as private. Without a stored choice the save folder
        // defaults to the atlases folder under BCNSettings.FileBase.
        mSaveToPath = mPref.getString(PREF_DATA_OAM_PATH, BCNSettings.FileBase.get() + "/atlases");

        File fPath = new File(mSaveToPath);
        if (!fPath.exists()) {
            // mkdir creates only the last path segment, so this succeeds only when the parent
            // folder already exists.
            fPath.mkdir();
        }

        // declare first downloaded file name
        mFileName = mUrl.substring(mUrl.lastIndexOf("/") + 1, mUrl.length());

        // set TextView with information
        tvSaveToPath.setText(mSaveToPath);
        tvFileToDownloadPath.setText(mFileName);

        TextView tvChangePath = (TextView) findViewById(R.id.tv_openandromaps_change_path_clickable);
        tvChangePath.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OpenAndroMapsInstallActivity.this, OpenAndroMapsBrowseFolder.class);
                // The browser's reply arrives in onActivityResult under REQUEST_CODE and carries
                // the chosen folder as "save_to_oam".
                startActivityForResult(intent, REQUEST_CODE);
            }
        });

        // sets Buttons Listener
        btnInstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvMessage.setText(getString(R.string.downloading_ellipses));

                Intent intent = new Intent(OpenAndroMapsInstallActivity.this, OpenAndroMapsService.class);
                intent.putExtra("save_to", mSaveToPath);
                intent.putExtra("link", mUrl);
                // The service receives the save folder and link as extras, while the
                // DownloadManager request below writes the file into the public Downloads folder
                // under mFileName.
                startService(intent);

                Uri uri = Uri.parse(mUrl);
                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, mFileName);
                request.setTitle(getString(R.string.application_name));
                request.setDescription(getString(R.string.n_download_explanation) + " " + mFileName);
                // The returned id is the only handle to this download; it is stored at once so
                // cancel, onCreate and onResume can find it even after the activity is recreated.
                final long enqueueRef = mDMngr.enqueue(request);

                saveEnqueueToPreference(enqueueRef);

                btnCancel.setVisibility(View.VISIBLE);
                // While downloading, only cancel is shown; install and view stay hidden until the
                // service reports completion or a stale id is cleared.
                btnInstall.setVisibility(View.GONE);
                btnView.setVisibility(View.GONE);

                progressListener = new ProgressListenerTask(tvProgressPercent);
                // A fresh task is made on each press because a task instance is executed only
                // once.
                progressListener.execute(enqueueRef);
            }

        });

        btnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewDownloadedMap();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long enqueueId = mPref.getLong(ENQUEUE_KEY, -1);
                // Uses the id from preferences, not a field, so cancel also works for a download
                // started by an earlier instance of this activity.
                mDMngr.remove(enqueueId);
                saveEnqueueToPreference(-1);
                if (progressListener != null) {
                    // Setting the task's flag ends its polling loop on its next pass, before the
                    // activity finishes.
                    progressListener.cancelProgress();
                }
                finish();
            }
        });

        mProgressBar.setProgress(0);
        tvProgressPercent.setText("0%");


        // Restores the UI for a download left running by an earlier launch; the polling itself is
        // restarted by onResume, which runs after this.
        long enqueueId = mPref.getLong(ENQUEUE_KEY, -1);
        if (enqueueId > -1) {
            btnCancel.setVisibility(View.VISIBLE);
            btnInstall.setVisibility(View.GONE);
            btnView.setVisibility(View.GONE);
            tvMessage.setText(getString(R.string.downloading_ellipses));
            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(enqueueId);


            Cursor c = mDMngr.query(q);
            if (c.moveToFirst()) {
                int status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                // A download that already ended, whether successful or failed, is forgotten and
                // the install button returns. If the query finds no row, the stored id is kept and
                // the downloading layout stays.
                if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                    saveEnqueueToPreference(-1);
                    btnCancel.setVisibility(View.GONE);
                    btnInstall.setVisibility(View.VISIBLE);
                    btnView.setVisibility(View.GONE);
                    tvMessage.setText(getString(R.string.install));
                }
            }
            c.close();
        } else {
            tvMessage.setText(getString(R.string.install));
        }

    }

    private void permissionWriteExtStorage() {
        if (ContextCompat.checkSelfPermission(OpenAndroMapsInstallActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The result arrives in onRequestPermissionsResult under
            // REQUEST_PERMISSION_WRITE_EXT_STORAGE.
            ActivityCompat.requestPermissions(OpenAndroMapsInstallActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_WRITE_EXT_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_WRITE_EXT_STORAGE) {
            // An empty grant array, as when the request is interrupted, is ignored; only an
            // explicit denial leads to the dialog or the settings screen.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // The rationale flag is true when the user denied without choosing never to be
                // asked again, so a retry can still show the system prompt.
                if (ActivityCompat.shouldShowRequestPermissionRationale(OpenAndroMapsInstallActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog mDialog = new AlertDialog.Builder(OpenAndroMapsInstallActivity.this)
                            .setTitle(getString(R.string.permission_denied))
                            .setCancelable(false)
                            .setMessage(getString(R.string.permission_storage_explanation))
                            .setNegativeButton(getString(R.string.im_sure), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Finishes this screen and sends the user to the app's system
                                    // settings page, where the permission can be granted by hand.
                                    OpenAndroMapsInstallActivity.this.finish();
                                    Intent mIntent = new Intent();
                                    mIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri mUri = Uri.fromParts("package", getPackageName(), null);
                                    mIntent.setData(mUri);
                                    OpenAndroMapsInstallActivity.this.startActivity(mIntent);
                                }
                            })
                            .setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retry asks again through the same method, which comes back
                                    // here with the new result.
                                    permissionWriteExtStorage();
                                }
                            })
                            .create();
                    mDialog.show();
                } else {
                    // When no rationale may be shown, the prompt will not appear again, so the app
                    // details settings page is the only way left to grant storage access.
                    OpenAndroMapsInstallActivity.this.finish();
                    Intent mIntent = new Intent();
                    mIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri mUri = Uri.fromParts("package", getPackageName(), null);
                    mIntent.setData(mUri);
                    OpenAndroMapsInstallActivity.this.startActivity(mIntent);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the bind in onStart; mServiceConnection is replaced on each onStart, so this
        // unbinds the connection made for the current visible period.
        unbindService(mServiceConnection);
        if (progressListener != null) {
            Log.i(LOG_TAG, "Stop Service Progress");
            progressListener.cancelProgress();
            // Nulling the task lets onResume create a new one, since it only starts a task when
            // none exists.
            progressListener = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        long enqueueId = mPref.getLong(ENQUEUE_KEY, -1);
        if (enqueueId > -1) {
            Log.i(LOG_TAG, "Restart Progress");
            // The null check keeps a second polling task from starting when a task made by the
            // install button is still running.
            if (progressListener == null) {
                progressListener = new ProgressListenerTask(tvProgressPercent);
                progressListener.execute(enqueueId);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding here means the service's listener is set each time the activity becomes visible
        // again.
        startServiceConnection();
    }


    private void viewDownloadedMap() {
        if (mDownloadedMapPath == null) {
            // a package with no .map (a theme): the map opens as it is, as the finished notification opens it
            startActivity(new Intent(this, BackCountryActivity.class));
            finish();
            return;
        }
        final File mFile = new File(mDownloadedMapPath);
        if (mFile.exists()) {
            SharedPreferences.Editor edit = mPref.edit();
            // Switches the map storage preference to prebuilt maps before the new map is opened,
            // so the main screen reads the installed atlas.
            edit.putString("cmapstorage", "prebuilt_map");
            edit.commit();

            Uri newMapUri = null;
            Position pos = null;
            // The file extension, compared case-insensitively, picks the atlas reader: ".sqlitedb"
            // files go to DBAtlasServer and ".map" files to MapsForgeAtlasServer. Any other
            // extension leaves newMapUri null, so nothing opens and the screen stays.
            if (mFile.getName().toLowerCase().endsWith(".sqlitedb")) {
                DBAtlasServer server = DBAtlasServer.create(mFile.getPath());
                if (server != null) {
                    newMapUri = server.getUri();
                    pos = server.getCenter();
                }
            } else if (mFile.getName().toLowerCase().endsWith(".map")) {
                MapsForgeAtlasServer server = MapsForgeAtlasServer.create(mFile.getPath(), getApplicationContext());
                if (server != null) {
                    newMapUri = server.getUri();
                    pos = server.getCenter();
                }
            }

            if (newMapUri != null) {
                Intent bcn = new Intent();
                bcn.setClass(this, BackCountryActivity.class);
                bcn.setAction(BackCountryActivity.OPEN_LOCATION);
                bcn.setData(newMapUri);
                // Longitude and latitude extras are added only when the server reported a center,
                // letting the map open on the new area.
                if (pos != null) {
                    bcn.putExtra("com.garnevik.backcountrynavigator.Longitude", pos.lon);
                    bcn.putExtra("com.garnevik.backcountrynavigator.Latitude", pos.lat);
                }
                startActivity(bcn);
                finish();
            }
        } else {
            Log.e(LOG_TAG, " File not found. ");
        }

    }

    /**
     * Pass -1 to clear the stored download; commit writes synchronously so the value is on disk
     * before the next read.
     */
    private void saveEnqueueToPreference(long enqueue) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putLong(ENQUEUE_KEY, enqueue);
        editor.commit();
    }

    private void startServiceConnection() {
        Intent mIntent = new Intent(this, OpenAndroMapsService.class);
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                Log.e(LOG_TAG, "Service Connected");
                // The binder is cast to the service's own binder type to reach the service
                // instance, which is kept in mService.
                final OpenAndroMapsService service = ((OpenAndroMapsService.OpenAndroMapsServiceBinder) binder).getService();
                mService = service;

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Installing the listener is posted to the UI thread, alongside the view
                        // updates it will trigger.
                        updateProgressFromService(service);
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(LOG_TAG, "Disconnected");
            }
        };
        boolean success = bindService(mIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        if (!success) {
            Log.i(LOG_TAG, "Unable to connect to service");
        }
    }

    private void updateProgressFromService(OpenAndroMapsService service) {
        // Each callback below posts its view changes through runOnUiThread, so the service may
        // call them from any thread.
        service.setListener(new OpenAndroMapsService.OpenAndroMapsServiceListener() {
            @Override
            public void updateProgressUnpackMap() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvProgressPercent.setText("100%");
                        tvMessage.setText(getString(R.string.installaling_ellips));
                        // Indeterminate mode hides the numeric value, so the 50 set below is shown
                        // only if indeterminate mode is turned off again.
                        mProgressBar.setIndeterminate(true);
                        mProgressBar.setProgress(50);
                    }
                });
            }

            @Override
            public void updateProgressDoneInstalling() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvMessage.setText(getString(R.string.installing_completed));
                        mProgressBar.setIndeterminate(false);
                        mProgressBar.setProgress(100);

                        btnCancel.setVisibility(View.GONE);
                        btnInstall.setVisibility(View.GONE);
                        // With the install finished, only the view button remains, which opens the
                        // map through viewDownloadedMap.
                        btnView.setVisibility(View.VISIBLE);

                        String themeName = mPref.getString("mapstyle_name", null);
                        // The theme prompt appears only when no map style name is stored in
                        // preferences.
                        if (themeName == null) {
                            promptInstallThemeDialog();
                        }
                    }
                });
            }

            @Override
            public void setExtractedMapPath(String path) {
                // This path is what viewDownloadedMap opens; if the service never calls this, the
                // path stays null and the view button opens the map screen as it is.
                OpenAndroMapsInstallActivity.this.mDownloadedMapPath = path;
            }
        });
    }

    private void promptInstallThemeDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.install_theme)).setMessage(getString(R.string.install_theme_suggestion))
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.install), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent mIntent = new Intent(Intent.ACTION_VIEW);
                        mIntent.setData(Uri.parse("http://www.openandromaps.org/en/legend/elevate-mountain-hike-theme"));
                        // Opens the theme's web page in a browser and closes this screen.
                        startActivity(mIntent);
                        finish();
                    }
                }).create().show();
    }

    /**
     * Polls DownloadManager for one download id and turns the byte counts into a rising percent on
     * the progress bar and the given TextView.
     */
    private class ProgressListenerTask extends AsyncTask<Long, Integer, Void> {
        private TextView tvPercent;
        /**
         * Volatile because cancelProgress sets it from another thread while the polling loop reads
         * it.
         */
        private volatile boolean downloadComplete = false;
        /**
         * Tracks the highest percent shown so far; each new task starts at 0.
         */
        private int prevProgress = 0;

        public ProgressListenerTask(TextView tvPercent) {
            this.tvPercent = tvPercent;
            Log.i(LOG_TAG, "Starting Progress");
        }

        @Override
        protected Void doInBackground(Long... enqueues) {
            long enqueue = enqueues[0];
            try {
                Cursor cursor = null;
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(enqueue);
                cursor = mDMngr.query(query);

                // Column indices are read once from a first cursor and reused for every later
                // query, which all use the same Query.
                int columnSize = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                int columnDownloaded = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                cursor.close();

                while (!downloadComplete) {
                    try {
                        cursor = mDMngr.query(query);
                        if (cursor.moveToFirst()) {
                            long totalSize = cursor.getLong(columnSize);
                            long downloaded = cursor.getLong(columnDownloaded);
                            // A total of -1 means the size is not yet known, so no percent is
                            // published; the status check below still ends the loop.
                            if (totalSize != -1) {
                                // Example: 512 of 2048 bytes gives 512 * 100.0 / 2048 = 25.0,
                                // published as 25.
                                double p = downloaded * 100.0 / totalSize;
                                publishProgress((int) p);
                                if (p >= 100) {
                                    downloadComplete = true;
                                }
                            }
                            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                                downloadComplete = true;
                            }
                        } else {
                            // No row means the download was removed, for example by the cancel
                            // button, so polling stops.
                            downloadComplete = true;
                        }
                    } finally {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                    // Waits 200 ms between queries; an interrupt during the wait is caught below
                    // and ends the task.
                    Thread.sleep(200);
                }

            } catch (InterruptedException e) {
                Log.e(LOG_TAG, "InterruptedException " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Resets the flag at start, so a cancel flag left from earlier does not end the new
            // loop.
            downloadComplete = false;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            int p = progress[0];

            // Only increases update the bar, so a repeated or lower value, such as an unchanged
            // byte count, leaves the display as it is.
            if (p > prevProgress) {
                mProgressBar.setProgress(p);
                tvPercent.setText(String.valueOf(p) + "%");
                prevProgress = p;
            }
        }

        public void cancelProgress() {
            // Only sets the flag; the loop notices it after its current query and 200 ms wait.
            downloadComplete = true;
        }
    }
}

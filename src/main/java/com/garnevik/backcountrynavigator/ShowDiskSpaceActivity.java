/*
 * Estimates how much storage a requested map download needs, compares it with free space and size
 * limits, and lets the user start or abandon the download. onCreate reads the extras, shows free
 * space, wires the buttons and starts ProceedDownload on the parceled DownloadParams array. The
 * background pass counts the tiles that each layer's retriever lacks and records per-layer,
 * combined and daily limit breaches. onPostExecute turns that list, tileCount and the last layer's
 * server into a message and decides whether OK is shown. OK hands the unchanged extras bundle to
 * DownloadService and finishes; Cancel and Back both go through a confirmation dialog.
 */
package com.garnevik.backcountrynavigator;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.map.MapServer;
import com.garnevik.backcountrynavigator.map.MapServerResourceFactory;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.tile.CoordinateBoundingBox;
import com.garnevik.backcountrynavigator.tile.MapServerTileRetriever;
import com.garnevik.backcountrynavigator.tile.TileID;
import com.garnevik.backcountrynavigator.tile.TileResolver;
import com.garnevik.backcountrynavigator.utils.CommonFunction;
import com.garnevik.backcountrynavigator.utils.DownloadLimitHelper;
import com.garnevik.backcountrynavigator.utils.HelpActivityLauncher;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;
import com.garnevik.backcountrynavigator.utils.TipsViewer;
import com.garnevik.firebase.analytics.FirebaseAnalyticsHelper;
import com.garnevik.os.AsyncTask;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ShowDiskSpaceActivity extends AppCompatActivity {

    private static final String TAG = "ShowDiskSpaceActivity";
    /**
     * Whole extras bundle of the launching intent, forwarded as is to DownloadService when OK is
     * pressed; it may be null, which is only logged to Crashlytics.
     */
    private Bundle bd;
    private TextView tvMessage, tvDiskSpace, tvProgressPercentage;
    private Button btnOK;
    private ProgressBar progress;
    private LinearLayout progressView, mLinearLinks;
    private ProgressDialog dialog;
    /**
     * Folder name under the archives directory; passed to the tile retriever and used to find each
     * layer's existing .db file.
     */
    private String storagePath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the inflated
        // layout picks it up.
        ThemeHelper.getInstance().setThemeTranslucent(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.show_disk_space_layout);

        ThemeHelper.getInstance().setThemeViewBackground(getApplicationContext(), findViewById(R.id.container));

        Intent intent = getIntent();
        bd = intent.getExtras();
        // Each element is later cast to DownloadParams in the background task, so every entry must
        // be of that type.
        Parcelable[] parcel = intent.getParcelableArrayExtra("PARAM_OBJ");
        storagePath = intent.getStringExtra("storagepath");
        tvMessage = findViewById(R.id.txt_show_disk_space_msg);
        Button btnCancel = findViewById(R.id.btn_show_disk_space_cancel);
        btnOK = findViewById(R.id.btn_show_disk_space_ok);

        progressView = findViewById(R.id.linear_progress_show_disk_space);
        mLinearLinks = findViewById(R.id.linear_show_disk_space_link_button);
        progress = findViewById(R.id.prog_show_disk_space);
        // Max is 100 because the task publishes whole percentages.
        progress.setMax(100);
        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());

        tvDiskSpace = findViewById(R.id.txt_available_disk_space);

        tvProgressPercentage = findViewById(R.id.txt_show_disk_space_dialog);
        // A negative result means StatFs rejected the base path, and the label then shows the
        // unknown string instead of a size.
        long space = getAvailableSDSpace();
        if (space >= 0) {
            tvDiskSpace.setText(getString(R.string.str_available_space, humanReadableByteCount(space, true)));
        } else {
            String unKnownString = getString(R.string.unknown);
            tvDiskSpace.setText(getString(R.string.str_available_space, unKnownString));
        }

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmation();
            }
        });

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShowDiskSpaceActivity.this, DownloadService.class);
                intent.putExtras(bd);
                startService(intent);
                TipsViewer.getInstance(ShowDiskSpaceActivity.this,
                        FirebaseAnalyticsHelper.getInstance(ShowDiskSpaceActivity.this))
                        .accomplish("startmapdownload");
                if (bd == null)
                    FirebaseCrashlytics.getInstance().log("Download Bundle is Null");
                finish();
            }
        });

        findViewById(R.id.btn_show_disk_space_pro_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                linkOpenApp("com.garnevik.backcountrynavigator.license");
            }
        });

        findViewById(R.id.btn_show_disk_space_xe_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                linkOpenApp("com.garnevik.backcountrynavigator.xe");
            }
        });

        // The estimate is computed on every creation, including after a configuration change,
        // since nothing caches the previous result.
        new ProceedDownload(storagePath).execute(parcel);

        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
        // Help opens only on a fresh start, not after a restore where onSaveInstanceState stored
        // helpshowed, and never when the user disabled help screens.
        if ((savedInstanceState == null || !savedInstanceState.getBoolean("helpshowed"))
                && !shared.getBoolean("disable_help_screen", false)) {
            isFirstCheck();
        }
    }

    /**
     * Tries the market scheme first and falls back to the web store URL when no installed app
     * handles that scheme.
     */
    private void linkOpenApp(String packagename) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packagename)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packagename)));
        }
    }

    /**
     * Returns kilobytes as a double, or -1 if StatFs throws IllegalArgumentException. For example
     * 1,000 free blocks of 4,096 bytes give 4,096,000 bytes, which is 4,000 KB.
     */
    private double getAvailableSDSpaceKB() {
        double result;
        try {
            StatFs stat = new StatFs(BCNSettings.FileBase.get());
            double availableBlocks = (double) stat.getAvailableBlocks();
            double blocksSize = (double) stat.getBlockSize();
            result = ((availableBlocks * blocksSize) / 1024);
            Log.v(TAG, String.valueOf(result));
            return result;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage());
        }
        return -1L;
    }

    /**
     * Same free-space query as the KB version but in whole bytes, with -1 on failure; it only
     * feeds the label set in onCreate.
     */
    private long getAvailableSDSpace() {
        long result = -1L;
        try {
            StatFs stat = new StatFs(BCNSettings.FileBase.get());
            long availableBlocks = (long) stat.getAvailableBlocks();
            long blocksSize = stat.getBlockSize();
            result = availableBlocks * blocksSize;
            return result;
        } catch (IllegalArgumentException e) {
        }
        return -1;
    }

    /**
     * The argument is treated as kilobytes: at or above 1024×1024 it is divided by 1024² and
     * labelled GB, otherwise divided by 1024 and labelled MB, keeping at most one decimal in the
     * default locale. For example 5,120 gives "5 MB" and 1,572,864 gives "1.5 GB".
     */
    private String convertToMBorGB(double bitLength) {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(1);

        if (bitLength >= (1024L * 1024L))
            return nf.format(bitLength / (1024L * 1024L)) + " GB";
        else
            return nf.format(bitLength / 1024L) + " MB";
    }

    /**
     * The exponent is the integer part of log(bytes)/log(unit) and picks the prefix letter; values
     * below the unit are returned as plain bytes. For example 1,500,000 with si gives exp 2,
     * prefix M and "1.50 MB".
     */
    public String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.2f %sB", bytes / Math.pow(unit, exp), pre);
    }

    @Override
    public void onBackPressed() {
        confirmation();
    }

    /**
     * The dialog cannot be dismissed by touching outside; Yes closes the activity without starting
     * any download, No just closes the dialog.
     */
    private void confirmation() {

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.confirm))
                .setMessage(getString(R.string.str_cancel_process))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        ShowDiskSpaceActivity.this.finish();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                }).create().show();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Two times count as the same day when their day-month-year strings match, as formatted in the
     * default time zone.
     */
    private boolean isTheSameDay(long gpsTime, long serverTime) {
        if (new SimpleDateFormat("ddMMyyyy").format(new Date(gpsTime)).equalsIgnoreCase(new SimpleDateFormat("ddMMyyyy").format(new Date(serverTime))))
            return true;
        return false;
    }

    /**
     * Runs the tile count off the UI thread and returns a list of limit entries; an empty list
     * means no limit was hit, and the UI callbacks touch the activity's views directly.
     */
    private class ProceedDownload extends AsyncTask<Parcelable[], Integer, ArrayList<String[]>> {
        /**
         * Estimated bytes per missing tile, used for the limit checks; onPostExecute uses the
         * matching 10 KB figure for the disk space check.
         */
        private final int estFileSizeByte = 10240;
        private final String ARCHIVES = "/archives/";
        /**
         * Daily megabyte allowance applied to unlicensed users in onPostExecute.
         */
        final int MBPERDAY = 25;
        /**
         * Missing tiles summed over all layers; onPostExecute reads it after the background pass
         * ends.
         */
        private int tileCount;
        private static final String dtrackPrefName = "dtrack";
        private String path;
        private Parcelable[] parse;
        /**
         * Reassigned per layer, so after the loop it holds the last layer's server, which the
         * combined entry and the demo limit check use.
         */
        private MapServer server;
        /**
         * Holds per-server megabytes already fetched today under the server's short name, and the
         * matching time under that name plus "_date"; this task only reads it.
         */
        private SharedPreferences dtrackPref;

        public ProceedDownload(String path) {
            server = null;
            tileCount = 0;
            this.path = path;
            this.dtrackPref = getSharedPreferences(dtrackPrefName, MODE_PRIVATE);
        }

        @Override
        protected ArrayList<String[]> doInBackground(Parcelable[]... parcels) {

            // Each layer gets an equal share of the 100 percent, e.g. 4 layers give 25;
            // layerPercentage starts at the end of the first layer's share.
            float layerPercentage = 100.0F / (this.parse = parcels[0]).length;
            // layerPercentage grows by this share after each layer, so layerPercentage minus
            // layerShare is always where the current layer's progress begins.
            final float layerShare = layerPercentage;
            ArrayList<String[]> limitExceedMsg = new ArrayList<String[]>();
            double totalFileSizeExceed = 0;
            for (int layerIndex = 0; layerIndex < parse.length; layerIndex++) {
                DownloadParams p = (DownloadParams) parse[layerIndex];
                server = MapServerResourceFactory.getInstance(ShowDiskSpaceActivity.this).getServer(p.getLayerTag());
                // Zooms are clamped to the overlap of the requested and server ranges; if the
                // minimum ends above the maximum, the layer adds no tiles.
                int minZoom = Math.max(p.getMinLevel(), server.getMinZoom());
                int maxZoom = Math.min(p.getMaxLevel(), server.getMaxZoom());
                TileResolver tr = server.getTileResolver();
                MapServerTileRetriever mstr = new MapServerTileRetriever(server, path);
                ArrayList<TileID[]> tiles = new ArrayList<TileID[]>();
                for (int i = minZoom; i <= maxZoom; i++) {
                    CoordinateBoundingBox[] cbbArr = p.getBoxes();
                    for (CoordinateBoundingBox cbb : cbbArr) {
                        // One inclusive corner pair per box and zoom level; the counting loop
                        // below walks x and y from element 0 to element 1.
                        tiles.add(tr.findTileRange(cbb, i));
                    }
                }
                int computePercent = 0;
                long accumTileCount = 0;
                // Example: with 2 layers and 4 ranges in the second, the third range reports 50 +
                // (2/4)×50 = 75 percent.
                for (TileID[] tArr : tiles) {
                    int z = tArr[0].level;

                    // The percentage is taken before computePercent is incremented, so the first
                    // range of each layer reports where that layer starts.
                    double percentCompute = (layerPercentage - layerShare) + ((double) computePercent / (double) tiles.size()) * (double) layerShare;
                    for (int i = tArr[0].x; i <= tArr[1].x; i++) {
                        for (int k = tArr[0].y; k <= tArr[1].y; k++) {
                            TileID tt = new TileID(z, i, k);
                            // Tiles the retriever already has are skipped, so areas downloaded
                            // before do not add to the estimate.
                            if (!mstr.hasTile(tt)) {
                                tileCount += 1;
                                accumTileCount++;
                            }
                        }
                    }
                    publishProgress((int) percentCompute);
                    computePercent++;
                }
                double fileExceed = 0;
                // Bytes for this layer's missing tiles, e.g. 50,000 tiles × 10,240 bytes =
                // 512,000,000 bytes.
                double missingMapSize = estFileSizeByte * accumTileCount;
                String dbName = p.getLayerTag();
                // Only the part of the tag after the first colon names the archive file, so a tag
                // "a:b" maps to "/b.db".
                if(dbName.contains(":"))
                    dbName = dbName.substring(dbName.indexOf(":")+1, dbName.length());
                dbName = "/" + dbName + ".db";
                String dbFetchPath = BCNSettings.FileBase.get() + ARCHIVES + storagePath + dbName;
                File file = new File(dbFetchPath);
                double fSize;
                if (file.exists())
                    fSize = file.length();
                else
                    fSize = 0;
                totalFileSizeExceed += missingMapSize;
                // Megabytes of the estimate plus the existing archive; above 4,096 the layer gets
                // a two-element entry of display name and a readable message.
                fileExceed = (missingMapSize + fSize) / 1024 / 1024;
                if (fileExceed > 4096) {
                    String exceedFileSizeMsg = server.getShortName() + " estimated size : " +
                            humanReadableByteCount((long) missingMapSize, true) +
                            "\nDownloaded Map on folder : " +
                            humanReadableByteCount((long) fSize, true);
                    limitExceedMsg.add(new String[]{server.getDisplayName(), exceedFileSizeMsg});
                } else if (server.getShortName().equalsIgnoreCase("digitalglobe")) {
                    String key = server.getShortName();
                    double previousSessionDailySizeMB = dtrackPref.getFloat(key, 0);
                    long previousDay = dtrackPref.getLong(key + "_date", 0);
                    Calendar calDate = Calendar.getInstance();
                    calDate.setTimeZone(TimeZone.getTimeZone("GMT"));
                    long currrentDay = calDate.getTimeInMillis();
                    double hasExceed = (missingMapSize / (double) 1024) / (double) 1024;
                    if (isTheSameDay(currrentDay, previousDay))
                        hasExceed += previousSessionDailySizeMB;
                    if (hasExceed >= 1024) {
                        limitExceedMsg.add(new String[]{server.getDisplayName(), "dailylimit", String.valueOf(hasExceed)});
                    }
                }

                layerPercentage += layerShare;
            }

            // The combined check applies only to multi-layer downloads and counts missing tiles
            // only, not existing archives; its "fileexceed" entry is appended after any per-layer
            // entries.
            if ((parse.length > 1) && (totalFileSizeExceed / 1024 / 1024) > 4096) {
                limitExceedMsg.add(new String[]{server.getDisplayName(), "fileexceed", humanReadableByteCount((long) totalFileSizeExceed, true)});

            }

            return limitExceedMsg;
        }

        @Override
        protected void onPostExecute(ArrayList<String[]> s) {
            super.onPostExecute(s);

            // The bar is forced to 100 because the last published value is the start of the final
            // range, not its end.
            progress.setProgress(100);
            progressView.setVisibility(View.GONE);
            tvMessage.setVisibility(View.VISIBLE);

            if (s.size() == 0) {
                // Estimated size per missing tile in KB
                double tileSize = 10;
                double size = tileCount * tileSize;
                // A failed StatFs gives -1, so the comparison fails and the not-enough-space
                // message is shown.
                double availableDiskSpace = getAvailableSDSpaceKB();
                if (size < availableDiskSpace) {
                    try {
                        // Licensed users, or those whose getExpirationDays result is at most 21,
                        // see the estimate without the daily allowance check.
                        if (CommonFunction.isLicenseVersion(ShowDiskSpaceActivity.this)
                                || CommonFunction.getExpirationDays(ShowDiskSpaceActivity.this) <= 21) {
                            tvMessage.setText(getString(R.string.str_est_map_size, convertToMBorGB(size)));
                            btnOK.setVisibility(View.VISIBLE);
                        } else {
                            // Converted from KB to MB, e.g. 1,500 tiles × 10 KB = 15,000 KB ≈ 14.6
                            // MB, which passes the 25 MB check before earlier downloads are added.
                            size = (size / 1024);
                            if (size <= MBPERDAY) {
                                String layerName = server.getShortName();
                                // The earlier total is looked up by the last processed layer's
                                // short name only, even when several layers are downloaded.
                                double totalDemoRetrievedValue = DownloadLimitHelper.getInstance().retrieveLimit(layerName);
                                double exceed = size + totalDemoRetrievedValue;
                                if (exceed < MBPERDAY) {
                                    tvMessage.setText(getString(R.string.str_est_map_size, convertToMBorGB(tileSize * tileCount)));
                                    btnOK.setVisibility(View.VISIBLE);
                                } else {
                                    String mapCard = getString(R.string.demo_exceed_daily_map_download_limit, server.getDisplayName())
                                            + "\n\n" + getString(R.string.str_est_map_size, convertToMBorGB(tileSize * tileCount))
                                            + "\n\n" + getString(R.string.demo_previous_downloaded_size, DownloadLimitHelper.getInstance().formatTwoDecimalValue(totalDemoRetrievedValue));
                                    tvMessage.setText(mapCard);
                                    btnOK.setVisibility(View.GONE);
                                    mLinearLinks.setVisibility(View.VISIBLE);
                                }

                            } else {
                                String demoMsg = getString(R.string.demo_exceeding_map_download_limit)
                                        + "\n\n" + getString(R.string.str_est_map_size, convertToMBorGB(tileSize * tileCount));
                                tvMessage.setText(demoMsg);
                                btnOK.setVisibility(View.GONE);
                                mLinearLinks.setVisibility(View.VISIBLE);
                            }

                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.e(TAG, e.getMessage());
                    }
                } else {
                    String mapCard = getString(R.string.str_not_enough_space) + "\n\n" + getString(R.string.str_est_map_size, convertToMBorGB(tileSize * tileCount));
                    tvMessage.setText(mapCard);
                    btnOK.setVisibility(View.GONE);
                }
            } else {
                String msg = "";
                // Only the first entry is shown; its second element is either a tag or, for a
                // per-layer entry, the ready-made message text.
                String message = s.get(0)[1];
                if (message.equalsIgnoreCase("dailylimit")) {
                    // The stored megabytes are turned back into bytes for formatting, e.g. 1,100
                    // MB becomes 1,153,433,600 bytes and shows as "1.15 GB".
                    double h = Double.parseDouble(s.get(0)[2]) * 1024 * 1024;
                    msg = s.get(0)[0] + " " + "Total Size : " + humanReadableByteCount((long) h, true);
                    msg = getString(R.string.one_gb_maximum, msg);
                } else if (message.equalsIgnoreCase("fileexceed")) {
                    String fs = s.get(0)[2];
                    msg = getString(R.string.str_total_download_exceed, fs);
                } else {
                    if (parse.length > 1) {
                        msg = getString(R.string.str_more_layer_exist_limit) + "\n" + s.get(0)[1];
                    } else
                        msg = getString(R.string.str_layer_exist_limit) + "\n" + s.get(0)[1];
                }
                tvMessage.setText(msg);
                btnOK.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the bar and label reset before the
            // first progress value arrives.
            progress.setMax(100);
            tvProgressPercentage.setText(getString(R.string.str_computing_required_space, "0%"));
            progressView.setVisibility(View.VISIBLE);
            tvMessage.setText("");
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // values[0] is the whole percentage published from doInBackground.
            progress.setProgress(values[0]);
            tvProgressPercentage.setText(getString(R.string.str_computing_required_space, values[0] + "%"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_help_only, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        int id = item.getItemId();
        if (id == R.id.menu_help) {
            // Opens the same help page as the first-run check, with the same request code.
            HelpActivityLauncher.launchHelp(ShowDiskSpaceActivity.this, new String[]{"help_diskspace_activity"}, 10005);
            return true;
        } else {
            return false;
        }
    }

    private void isFirstCheck() {
        SharedPreferences helpSharedPref = getSharedPreferences("help_preference", MODE_PRIVATE);
        // Help opens when the help_diskspace_activity flag is false or absent; nothing in this
        // activity sets that flag.
        if (!((helpSharedPref.getBoolean("help_diskspace_activity", false) != false))) {
            HelpActivityLauncher.launchHelp(ShowDiskSpaceActivity.this, new String[]{"help_diskspace_activity"},
                    10005);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Records that help was handled, so a recreated activity does not open it again.
        outState.putBoolean("helpshowed", true);
    }

}

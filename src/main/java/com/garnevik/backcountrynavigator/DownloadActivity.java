/*
 * Lets the user pick where map tiles will be stored and the highest zoom level to fetch, then
 * hands one set of download parameters per tile server to ShowDiskSpaceActivity. Callers fill the
 * static fields (center, rects, zoom level, layer and display name) before this screen is created.
 * onCreate builds the TileSource from the layer name, and chooseServer then sets the zoom picker's
 * range. The radio buttons and their dialogs all write the shared storagePath field. The start
 * button runs the storage permission check, then startDownloadGranted, then startDownload, and the
 * activity finishes after a download is handed off.
 */
package com.garnevik.backcountrynavigator;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garnevik.backcountrynavigator.data.MapPackageTrackerDatabase;
import com.garnevik.backcountrynavigator.journal.Journal;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.map.MapServer;
import com.garnevik.backcountrynavigator.map.view.TileSource;
import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.tile.CoordinateBoundingBox;
import com.garnevik.backcountrynavigator.utils.HelpActivityLauncher;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class DownloadActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static state shared with the caller: it must be set through the setters before the activity
     * starts, and it outlives any single instance.
     */
    static Position center;
    static ArrayList<CoordinateBoundingBox> rects;
    static int zoomLevel;
    static String layerName;
    static String displayName;
    /**
     * Map packages are folders below BCNSettings.FileBase plus this segment; each folder holds its
     * own tracker database.
     */
    private static final String ARCHIVESDIR = "/archives/";
    private static final int READ_EXTERNAL_STORAGE_REQUEST_PERMISSION_CODE = 100;
    String[] servers;
    ArrayList<Integer> levelArray = new ArrayList<Integer>();
    Button startButton;
    TileSource source;
    private RadioButton rdbMainTile, rdbNewTile, rdbExistingTile;
    private NumberPicker mNPMaxZoom;
    /**
     * "maintilecache" is a reserved value meaning the main tile cache; any other value is the name
     * of a package folder under the archives directory.
     */
    private String storagePath = "maintilecache";
    private Spinner spinnerlevel;
    private boolean mStarted;
    private Intent startIntent = new Intent();
    /**
     * Keeps only directories, so that getMapPackage lists package folders and not loose files.
     */
    FileFilter dirFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            if (pathname.isDirectory())
                return true;
            return false;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Any stop, such as switching to the settings screen from the permission dialog, finishes the
     * activity, so the selections made here are not kept past that point.
     */
    @Override
    protected void onStop() {
        super.onStop();
        finish();
    }

    public static String getLayerName() {
        return layerName;
    }

    public static void setLayerName(String layerName) {
        DownloadActivity.layerName = layerName;
    }

    public static String getDisplayName() {
        return displayName;
    }

    public static void setDisplayName(String displayName) {
        DownloadActivity.displayName = displayName;
    }

    public static Position getCenter() {
        return center;
    }

    public static void setCenter(Position center) {
        DownloadActivity.center = center;
    }

    public static int getZoomLevel() {
        return zoomLevel;
    }

    public static void setZoomLevel(int zoomLevel) {
        DownloadActivity.zoomLevel = zoomLevel;
    }

    public static ArrayList<CoordinateBoundingBox> getRects() {
        return rects;
    }

    public static void setRects(ArrayList<CoordinateBoundingBox> rects) {
        DownloadActivity.rects = rects;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        ThemeHelper.getInstance().setThemeDialog(this);
        super.onCreate(icicle);
        setContentView(R.layout.download_activity);

        // Holds the levels 1 to 30, so index i contains level i+1; chooseServer relies on this
        // when it slices the list.
        for (int xx = 1; xx <= 30; xx++) {
            levelArray.add(xx);
        }
        // 0 stands for "no saved value"; chooseServer then applies its default instead.
        int savedZoomLevelValue = 0;
        if (icicle != null) {
            if (icicle.containsKey("selectedzoomlevel")) {
                savedZoomLevelValue = icicle.getInt("selectedzoomlevel", 0);
            }
        }

        spinnerlevel = (Spinner) findViewById(R.id.spinner_levels_choice);
        rdbMainTile = (RadioButton) findViewById(R.id.rdb_download_maintile);
        rdbNewTile = (RadioButton) findViewById(R.id.rdb_download_newtile);
        rdbExistingTile = (RadioButton) findViewById(R.id.rdb_download_existingtile);
        rdbMainTile.setText(getString(R.string.str_download_maintile));
        rdbNewTile.setText(getString(R.string.str_download_newtile, ""));
        rdbExistingTile.setText(getString(R.string.str_download_existingtile, ""));

        rdbMainTile.setOnClickListener(this);
        rdbNewTile.setOnClickListener(this);
        rdbExistingTile.setOnClickListener(this);

        // When another option takes over, the package name is cleared from the new-package label,
        // so the label does not show a folder that is no longer the target.
        rdbNewTile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    rdbNewTile.setText(getString(R.string.str_download_newtile, ""));
                }
            }
        });

        // If layerName was never set, source stays null and chooseServer shows a toast and closes
        // the screen.
        if (layerName != null)
            source = TileSource.createFromUrn(layerName, this);

        mNPMaxZoom = (NumberPicker) findViewById(R.id.numb_picker_max_zoom);

        ArrayAdapter<Integer> levelAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, levelArray);
        levelAdapter
                .setDropDownViewResource(R.layout.simple_singleline_item);
        spinnerlevel.setAdapter(levelAdapter);

        // Must run after mNPMaxZoom is looked up, because it sets the picker's range and value.
        chooseServer(source, savedZoomLevelValue);

        startButton = (Button) findViewById(R.id.download_start_button);
        // Set click listener
        startButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Starting is gated on the storage permission; the actual work continues in
                // startDownloadGranted, either directly or from onRequestPermissionsResult.
                checkReadExternalStoragePermission();
            }
        });
        ImageButton btnHelpDownload = (ImageButton) findViewById(R.id.imgbtn_help_download);
        btnHelpDownload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                HelpActivityLauncher.launchHelp(DownloadActivity.this, new String[]{"help_download_activity"}, 10005);
            }
        });

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // After a recreation, the saved "helpshowed" flag stops help from opening again; the
        // global preference can switch help off completely, and isFirstCheck adds a per-screen
        // check.
        if (icicle == null || !icicle.getBoolean("helpshowed"))
            if (!prefs.getBoolean("disable_help_screen", false)) {
                isFirstCheck();
            }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case READ_EXTERNAL_STORAGE_REQUEST_PERMISSION_CODE:
                // A denial opens a dialog that either leads to this app's system settings page or
                // asks again. An empty result array, which is what a cancelled request returns,
                // does nothing.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    new AlertDialog.Builder(DownloadActivity.this)
                        .setTitle(getString(R.string.permission_denied))
                        .setCancelable(false)
                        .setMessage(getString(R.string.permission_storage_explanation))
                        .setNegativeButton(getString(R.string.im_sure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        })
                        .setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                checkReadExternalStoragePermission();
                            }
                        })
                        .create().show();
                } else if (grantResults.length > 0) {
                    startDownloadGranted();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Needs the static center, rects, layerName and displayName to be set and source to be
     * non-null; the maximum zoom is read from the picker at the time of the call.
     */
    void startDownload() {
        int maxZoom = mNPMaxZoom.getValue();

        CoordinateBoundingBox[] rectArray = getRects().toArray(new CoordinateBoundingBox[0]);

        // Record the download in the map package's tracker database unless the main tile cache is used
        if (!(storagePath.equals("maintilecache"))) {
            // The tracker sits inside the package folder and is named after it, e.g. package
            // "alps" gives FileBase + "/archives/alps/alpsTracker.sqlite". If it cannot be opened,
            // the download is abandoned before any intent is built.
            MapPackageTrackerDatabase mpdb = MapPackageTrackerDatabase.getInstance(BCNSettings.FileBase.get()
                    + ARCHIVESDIR + storagePath + "/" + storagePath + "Tracker.sqlite");
            if (mpdb == null) {
                Toast.makeText(this, this.getString(R.string.unable_to_start_download), Toast.LENGTH_SHORT).show();
                return;
            }
            mpdb.insertMP(layerName, displayName, (float) center.lat, (float) center.lon);
        }

        // Reuses the launching intent as the carrier for the center and layer extras; each
        // DownloadParams holds it, and its extras are also copied into the intent for the next
        // screen.
        startIntent = getIntent();
        startIntent.putExtra("Longitude", center.lon);
        startIntent.putExtra("Latitude", center.lat);
        startIntent.putExtra("ZoomLevel", zoomLevel);
        startIntent.putExtra("dname", displayName);
        startIntent.putExtra("layername", layerName);

        // The journal key pairs layer and destination, e.g. "layer=maintilecache". The returned id
        // is attached to every DownloadParams so that the servers' downloads can be linked to this
        // entry.
        long logId = Journal.LogDownloadStart(layerName + "=" + storagePath, displayName, center,
                zoomLevel, maxZoom, rectArray);

        int min;
        // The lowest level fetched is capped at 10: with zoomLevel 14 the range starts at 10, with
        // zoomLevel 7 it starts at 7.
        min = Math.min(zoomLevel, 10);

        System.getProperty("java.classpath");

        List<MapServer> servers = source.getServers();
        // One entry per server of the source; all entries share the same boxes, zoom range, log id
        // and center intent, and differ only in server name and URN.
        DownloadParams[] params = new DownloadParams[servers.size()];

        int i = 0;
        for (MapServer server : servers) {
            DownloadParams p = new DownloadParams();

            p.setLayerNames(server.getDisplayName());

            p.setLayerTag(server.getUrn());
            p.setMaxLevel(maxZoom);
            p.setMinLevel(min);
            p.setBoxes(rectArray);
            p.setDownloadLogId(logId);
            p.setCenterIntent(startIntent);
            params[i++] = p;
        }
        Intent intent = new Intent(this, ShowDiskSpaceActivity.class);
        intent.putExtra("storagepath", storagePath);
        intent.putExtra("PARAM_OBJ", params);
        intent.putExtras(startIntent);
        startActivity(intent);
    }

    private void chooseServer(TileSource source, int savedZoomLevelValue) {
        if (source == null) {
            Toast.makeText(this, R.string.map_source_not_able_to_download, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The picker does not go below level 9 unless the source maximum is lower. For a source
        // with levels 3..18 the picker spans 9..18.
        int min = Math.max(9, source.getMinLevel());
        int max = source.getMaxLevel();

        // Keeps the lower bound no greater than the source maximum and no less than 1. With a
        // source maximum of 5, min goes 9 to 5, so the picker has the single value 5.
        min = Math.max(Math.min(min, max), 1);

        ArrayAdapter<Integer> levelAdapter = new ArrayAdapter<Integer>(
                this, android.R.layout.simple_spinner_item, levelArray.subList(min - 1, max));
        levelAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // The default maximum zoom is the source maximum, capped at 16: a source that goes up to
        // 18 starts the picker at 16.
        int levels = Math.min(max, 16);
        mNPMaxZoom.setMinValue(min);
        mNPMaxZoom.setMaxValue(max);
        // 0 means no saved value, because onSaveInstanceState always stores the picker value,
        // which is at least 1.
        if (savedZoomLevelValue == 0)
            mNPMaxZoom.setValue(levels);
        else
            mNPMaxZoom.setValue(savedZoomLevelValue);
        mNPMaxZoom.setWrapSelectorWheel(false);
    }

    /**
     * Returns the names of the sub-folders of the archives directory, or null when listFiles
     * returns null. If the folder cannot be created, an error dialog is shown, but the listing is
     * still attempted.
     */
    private String[] getMapPackage() {
        String[] tempList = null;
        String sdPath;
        sdPath = BCNSettings.FileBase.get() + ARCHIVESDIR;
        File file = new File(sdPath);
        if (!file.exists()) {
            if (!file.mkdir()) {
                new AlertDialog.Builder(DownloadActivity.this)
                        .setTitle(getString(R.string.error))
                        .setMessage(getString(R.string.unable_to_create_folder_at, BCNSettings.FileBase.get()))
                        .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            }
        }
        File fileList[] = file.listFiles(dirFilter);
        if (fileList != null) {
            int i = 0;
            tempList = new String[fileList.length];
            for (File dir : file.listFiles(dirFilter)) {
                tempList[i] = dir.getName();
                i++;
            }
        }
        return tempList;
    }

    /**
     * Asks for a new package name and tries to create that folder. On success, storagePath is set
     * to the new folder; on failure, an invalid name or cancel, the selection falls back to the
     * main tile cache.
     */
    private void dialogNewMapPackage() {
        View layout = getLayoutInflater().inflate(R.layout.new_map_package_dialog, null);
        final EditText ed = (EditText) layout.findViewById(R.id.ed_package_name);
        ed.setFocusable(true);
        ed.setHint(getString(R.string.type_map_package_name_here));
        AlertDialog.Builder input = new AlertDialog.Builder(this);
        input.setCancelable(false);
        input.setTitle(getString(R.string.str_new_mappackage));
        input.setView(layout);
        input.setPositiveButton(getString(R.string.str_create), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                String mapPackageName = String.valueOf(ed.getText());
                // An empty name or the reserved "maintilecache" value is rejected, because either
                // would make storagePath mean the main cache.
                if (mapPackageName.length() > 0 && !mapPackageName.equals("maintilecache")) {
                    File sf = new File(BCNSettings.FileBase.get() + ARCHIVESDIR + mapPackageName);
                    boolean sfExist = sf.exists();
                    boolean sfIsDir = sf.isDirectory();
                    // The two flags differ when the path is a plain file rather than a folder (or
                    // the file system reports them inconsistently); this case is reported to
                    // Crashlytics as a non-fatal exception and processing continues.
                    if(sfIsDir != sfExist ){
                        // Log this
                        FirebaseCrashlytics.getInstance().setCustomKey("Warning","CheckforFolder : AbsolutePath="+sf.getAbsolutePath()+",Path="+sf.getPath());
                        FirebaseCrashlytics.getInstance().recordException(new Exception("CheckforFolder:AbsolutePath="+sf.getAbsolutePath()+",Path="+sf.getPath()));
                    }
                    // Any path that is not a directory, including an existing plain file, goes on
                    // to mkdir. An existing file makes mkdir fail, which leads to the error
                    // dialog.
                    if (!sfIsDir) {
                        File f = new File(BCNSettings.FileBase.get() + ARCHIVESDIR);
                        // The archives directory itself may not exist yet; it has to be created
                        // before the package folder, because mkdir does not create missing
                        // parents.
                        if (!f.isDirectory()) {
                            f.mkdir();
                        }
                        // create the package folder and if success select it
                        if (sf.mkdir()) {
                            storagePath = sf.getName();
                            rdbNewTile.setText(getString(R.string.str_download_newtile, mapPackageName));
                        } else {
                            new AlertDialog.Builder(DownloadActivity.this).setTitle(getString(R.string.error))
                                    .setCancelable(false)
                                    .setMessage(getString(R.string.unable_to_create_folder_at,
                                            BCNSettings.FileBase.get() + ARCHIVESDIR))
                                    .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            rdbMainTile.setChecked(true);
                                            storagePath = "maintilecache";
                                            dialog.dismiss();
                                        }
                                    }).create().show();
                        }
                    } else {
                        // The folder already exists, so instead of failing, the dialog switches
                        // the selection to "existing package" pointing at that folder.
                        new AlertDialog.Builder(DownloadActivity.this)
                                .setMessage(getString(R.string.str_mappackage_exist)).setCancelable(false)
                                .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        rdbExistingTile.setChecked(true);
                                        rdbExistingTile.setText(getString(R.string.str_download_existingtile, sf.getName()));
                                        storagePath = sf.getName();
                                        dialog.dismiss();
                                    }
                                }).create().show();
                    }
                } else {
                    new AlertDialog.Builder(DownloadActivity.this).setTitle(getString(R.string.invalid))
                            .setCancelable(false)
                            .setMessage(getString(R.string.str_special_char))
                            .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    rdbMainTile.setChecked(true);
                                    storagePath = "maintilecache";
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
            }
        });
        input.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                rdbMainTile.setChecked(true);
                storagePath = "maintilecache";
            }
        });
        AlertDialog alert = input.create();
        Window window = alert.getWindow();
        // Opens the soft keyboard together with the dialog, so the name can be typed right away.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alert.show();
    }

    /**
     * Radio button clicks only change storagePath; the new and existing options open dialogs that
     * set it or reset it to the main cache.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rdb_download_maintile) {
            storagePath = "maintilecache";
        } else if (v.getId() == R.id.rdb_download_newtile) {
            dialogNewMapPackage();
        } else if (v.getId() == R.id.rdb_download_existingtile) {
            getExistingMapPackage();
        }
    }

    /**
     * storagePath changes only when an entry is tapped. Index 0 is highlighted at first but not
     * applied, and Cancel returns to the main tile cache.
     */
    private void getExistingMapPackage() {
        final String[] list = getMapPackage();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setSingleChoiceItems(list, 0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String mapPackageName = list[which];
                        rdbExistingTile.setText(getString(R.string.str_download_existingtile, mapPackageName));
                        storagePath = mapPackageName;
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rdbMainTile.setChecked(true);
                        storagePath = "maintilecache";
                    }
                })
                .create()
                .show();

    }

    /**
     * Opens help only until the "help_download_activity" flag in the "help_preference" store is
     * true.
     */
    private void isFirstCheck() {
        boolean check = getSharedPreferences("help_preference", MODE_PRIVATE).getBoolean("help_download_activity",
                false);
        if (!check) {
            HelpActivityLauncher.launchHelp(this, new String[]{"help_download_activity"}, 10005);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("helpshowed", true);
        // The picker value is always at least 1, so a restored value can never be confused with
        // the 0 that means "not saved".
        outState.putInt("selectedzoomlevel", mNPMaxZoom.getValue());
    }

    private void checkReadExternalStoragePermission() {
        // Runtime permission requests exist only above API 22; on older versions the permission is
        // granted at install time, so the download proceeds directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                startDownloadGranted();
            } else {
                String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, READ_EXTERNAL_STORAGE_REQUEST_PERMISSION_CODE);
            }
        } else {
            startDownloadGranted();
        }
    }

    /**
     * Sources that forbid bulk downloads get an explanation dialog, and closing it ends the
     * activity. Otherwise the download is handed off, RESULT_OK is returned to the caller, and the
     * screen closes.
     */
    private void startDownloadGranted() {
        if (source.canDoMassDownloads()) {
            startDownload();
            setResult(RESULT_OK, new Intent());
            finish();
        } else {
            new AlertDialog.Builder(this).setMessage(getString(R.string.str_batch_download_not_alllowed)).setCancelable(false)
                    .setNegativeButton("Close", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .create().show();
        }
    }
}

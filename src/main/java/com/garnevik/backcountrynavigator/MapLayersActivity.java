/*
 * Lets the user choose where the map comes from: the online tile cache, a saved map package
 * folder, or a prebuilt map file. The choice is then returned to the activity that started this
 * one. Each selection is written at once to a private SharedPreferences store, under "cmapstorage"
 * and, for a package, "mpname_pref". onCreate reads "cmapstorage" back to decide which panel
 * starts checked. The result paths shown (back key, up button, spinner picks and link rows) call
 * setResult and finish, passing "Preview" as the inverse of the offline flag and a
 * "storage_change" flag. Choosing a package opens BrowseMapPackageActivity, and onActivityResult
 * loads whatever package it returns.
 */
package com.garnevik.backcountrynavigator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.garnevik.backcountrynavigator.data.MapPackageTrackerDatabase;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.utils.HelpActivityLauncher;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;

import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileException;

/*  App activity. Form to manage map sources, no fragments
 */
public class MapLayersActivity extends AppCompatActivity {
    /**
     * Value stored under "cmapstorage" when the prebuilt map panel is chosen; onCreate and onPause
     * compare against it.
     */
    public static final String PREBUILT_MAP = "prebuilt_map";
    /**
     * Ties each launch of BrowseMapPackageActivity to the branch in onActivityResult that reads
     * its "mappackage" extra.
     */
    private static final int REQUEST_CODE_BROWSE = 1000;
    private static final String LOG_TAG = MapLayersActivity.class.getSimpleName();
    /**
     * Value stored under "cmapstorage" for the online tile cache; it is also the fallback when
     * that preference is absent.
     */
    private final static String MAINTILE = "maintilecache";
    private SharedPreferences preferences;
    private RadioButton rdbtnCheckOnlineCache, rdbtnCheckMapFolder, rdbtnCheckPreBuilt;
    private TextView tvPreviewTitle, tvBrowseMapStyle;
    private TextView tvWhatsThis;
    private ArrayAdapter<String> mainMapSourceAdapter, mappackageMapSourceAdapter, prebuiltMapAdapter;
    private RelativeLayout relOnlineCachePanel, relMapFolderPanel, relPreBuildPanel;
    private Button btnLanguage;
    /**
     * Inverse of the internet-loading switch; every result carries it as "Preview" = !isOffline.
     */
    private boolean isOffline = false;
    private Switch swInternetLoading;
    private ToggleButton toggleBtnInternetLoading;
    /**
     * Set on the first touch of the package spinner so the several MotionEvents of one gesture
     * start the browser only once; cleared when any browse result comes back.
     */
    private boolean isTouch = false;
    /**
     * Set when the online cache is chosen; only checkChangeListener reads and clears it.
     */
    private boolean changePackage = false;

    private Spinner spMainTile, spMapPackage, spMapPackageSource, spPrebuiltMap;
    /**
     * Storage chosen at startup, assigned only in onCreate; setResultIntent compares it with
     * strMapStorage.
     */
    private String selectedMapStorage = MAINTILE;
    /**
     * "cmapstorage" as read in onCreate, before any listener rewrites the preference, so it is the
     * baseline for detecting a change.
     */
    private String strMapStorage = null;
    /**
     * Languages read from the header of the first prebuilt .map file; null until loadPrebuiltMap
     * succeeds, and the language dialog lists them after a "default" entry.
     */
    private String[] mLanguages;

    int[] onState = new int[]{android.R.attr.state_enabled,
            android.R.attr.state_selected,
            android.R.attr.state_checked};

    int[] offState = new int[]{android.R.attr.state_enabled,};
    /**
     * When true, setResultIntent reports storage_change as true whatever the storage comparison
     * says, and spinnerChangePosition sends it as is.
     */
    private boolean mPackageChange = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // picks it up.
        ThemeHelper.getInstance().setThemeTranslucent(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_layer_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ThemeHelper.getInstance().setThemeViewBackground(getApplicationContext(), findViewById(R.id.container));

        // Defaults to false, so the internet-loading switch starts on when the caller passes no
        // "offline" extra.
        isOffline = getIntent().getBooleanExtra("offline", false);

        String currentTrip = getIntent().getStringExtra("currenttrip");
        rdbtnCheckOnlineCache = (RadioButton) findViewById(R.id.rdbtn_ml_online_tile);
        rdbtnCheckMapFolder = (RadioButton) findViewById(R.id.rdbtn_ml_map_folder);
        rdbtnCheckPreBuilt = (RadioButton) findViewById(R.id.rdbtn_ml_prebuilt_map);
        relOnlineCachePanel = (RelativeLayout) findViewById(R.id.rel_ml_online_cache_tile_panel);
        relMapFolderPanel = (RelativeLayout) findViewById(R.id.rel_ml_save_map_folders_panel);
        relPreBuildPanel = (RelativeLayout) findViewById(R.id.rel_ml_prebuild_map_panel);
        spMainTile = (Spinner) findViewById(R.id.sp_ml_online_recent_map_source);
        spMapPackage = (Spinner) findViewById(R.id.sp_ml_map_folder);
        spMapPackageSource = (Spinner) findViewById(R.id.sp_ml_map_folder_map_source);
        spPrebuiltMap = (Spinner) findViewById(R.id.sp_ml_map_file);
        tvPreviewTitle = (TextView) findViewById(R.id.tv_ml_preview_msg);
        tvBrowseMapStyle = (TextView) findViewById(R.id.tv_link_map_config_style);
        btnLanguage = (Button) findViewById(R.id.btn_ml_language);
        tvWhatsThis = (TextView) findViewById(R.id.tv_ml_prebuilt_whats_this);
        // API 14 and later use a Switch, older ones a ToggleButton under the same view id; both
        // show the inverse of isOffline.
        if (Build.VERSION.SDK_INT >= 14) {
            swInternetLoading = (Switch) findViewById(R.id.switch_ml_internet_loading);
            swInternetLoading.setChecked(!isOffline);
            setPreviewMessage(isOffline);
            // The listener is attached after setChecked, so setting the initial state does not run
            // it.
            swInternetLoading.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    isOffline = !isChecked;
                    setPreviewMessage(isOffline);

                }
            });
        } else {
            toggleBtnInternetLoading = (ToggleButton) findViewById(R.id.switch_ml_internet_loading);
            toggleBtnInternetLoading.setChecked(!isOffline);
            setPreviewMessage(isOffline);
            toggleBtnInternetLoading.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    isOffline = !isChecked;
                    setPreviewMessage(isOffline);

                }
            });

        }

        TextView tvCurrentTrip = (TextView) findViewById(R.id.tv_ml_current_trip_name);
        tvCurrentTrip.setText(getString(R.string.import_into_current) + " " + currentTrip);
        // Registering the listeners first matters: checkUncheck below checks a radio button, which
        // fires its listener with the side effects that the branches then undo or repeat.
        loadControls();
        // This named store holds "cmapstorage", "mpname_pref", the pipe-separated label groups and
        // "mapstyle_name"; language and help flags live in the default preferences instead.
        preferences = getSharedPreferences("com.critermap.backcountrynavigator.MapPreferences", Context.MODE_PRIVATE);
        mainMapSourceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        mainMapSourceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mappackageMapSourceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        mappackageMapSourceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        prebuiltMapAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        prebuiltMapAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        loadMainTileCacheMapSource();
        // Read after loadControls but before checkUncheck, whose radio listeners may overwrite
        // "cmapstorage".
        strMapStorage = preferences.getString("cmapstorage", MAINTILE);
        String mapFolder = getPreviousMapPackage();
        if (strMapStorage.equals(MAINTILE)) {
            // The online radio's listener, fired by checkUncheck, forces the switch online and
            // sets both change flags; the saved offline state and the resets below undo that so a
            // plain startup reports no change.
            boolean wasOffline = isOffline;
            checkUncheck(R.id.rel_ml_online_cache_tile_button);
            setSwitch(wasOffline);
            changePackage = false;
            mPackageChange = false;
            selectedMapStorage = MAINTILE;
        } else if (strMapStorage.equals(PREBUILT_MAP)) {
            // checkUncheck fires the prebuilt radio listener, which already stores PREBUILT_MAP
            // and loads the list; loadPrebuiltMap runs once more here.
            selectedMapStorage = PREBUILT_MAP;
            checkUncheck(R.id.rel_ml_prebuild_map_button);
            loadPrebuiltMap();
        } else {
            // Here "cmapstorage" holds a package name. selectedMapStorage takes the stored package
            // name, which may be null; loadMapPakcage then does nothing for null.
            selectedMapStorage = mapFolder;
            checkUncheck(R.id.rel_ml_saved_map_folders_button);
            loadMapPakcage(mapFolder);
        }
        spMainTile.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0, which the spinner also reports when it first lays out, is ignored.
                // The last entry is the "More..." item appended in loadMainTileCacheMapSource and
                // returns the same result code as the map source button. Example: labels "A|B|C"
                // give A, B, C, More... (count 4); positions 1 and 2 return MapIndex, and position
                // 3 opens more sources.
                if (position != 0 && position != parent.getCount() - 1)
                    spinnerChangePosition(position);
                else if (position != 0 && position == parent.getCount() - 1)
                    setResultIntent(R.id.btn_ml_map_source);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // A touch on the package spinner opens the package browser; returning false leaves the
        // event to the spinner's own handling.
        spMapPackage.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isTouch) {
                    isTouch = true;
                    Intent intent = new Intent(MapLayersActivity.this,
                            BrowseMapPackageActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_BROWSE);
                }
                return false;
            }
        });
        spMapPackageSource.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is skipped here too; any other map source in the package finishes
                // with its index as MapIndex.
                if (position != 0) {
                    spinnerChangePosition(position);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spPrebuiltMap.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != 0) {
                    // Set before finishing so the result reports storage_change as true for a
                    // prebuilt layer pick.
                    mPackageChange = true;
                    spinnerChangePosition(position);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        tvWhatsThis.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MapLayersActivity.this, PrebuiltMapExplainationActivity.class);
                startActivity(intent);

            }
        });
        // The style link is underlined and labelled only when a style name has been stored.
        String mapStyle = preferences.getString("mapstyle_name", null);
        if (mapStyle != null) {
            tvBrowseMapStyle.setPaintFlags(tvBrowseMapStyle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            tvBrowseMapStyle.setText(getString(R.string.style) + mapStyle);
        }
        tvBrowseMapStyle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The style link acts only after loadPrebuiltMap has set an adapter with at least
                // one layer; otherwise a toast asks the user to choose a map first.
                if (spPrebuiltMap.getAdapter() != null && spPrebuiltMap.getAdapter().getCount() > 0)
                    setResultIntent(v.getId());
                else
                    Toast.makeText(MapLayersActivity.this, getString(R.string.map_style_choose_msg),
                            Toast.LENGTH_LONG).show();
            }
        });
        btnLanguage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MapLayersActivity.this);
                String mapLanguage = pref.getString("mapsforge_language", "default");
                // Puts "default" at index 0 ahead of the map's languages and preselects the stored
                // one. Example: mLanguages {"en","de"} with "de" stored gives [default, en, de]
                // and selectedIndex 2; an unknown stored value leaves index 0.
                String[] listLanguage = new String[mLanguages.length + 1];
                listLanguage[0] = "default";
                int offset = 1; // leave default at index 0
                int selectedIndex = 0;
                for (String cur : mLanguages) {
                    listLanguage[offset] = cur;
                    if (cur.equals(mapLanguage))
                        selectedIndex = offset;
                    offset++;
                }
                new AlertDialog.Builder(MapLayersActivity.this)
                        .setTitle(getString(R.string.language))
                        .setSingleChoiceItems(listLanguage, selectedIndex,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SharedPreferences.Editor editor = pref.edit();
                                        // Index 0 holds "default", so lang and listLanguage[which]
                                        // are the same string; the choice goes both to BCNSettings
                                        // and to the default preferences.
                                        String lang = which != 0 ? listLanguage[which] : "default";
                                        BCNSettings.mapsforgeLanguage.set(lang);
                                        editor.putString("mapsforge_language",
                                                listLanguage[which]);
                                        editor.commit();
                                        dialog.dismiss();
                                    }
                                }).create().show();
            }
        });
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean doNotShow = prefs.getBoolean("disable_help_screen", false);
        // Help is shown only on a fresh start, not on recreation, and only when the user has not
        // disabled help screens.
        if (savedInstanceState == null && !doNotShow)
            isFirstCheck();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);
        // Back leaves through setResultIntent so the caller still gets the Preview and
        // storage_change extras.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            setResultIntent(R.id.map_cp_result);
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // If prebuilt storage is stored but its spinner ended up with no layers, "cmapstorage" is
        // put back to the value read at startup; a null adapter skips this.
        String layerStorage = preferences.getString("cmapstorage", MAINTILE);
        if (layerStorage.equalsIgnoreCase(PREBUILT_MAP)) {
            Log.e(LOG_TAG, "onPause " + layerStorage);
            if (spPrebuiltMap.getAdapter() != null && spPrebuiltMap.getAdapter().getCount() == 0)
                setCustomMapPackage(strMapStorage);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // The up button returns the same result as back; the help item opens the same two pages
        // and request code as isFirstCheck.
        if (item.getItemId() == android.R.id.home)
            setResultIntent(R.id.map_cp_result);
        else if (item.getItemId() == R.id.menu_help)
            HelpActivityLauncher.launchHelp(this,
                    new String[]{"help_map_controlpanel_0", "help_map_controlpanel_1"},
                    10005);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_help_only, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // isTouch is cleared for any result so the next touch can open the browser again.
        if (requestCode == REQUEST_CODE_BROWSE) {
            isTouch = false;
            if (resultCode == RESULT_OK) {
                String selectedMap = data.getStringExtra("mappackage");
                // A package other than the stored one is stored and loaded; the same package, or
                // none, only refreshes its map source list. Any OK result marks a package change,
                // and a cancel clears it.
                if (selectedMap != null
                        && !selectedMap.equals(getPreviousMapPackage()))
                    loadMapPakcage(selectedMap);
                else
                    loadSelectedMPMapSource();
                mPackageChange = true;
            } else
                mPackageChange = false;
        }
    }

    /**
     * Wires the three panel rows, their radio buttons and the link rows. A row click calls
     * checkUncheck, which checks the matching radio and fires its listener, so much of the
     * selection work runs twice; the repeated preference writes store the same values.
     */
    private void loadControls() {
        RelativeLayout onlineCache = (RelativeLayout) findViewById(R.id.rel_ml_online_cache_tile_button);
        onlineCache.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The online choice sets both change flags, turns internet loading on
                // (setSwitch(false) means not offline) and stores MAINTILE.
                changePackage = true;
                mPackageChange = true;
                checkUncheck(R.id.rel_ml_online_cache_tile_button);
                setSwitch(false);
                setCustomMapPackage(MAINTILE);
            }
        });
        RelativeLayout saveFolder = (RelativeLayout) findViewById(R.id.rel_ml_saved_map_folders_button);
        saveFolder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkUncheck(R.id.rel_ml_saved_map_folders_button);
                // A row click passes true so that loading an existing package marks a change; the
                // radio listener passes false.
                switchToSavedMapFolder(true);
            }
        });
        RelativeLayout prebuiltMap = (RelativeLayout) findViewById(R.id.rel_ml_prebuild_map_button);
        prebuiltMap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The row marks a change itself; the radio's checked listener does not, so the
                // click listener below supplies it for taps on the radio.
                mPackageChange = true;
                checkUncheck(R.id.rel_ml_prebuild_map_button);
                setCustomMapPackage(PREBUILT_MAP);
                loadPrebuiltMap();
            }
        });
        rdbtnCheckOnlineCache.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    changePackage = true;
                    mPackageChange = true;
                    checkUncheck(R.id.rel_ml_online_cache_tile_button);
                    setSwitch(false);
                    setCustomMapPackage(MAINTILE);
                }

            }
        });
        rdbtnCheckMapFolder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    checkUncheck(R.id.rel_ml_saved_map_folders_button);
                    switchToSavedMapFolder(false);
                }
            }
        });
        rdbtnCheckPreBuilt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    checkUncheck(R.id.rel_ml_prebuild_map_button);
                    setCustomMapPackage(PREBUILT_MAP);
                    loadPrebuiltMap();

                }
            }
        });
        rdbtnCheckPreBuilt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPackageChange = true;

            }
        });
        // These four rows return their own view id as the result code, so the caller can tell
        // which row was tapped.
        RelativeLayout manuelImport = (RelativeLayout) findViewById(R.id.rel_ml_download_history);
        manuelImport.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResultIntent(v.getId());
            }
        });
        RelativeLayout areaDownload = (RelativeLayout) findViewById(R.id.rel_ml_select_areas_download);
        areaDownload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResultIntent(v.getId());
            }
        });
        RelativeLayout overlays = (RelativeLayout) findViewById(R.id.rel_ml_overalays);
        overlays.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResultIntent(v.getId());
            }
        });
        RelativeLayout import_recording = (RelativeLayout) findViewById(R.id.rel_ml_trip);
        import_recording.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResultIntent(v.getId());
            }
        });
        Button btnOnlineSource = (Button) findViewById(R.id.btn_ml_map_source);
        btnOnlineSource.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResultIntent(v.getId());

            }
        });
        Button btnBrowse = (Button) findViewById(R.id.btn_ml_browse);
        btnBrowse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without setResult, so the caller receives the default canceled result.
                Intent intent = new Intent(MapLayersActivity.this, MobileAtlasExplorer.class);
                startActivity(intent);
                finish();
            }
        });

    }

    /**
     * Hides all three panels, then checks one radio and shows its panel; any id other than the two
     * named selects prebuilt. Checking an unchecked radio fires its listener, which calls back
     * here; the radio is then already checked and does not fire again, which ends the recursion.
     */
    private void checkUncheck(int checkId) {
        relOnlineCachePanel.setVisibility(View.GONE);
        relMapFolderPanel.setVisibility(View.GONE);
        relPreBuildPanel.setVisibility(View.GONE);
        if (checkId == R.id.rel_ml_online_cache_tile_button) {
            rdbtnCheckMapFolder.setChecked(false);
            rdbtnCheckPreBuilt.setChecked(false);
            rdbtnCheckOnlineCache.setChecked(true);
            relOnlineCachePanel.setVisibility(View.VISIBLE);
        } else if (checkId == R.id.rel_ml_saved_map_folders_button) {
            rdbtnCheckMapFolder.setChecked(true);
            rdbtnCheckPreBuilt.setChecked(false);
            rdbtnCheckOnlineCache.setChecked(false);
            relMapFolderPanel.setVisibility(View.VISIBLE);

        } else {
            rdbtnCheckOnlineCache.setChecked(false);
            rdbtnCheckMapFolder.setChecked(false);
            rdbtnCheckPreBuilt.setChecked(true);
            relPreBuildPanel.setVisibility(View.VISIBLE);
        }

    }

    private void setResultIntent(int resultCode) {
        // storage_change is true whenever mPackageChange is set. Otherwise it is true only if both
        // storages are non-null and differ ignoring case. Example: "maintilecache" vs
        // "MAINTILECACHE" gives false, and a null package name gives false.
        boolean mapStorageChange = strMapStorage != null && selectedMapStorage != null && !selectedMapStorage.equalsIgnoreCase(strMapStorage);
        mapStorageChange = mPackageChange ? mPackageChange : mapStorageChange;

        Intent intent = new Intent();
        intent.putExtra("Preview", !isOffline);
        intent.putExtra("storage_change", mapStorageChange);
        // The result code is the caller-supplied id, such as map_cp_result or a row id, not
        // RESULT_OK.
        setResult(resultCode, intent);
        finish();
    }

    private void loadPrebuiltMap() {

        // Layer labels are split on "|" and empty pieces dropped. Example: "Topo|Roads|" gives
        // Topo and Roads.
        prebuiltMapAdapter.clear();
        String layerlabels = preferences.getString("PrebuiltMapLayerLabelGroup", "");

        String[] longArray = layerlabels.split("\\|");
        for (int i = 0; i < longArray.length; i++) {
            String s = longArray[i];
            if (s.length() > 0)
                prebuiltMapAdapter.add(s);
        }
        spPrebuiltMap.setAdapter(prebuiltMapAdapter);
        String mapChoices = preferences.getString("PrebuiltMapLayerChoiceGroup", "");
        String[] mapChoicesArray = mapChoices.split("\\|");
        // split always returns at least one element, so index 0 exists. An empty preference gives
        // an empty first entry, which skips the language lookup and leaves the button hidden.
        if (mapChoicesArray != null && mapChoicesArray.length > 0) {
            String file = mapChoicesArray[0];
            // Hidden first so that it becomes visible only when the current .map file reports
            // languages.
            btnLanguage.setVisibility(View.GONE);
            if (file != null && !file.isEmpty()) {
                if (file.endsWith(".map")) {
                    try {

                        // Only the scheme-specific part of the URI is used as the path. Example:
                        // "file:/maps/x.map" opens "/maps/x.map".
                        MapFile mapDatastore = new MapFile(Uri.parse(file).getSchemeSpecificPart());
                        try {
                            mLanguages = mapDatastore.getMapLanguages();
                        } finally {
                            // Closing in finally releases the file even when reading the languages
                            // throws.
                            mapDatastore.close();
                        }
                        if (mLanguages != null && mLanguages.length > 0)
                            btnLanguage.setVisibility(View.VISIBLE);
                    } catch (MapFileException e) {
                        // A bad map file is logged and reported to Crashlytics; the language
                        // button stays hidden.
                        Log.e(LOG_TAG, e.getMessage());
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        }
    }

    private void loadMainTileCacheMapSource() {
        // Labels come from "LayerLabelGroup" split on "|". "More..." is appended and the adapter
        // set only when at least one label exists, so with none the spinner keeps its previous
        // adapter.
        mainMapSourceAdapter.clear();
        String layerlabels = preferences.getString("LayerLabelGroup", "");
        String[] longArray = layerlabels.split("\\|");
        for (int i = 0; i < longArray.length; i++) {
            String s = longArray[i];
            if (s.length() > 0)
                mainMapSourceAdapter.add(s);
        }
        if (mainMapSourceAdapter.getCount() > 0) {
            mainMapSourceAdapter.add("More...");
            spMainTile.setAdapter(mainMapSourceAdapter);
        }
    }

    private void switchToSavedMapFolder(boolean notification) {
        // A stored, non-empty package whose folder FileBase/archives/<name> exists is loaded
        // directly; otherwise the package browser opens and onActivityResult finishes the choice.
        String savedMapFolder = getPreviousMapPackage();
        if (savedMapFolder != null && !savedMapFolder
                .equals("")) {
            String mPackagePath = BCNSettings.FileBase.get()
                    + "/archives/" + savedMapFolder;
            File mPackageFile = null;
            if (savedMapFolder != null) {
                mPackageFile = new File(mPackagePath);
            }
            if (savedMapFolder == null || !mPackageFile.exists()) {
                Intent intent = new Intent(this,
                        BrowseMapPackageActivity.class);
                startActivityForResult(intent, REQUEST_CODE_BROWSE);

            } else {
                loadMapPakcage(savedMapFolder);
                // Only the row-click path flags a change; the radio path, also fired from
                // onCreate, does not.
                if (notification)
                    mPackageChange = true;
            }
        } else {
            Intent intent = new Intent(this, BrowseMapPackageActivity.class);
            startActivityForResult(intent, REQUEST_CODE_BROWSE);
        }
    }

    private String getPreviousMapPackage() {
        // Null when no package has ever been chosen.
        String mapFolder = preferences.getString("mpname_pref", null);
        return mapFolder;
    }

    /**
     * Updates the offline flag and finishes with map_cp_result unless changePackage is set;
     * clearing changePackage afterwards means only one such call is skipped.
     */
    private void checkChangeListener(boolean isChecked) {
        isOffline = !isChecked;
        if (!changePackage)
            setResultIntent(R.id.map_cp_result);
        changePackage = false;
    }

    /**
     * The parameter shadows the field; the preview title follows whichever value is passed in.
     */
    private void setPreviewMessage(boolean isOffline) {

        if (!isOffline)
            tvPreviewTitle.setText(getString(R.string.str_switch_preview_title));
        else
            tvPreviewTitle.setText(getString(R.string.cache_tile));
    }

    private String loadSelectedMPMapSource() {
        String previousMapPackage = getPreviousMapPackage();
        String mPackagePath = "";
        File mPackageFile = null;
        // No stored package name, or a missing folder, resets "cmapstorage" to MAINTILE. Example:
        // package "Alps" gives the tracker path FileBase/archives/Alps/AlpsTracker.sqlite, but
        // only the folder FileBase/archives/Alps is checked for existence.
        if (previousMapPackage != null && !previousMapPackage.equals("")) {
            mPackagePath = BCNSettings.FileBase.get()
                    + "/archives/" + previousMapPackage + "/"
                    + previousMapPackage
                    + "Tracker.sqlite";
            String trackerPath = BCNSettings.FileBase.get()
                    + "/archives/" + previousMapPackage;
            mPackageFile = new File(trackerPath);
            if (!mPackageFile.exists() || mPackagePath == null) {
                setCustomMapPackage(MAINTILE);

            } else {
                // The package spinner shows just the current package; touching it opens the
                // browser rather than choosing among items.
                spMapPackage.setAdapter(new ArrayAdapter<String>(this,
                        android.R.layout.simple_spinner_item, new String[]{previousMapPackage}));
                MapPackageTrackerDatabase mapPackageTrackerDatabase = MapPackageTrackerDatabase
                        .getInstance(mPackagePath);
                // The source spinner is refilled only when the tracker database has at least one
                // short name; otherwise it keeps its earlier entries.
                if (mapPackageTrackerDatabase != null && mapPackageTrackerDatabase.getAllShortName().size() > 0)
                    loadMapPackageMapSource(mapPackageTrackerDatabase);
            }
        } else {
            setCustomMapPackage(MAINTILE);
        }
        // Returns the stored package name, or null, whether or not loading succeeded.
        return previousMapPackage;
    }

    private void loadMapPackageMapSource(MapPackageTrackerDatabase dbInstance) {
        // Display names are added in the order the tracker database returns them.
        mappackageMapSourceAdapter.clear();
        ArrayList<String> displayNameList = dbInstance.getAllDisplayName();
        if (displayNameList.size() > 0) {
            for (String displayname : displayNameList) {
                mappackageMapSourceAdapter.add(displayname);
            }
        }
        spMapPackageSource.setAdapter(mappackageMapSourceAdapter);
    }


    private void setMapPackage(String mapPackage) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("mpname_pref", mapPackage);
        // commit writes synchronously, so later reads of "mpname_pref" see the new value at once.
        editor.commit();
    }

    private void setCustomMapPackage(String mapPackage) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("cmapstorage", mapPackage);
        // Written synchronously for the same reason; onPause and the next onCreate read this key.
        editor.commit();
    }

    private void loadMapPakcage(String currentSelectedMapPackage) {
        if (currentSelectedMapPackage != null) {
            // The package name is stored both as the storage choice and as the current package,
            // then its sources are reloaded; null changes nothing.
            setCustomMapPackage(currentSelectedMapPackage);
            setMapPackage(currentSelectedMapPackage);
            loadSelectedMPMapSource();
        }
    }

    private void setSwitch(boolean isOffline) {
        // The field is set before the control, and the control's listener fires only if its
        // checked state changes, writing the same value back.
        this.isOffline = isOffline;
        if (Build.VERSION.SDK_INT >= 14) {
            swInternetLoading.setChecked(!isOffline);
        } else {
            toggleBtnInternetLoading.setChecked(!isOffline);
        }
    }

    private void isFirstCheck() {
        SharedPreferences sharedPrefs = getSharedPreferences("help_preference",
                Context.MODE_PRIVATE);
        // Help appears until "help_map_controlpanel_0" is true in the "help_preference" store;
        // this method only reads that flag.
        boolean notFirstTime = sharedPrefs.getBoolean(
                "help_map_controlpanel_0", false);
        if (!notFirstTime) {
            HelpActivityLauncher.launchHelp(this,
                    new String[]{"help_map_controlpanel_0", "help_map_controlpanel_1"},
                    10005);
        }

    }


    /**
     * Unlike setResultIntent, storage_change here is mPackageChange alone, and MapIndex carries
     * the position chosen in whichever spinner called.
     */
    private void spinnerChangePosition(int position) {
        Intent intent = new Intent();
        intent.putExtra("MapIndex", position);
        intent.putExtra("Preview", !isOffline);
        intent.putExtra("storage_change", mPackageChange);
        setResult(R.id.map_cp_result, intent);
        finish();

    }


}

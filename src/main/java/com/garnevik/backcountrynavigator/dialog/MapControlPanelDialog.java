/*
 * Shows a two-tab map control panel, then closes and hands its choices back through an activity
 * result. Tab 0 uses the main tile cache. Tab 1 uses a saved map package, which is a folder under
 * FileBase plus "/archives". Two keys in the "com.critermap.backcountrynavigator.MapPreferences"
 * file hold the shared state: "cmapstorage" is the active storage, where MAINTILE means the main
 * cache, and "mpname_pref" is the last package chosen. Switches, spinners, tab clicks and the
 * browse result update those keys. Each exit fills mResultIntent and calls finish().
 */
package com.garnevik.backcountrynavigator.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.garnevik.backcountrynavigator.BrowseMapPackageActivity;
import com.garnevik.backcountrynavigator.data.MapPackageTrackerDatabase;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.trailmaps.TrailMapFactory;
import com.garnevik.backcountrynavigator.utils.HelpActivityLauncher;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is itself the listener for the preview and save switches, for both map-source
 * spinners and for the four panel buttons; each handler tells them apart by view id or by which
 * branch it runs.
 */
public class MapControlPanelDialog extends AppCompatActivity implements
        CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener, View.OnClickListener {
    /**
     * Only one pair, switches or toggles, is assigned in onCreate, chosen by SDK level; the helper
     * methods below repeat the same SDK test so they never touch the unassigned pair.
     */
    private Switch switchPreview, switchSave;
    private ToggleButton togglePreview, toggleSave;
    private ArrayAdapter<String> mLayerAdapter;
    private ArrayAdapter<String> mLayerAdapterSave;
    /**
     * Read from the "offline" intent extra; the preview switch starts as its negation, and
     * onCheckedChanged compares against that starting value.
     */
    private boolean offline;
    /**
     * Becomes true once the storage selection or map package changes, and is returned to the
     * caller as the "ischange" extra.
     */
    private boolean isChange = false;
    private View mButtonChooseMapSource, mButtonChooseMobileAtlas, mButtonDownloadHistory, mButtonSelectMapDownload;
    private SharedPreferences preferences;
    private Spinner mSpinnerPreviewCache, mSpinnerMapPackage, mSpinnerSaveMapSource;
    /**
     * Counts storage-spinner selections, so the first callback at position 0 neither re-enables
     * the map-source button nor forces preview on.
     */
    private int cntr = 0;
    /**
     * Shared by every exit path, so extras put in by earlier handlers stay in the intent that is
     * finally returned.
     */
    Intent mResultIntent = new Intent();
    private String strCurrentTrip = null;
    private Spinner spinnerStorageTile;
    private TextView tvCMapSourceStorage;
    private Spinner spCMapSourceStorage;
    /**
     * Index in the storage list of the folder named by getMapPackage's argument; entry 0 is the
     * main cache, so folders start at 1.
     */
    private int cMapStoragePos = 0;
    private TabHost tabs = null;
    private static final int REQUEST_CODE_BROWSE = 1000;
    /**
     * Stops the package spinner from starting the browse activity more than once; onActivityResult
     * clears it when that activity returns.
     */
    private boolean isTouch = false;
    private TextView tvPreviewOffMessage;
    /**
     * Appended to BCNSettings.FileBase to form the package root; each package is a folder <name>
     * that holds <name>Tracker.sqlite.
     */
    private static final String ARCHIVESDIR = "/archives";
    /**
     * Value stored under "cmapstorage" for the main tile cache, and also the default used whenever
     * that key is absent.
     */
    private static final String MAINTILE = "maintilecache";


    /**
     * Override functions android.app.Activity
     */

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call and before createTab, which looks up
        // the TabHost.
        setContentView(R.layout.control_panel);
        ImageButton btnClose = (ImageButton) findViewById(R.id.btn_toolbar_close);
        // The toolbar close button is hidden; the up arrow enabled next leads to the
        // android.R.id.home branch of onOptionsItemSelected instead.
        btnClose.setVisibility(View.GONE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Builds the tabs first, because later steps here and loadSelectedMPMapSource call
        // tabs.setCurrentTab, and tabs is null until now.
        createTab();
        tvPreviewOffMessage = (TextView) findViewById(R.id.tv_preview_msg);
        preferences = getSharedPreferences("com.critermap.backcountrynavigator.MapPreferences",
                MODE_PRIVATE);
        mLayerAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item);
        mLayerAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // choose map source
        mButtonChooseMapSource = findViewById(R.id.cp_button_choose_map);

        offline = getIntent().getBooleanExtra(
                "offline", false);

        // Read once to set the starting state of the switches and the tab; the handlers re-read
        // the key each time because it changes while the panel is open.
        String cmapstorage = preferences.getString("cmapstorage",MAINTILE);

        mSpinnerPreviewCache = (Spinner) findViewById(R.id.spin_current_map_source);
        // Shared with the save map-source spinner; any selection other than position 0 closes the
        // panel.
        mSpinnerPreviewCache.setOnItemSelectedListener(this);

        mLayerAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item);
        mLayerAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerPreviewCache.setAdapter(mLayerAdapter);

        mSpinnerMapPackage = (Spinner) findViewById(R.id.spin_save_package);
        mSpinnerSaveMapSource = (Spinner) findViewById(R.id.spin_save_map_source);
        mSpinnerSaveMapSource.setOnItemSelectedListener(this);

        mLayerAdapterSave = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item);
        // Both branches attach the listener before calling setChecked, so a setChecked that
        // changes state runs onCheckedChanged. With offline false the preview goes to true, which
        // equals !offline, so the handler does not finish the activity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            togglePreview = (ToggleButton) findViewById(R.id.switch_control_preview);
            toggleSave = (ToggleButton) findViewById(R.id.switch_control_save);

            togglePreview.setOnCheckedChangeListener(this);
            toggleSave.setOnCheckedChangeListener(this);

            // Preview starts on only when the storage is the main cache and offline is false; with
            // a package as storage, both start off.
            if (cmapstorage.equals(MAINTILE)) {
                togglePreview.setChecked(!offline);
                toggleSave.setChecked(false);

            } else {
                togglePreview.setChecked(false);
                toggleSave.setChecked(false);
            }

        } else {
            switchPreview = (Switch) findViewById(R.id.switch_control_preview);
            switchSave = (Switch) findViewById(R.id.switch_control_save);

            switchPreview.setOnCheckedChangeListener(this);
            switchSave.setOnCheckedChangeListener(this);

            if (cmapstorage.equals(MAINTILE)) {
                switchPreview.setChecked(!offline);
                switchSave.setChecked(false);
            } else {
                switchPreview.setChecked(false);
                switchSave.setChecked(false);
            }

        }

        // Fills the preview spinner from the stored "LayerLabelGroup" list.
        loadMainTileCacheMapSource();

        mLayerAdapterSave
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Touching the package spinner opens the browse activity instead of choosing inline. The
        // first touch returns false so the spinner still gets the event; later touches are
        // consumed until the result arrives.
        mSpinnerMapPackage
                .setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (isTouch == false) {
                            isTouch = true;
                            Intent i = new Intent(MapControlPanelDialog.this,
                                    BrowseMapPackageActivity.class);
                            startActivityForResult(i, REQUEST_CODE_BROWSE);
                            return false;
                        } else
                            return true;
                    }

                });

        // A stored package as storage opens the saved-folders tab and reloads its map sources, if
        // a package name is remembered.
        if (!cmapstorage.equals(MAINTILE)) {
            tabs.setCurrentTab(1);
            // load my previous map package
            String mapName = getPreviousMapPackage();
            if (mapName != null) {
                loadSelectedMPMapSource();
            }
        }

        // Based on !offline, not on the switch's current state.
        setPreviewSummary(!offline);
        strCurrentTrip = getIntent().getStringExtra("currenttrip");

        mButtonChooseMapSource.setOnClickListener(this);

        // choose mobile atlas
        mButtonChooseMobileAtlas = findViewById(R.id.cp_button_choose_atlas);
        mButtonChooseMobileAtlas.setOnClickListener(this);

        // list of downloads
        mButtonDownloadHistory = findViewById(R.id.download_history);
        // The download-history button may be absent from the layout, hence the null check.
        if (mButtonDownloadHistory!=null){
            mButtonDownloadHistory.setOnClickListener(this);
        }

        // select map for download
        mButtonSelectMapDownload = findViewById(R.id.tb_select_for_download);
        mButtonSelectMapDownload.setOnClickListener(this);

        // select show trail maps
        View selectShowTrailMaps = findViewById(R.id.tb_showing_trailmaps);
        TextView tv_showing_trailmaps = (TextView) findViewById(R.id.tv_showing_trailmaps);
        List<String> openTrailMaps = TrailMapFactory.getInstance().getOpenTrailMapNames();
        int totalMaps = TrailMapFactory.getInstance().getNumberOfTrailMaps();

        // totalMaps is reused. After the check it is reset and recounted as the number of open
        // trail maps. For example, 3 maps with 2 open gives the label "<text> : 2".
        if (totalMaps > 0) {
            selectShowTrailMaps.setVisibility(View.VISIBLE);
            String opened = "";
            totalMaps = 0;
            for(String openedMap : openTrailMaps)
            {
                opened += openedMap + "\n";
                totalMaps++;
            }
            tv_showing_trailmaps.setText(tv_showing_trailmaps.getText() + " : " + totalMaps);
        }

        //current trip
        TextView tvCurrentTrip = (TextView) findViewById(R.id.tv_mp_current_trip);
        if (strCurrentTrip != null) {
            tvCurrentTrip.setText(strCurrentTrip);
        } else {
            tvCurrentTrip.setText(getString(R.string.str_no_trip_selected));
        }

        // The current-trip row returns the clicked view's id as the result code, not
        // R.id.map_cp_result, along with whatever extras mResultIntent already holds.
        findViewById(R.id.ln_panel_show_current_trip).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                setResult(v.getId(), mResultIntent);
                finish();
            }
        });

        SharedPreferences rcmnd = PreferenceManager.getDefaultSharedPreferences(this);
        // savedInstanceState is non-null after a rotation, so help opens only on a fresh start and
        // only when "disable_help_screen" is false.
        if (null == savedInstanceState) { // don't open on screen rotate!
            if (!rcmnd.getBoolean("disable_help_screen", false)) {
                isFirstCheck();
            }
        }
    }

    /**
     * Three messages: preview on shows preview_msg; off on the main cache shows the preview-off
     * text; off on a package shows that preview is unavailable.
     */
    void setPreviewSummary(boolean b) {
        String cmapstorage = preferences.getString("cmapstorage",MAINTILE);
        if (!b) {
            if (cmapstorage.equals(MAINTILE)) {
                tvPreviewOffMessage.setText(getString(R.string.cp_preview_off_desc));
            } else
                tvPreviewOffMessage.setText(getString(R.string.str_preview_not_available));
            ;
        } else {
            tvPreviewOffMessage.setText(getString(R.string.preview_msg));
        }
    }

    /**
     * Override functions android.widget.CompoundButton.OnCheckedChangeListener
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        final String cmapstorage = preferences.getString("cmapstorage",MAINTILE);

        // The toggles and switches share the same ids, so this id test covers both SDK paths.
        if (buttonView.getId() == R.id.switch_control_preview) {

            if (isChecked) {
                // Turning preview on unchecks save. If save was checked, that fires the save
                // branch below, which resets storage to MAINTILE and re-enables the preview
                // spinner.
                setSaveSwitch(false);
            }
            setPreviewSummary(isChecked);

            // Only a change away from the starting state (!offline) can close the panel, and only
            // while save is unchecked. For example, with offline false, turning preview off gives
            // false != true and finishes.
            if ((isChecked != !offline)) {

                if (!isSaveFolderChecked()) {

                    // Leaving a package for the main cache this way resets the storage and counts
                    // as a change.
                    if (!cmapstorage.equals(MAINTILE)) {
                        setCustomMapPackage(MAINTILE);
                        isChange = true;
                    }


                    mResultIntent.putExtra("Preview", isChecked);
                    mResultIntent.putExtra("ischange", isChange);
                    setResult(R.id.map_cp_result, mResultIntent);
                    finish();
                }
            }

        } else if (buttonView.getId() == R.id.switch_control_save) {

            // Checking save only opens the confirmation dialog; that dialog acts only when tab 1
            // is showing.
            if (isChecked) {

                confirmDialogSwitchPreview();

            } else {

                setCustomMapPackage(MAINTILE);
                mSpinnerPreviewCache.setEnabled(true);
            }

        }

    }

    /**
     * Override functions android.widget.AdapterView.OnItemSelectedListener
     */

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {

        // Position 0 is ignored, which also absorbs the callback a Spinner fires for its first
        // selection. Other positions return "MapIndex" with the preview state and close the panel.
        if (position != 0) {

            mResultIntent.putExtra("Preview", isPreviewCacheChecked());
            mResultIntent.putExtra("MapIndex", position);
            mResultIntent.putExtra("isSpinner", true);
            setResult(R.id.map_cp_result, mResultIntent);
            finish();
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Override functions android.view.View.OnClickListener
     */

    @Override
    public void onClick(View v) {

        if(getMainMapPackage().equals(getCustomMapPackage()))
        {

        }
        else {
            if (tabs.getCurrentTab() == 1) {

                setCustomMapPackage(getPreviousMapPackage());

            } else {

                setCustomMapPackage(MAINTILE);

            }
        }

        // "NextActivity" carries the id of the clicked button, one of the four panel buttons this
        // activity listens to.
        mResultIntent.putExtra("Preview", isPreviewCacheChecked());
        mResultIntent.putExtra("ischange", isChange);
        mResultIntent.putExtra("NextActivity", v.getId());
        setResult(R.id.map_cp_result, mResultIntent);
        finish();
    }

    /**
     * Widget dialog GUI control, events, and data
     */

    private void loadMapPackage(String item) {

        // getMapPackage sets cMapStoragePos as a side effect, so it must run before the
        // setSelection below.
        final ArrayList<String> list = getMapPackage(item);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerStorageTile.setAdapter(adapter);
        // Captured after setAdapter; it is used to restore the selection when a chosen package has
        // no map sources.
        final int previousSelected = spinnerStorageTile.getSelectedItemPosition();
        if (list.size() > 0) {
            spinnerStorageTile.setSelection(cMapStoragePos);
        }

        spinnerStorageTile.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                boolean ispreviewcacheEnabled = false;

                final String cmapstorage = preferences.getString("cmapstorage",MAINTILE);
                String curCMStor = MAINTILE;

                // is main tile cache
                if (!offline) {
                    ispreviewcacheEnabled = true;
                } else {
                    ispreviewcacheEnabled = false;
                }
                String path = "";

                // Position 0 is the "Main Tile Cache" entry; every other position is a package
                // folder name.
                if (position != 0) {

                    String item = list.get(position);
                    curCMStor = item;
                    // For a folder "Alps", the path is FileBase +
                    // "/archives/Alps/AlpsTracker.sqlite".
                    path = BCNSettings.FileBase.get() + ARCHIVESDIR + "/" + item + "/" + item + "Tracker.sqlite";
                    final MapPackageTrackerDatabase db = MapPackageTrackerDatabase.getInstance(path);
                    // A package is accepted only if its tracker lists at least one short name. It
                    // then disables the map-source button and turns preview off.
                    if (db.getAllShortName().size() > 0) {
                        loadMapPackageMapSource(db);
                        mButtonChooseMapSource.setEnabled(false);
                        ispreviewcacheEnabled = false;
                    } else {
                        Toast.makeText(MapControlPanelDialog.this, MapControlPanelDialog.this.getString(R.string.str_no_mapsource), Toast.LENGTH_LONG).show();
                        // Going back to the earlier position makes the spinner call this listener
                        // again for that position.
                        spinnerStorageTile.setSelection(previousSelected);
                    }

                } else {
                    loadMainTileCacheMapSource();
                    // Skipped on the first callback (cntr 0), so the initial selection does not
                    // enable the map-source button or force preview on.
                    if (cntr > 0) {
                        mButtonChooseMapSource.setEnabled(true);
                        ispreviewcacheEnabled = true;
                    }
                }

                // Writes and flags a change only when the selection differs from the stored
                // storage; commit() writes synchronously.
                if (!cmapstorage.equals(curCMStor)) {

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("cmapstorage", curCMStor);
                    editor.commit();

                    isChange = true;
                }

                // Once isChange is set by any path, the preview switch follows the selection,
                // which can run onCheckedChanged and close the panel.
                if (isChange) {

                    setPreviewCacheSwitch(ispreviewcacheEnabled);
                }

                setPreviewSummary(ispreviewcacheEnabled);
                cntr++;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    private ArrayList<String> getMapPackage(String item) {

        final ArrayList<String> list = new ArrayList<>();
        // The replace turns the MAINTILE key into the label shown at index 0.
        list.add(MAINTILE
                .replace(MAINTILE,
                        "Main Tile Cache"));

        String mapPackageDir = BCNSettings.FileBase.get() + ARCHIVESDIR;
        File mapPackageLoc = new File(mapPackageDir);
        // A failed mkdirs is only logged; listFiles then returns null and the list keeps just the
        // main-cache entry.
        if (!mapPackageLoc.exists()) {
            if (!mapPackageLoc.mkdirs()) {
                Log.e("MapControlPanelDialog",
                        "Failure to create folder: " + mapPackageLoc);
            }
        }

        File f = new File(BCNSettings.FileBase.get() + ARCHIVESDIR);
        if (f.listFiles(dirFilter) != null) {
            // Starts at 1 to match list positions after the main-cache entry. For example, folders
            // [A, B] with item "B" give cMapStoragePos 2.
            int x = 1;
            for (File file : f.listFiles(dirFilter)) {
                if (file.getName() != null) {
                    String filename = file.getName();
                    // When no folder matches item, cMapStoragePos keeps its previous value.
                    if (filename.equals(item)) {
                        cMapStoragePos = x;
                    }
                    list.add(filename);
                    x++;
                }
            }
        }
        return list;
    }

    /**
     * Keeps only subdirectories, since each package is a folder.
     */
    FileFilter dirFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            if (file.isDirectory()) {
                return true;
            }
            return false;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_BROWSE:
                // Cleared for every result, so the next touch on the package spinner can open the
                // browser again.
                isTouch = false;
                if (resultCode == RESULT_OK) {
                    String mappackage = null;
                    mappackage = data.getStringExtra("mappackage");

                    // Only a package name that differs from the remembered one is stored, as both
                    // the current storage and the remembered package.
                    if (mappackage != null && !mappackage.equals(getPreviousMapPackage())) {
                        setCustomMapPackage(mappackage);
                        setMapPackage(mappackage);
                        loadSelectedMPMapSource();
                        isChange = true;
                        //turn off save folder
                        setSaveSwitch(false);
                    } else {
                        //turn off save folder
                        setSaveSwitch(false);
                        loadSelectedMPMapSource();
                    }
                } else {
                    // A cancelled browse still flags a change. With no remembered package,
                    // loadSelectedMPMapSource resets storage to MAINTILE and returns to tab 0,
                    // undoing the switch to tab 1 made by the tab click.
                    isChange = true;
                    //turn off save folder
                    setSaveSwitch(false);
                    loadSelectedMPMapSource();
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                String lastmappackage = getPreviousMapPackage();
                String currentmappackage = getMainMapPackage();
                // Storage is reset by tab only when it is the main cache or differs from the
                // remembered package. For example, storage "Alps" with "Alps" remembered is left
                // as it is.
                if (currentmappackage.equals(MAINTILE) || !currentmappackage.equals(lastmappackage))
                {
                    if (tabs.getCurrentTab() == 1) {

                        setCustomMapPackage(getPreviousMapPackage());

                    } else {

                        setCustomMapPackage(MAINTILE);

                    }
                }


                mResultIntent.putExtra("Preview", isPreviewCacheChecked());
                mResultIntent.putExtra("ischange", isChange);
                setResult(R.id.map_cp_result, mResultIntent);
                finish();
                // Returning true keeps the default back handling from also running after finish().
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Methods
     */

    private void loadMainTileCacheMapSource() {
        mLayerAdapter.clear();
        // "LayerLabelGroup" is a list separated by "|", so the pipe is escaped for the regex
        // split. Empty parts are skipped: "A|B||C" gives A, B, C, and an absent key gives an empty
        // adapter.
        String[] groups = preferences.getString(
                "LayerLabelGroup", "").split("\\|");
        String[] groupArray;
        int j = (groupArray = groups).length;
        for (int i = 0; i < j; i++) {
            String group = groupArray[i];
            if (group.length() > 0)
                mLayerAdapter.add(group);
        }
        mSpinnerPreviewCache.setAdapter(mLayerAdapter);
    }

    /**
     * Replaces the save spinner's entries with the tracker's display names; an empty tracker
     * leaves it empty.
     */
    private void loadMapPackageMapSource(MapPackageTrackerDatabase db) {
        mLayerAdapterSave.clear();
        ArrayList<String> alldname = db.getAllDisplayName();
        if (alldname.size() > 0) {
            for (String mapsource : alldname) {
                mLayerAdapterSave.add(mapsource);
            }
        }
        mSpinnerSaveMapSource.setAdapter(mLayerAdapterSave);

    }

    private void createTab() {

        tabs = (TabHost) findViewById(R.id.TabHost01);
        tabs.setup();
        TabHost.TabSpec spec = tabs.newTabSpec("tag1");
        spec.setContent(R.id.preview_cache);
        spec.setIndicator(getString(R.string.preview_cache));
        tabs.addTab(spec);

        TabHost.TabSpec spec3 = tabs.newTabSpec("tag2");
        spec3.setContent(R.id.save_map);
        spec3.setIndicator(getString(R.string.saved_map_folders));
        tabs.addTab(spec3);

        // These click listeners replace the default tab switching. Leaving tab 1 for tab 0 needs
        // confirmation unless the storage is already the main cache.
        tabs.getTabWidget().getChildAt(0).setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                if (tabs.getCurrentTab() == 1) {

                    if(getMainMapPackage().equals(MAINTILE))
                    {
                        tabs.setCurrentTab(0);
                    }
                    else {
                        confirmDialogSwitchPreview();
                    }
                } else {

                    tabs.setCurrentTab(0);

                }
            }
        });

        // Entering tab 1 first loads or browses for a package; clicking tab 1 while it is showing
        // does nothing.
        tabs.getTabWidget().getChildAt(1).setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                if (tabs.getCurrentTab() == 0) {

                    switchToSavedMapFolder();
                    tabs.setCurrentTab(1);
                }
            }
        });

        tabs.getTabWidget().getChildAt(0)
                .setBackgroundResource(R.drawable.tab_indicator_ab_bcn);
        tabs.getTabWidget().getChildAt(1)
                .setBackgroundResource(R.drawable.tab_indicator_ab_bcn);
        tabs.getTabWidget().setDividerDrawable(null);

        TextView tv = (TextView) tabs.getTabWidget().getChildAt(0)
                .findViewById(android.R.id.title);
        TextView tv3 = (TextView) tabs.getTabWidget().getChildAt(1)
                .findViewById(android.R.id.title);

        tv.setTextColor(this.getResources().getColorStateList(
                android.R.color.tab_indicator_text));
        tv3.setTextColor(this.getResources().getColorStateList(
                android.R.color.tab_indicator_text));

    }

    /**
     * Remembers the package name; callers pass "" to clear it, and commit() writes synchronously.
     */
    private void setMapPackage(String mp) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("mpname_pref", mp);
        editor.commit();
    }

    private String getPreviousMapPackage() {
        // Returns null when the key was never written, and "" after a reset; callers check for
        // both.
        return preferences.getString("mpname_pref", null);
    }

    /**
     * Returns the name read at the start, even in the branches that then reset it to "" and
     * MAINTILE.
     */
    private String loadSelectedMPMapSource() {

        String mapPackageName = getPreviousMapPackage();

        if (mapPackageName != null && !mapPackageName.equals("")) {

            File file = null;
            String filepath = BCNSettings.FileBase.get() + ARCHIVESDIR + "/" + mapPackageName + "/" + mapPackageName + "Tracker.sqlite";
            String archiveDir = BCNSettings.FileBase.get() + ARCHIVESDIR + "/" + mapPackageName;

            file = new File(archiveDir);
            // Checks that the package folder exists, not the tracker file. The package spinner
            // then shows that single name; choosing another goes through the touch listener.
            if (file.exists()) {
                mSpinnerMapPackage.setAdapter(new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_item,
                        new String[]{mapPackageName}));


                MapPackageTrackerDatabase db = MapPackageTrackerDatabase
                        .getInstance(filepath);
                if (db.getAllShortName().size() > 0) {
                    loadMapPackageMapSource(db);
                }
            } else {
                setMapPackage("");
                setCustomMapPackage(MAINTILE);
                tabs.setCurrentTab(0);
            }

        } else {
            setMapPackage("");
            setCustomMapPackage(MAINTILE);
            tabs.setCurrentTab(0);
        }
        return mapPackageName;
    }

    /**
     * A setChecked that changes state runs onCheckedChanged, which may close the panel.
     */
    private void setPreviewCacheSwitch(boolean b) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            togglePreview.setChecked(b);
        } else {
            switchPreview.setChecked(b);
        }

    }

    private void setSaveSwitch(boolean b) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            toggleSave.setChecked(b);
        } else {
            switchSave.setChecked(b);
        }

    }

    private void setCustomMapPackage(String name) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("cmapstorage", name);
        editor.commit();
    }

    private String getCustomMapPackage() {
        // Returns the active storage, or MAINTILE when the key is unset.
        return preferences.getString("cmapstorage",MAINTILE);
    }

    private String getMainMapPackage() {
        return preferences.getString("cmapstorage",MAINTILE);
    }


    private boolean isSaveFolderChecked() {
        boolean b = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            b = toggleSave.isChecked();
        } else {
            b = switchSave.isChecked();
        }

        return b;
    }

    private boolean isPreviewCacheChecked() {

        boolean b = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            b = togglePreview.isChecked();
        } else {
            b = switchPreview.isChecked();
        }
        return b;
    }

    /**
     * The dialog cannot be cancelled, so the user must pick yes or no. Yes acts only on tab 1. It
     * turns preview on before resetting the storage, so onCheckedChanged runs first and can close
     * the panel when offline is true.
     */
    private void confirmDialogSwitchPreview() {
        new AlertDialog.Builder(this).setMessage(this.getString(R.string.str_switch_preview_msg)).setTitle(getString(R.string.str_switch_preview_title))
                .setPositiveButton(this.getString(R.string.yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (tabs.getCurrentTab() == 1) {
                            tabs.setCurrentTab(0);
                            setPreviewCacheSwitch(true);
                            setCustomMapPackage(MAINTILE);
                            isChange = true;
                        }
                    }
                })
                .setNegativeButton(this.getString(R.string.no), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setCancelable(false)
                .create().show();
    }

    /**
     * With no remembered package, or a remembered folder that no longer exists, this opens the
     * browser. Otherwise it re-enables both spinners, reloads the package and flags a change.
     */
    private void switchToSavedMapFolder() {
        String mapPackageName = getPreviousMapPackage();

        if (mapPackageName == null || mapPackageName.equals("")) {

            Intent i = new Intent(MapControlPanelDialog.this,
                    BrowseMapPackageActivity.class);
            startActivityForResult(i, REQUEST_CODE_BROWSE);
        } else {
            String archiveDir = BCNSettings.FileBase.get() + ARCHIVESDIR + "/" + mapPackageName;
            if (mapPackageName != null
                    && (new File(archiveDir).exists())) {

                mSpinnerMapPackage.setEnabled(true);
                mSpinnerSaveMapSource.setEnabled(true);

                String mappackage = loadSelectedMPMapSource();
                // The returned name equals mapPackageName here, since that name was just checked
                // as non-empty with an existing folder.
                setMapPackage(mappackage);
                isChange = true;
            } else {
                Intent i = new Intent(MapControlPanelDialog.this,
                        BrowseMapPackageActivity.class);
                startActivityForResult(i, REQUEST_CODE_BROWSE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Creates menu from menu resource file.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_help_only, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        super.onOptionsItemSelected(item);

        // Handle item selection
        if (item.getItemId() == R.id.menu_help) {
            // Opens help for the control-panel topic with request code 10005, as isFirstCheck
            // does.
            String[] topics = {"help_map_controlpanel_0"};
            HelpActivityLauncher.launchHelp(this, topics , 10005);

        } else if (item.getItemId() == android.R.id.home) {

            // "Preview" is reported true only when the storage is the main cache and the preview
            // switch is checked; with a package as storage it stays false.
            boolean preview = false;

            if (getCustomMapPackage().equals(MAINTILE)) {
                preview = isPreviewCacheChecked();
            }
            else {

            }

            String lastmappackage = getPreviousMapPackage();
            String currentmappackage = getMainMapPackage();
            // Applies the same by-tab storage reset as the back key before returning the result.
            if (currentmappackage.equals(MAINTILE) || !currentmappackage.equals(lastmappackage)) {

                if (tabs.getCurrentTab() == 1) {
                    setCustomMapPackage(getPreviousMapPackage());
                } else {
                    setCustomMapPackage(MAINTILE);
                }
            }

            mResultIntent.putExtra("Preview", preview);
            mResultIntent.putExtra("ischange", isChange);
            setResult(R.id.map_cp_result, mResultIntent);
            finish();
            return true;
        }
        return false;
    }

    /**
     * Opens help while the "help_map_controlpanel_0" flag in "help_preference" is false or absent.
     */
    private void isFirstCheck() {
        SharedPreferences firstRun = getSharedPreferences("help_preference", 0);

        if (!firstRun.getBoolean("help_map_controlpanel_0", false)) {
            String[] topics = {"help_map_controlpanel_0"};
            HelpActivityLauncher.launchHelp(this, topics, 10005);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}

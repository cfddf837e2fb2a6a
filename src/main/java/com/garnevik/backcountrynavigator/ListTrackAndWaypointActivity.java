/*
 * Presents the waypoints and tracks of one trip database as two pages of a ViewPager, kept in step
 * with two action bar tabs. onCreate copies intent extras (database name, position, display mode,
 * item id, optional elevation) into fields, and PageCollectionAdapter packs those fields into the
 * arguments of each fragment it creates. Menu commands, the back and up keys, and search text are
 * routed to the fragment on the current page. The fields and any unsaved waypoint name or
 * description edits are written out in onSaveInstanceState and read back in
 * onRestoreInstanceState, which rebuilds the adapter so new fragments receive the restored values.
 * The sort order is stored in shared preferences under "twsort" and mirrored in
 * BCNSettings.twsort.
 */
package com.garnevik.backcountrynavigator;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.garnevik.backcountrynavigator.fragments.TrackListFragment;
import com.garnevik.backcountrynavigator.fragments.WaypointListFragment;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.utils.HelpActivityLauncher;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;

/**
 * Shows waypoints and tracks in two tabs and handles save, delete, cancel, etc. To be used with
 * WaypointListFragment and TrackListFragment.
 */
public class ListTrackAndWaypointActivity extends AppCompatActivity implements
        ActionBar.TabListener,
        SearchView.OnQueryTextListener,
        WaypointListFragment.ListListener,
        TrackListFragment.TrackListFragmentListener {

    /**
     * Displays the database name taken from the intent.
     */
    private TextView tvTripDatabase;
    private String dbname = null;
    /**
     * Start values 45 and -120 match the defaults read in onCreate and onRestoreInstanceState.
     */
    private double lat = 45.0;
    private double lon = -120.0;
    /**
     * 0 leaves the first tab selected; a positive value selects tab display - 1, and 2 also treats
     * the passed id as a track id.
     */
    private int display=0;
    /**
     * -1 means no item was passed; any value from 0 up sets isNewWP in onCreate.
     */
    private long id=-1;
    private long tid=-1;
    /**
     * Set only when the intent carries "ele", so the adapter adds elevation to the fragment
     * arguments only when a value was actually given.
     */
    private boolean hasAltitude=false;
    private double ele=0.0;
    /**
     * Pending waypoint name and description edits read back from saved state, passed to a new
     * waypoint fragment as "wp_new_name" and "wp_new_description".
     */
    private String wpNameKeepChanges = null;
    private String wpDescKeepChanges = null;
    /**
     * Assigned only inside PageCollectionAdapter.getItem, so they stay null until the pager has
     * created the matching page; most callers check for null first.
     */
    private WaypointListFragment wpFragment;
    private TrackListFragment trackFragment;
    private ViewPager viewPager;
    private PageCollectionAdapter adapter;
    private SharedPreferences pref;
    private boolean isNewWP = false;

    /**
     * Page 0 is the waypoint list and page 1 the track list. getItem reads the activity fields at
     * the moment the pager asks for a page, so the fields must be filled before the adapter is
     * attached.
     */
    class PageCollectionAdapter extends FragmentStatePagerAdapter {
        static final int NUMBER_OF_PAGES = 2;

        public PageCollectionAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Shared arguments for both pages; page-specific keys are added below.
            Bundle results = new Bundle();
            results.putString("dbname", dbname);
            results.putDouble("lat", lat);
            results.putDouble("lon", lon);
            results.putInt("display", display);
            results.putBoolean("isnewwaypoint", isNewWP);

            // The "ele" key is left out entirely when no elevation was passed, rather than being
            // set to 0.
            if (hasAltitude)
                results.putDouble("ele", ele);
            // The waypoint page receives id and any pending edits. The track page receives tid,
            // and "backtohomescreen" is given the same value as isNewWP.
            if (i == 0) {
                results.putLong("id", id);
                if (wpNameKeepChanges != null) {
                    results.putString("wp_new_name", wpNameKeepChanges);
                }

                if (wpDescKeepChanges != null) {
                    results.putString("wp_new_description", wpDescKeepChanges);
                }
                Fragment fragment = new WaypointListFragment();
                fragment.setArguments(results);
                wpFragment = (WaypointListFragment) fragment;
                // Registers this activity as the listener, whose onItemClickListener and
                // setCurrentTrackId below store the selected id and tid.
                wpFragment.setListListener(ListTrackAndWaypointActivity.this);
                return fragment;
            } else {
                results.putLong("tid", tid);
                results.putBoolean("backtohomescreen", isNewWP);
                Fragment fragment = new TrackListFragment();
                fragment.setArguments(results);
                trackFragment = (TrackListFragment) fragment;
                trackFragment.setTrackListListener(ListTrackAndWaypointActivity.this);
                return fragment;
            }

        }

        @Override
        public int getCount() {
            return NUMBER_OF_PAGES;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Applied before super.onCreate and setContentView so the theme is in place when the views
        // are inflated.
        ThemeHelper.getInstance().setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_trackandwaypoint_activity_layout);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);//back navigation
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        Intent intent = getIntent();
        dbname = intent.getStringExtra("dbname");
        // Defaults match the field initializers, so a missing extra leaves the position unchanged.
        lat = intent.getDoubleExtra("lat", 45);
        lon = intent.getDoubleExtra("lon", -120);
        display = intent.getIntExtra("display",0);
        id = intent.getLongExtra("id", -1);
        hasAltitude = intent.hasExtra("ele");
        if (hasAltitude)
            ele = intent.getDoubleExtra("ele",0);
        // Example: id 0 gives isNewWP true; a missing extra gives -1 and isNewWP stays false.
        if (id >= 0)
            isNewWP = true;
        tvTripDatabase = (TextView) findViewById(R.id.tv_list_trip_database);
        tvTripDatabase.setText(dbname);
        // Example: display 2 with id 7 sets tid to 7, and the tab selection below picks index 1,
        // the track page.
        if (display==2) {
            tid=id;
        }
        RelativeLayout sideReLayout = (RelativeLayout) findViewById(R.id.rel_panel_list_twp);
        // Tapping the side panel ends the activity, using the panel's view id as the result code.
        sideReLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(view.getId());
                finish();
            }
        });

        // Loads the stored sort order, default "pos", before the adapter creates any fragment.
        BCNSettings.twsort.set(pref.getString("twsort", "pos"));

        // Created after all intent fields are read, because getItem builds fragment arguments from
        // them.
        adapter = new PageCollectionAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        // Swiping the pager selects the matching tab. onTabSelected does the reverse, moving the
        // pager when a tab is chosen.
        viewPager.setOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int i, float v, int i1) {

                    }

                    @Override
                    public void onPageSelected(int i) {
                        getSupportActionBar().setSelectedNavigationItem(i);
                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {

                    }
                }
        );

        // Add the waypoint and track tabs.
        actionBar.addTab(
                actionBar.newTab()
                        .setText(getString(R.string.str_waypoints_title))
                        .setTabListener(this));
        actionBar.addTab(
                actionBar.newTab()
                        .setText(getString(R.string.str_tracks_title))
                        .setTabListener(this));
        // Example: display 1 selects index 0 (waypoints) and display 2 selects index 1 (tracks).
        if (display > 0) {
            actionBar.setSelectedNavigationItem(display - 1);
        }

        // Help opens automatically only when no item id was passed, this instance was not
        // recreated from saved state (onSaveInstanceState always stores "helpshowed" as true), and
        // the user has not turned off help screens.
        if (id == -1 && (savedInstanceState == null || !savedInstanceState.getBoolean("helpshowed"))
                && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("disable_help_screen",false)){
            isFirstCheck();
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        viewPager.setCurrentItem(tab.getPosition());

        if (tab.getPosition() == 0) {//waypoint tab selected
            if (wpFragment != null)
                wpFragment.resetSelectedWaypoint();
        } else {
            if (trackFragment != null)
                trackFragment.resetSelectedTrack();
        }

        invalidateOptionsMenu();
    }

    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    public void onTabReselected(ActionBar.Tab tab,
                                FragmentTransaction ft) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_list_trackandwaypoint, menu);

        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.listTW_search_menu_item);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

        final MenuItem newWPMenuItem = menu.findItem(R.id.listTW_addwaypoint_menu_item);
        final MenuItem sortMenuItem = menu.findItem(R.id.listTW_sort_menu_item);

        MenuItemCompat.setOnActionExpandListener(searchMenuItem,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        MenuItemCompat.setShowAsAction(newWPMenuItem, MenuItemCompat.SHOW_AS_ACTION_NEVER);
                        MenuItemCompat.setShowAsAction(sortMenuItem,MenuItemCompat.SHOW_AS_ACTION_NEVER);
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        MenuItemCompat.setShowAsAction(newWPMenuItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
                        MenuItemCompat.setShowAsAction(sortMenuItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
                        return true;
                    }
                });

        // Text changes go to onQueryTextChange, which filters the current list as the user types.
        if (searchView != null) {
            searchView.setSearchableInfo(
                    searchManager.getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(false);
            searchView.setOnQueryTextListener(this);
        }

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        super.onOptionsItemSelected(item);
        // Index order matters: positions 0, 1 and 2 map to the stored values "alpha", "pos" and
        // "date" in the click handler below.
        final CharSequence sortOption[] =
                new CharSequence[]{
                        "Alphabetical",
                        "Distance",
                        "Date"
                };

        if (item.getItemId() == R.id.listTW_search_menu_item) {
            // handled by the search view
        } else if (item.getItemId() == R.id.listTW_addwaypoint_menu_item) {
            if (wpFragment != null)
                wpFragment.newWaypoint();
        } else if (item.getItemId() == R.id.listTW_sort_menu_item) {
            // Maps the stored value to a dialog index: "pos" gives 1, "alpha" gives 0, and
            // anything else, such as "date", gives 2.
            int selection = 0;
            if (BCNSettings.twsort.get().equalsIgnoreCase("pos")) {
                selection = 1;
            } else if (BCNSettings.twsort.get().equalsIgnoreCase("alpha")) {
                selection = 0;
            } else {
                selection = 2;
            }

            AlertDialog sortdlg =
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.str_sort))
                            .setSingleChoiceItems(sortOption, selection,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int item) {
                                            SharedPreferences.Editor editor = pref.edit();
                                            // Falls back to "pos" if the index is not 0, 1 or 2.
                                            String val = "pos";
                                            switch (item) {
                                                case 0:
                                                    val = "alpha";
                                                    break;
                                                case 1:
                                                    val = "pos";
                                                    break;
                                                case 2:
                                                    val = "date";
                                                    break;
                                            }
                                            // commit writes the preference at once, and the static
                                            // setting is updated so both lists resort when they
                                            // are reset just below.
                                            editor.putString("twsort", val);
                                            editor.commit();
                                            BCNSettings.twsort.set(val);

                                            wpFragment.resetWaypointList();
                                            trackFragment.resetTrackList();

                                            dialog.dismiss();

                                        }
                                    }
                            )
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
            sortdlg.show();
        } else if (item.getItemId() == android.R.id.home) {
            // The up button calls backAndUpPress with false; the hardware back key in onKeyDown
            // passes true.
            int pageItem = viewPager.getCurrentItem();
            if (pageItem == 0) {//waypoint tab
                wpFragment.backAndUpPress(false);
            } else {
                trackFragment.backAndUpPress(false);
            }
        } else if (item.getItemId() == R.id.itemListCtxSave) {
            if (viewPager.getCurrentItem() == 0) {//waypoint tab
                if (wpFragment != null) {
                    wpFragment.saveWaypoint();
                }
            } else {
                if (trackFragment != null) {//track tab
                    trackFragment.saveTrack();
                }
            }
        } else if (item.getItemId() == R.id.itemListCtxDelete) {
            if (viewPager.getCurrentItem() == 0) {//waypoint tab
                if (wpFragment != null) {
                    wpFragment.deleteWaypoint();
                }
            } else {
                if (trackFragment != null) {//track tab
                    trackFragment.deleteTrack(null);
                }
            }
        } else if (item.getItemId() == R.id.itemListCtxCenter) {
            if (viewPager.getCurrentItem() == 0) {//waypoint tab
                if (wpFragment != null) {
                    wpFragment.centerWaypoint();
                }
            } else {
                if (trackFragment != null) {//track tab
                    trackFragment.centerTrack();
                }
            }
        } else if (item.getItemId() == R.id.itemListCtxGoto) {
            if (viewPager.getCurrentItem() == 0) {//waypoint tab
                if (wpFragment != null) {
                    wpFragment.gotoWaypoint();
                }
            }
        } else if (item.getItemId() == R.id.itemListCtxCopy) {
            if (viewPager.getCurrentItem() == 0) {//waypoint tab
                if (wpFragment != null) {
                    wpFragment.copyWaypoint(0);
                }
            } else {//track tab
                if (trackFragment != null) {
                    trackFragment.copyTrack();
                }
            }
        } else if (item.getItemId() == R.id.itemListCtxCancel) {
            if (viewPager.getCurrentItem() == 0) {//waypoint tab
                if (wpFragment != null) {
                    wpFragment.cancelWaypoint();
                }
            } else {
                if (trackFragment != null) {//track tab
                    trackFragment.cancelTrack();
                }
            }
        } else if (item.getItemId() == R.id.itemTListCtxColor) {
            if (viewPager.getCurrentItem() == 1) {//track tab
                if (trackFragment != null) {//track tab
                    trackFragment.colorTrack();
                }
            }
        } else if (item.getItemId() == R.id.itemTListCtxGraph) {
            if (viewPager.getCurrentItem() == 1) {//track tab
                if (trackFragment != null) {//track tab
                    trackFragment.graphTrack();
                }
            }
        }else if (item.getItemId() == R.id.itemTListCtxExport) {
            if (viewPager.getCurrentItem() == 1) {//track tab
                if (trackFragment != null) {//track tab
                    trackFragment.exportTrack();
                }
            }
        }else if (item.getItemId() == R.id.menu_help){
            // Uses the same help key and request code 10005 as the automatic launch in
            // isFirstCheck.
            HelpActivityLauncher.launchHelp(this, new String[]{"help_list_activity"},10005);
        }else if(item.getItemId()==R.id.listTW_deleteall_menu_item){
            if (viewPager.getCurrentItem() == 0) {//waypoint tab
                if (wpFragment != null) {
                    wpFragment.deleteAllWaypoint();
                }
            } else if(viewPager.getCurrentItem()==1) {
                if(trackFragment!=null) {
                    trackFragment.deleteAllTrack();
                }
            }
        }else if(item.getItemId()==R.id.itemTListCtxSelectAll){
            if (viewPager.getCurrentItem() == 0) {//waypoint tab
                if (wpFragment != null) {
                    wpFragment.selectAll();
                }
            } else if(viewPager.getCurrentItem()==1) {
                if(trackFragment!=null) {
                    trackFragment.selectAll();
                }
            }
        }
        return true;
    }

    @Override
    public boolean onSearchRequested() {
        return super.onSearchRequested();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Search intents send the query to the fragment on the current page; other actions are
        // ignored.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);

            int pageItem = viewPager.getCurrentItem();
            if (pageItem == 0) {//waypoint tab
                wpFragment.searchWaypoint(query);
            } else {//track tab
                trackFragment.searchTrack(query);
            }
        }

    }


    /**
     * Runs on every text change, filtering whichever list is currently shown; if that page's
     * fragment has not been created yet, nothing happens.
     */
    private void searchTrackOrWaypoint(String query) {
        int pageItem = viewPager.getCurrentItem();
        if (pageItem == 0) {//waypoint tab
            if (wpFragment != null) {
                wpFragment.searchWaypoint(query);
            }
        } else {//track tab
            if (trackFragment != null) {//track tab
                trackFragment.searchTrack(query);
            }
        }

    }

    /**
     * Returning false leaves submission to the SearchView's default handling.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // filtering is done as the text changes
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        searchTrackOrWaypoint(query);

        return true;
    }

    // Back behaves like the up button on the current tab.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // The back key goes to the fragment on the current page instead of closing the activity
        // straight away.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            int pageItem = viewPager.getCurrentItem();
            if (pageItem == 0) {//waypoint tab
                wpFragment.backAndUpPress(true);
            } else {
                trackFragment.backAndUpPress(true);
            }
            return true; // to suppress default processing
        }
        return super.onKeyDown(keyCode, msg);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("dbname", dbname);
        outState.putDouble("lat", lat);
        outState.putDouble("lon", lon);
        outState.putInt("display", display);
        outState.putLong("id", id);
        outState.putLong("tid", tid);

        if (hasAltitude)
            outState.putDouble("ele", ele);

        int currentPage = viewPager.getCurrentItem();
        outState.putInt("viewpageindex", currentPage);
        // Marks that help has been handled, so a recreated instance does not open it again in
        // onCreate.
        outState.putBoolean("helpshowed",true);
        if (wpFragment != null) {
            String currentWaypointNewName = wpFragment.getWPNameKeepChanges();
            if (currentWaypointNewName != null)
                outState.putString("wp_new_name", currentWaypointNewName);

            String waypointNewDescription = wpFragment.getWPDescKeepChanges();
            if (waypointNewDescription != null) {
                outState.putString("wp_new_description", waypointNewDescription);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        dbname = inState.getString("dbname");
        lat = inState.getDouble("lat", 45);
        lon = inState.getDouble("lon", -120);
        display = inState.getInt("display",0);
        // Falls back to the values onCreate already set if the keys are missing.
        id  = inState.getLong("id",id);
        tid = inState.getLong("tid",tid);
        if (inState.containsKey("ele"))
            ele = inState.getDouble("ele",0);

        if (inState.containsKey("wp_new_name")) {
            wpNameKeepChanges = inState.getString("wp_new_name");
        }

        if (inState.containsKey("wp_new_description")) {
            wpDescKeepChanges = inState.getString("wp_new_description");
        }
        // Returns 0, the waypoint page, if no index was saved.
        int pageIndex = inState.getInt("viewpageindex");

        adapter = new PageCollectionAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(pageIndex);
        getSupportActionBar().setSelectedNavigationItem(pageIndex);
    }


    /**
     * Opens the list help screen when the "help_list_activity" flag in the separate
     * "help_preference" store is false or missing.
     */
    private void isFirstCheck()
    {
        SharedPreferences prefs = getSharedPreferences("help_preference", MODE_PRIVATE);

        if(!prefs.getBoolean("help_list_activity", false)) {
            HelpActivityLauncher.launchHelp(this, new String[]{"help_list_activity"},10005);
        }
    }

    @Override
    public void onItemClickListener(long id) {
        this.id = id;
    }

    @Override
    public void setCurrentTrackId(long tid) {
        this.tid = tid;
    }

}

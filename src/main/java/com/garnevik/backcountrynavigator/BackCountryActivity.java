package com.garnevik.backcountrynavigator;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.data.CustomNavAdapter;
import com.garnevik.backcountrynavigator.dialog.MapControlPanelDialog;
import com.garnevik.backcountrynavigator.journal.LoggedDownloadsActivity;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.map.CustomMapSource;
import com.garnevik.backcountrynavigator.map.DBAtlasServer;
import com.garnevik.backcountrynavigator.map.MapServerResourceFactory;
import com.garnevik.backcountrynavigator.map.MapsForgeAtlasServer;
import com.garnevik.backcountrynavigator.map.MobileAtlasServer;
import com.garnevik.backcountrynavigator.map.view.BCNMapView;
import com.garnevik.backcountrynavigator.map.view.MapRenderer;
import com.garnevik.backcountrynavigator.map.view.ScaleView;
import com.garnevik.backcountrynavigator.nav.NavStatAdapter;
import com.garnevik.backcountrynavigator.nav.NavStatRelay;
import com.garnevik.backcountrynavigator.nav.NavStatUpdater;
import com.garnevik.backcountrynavigator.nav.Navigator;
import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.places.PlaceAddress;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.trailmaps.ActiveOverlaysActivity;
import com.garnevik.backcountrynavigator.trailmaps.TrailMapFactory;
import com.garnevik.backcountrynavigator.utils.CommonFunction;
import com.garnevik.backcountrynavigator.utils.PurchaseVerifier;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;
import com.garnevik.backcountrynavigator.view.CompassView;
import com.garnevik.backcountrynavigator.view.PointPopup;
import com.garnevik.backcountrynavigator.view.ZoomBar;
import com.garnevik.backcountrynavigator.waypoint.WaypointSymbolFactory;
import com.garnevik.firebase.RealTimDatabaseByChild;
import com.garnevik.firebase.util.BCNFirebaseConstant;
import com.garnevik.specimen.places.PlacesImporterActivity;
import com.raldalin.app.interfaces.MessageType;
import com.raldalin.app.interfaces.Request;
import com.raldalin.app.services.TransportDataHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The map screen. OPEN_LOCATION shows a map source (extras Chosen.Server, mapsource or
 * Custom.Server, or a map file as data) at a position; OPEN_DATABASE draws a trip's waypoints and
 * tracks; LAUNCH_ADDON asks for an add-on's purchase. The navigation list (CustomNavAdapter) opens
 * the compass and statistics screens, the trip list, the trip's lists and the layers screen, whose
 * answers the map acts on (a trip to draw, a waypoint to center on or go to, a source); a tap opens
 * the toolbar, a long press MarkActivity there; a watch's requests are answered here.
 */
public class BackCountryActivity extends AppCompatActivity implements TransportDataHandler.DataRequestListener, LocationFindTask.Listener {
    public static final String OPEN_LOCATION = "com.garnevik.backcountrynavigator.OPEN_LOCATION";
    public static final String OPEN_DATABASE = "com.garnevik.backcountrynavigator.OPEN_DATABASE";
    public static final String LAUNCH_ADDON = "com.garnevik.backcountrynavigator.LAUNCH_ADDON";
    static final String EXTRA = "com.garnevik.backcountrynavigator.";
    static final String MAPPREFS = "com.critermap.backcountrynavigator.MapPreferences";
    static final int REQUEST_STYLE = 20;
    static final int REQUEST_OVERLAYS = 21;
    static final int REQUEST_TRIP = 22;
    static final int REQUEST_TOOLBAR = 23;
    static final int REQUEST_TRACKNAME = 24;
    static final int REQUEST_GOTO = 25;
    static final int REQUEST_MARK = 26;

    ActionBarDrawerToggle mNavToggle;
    Navigator mNavigator;
    /** The point the long press popup marked */
    Position mMarked;

    BCNMapView mMapView;
    /**
     * A catalogue source asked for before the catalogue arrived
     */
    String mPendingUrn;
    /** The typed place search (ACTION_SEARCH) */
    LocationFindTask mPlaceSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.getInstance().setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backcountry_map_layout);
        BCNSettings.tempFileBase.set(getCacheDir() + "/tiles");
        mMapView = findViewById(R.id.map_view);
        ScaleView scaleView = new ScaleView(this);
        ((ViewGroup) findViewById(R.id.map_zoom_controls)).addView(scaleView);
        mMapView.setZoomControls((ZoomBar) findViewById(R.id.map_zoom_bar), scaleView);

        // GPS and sensors; the compass and statistics screens show what they report. A tap on the
        // map opens the toolbar (recenter, record, pause, GPS off) over it.
        mNavigator = new Navigator(this);
        mNavigator.addObserver((CompassView) findViewById(R.id.map_compass_view));
        ((ListView) findViewById(R.id.map_navstat_list)).setAdapter(new NavStatAdapter(this, mNavigator));
        TransportDataHandler.getHandler().addListener(this);

        // the trip computer on the statistics screen and over the map; with each fix it relays the
        // position, statistics and nearest waypoints to a connected watch
        new NavStatUpdater(this, mNavigator, (ViewGroup) findViewById(R.id.map_stat_screen), (ViewGroup) findViewById(R.id.map_stat_on_map));

        // the long press popup: MarkActivity offers a waypoint there or at the GPS position, and
        // what is near (the visible box)
        mMapView.setPointPopupListener(new PointPopup.PointPopupListener() {
            @Override
            public void pressEvent(long id, Position pos) {
                mMarked = pos;
                Position nw = mMapView.getPosition(0, 0);
                Position se = mMapView.getPosition(mMapView.getWidth(), mMapView.getHeight());
                Position gps = mNavigator.getRecentPosition();
                Intent mark = new Intent(BackCountryActivity.this, MarkActivity.class)
                        .putExtra("TripPath", BCNMapDatabase.newOrExistingTrip(currentTrip()).getFileName())
                        .putExtra("lon", pos.lon).putExtra("lat", pos.lat).putExtra("minlon", nw.lon)
                        .putExtra("maxlon", se.lon).putExtra("minlat", se.lat).putExtra("maxlat", nw.lat);
                if (gps != null)
                    mark.putExtra("gpslon", gps.lon).putExtra("gpslat", gps.lat);
                startActivityForResult(mark, REQUEST_MARK);
            }
        });
        mMapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(BackCountryActivity.this, ToolBarActivity.class)
                        .putExtra("recording", mNavigator.isRecording()).putExtra("gpson", mNavigator.isStarted()), REQUEST_TOOLBAR);
            }
        });

        // The demo's check, once a day: the trial date from the server, and the nag screen
        if (!CommonFunction.isLicenseVersion(this) && !CommonFunction.isSameDay(this)) {
            new DateCheckTask(this).execute(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            try {
                startActivity(new Intent(this, NagScreenActivity.class).putExtra("day", CommonFunction.getExpirationDays(this)));
            } catch (PackageManager.NameNotFoundException e) {
                // not installed as this package: no days to show
            }
        }

        RealTimDatabaseByChild.getInstance().setListener(new RealTimDatabaseByChild.FirebaseRealTimeDatabaseListener() {
            @Override
            public void isAllReady(boolean isReady) {
                if (mPendingUrn != null && MapServerResourceFactory.getInstance(BackCountryActivity.this).getServer(mPendingUrn) != null) {
                    mMapView.getRenderer().setUrn(mPendingUrn, false);
                    rememberChoice("", mPendingUrn, mMapView.getRenderer().getMServer().getDisplayName());
                    mPendingUrn = null;
                    mMapView.setZoom(mMapView.getZoom());
                }
            }
        });
        MapServerResourceFactory.getInstance(this).reload();
        TrailMapFactory.getInstance().readFromPreferences(this);
        handleIntent(getIntent());

        // The navigation list, opened by the action bar's home button. Its rows are fixed
        // (CustomNavAdapter): 0 to 2 the map, compass and statistics screens, 5 the trip list, 6 the
        // trip's tracks and waypoints, 8 the map package (control panel), 9 the map's source.
        final CustomNavAdapter nav = new CustomNavAdapter(this);
        final DrawerLayout drawer = findViewById(R.id.map_drawer);
        mNavToggle = new ActionBarDrawerToggle(this, drawer, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerOpened(View view) {
                BCNMapDatabase trip = mMapView.getRenderer().getBdb();
                nav.setTripName(trip == null ? "" : trip.getName());
                nav.setMapName(mMapView.getRenderer().getMServer().getDisplayName());
                nav.setPackageName(getSharedPreferences(MAPPREFS, MODE_PRIVATE).getString("cmapstorage", "maintilecache"));
                nav.notifyDataSetChanged();
            }
        };
        drawer.addDrawerListener(mNavToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ListView navList = findViewById(R.id.left_nav_list);
        navList.setAdapter(nav);
        navList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawer.closeDrawers();
                if (position <= 2) {
                    nav.setSelected(position);
                    showScreen(position);
                } else if (position == 5)
                    startActivityForResult(new Intent(BackCountryActivity.this, TripDatabaseListActivity.class)
                            .putExtra("in_used_database", BCNMapDatabase.newOrExistingTrip(currentTrip()).getFileName()), REQUEST_TRIP);
                else if (position == 6)
                    startActivityForResult(new Intent(BackCountryActivity.this, ListTrackAndWaypointActivity.class)
                            .putExtra("dbname", currentTrip()).putExtra("lat", mMapView.getCenter().lat)
                            .putExtra("lon", mMapView.getCenter().lon), REQUEST_TRIP);
                else if (position == 8)
                    startActivityForResult(new Intent(BackCountryActivity.this, MapControlPanelDialog.class), 0);
                else if (position == 9)
                    startActivityForResult(new Intent(BackCountryActivity.this, MapLayersActivity.class), 0);
            }
        });
    }

    /** 0 the map, 1 the compass, 2 the statistics (over the map); these two need the sensors. */
    void showScreen(int screen) {
        if (screen > 0)
            mNavigator.resume();
        findViewById(R.id.map_compass_view).setVisibility(screen == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.map_navstat_list).setVisibility(screen == 2 ? View.VISIBLE : View.GONE);
        findViewById(R.id.map_stat_screen).setVisibility(screen == 2 ? View.VISIBLE : View.GONE);
    }

    /**
     * A watch's requests (they come on the transport's thread): mark a waypoint where the GPS
     * last was (answered with MARK_WAYPOINT_RESPONSE), GPS on or off, zoom in or out, the map,
     * statistics or compass screen. Requests are not consumed: the other listeners see them too.
     */
    @Override
    public boolean processRequest(final Request request) {
        final MessageType type = request == null ? null : request.getType();
        if (type == MessageType.MARK_WAYPOINT || type == MessageType.GPS_TOGGLE || type == MessageType.MAP_ZOOM_IN
                || type == MessageType.MAP_ZOOM_OUT || type == MessageType.MAP_SCREEN
                || type == MessageType.STAT_SCREEN || type == MessageType.COMPASS_SCREEN)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (type == MessageType.MARK_WAYPOINT) {
                        Position here = mNavigator.getRecentPosition();
                        boolean marked = here != null && BCNMapDatabase.newOrExistingTrip(currentTrip()).newWayPoint(here.lon, here.lat) >= 0;
                        NavStatRelay.getInstance(BackCountryActivity.this).reportWaypointRecording(marked);
                        mMapView.refresh();
                    } else if (type == MessageType.GPS_TOGGLE && mNavigator.isStarted())
                        mNavigator.stop();
                    else if (type == MessageType.GPS_TOGGLE)
                        mNavigator.start();
                    else if (type == MessageType.MAP_ZOOM_IN || type == MessageType.MAP_ZOOM_OUT)
                        mMapView.setZoom(mMapView.getZoom() + (type == MessageType.MAP_ZOOM_IN ? 1 : -1));
                    else
                        showScreen(type == MessageType.COMPASS_SCREEN ? 1 : type == MessageType.STAT_SCREEN ? 2 : 0);
                }
            });
        return false;
    }

    @Override
    public void onError(int error, String message) {
        // the watch's connection is gone: nothing to undo here
    }

    /**
     * The relay's wearable connection (it sends no data items before) lasts while a map is in front:
     * one map pauses before another resumes, so the one shown keeps it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        NavStatRelay.getInstance(this).start();
    }

    @Override
    protected void onPause() {
        NavStatRelay.getInstance(this).stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        TransportDataHandler.getHandler().removeListener(this);
        mNavigator.pause();
        super.onDestroy();
    }

    /** The trip the map shows, else the default one: where tracks are recorded. */
    String currentTrip() {
        BCNMapDatabase trip = mMapView.getRenderer().getBdb();
        return trip == null ? "default" : trip.getName();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mNavToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mNavToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    void handleIntent(Intent intent) {
        MapRenderer renderer = mMapView.getRenderer();
        // a typed place search: LocationFindTask (the geocoder, then the places database) answers
        // in onResult. The search's no-place row ("No place found@0.0,0.0") opens the places import.
        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
            mPlaceSearch = (LocationFindTask) new LocationFindTask(this, this).execute(intent.getStringExtra(SearchManager.QUERY));
        else if (intent.getData() != null && intent.getDataString().startsWith(getString(R.string.not_available) + "@")) {
            startActivity(new Intent(this, PlacesImporterActivity.class));
            intent.setData(null);
        }
        if (LAUNCH_ADDON.equals(intent.getAction())) {
            HashMap<String, String> addon = new HashMap<>();
            addon.put("shortname", intent.getStringExtra("subscription_name"));
            addon.put(BCNFirebaseConstant.KEY_SUBSCRIPTION, intent.getStringExtra("subscription_name"));
            PurchaseVerifier.getInstance().isNeedToPurchase(this, addon, false, 0, 0);
        }
        if (intent.hasExtra("map_style_path")) {
            BCNSettings.mapStyleConfigurationPath.set(intent.getStringExtra("map_style_path"));
            // a new style for the map file shown: render it again
            if (intent.getData() == null && renderer.getMServer() instanceof MapsForgeAtlasServer)
                renderer.setMapsForgeLayer((MapsForgeAtlasServer) renderer.getMServer());
        }

        // the map package (tile archive) that sources read their tiles from, e.g. a download's
        if (intent.hasExtra("mappackage"))
            getSharedPreferences(MAPPREFS, MODE_PRIVATE).edit().putString("cmapstorage", intent.getStringExtra("mappackage")).commit();

        // A map file given as data, else a source by name, else the one shown, else the default
        Position center = null;
        Uri data = intent.getData();
        String scheme = data == null ? "" : data.getScheme();
        DBAtlasServer dbAtlas = DBAtlasServer.DBMOBILEATLASSCHEME.equals(scheme) ? DBAtlasServer.createFromUri(data) : null;
        MobileAtlasServer atlas = MobileAtlasServer.MOBILEATLASSCHEME.equals(scheme) ? MobileAtlasServer.createFromUri(data) : null;
        MapsForgeAtlasServer mapsForge = MapsForgeAtlasServer.MAPSFORGESCHEME.equals(scheme) ? MapsForgeAtlasServer.createFromUri(data, this) : null;
        String urn = intent.getStringExtra("Chosen.Server");
        if (urn == null)
            urn = intent.getStringExtra("mapsource");
        if (intent.hasExtra("Custom.Server"))
            urn = "custom:" + intent.getStringExtra("Custom.Server");
        if (dbAtlas != null) {
            renderer.setDBMobileAtlasLayer(dbAtlas);
            center = dbAtlas.getCenter();
            rememberChoice("PrebuiltMap", data.toString(), dbAtlas.getShortName());
        } else if (atlas != null) {
            renderer.setMobileAtlasLayer(atlas);
            center = atlas.getCenter();
            rememberChoice("PrebuiltMap", data.toString(), atlas.getShortName());
        } else if (mapsForge != null) {
            renderer.setMapsForgeLayer(mapsForge);
            center = mapsForge.getCenter();
            rememberChoice("PrebuiltMap", data.toString(), mapsForge.getShortName());
        } else if (urn != null && (urn.startsWith("combo:") || MapServerResourceFactory.getInstance(this).getServer(urn) != null)) {
            renderer.setUrn(urn, false);
            rememberChoice("", urn, renderer.getMServer().getDisplayName());
        } else {
            mPendingUrn = urn;
            if (renderer.hasNoMap()) {
                renderer.setPreview(CustomMapSource.defaultMapServer());
                rememberChoice("", renderer.getMServer().getUrn(), renderer.getMServer().getDisplayName());
            }
        }

        if (OPEN_DATABASE.equals(intent.getAction())) {
            BCNMapDatabase bdb = BCNMapDatabase.openExisting(intent.getStringExtra(EXTRA + "DbFile"));
            if (bdb != null) {
                renderer.setSymFactory(new WaypointSymbolFactory(this));
                renderer.setBdb(bdb);
            }
        }

        // a place chosen in the place search (searchable_places): "name@lat,lon" as data
        if (center == null && data != null)
            center = PlaceAddress.positionFromQueryString(data.toString());
        if (intent.hasExtra(EXTRA + "Longitude"))
            center = new Position(intent.getDoubleExtra(EXTRA + "Longitude", 0), intent.getDoubleExtra(EXTRA + "Latitude", 0));
        else if (intent.hasExtra("longitudeCenter"))
            center = new Position(intent.getDoubleExtra("longitudeCenter", 0), intent.getDoubleExtra("latitudeCenter", 0));
        if (center == null)
            center = mMapView.getCenter() != null ? mMapView.getCenter() : new Position(-120.0, 45.0);
        int zoom = intent.getIntExtra(EXTRA + "ZoomLevel", intent.getIntExtra("zoomLevel", mMapView.getCenter() != null ? mMapView.getZoom() : 9));
        mMapView.setZoom(zoom);
        mMapView.setCenter(center);
    }

    /**
     * Puts a source first in a list of the last four shown: LayerChoiceGroup (urns) and
     * LayerLabelGroup (names) for online sources, PrebuiltMapLayerChoiceGroup (map file URIs) and
     * PrebuiltMapLayerLabelGroup for map files, each '|'-separated. MapLayersActivity and
     * MapControlPanelDialog list the names and return the index chosen as MapIndex.
     */
    void rememberChoice(String group, String choice, String label) {
        SharedPreferences prefs = getSharedPreferences(MAPPREFS, MODE_PRIVATE);
        ArrayList<String> choices = new ArrayList<>(Arrays.asList(prefs.getString(group + "LayerChoiceGroup", "").split("\\|")));
        ArrayList<String> labels = new ArrayList<>(Arrays.asList(prefs.getString(group + "LayerLabelGroup", "").split("\\|")));
        int at = choices.indexOf(choice);
        if (at >= 0 && at < labels.size()) {
            choices.remove(at);
            labels.remove(at);
        }
        choices.add(0, choice);
        labels.add(0, label);
        int n = Math.min(4, Math.min(choices.size(), labels.size()));
        if (choices.get(n - 1).isEmpty())
            n--;
        prefs.edit().putString(group + "LayerChoiceGroup", TextUtils.join("|", choices.subList(0, n)))
                .putString(group + "LayerLabelGroup", TextUtils.join("|", labels.subList(0, n))).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MapRenderer renderer = mMapView.getRenderer();
        // the toolbar's buttons, by id, and the name of a track to record
        if (requestCode == REQUEST_TOOLBAR) {
            if (resultCode == R.id.tbn_recenter) {
                mNavigator.start();
                if (mNavigator.getRecentPosition() != null)
                    mMapView.setCenter(mNavigator.getRecentPosition());
            } else if (resultCode == R.id.tbn_record_track && mNavigator.isRecording())
                mNavigator.stopRecording();
            else if (resultCode == R.id.tbn_record_track)
                startActivityForResult(new Intent(this, TrackNameActivity.class).putExtra("tripname", currentTrip()), REQUEST_TRACKNAME);
            else if (resultCode == R.id.tbn_pause_track && mNavigator.isRecording())
                mNavigator.pauseRecording();
            else if (resultCode == R.id.tbn_pause_track)
                mNavigator.continueRecording(currentTrip());
            else if (resultCode == R.id.tbn_gps_off)
                mNavigator.stop();
            return;
        }
        if (requestCode == REQUEST_TRACKNAME && resultCode == R.id.btn_track_startrecording) {
            mNavigator.start();
            mNavigator.startRecording(currentTrip(), data.getStringExtra("trackname"));
        } else if (requestCode == REQUEST_TRACKNAME && resultCode == R.id.tv_track_changetrip)
            startActivityForResult(new Intent(this, TripDatabaseListActivity.class)
                    .putExtra("in_used_database", BCNMapDatabase.newOrExistingTrip(currentTrip()).getFileName()), REQUEST_TRIP);
        if (requestCode == REQUEST_STYLE && resultCode == RESULT_OK && renderer.getMServer() instanceof MapsForgeAtlasServer) {
            // the style's layers changed: render the map file again with them
            renderer.setMapsForgeLayer((MapsForgeAtlasServer) renderer.getMServer());
            mMapView.setZoom(mMapView.getZoom());
        } else if (requestCode == REQUEST_OVERLAYS) {
            // trail maps turned on or off
            TrailMapFactory.getInstance().readFromPreferences(this);
            mMapView.refresh();
        }
        // MarkActivity: a new waypoint, opened in the trip's lists to be named, or a feature near it
        Position at = resultCode == R.id.mark_new_waypoint ? mMarked : resultCode == R.id.mark_new_gpswaypoint ? mNavigator.getRecentPosition() : null;
        if (requestCode == REQUEST_MARK && at != null) {
            BCNMapDatabase trip = BCNMapDatabase.newOrExistingTrip(currentTrip());
            startActivityForResult(new Intent(this, ListTrackAndWaypointActivity.class).putExtra("dbname", trip.getName())
                    .putExtra("lat", at.lat).putExtra("lon", at.lon).putExtra("display", 1)
                    .putExtra("id", trip.newWayPoint(at.lon, at.lat)), REQUEST_TRIP);
        } else if (requestCode == REQUEST_MARK && resultCode == R.id.activity_result_view_existing)
            startActivityForResult(data, REQUEST_TRIP);
        // the trip's waypoints and tracks may have changed in the lists
        if (requestCode == REQUEST_TRIP)
            mMapView.refresh();
        if (data == null)
            return;
        // the trip list: the trip chosen is drawn; the lists: a waypoint to center on
        if (data.hasExtra("trip_name_selected")) {
            mMapView.getRenderer().setSymFactory(new WaypointSymbolFactory(this));
            mMapView.getRenderer().setBdb(BCNMapDatabase.openTrip(data.getStringExtra("trip_name_selected")));
            mMapView.refresh();
        }
        if (resultCode == R.id.itemListCtxCenter)
            mMapView.setCenter(new Position(data.getDoubleExtra("Longitude", 0), data.getDoubleExtra("Latitude", 0)));
        // a waypoint to go to: how (GOTOOptionActivity), then the navigator's target
        if (resultCode == R.id.itemListCtxGoto)
            startActivityForResult(new Intent(this, GOTOOptionActivity.class).putExtra("lat", data.getDoubleExtra("Latitude", 0))
                    .putExtra("lon", data.getDoubleExtra("Longitude", 0)).putExtra("destination", data.getStringExtra("Destination")), REQUEST_GOTO);
        if (requestCode == REQUEST_GOTO && resultCode == RESULT_OK) {
            mNavigator.setGotoPos(new Position(data.getDoubleExtra("lon", 0), data.getDoubleExtra("lat", 0)), data.getStringExtra("destination"));
            mNavigator.start();
        }
        // MapLayersActivity and MapControlPanelDialog: the preview switch, a source of the list
        // they showed (by MapIndex), or the screen to open next (the result code or NextActivity)
        if (data.hasExtra("Preview"))
            renderer.setOffline(!data.getBooleanExtra("Preview", true));
        int index = data.getIntExtra("MapIndex", 0);
        boolean prebuilt = MapLayersActivity.PREBUILT_MAP.equals(getSharedPreferences(MAPPREFS, MODE_PRIVATE).getString("cmapstorage", ""));
        String[] choices = getSharedPreferences(MAPPREFS, MODE_PRIVATE).getString(prebuilt ? "PrebuiltMapLayerChoiceGroup" : "LayerChoiceGroup", "").split("\\|");
        if (index > 0 && index < choices.length) {
            Intent open = new Intent(OPEN_LOCATION);
            if (prebuilt)
                open.setData(Uri.parse(choices[index]));
            else
                open.putExtra("Chosen.Server", choices[index]);
            handleIntent(open);
        }
        int next = data.getIntExtra("NextActivity", resultCode);
        if (next == R.id.btn_ml_map_source || next == R.id.cp_button_choose_map)
            startActivity(new Intent(this, NewMapSourceActivity.class));
        else if (next == R.id.cp_button_choose_atlas)
            startActivity(new Intent(this, MobileAtlasExplorer.class));
        else if (next == R.id.tv_link_map_config_style)
            startActivityForResult(new Intent(this, MapsForgeStyleMenuActivity.class), REQUEST_STYLE);
        else if (next == R.id.rel_ml_overalays)
            startActivityForResult(new Intent(this, ActiveOverlaysActivity.class), REQUEST_OVERLAYS);
        else if (next == R.id.rel_ml_download_history || next == R.id.download_history)
            startActivity(new Intent(this, LoggedDownloadsActivity.class));
    }

    /**
     * The typed search's places (LocationFindTask): the map centers on the one found, or on the one
     * chosen of several; nothing found, or the lookup's error (null, exceptionText), is said.
     */
    @Override
    public void onResult(final Map<String, Position> found) {
        if (found == null || found.isEmpty()) {
            Toast.makeText(this, found == null ? getString(R.string.ERROR) + mPlaceSearch.exceptionText
                    : getString(R.string.not_available), Toast.LENGTH_LONG).show();
            return;
        }
        final String[] names = found.keySet().toArray(new String[0]);
        Arrays.sort(names);
        if (names.length == 1)
            mMapView.setCenter(found.get(names[0]));
        else
            new AlertDialog.Builder(this).setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mMapView.setCenter(found.get(names[which]));
                }
            }).show();
    }
}

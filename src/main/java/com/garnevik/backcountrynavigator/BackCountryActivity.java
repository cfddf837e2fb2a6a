package com.garnevik.backcountrynavigator;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ContextMenu;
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
import com.garnevik.backcountrynavigator.data.MapPackageTrackerDatabase;
import com.garnevik.backcountrynavigator.data.MetricUtils;
import com.garnevik.backcountrynavigator.data.RouteMeasureGenerator;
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
import com.garnevik.backcountrynavigator.measure.AreaMeasurement;
import com.garnevik.backcountrynavigator.nav.NavStatAdapter;
import com.garnevik.backcountrynavigator.nav.NavStatRelay;
import com.garnevik.backcountrynavigator.nav.NavStatUpdater;
import com.garnevik.backcountrynavigator.nav.Navigator;
import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.places.PlaceAddress;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.tile.CoordinateBoundingBox;
import com.garnevik.backcountrynavigator.trailmaps.ActiveOverlaysActivity;
import com.garnevik.backcountrynavigator.trailmaps.TrailMapFactory;
import com.garnevik.backcountrynavigator.utils.CommonFunction;
import com.garnevik.backcountrynavigator.utils.HelpActivityLauncher;
import com.garnevik.backcountrynavigator.utils.PurchaseVerifier;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;
import com.garnevik.backcountrynavigator.utils.UnitConversionHelper;
import com.garnevik.backcountrynavigator.utils.WaypointSequenceHelper;
import com.garnevik.backcountrynavigator.view.CompassView;
import com.garnevik.backcountrynavigator.view.PointPopup;
import com.garnevik.backcountrynavigator.view.ZoomBar;
import com.garnevik.backcountrynavigator.waypoint.WaypointSymbolFactory;
import com.garnevik.firebase.RealTimDatabaseByChild;
import com.garnevik.firebase.util.BCNFirebaseConstant;
import com.garnevik.specimen.gpsies.GPSiesSearchActivity;
import com.garnevik.specimen.places.PlacesImporterActivity;
import com.raldalin.app.interfaces.MessageType;
import com.raldalin.app.interfaces.Request;
import com.raldalin.app.services.TransportDataHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The map screen. OPEN_LOCATION shows a map source (extras Chosen.Server, mapsource or
 * Custom.Server, or a map file as data) at a position; OPEN_DATABASE draws a trip's waypoints and
 * tracks; LAUNCH_ADDON asks for an add-on's purchase; SEARCH finds a place. The navigation list
 * (CustomNavAdapter) opens the compass and statistics screens, the trip overview, the trip list,
 * the trip's lists, the control panel, the layers screen, the settings and help, whose answers the
 * map acts on (a trip to draw, a waypoint or track to center on or go to, a source, a download);
 * a tap opens the toolbar, a long press MarkActivity there; a watch's requests are answered here.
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
    static final int REQUEST_TRIPDATA = 27;
    static final int REQUEST_IMPORT_FILE = 28;
    static final int REQUEST_SOURCE = 29;
    static final int REQUEST_SETTINGS = 30;

    ActionBarDrawerToggle mNavToggle;
    Navigator mNavigator;
    /** The point the long press popup marked */
    Position mMarked;
    /** The points measured from the marked one (a tap on the map adds one); null when not measuring */
    ArrayList<Position> mMeasured;

    BCNMapView mMapView;
    /**
     * A catalogue source asked for before the catalogue arrived
     */
    String mPendingUrn;
    /** The typed place search (ACTION_SEARCH) */
    LocationFindTask mPlaceSearch;
    /** The trip computer; its reset rows open the map's context menu */
    NavStatUpdater mNavStat;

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
        mNavStat = new NavStatUpdater(this, mNavigator, (ViewGroup) findViewById(R.id.map_stat_screen), (ViewGroup) findViewById(R.id.map_stat_on_map));

        // the long press popup: MarkActivity offers a waypoint there or at the GPS position, and
        // what is near (the visible box)
        mMapView.setPointPopupListener(new PointPopup.PointPopupListener() {
            @Override
            public void pressEvent(long id, Position pos) {
                mMarked = pos;
                CoordinateBoundingBox box = visibleBox();
                Position gps = mNavigator.getRecentPosition();
                Intent mark = new Intent(BackCountryActivity.this, MarkActivity.class)
                        .putExtra("TripPath", BCNMapDatabase.newOrExistingTrip(currentTrip()).getFileName())
                        .putExtra("lon", pos.lon).putExtra("lat", pos.lat).putExtra("minlon", box.minlon)
                        .putExtra("maxlon", box.maxlon).putExtra("minlat", box.minlat).putExtra("maxlat", box.maxlat);
                if (gps != null)
                    mark.putExtra("gpslon", gps.lon).putExtra("gpslat", gps.lat);
                mark.putExtra("ismeasure", mMeasured != null);
                startActivityForResult(mark, REQUEST_MARK);
            }
        });
        mMapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showMeasured())
                    return;
                Position gps = mNavigator.getRecentPosition();
                boolean centered = gps != null && gps.lon == mMapView.getCenter().lon && gps.lat == mMapView.getCenter().lat;
                startActivityForResult(new Intent(BackCountryActivity.this, ToolBarActivity.class).putExtra("centered", centered)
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
                if (mPendingUrn != null && isKnownSource(mPendingUrn)) {
                    takeSource(mPendingUrn);
                    mPendingUrn = null;
                    mMapView.setZoom(mMapView.getZoom());
                }
            }
        });
        MapServerResourceFactory.getInstance(this).reload();
        TrailMapFactory.getInstance().readFromPreferences(this);
        handleIntent(getIntent());

        // The navigation list, opened by the action bar's home button. Its rows are fixed
        // (CustomNavAdapter): 0 to 2 the map, compass and statistics screens, 4 the trip overview,
        // 5 the trip list, 6 the trip's tracks and waypoints, 8 the map package (control panel),
        // 9 the map's source, 11 the settings, 12 help, 13 the add-ons' purchase; 14 "Take a
        // Screenshot" does nothing (no code for it).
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
                } else if (position == 4)
                    openTripOverview();
                else if (position == 5)
                    openTripList();
                else if (position == 6)
                    openTripLists();
                else if (position == 8)
                    openMapScreen(MapControlPanelDialog.class);
                else if (position == 9)
                    openMapScreen(MapLayersActivity.class);
                else if (position == 11)
                    startActivityForResult(new Intent(BackCountryActivity.this, SettingsActivity.class), REQUEST_SETTINGS);
                else if (position == 12)
                    HelpActivityLauncher.launchHelp(BackCountryActivity.this,
                            new String[]{"help_map_controlpanel_0", "help_map_controlpanel_1"}, 10005);
                else if (position == 13)
                    askForPurchase(null, null);
            }
        });
    }

    /** TripDataActivity: the trip shown (else the default one) and its counts; its panels answer by id */
    void openTripOverview() {
        BCNMapDatabase trip = BCNMapDatabase.newOrExistingTrip(currentTrip());
        Cursor tracks = trip.findAllPaths(), waypoints = trip.findAllWayPoints();
        startActivityForResult(new Intent(this, TripDataActivity.class).putExtra("existingtrip", trip.getName())
                .putExtra("trackscount", tracks.getCount()).putExtra("waypointcount", waypoints.getCount()), REQUEST_TRIPDATA);
        tracks.close();
        waypoints.close();
    }

    void openTripList() {
        startActivityForResult(new Intent(this, TripDatabaseListActivity.class)
                .putExtra("in_used_database", BCNMapDatabase.newOrExistingTrip(currentTrip()).getFileName()), REQUEST_TRIP);
    }

    void openTripLists() {
        startActivityForResult(new Intent(this, ListTrackAndWaypointActivity.class).putExtra("dbname", currentTrip())
                .putExtra("lat", mMapView.getCenter().lat).putExtra("lon", mMapView.getCenter().lon), REQUEST_TRIP);
    }

    /** The control panel or the layers screen, told the map's trip and whether the map is offline */
    void openMapScreen(Class<?> screen) {
        startActivityForResult(new Intent(this, screen).putExtra("currenttrip", currentTrip())
                .putExtra("offline", mMapView.getRenderer().isOffline()), 0);
    }

    /** An add-on's or a source's purchase: PurchaseVerifier decides (the demo shows its upgrade dialog) */
    void askForPurchase(String shortName, String subscription) {
        HashMap<String, String> addon = new HashMap<>();
        addon.put("shortname", shortName);
        addon.put(BCNFirebaseConstant.KEY_SUBSCRIPTION, subscription);
        PurchaseVerifier.getInstance().isNeedToPurchase(this, addon, false, 0, 0);
    }

    /** The part of the world the map shows: all longitudes where it shows the date line or more than the world */
    CoordinateBoundingBox visibleBox() {
        Position nw = mMapView.getPosition(0, 0), se = mMapView.getPosition(mMapView.getWidth(), mMapView.getHeight());
        double center = mMapView.getPosition(mMapView.getWidth() / 2f, mMapView.getHeight() / 2f).lon;
        if (nw.lon > center || center > se.lon) {
            nw.lon = -180;
            se.lon = 180;
        }
        return new CoordinateBoundingBox(nw, se);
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
                        if (marked)   // the next waypoint's number or letter
                            WaypointSequenceHelper.getInstance(getApplicationContext()).saveWaypointSequence(currentTrip());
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

    /** Also keeps where the map is, for a map screen opened by an intent that names no position */
    @Override
    protected void onPause() {
        NavStatRelay.getInstance(this).stop();
        super.onPause();
        if (mMapView.getCenter() != null)
            getSharedPreferences(MAPPREFS, MODE_PRIVATE).edit().putFloat("Longitude", (float) mMapView.getCenter().lon)
                    .putFloat("Latitude", (float) mMapView.getCenter().lat).putInt("ZoomLevel", mMapView.getZoom()).commit();
    }

    @Override
    protected void onDestroy() {
        TransportDataHandler.getHandler().removeListener(this);
        RealTimDatabaseByChild.getInstance().setListener(null);
        mNavigator.pause();
        super.onDestroy();
    }

    /**
     * While measuring: the length of the line measured, and the area it closes from three points
     * on, in the action bar. False when not measuring.
     */
    boolean showMeasured() {
        if (mMeasured == null)
            return false;
        float length = 0;
        float[] step = new float[1];
        for (int i = 1; i < mMeasured.size(); i++) {
            Location.distanceBetween(mMeasured.get(i - 1).lat, mMeasured.get(i - 1).lon, mMeasured.get(i).lat, mMeasured.get(i).lon, step);
            length += step[0];
        }
        String shown = new MetricUtils(this).getRangeString(length);
        if (mMeasured.size() >= 3) {
            double area = new AreaMeasurement(mMeasured).areaOfPolygon();
            shown += ", " + (BCNSettings.MetricDisplay.get() ? UnitConversionHelper.getINSTANCE().toHectareFromSqMeter(area)
                    : UnitConversionHelper.getINSTANCE().toAcreFromSqMeter(area));
        }
        getSupportActionBar().setSubtitle(shown);
        mMapView.invalidate();
        return true;
    }

    /** The statistics' reset rows: the trip computer's menu, whose item resets the statistics */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == R.id.l_stat_reset) mNavStat.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.menu_stat_reset) return super.onContextItemSelected(item);
        mNavStat.resetOdometer();
        return true;
    }

    /** The back key ends measuring: the points measured are saved as a route of the trip. */
    @Override
    public void onBackPressed() {
        if (mMeasured == null) {
            super.onBackPressed();
            return;
        }
        RouteMeasureGenerator route = new RouteMeasureGenerator(this, mMeasured, null);
        route.setCurrentDatabase(BCNMapDatabase.newOrExistingTrip(currentTrip()));
        route.setMapView(mMapView);
        route.execute();
        mMeasured = null;
        mMapView.setMeasured(null);
        getSupportActionBar().setSubtitle(null);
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
        if (LAUNCH_ADDON.equals(intent.getAction()))
            askForPurchase(intent.getStringExtra("subscription_name"), intent.getStringExtra("subscription_name"));
        if (intent.hasExtra("map_style_path")) {
            BCNSettings.mapStyleConfigurationPath.set(intent.getStringExtra("map_style_path"));
            // a new style for the map file shown: render it again
            if (intent.getData() == null && renderer.getMServer() instanceof MapsForgeAtlasServer)
                renderer.setMapsForgeLayer((MapsForgeAtlasServer) renderer.getMServer());
        }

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
        // the map package (tile archive) that sources read their tiles from, e.g. a download's;
        // without one a source by name reads the main tile cache
        SharedPreferences prefs = getSharedPreferences(MAPPREFS, MODE_PRIVATE);
        if (intent.hasExtra("mappackage"))
            prefs.edit().putString("cmapstorage", intent.getStringExtra("mappackage")).commit();
        else if (urn != null && data == null)
            prefs.edit().putString("cmapstorage", "maintilecache").commit();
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
        } else if (urn != null && (urn.startsWith("custom:") || RealTimDatabaseByChild.getInstance().isAllReady()) && isKnownSource(urn)) {
            takeSource(urn);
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
        // else where the map is, or was when it last closed
        if (center == null && mMapView.getCenter() != null)
            center = mMapView.getCenter();
        else if (center == null)
            center = new Position(prefs.getFloat("Longitude", -120), prefs.getFloat("Latitude", 45));
        int zoom = intent.getIntExtra(EXTRA + "ZoomLevel", intent.getIntExtra("zoomLevel", mMapView.getCenter() != null ? mMapView.getZoom() : prefs.getInt("ZoomLevel", 9)));
        mMapView.setZoom(zoom);
        mMapView.setCenter(center);
        // the areas of a download, sent along to be shown (minlat, minlon, maxlat, maxlon each)
        mMapView.setAreas(intent.getDoubleArrayExtra("Activate.Toolbar"));
    }

    boolean isKnownSource(String urn) {
        return urn.startsWith("combo:") || MapServerResourceFactory.getInstance(this).getServer(urn) != null;
    }

    /**
     * Shows a source by name unless it must be bought first: then the purchase dialog shows and the
     * map keeps the source it had. The catalogue must have arrived for the check (custom sources
     * need none).
     */
    void takeSource(String urn) {
        MapRenderer renderer = mMapView.getRenderer();
        if (!urn.startsWith("custom:") && PurchaseVerifier.getInstance().isNeedToPurchase(this, urn)) {
            askForPurchase(urn, null);
            if (renderer.hasNoMap())
                renderer.setPreview(CustomMapSource.defaultMapServer());
            return;
        }
        renderer.setUrn(urn, false);
        rememberChoice("", urn, renderer.getMServer().getDisplayName());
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
            mNavigator.startRecording(BCNMapDatabase.newOrExistingTrip(currentTrip()).getName(), data.getStringExtra("trackname"));
        } else if (requestCode == REQUEST_TRACKNAME && resultCode == R.id.tv_track_changetrip)
            openTripList();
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
            WaypointSequenceHelper.getInstance(getApplicationContext()).saveWaypointSequence(trip.getName());
        } else if (requestCode == REQUEST_MARK && resultCode == R.id.activity_result_view_existing)
            startActivityForResult(data, REQUEST_TRIP);
        else if (requestCode == REQUEST_MARK && resultCode == R.id.measure_and_create_routes) {
            // measuring from the marked point, until the back key
            mMeasured = new ArrayList<>(Arrays.asList(mMarked));
            mMapView.setMeasured(mMeasured);
            showMeasured();
        }
        // the trip overview's panels (and the control panel's current trip), by id
        if (resultCode == R.id.ln_panel_show_current_trip)
            openTripLists();
        else if (resultCode == R.id.ln_panel_switch_trip || resultCode == R.id.tv_tripdb_change_trip || resultCode == R.id.ln_panel_create_trip)
            openTripList();
        else if (resultCode == R.id.ln_panel_share_trip)
            startActivity(new Intent(this, ExportFileActivity.class).putExtra("dbname", BCNMapDatabase.newOrExistingTrip(currentTrip()).getName()));
        else if (resultCode == R.id.ln_panel_import_trip)
            startActivityForResult(new Intent(this, AndroidExplorer.class), REQUEST_IMPORT_FILE);
        else if (resultCode == R.id.ln_panel_backup_restore)
            startActivity(new Intent(this, BackUpActivity.class));
        else if (resultCode == R.id.ln_panel_find_trail)
            startActivity(new Intent(this, GPSiesSearchActivity.class).putExtra("lat", mMapView.getCenter().lat).putExtra("lon", mMapView.getCenter().lon));
        else if (requestCode == REQUEST_IMPORT_FILE && resultCode == RESULT_OK)
            startActivity(new Intent(this, ImportActivity.class).setData(data.getData()));
        // the catalogue: a source (or an add-on) to open as the map's own intents, or the classic list
        else if (requestCode == REQUEST_SOURCE && resultCode == R.id.menu_old_map_source)
            openMapScreen(MapLayersActivity.class);
        else if (requestCode == REQUEST_SOURCE && data != null) {
            handleIntent(data);
            return;
        }
        // the trip's waypoints and tracks may have changed in the lists
        if (requestCode == REQUEST_TRIP)
            mMapView.refresh();
        // the settings screen closed: apply its settings and draw the trip with them
        if (requestCode == REQUEST_SETTINGS) {
            CommonFunction.setAppPreference(this);
            mMapView.refresh();
        }
        if (data == null)
            return;
        // the trip list: the trip chosen is drawn; the lists: a waypoint or a track to center on
        if (data.hasExtra("trip_name_selected")) {
            mMapView.getRenderer().setSymFactory(new WaypointSymbolFactory(this));
            mMapView.getRenderer().setBdb(BCNMapDatabase.openTrip(data.getStringExtra("trip_name_selected")));
            mMapView.refresh();
        }
        if (resultCode == R.id.itemListCtxCenter || resultCode == R.id.itemTListCtxCenter && !data.hasExtra("minlon"))
            mMapView.setCenter(new Position(data.getDoubleExtra("Longitude", 0), data.getDoubleExtra("Latitude", 0)));
        else if (resultCode == R.id.itemTListCtxCenter)   // a polygon: the middle of its bounds
            mMapView.setCenter(new Position((data.getDoubleExtra("minlon", 0) + data.getDoubleExtra("maxlon", 0)) / 2,
                    (data.getDoubleExtra("minlat", 0) + data.getDoubleExtra("maxlat", 0)) / 2));
        // a waypoint to go to: how (GOTOOptionActivity), then the navigator's target
        if (resultCode == R.id.itemListCtxGoto)
            startActivityForResult(new Intent(this, GOTOOptionActivity.class).putExtra("lat", data.getDoubleExtra("Latitude", 0))
                    .putExtra("lon", data.getDoubleExtra("Longitude", 0)).putExtra("destination", data.getStringExtra("Destination")), REQUEST_GOTO);
        if (requestCode == REQUEST_GOTO && resultCode == RESULT_OK) {
            mNavigator.setGotoPos(new Position(data.getDoubleExtra("lon", 0), data.getDoubleExtra("lat", 0)), data.getStringExtra("destination"));
            mNavigator.start();
            mNavStat.startStopGOTOOption();   // the statistics add their go-to rows
        }
        // MapLayersActivity and MapControlPanelDialog: the preview switch, a source of the list
        // they showed (by MapIndex), or the screen to open next (the result code or NextActivity)
        if (data.hasExtra("Preview"))
            renderer.setOffline(!data.getBooleanExtra("Preview", true));
        // (with a map package in use, MapIndex is one of the package tracker's sources)
        int index = data.getIntExtra("MapIndex", 0);
        String storage = getSharedPreferences(MAPPREFS, MODE_PRIVATE).getString("cmapstorage", "maintilecache");
        boolean prebuilt = MapLayersActivity.PREBUILT_MAP.equals(storage), inPackage = !prebuilt && !storage.equals("maintilecache");
        List<String> choices = inPackage ? MapPackageTrackerDatabase.getInstance(BCNSettings.FileBase.get() + "/archives/" + storage + "/"
                + storage + "Tracker.sqlite").getAllShortName()
                : Arrays.asList(getSharedPreferences(MAPPREFS, MODE_PRIVATE).getString(prebuilt ? "PrebuiltMapLayerChoiceGroup" : "LayerChoiceGroup", "").split("\\|"));
        if (index > 0 && index < choices.size()) {
            Intent open = new Intent(OPEN_LOCATION);
            if (prebuilt)
                open.setData(Uri.parse(choices.get(index)));
            else
                open.putExtra("Chosen.Server", choices.get(index));
            if (inPackage)
                open.putExtra("mappackage", storage);
            handleIntent(open);
        }
        int next = data.getIntExtra("NextActivity", resultCode);
        if (next == R.id.btn_ml_map_source || next == R.id.cp_button_choose_map)
            startActivityForResult(new Intent(this, NewMapSourceActivity.class), REQUEST_SOURCE);
        else if (next == R.id.rel_ml_trip)
            openTripOverview();
        else if (next == R.id.cp_button_choose_atlas)
            startActivity(new Intent(this, MobileAtlasExplorer.class));
        else if (next == R.id.tv_link_map_config_style)
            startActivityForResult(new Intent(this, MapsForgeStyleMenuActivity.class), REQUEST_STYLE);
        else if (next == R.id.rel_ml_overalays)
            startActivityForResult(new Intent(this, ActiveOverlaysActivity.class), REQUEST_OVERLAYS);
        else if (next == R.id.rel_ml_download_history || next == R.id.download_history)
            startActivity(new Intent(this, LoggedDownloadsActivity.class));
        else if (next == R.id.tb_select_for_download || next == R.id.rel_ml_select_areas_download) {
            // the download of what the map shows: its source, center, zoom and box
            DownloadActivity.setCenter(mMapView.getCenter());
            DownloadActivity.setRects(new ArrayList<>(Collections.singletonList(visibleBox())));
            DownloadActivity.setZoomLevel(mMapView.getZoom());
            DownloadActivity.setLayerName(renderer.getMServer().getUrn());
            DownloadActivity.setDisplayName(renderer.getMServer().getDisplayName());
            startActivity(new Intent(this, DownloadActivity.class));
        }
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

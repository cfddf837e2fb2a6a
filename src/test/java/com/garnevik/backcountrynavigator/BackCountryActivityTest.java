/*
 * Exercises the main map activity under Robolectric against a local stub server. Each test opens
 * BackCountryActivity with an intent, then checks the map view's center, zoom, source and trip, or
 * reads pixels from the drawn view or from the renderer's foreground layer. setUp points files at
 * a fresh temporary folder, starts the stub server and resets the process-wide MapRenderer to no
 * source and no trip. Tile downloads and rendering finish asynchronously, so checks poll with
 * waitFor; touches go through tap and longPress, which advance the main looper. Results from other
 * screens are fed back to the activity with receiveResult.
 */
package com.garnevik.backcountrynavigator;

import static com.garnevik.backcountrynavigator.Looping.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.fragments.TrackDetailsFragmentActivity;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.map.MapsForgeAtlasServer;
import com.garnevik.backcountrynavigator.map.view.BCNMapView;
import com.garnevik.backcountrynavigator.map.view.MapRenderer;
import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.tile.GMTileResolver;
import com.garnevik.backcountrynavigator.tracks.TrackOptimizer;
import com.garnevik.backcountrynavigator.view.ZoomBar;
import com.garnevik.firebase.RealTimDatabaseByChild;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import stubserver.StubServer;

/**
 * The map screen: it opens on tiles of the default source, centers on a position or a map file,
 * draws a trip, zooms, and sends an add-on to the purchase check.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackCountryActivityTest {
    /**
     * Intent extras are this prefix plus a name such as Longitude, Latitude, ZoomLevel or DbFile.
     */
    static final String EXTRA = "com.garnevik.backcountrynavigator.";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        BCNSettings.FileBase.set(tmp.getRoot().getPath());
        BCNSettings.serverBase.set("http://127.0.0.1:" + StubServer.start());
        // The renderer lives as long as the process: start each test without a map or trip
        MapRenderer renderer = MapRenderer.getInstance(null, ctx);
        renderer.setUrn("none:", false);
        renderer.setBdb(null);
    }

    /**
     * setup takes the activity through creation to resumed, so the returned map view is laid out
     * and has a renderer.
     */
    BCNMapView open(Intent intent) {
        BackCountryActivity a = Robolectric.buildActivity(BackCountryActivity.class, intent).setup().get();
        return a.findViewById(R.id.map_view);
    }

    /**
     * Draws the view into a bitmap of its own size; createBitmap throws if the view has zero width
     * or height, so the view must already be laid out.
     */
    static Bitmap screen(BCNMapView v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** The rendered map's foreground (trip) layer at a position, as the view draws it */
    static int overlayAt(MapRenderer r, BCNMapView v, double lon, double lat) {
        // Like the APRS test's helper, but offsets are taken from the view's current center and
        // zoom.
        GMTileResolver res = new GMTileResolver();
        Position p = new Position(lon, lat);
        Bitmap overlay = r.getForegroundBitmap();
        if (overlay == null)   // being drawn
            return 0;
        try {
            return overlay.getPixel(r.getW() / 2 + res.pixelDistanceX(v.getCenter(), p, v.getZoom()),
                    r.getH() / 2 + res.pixelDistanceY(v.getCenter(), p, v.getZoom()));
        } finally {
            // Released in finally so the bitmap is handed back even when getPixel throws for a
            // point outside it.
            r.releaseForegroundBitmap();
        }
    }

    @Test
    public void startShowsTilesOfTheDefaultSourceAroundTheDefaultPosition() throws Exception {
        BCNMapView map = open(new Intent(Intent.ACTION_MAIN));
        // With no source in the intent, the map opens on the default source.
        assertEquals("Custom OSM Mapnik", map.getRenderer().getMServer().getDisplayName());
        assertEquals(-120.0, map.getCenter().lon, 0);
        assertEquals(45.0, map.getCenter().lat, 0);
        // Default center -120, 45 at level 9.
        assertEquals(9, map.getZoom());
        // the tile under the center (9/85/184) comes from the stub and shows in the view's middle
        File centerTile = new File(tmp.getRoot(), "tiles/Custom OSM Mapnik/9/85/184.tile");
        // The tile path is level/x/y: at level 9, x = (−120 + 180) / 360 × 512 = 85.3 → 85, and
        // the Mercator y for 45° N is 184.2 → 184; the download writes a non-empty file.
        waitFor(() -> centerTile.length() > 0);
        // The center pixel leaves white once that tile is drawn.
        waitFor(() -> screen(map).getPixel(map.getWidth() / 2, map.getHeight() / 2) != Color.WHITE);
        // the demo's daily check shows the nag screen
        assertEquals(NagScreenActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openLocationCentersOnThePositionOrTheMapFile() throws Exception {
        // Chosen.Server picks the source by its urn.
        BCNMapView map = open(new Intent(BackCountryActivity.OPEN_LOCATION).putExtra("Chosen.Server", "custom:Custom OSM Mapnik")
                .putExtra(EXTRA + "Longitude", -121.7).putExtra(EXTRA + "Latitude", 45.5));
        assertEquals(-121.7, map.getCenter().lon, 0);
        assertEquals(45.5, map.getCenter().lat, 0);
        // An identity comparison: the renderer reports the very Position object the view holds, so
        // a render for this center has finished.
        waitFor(() -> map.getRenderer().getRenderedAt() == map.getCenter());
        waitFor(() -> screen(map).getPixel(map.getWidth() / 2, map.getHeight() / 2) != Color.WHITE);

        // a mapsforge map made for the run (see TileRetrieversTest): the map opens on its center
        File file = new File(tmp.getRoot(), "lake.map");
        // The bundled resource is copied to a real file because MapsForgeAtlasServer.create takes
        // a file path.
        try (InputStream in = getClass().getResourceAsStream("/com/garnevik/backcountrynavigator/map/lake.map")) {
            Files.copy(in, file.toPath());
        }
        // Only the map's uri and a zoom are given, so the center asserted next comes from the map
        // file, within 0.01°.
        BCNMapView lake = open(new Intent(BackCountryActivity.OPEN_LOCATION)
                .setData(MapsForgeAtlasServer.create(file.getPath(), ctx).getUri())
                .putExtra(EXTRA + "ZoomLevel", 15));
        assertTrue(lake.getRenderer().getMServer() instanceof MapsForgeAtlasServer);
        assertEquals(-121.7, lake.getCenter().lon, 0.01);
        assertEquals(45.5, lake.getCenter().lat, 0.01);
        waitFor(() -> screen(lake).getPixel(lake.getWidth() / 2, lake.getHeight() / 2) != Color.WHITE);
    }

    @Test
    public void openDatabaseDrawsTheTripsWaypointsAndTracks() throws Exception {
        // Two waypoints, plus a blue path of eleven track points running from -121.71, 45.497 to
        // -121.69, 45.499.
        BCNMapDatabase trip = BCNMapDatabase.newTrip("Lake loop");
        trip.newWayPoint(-121.702, 45.502);
        trip.newWayPoint(-121.698, 45.498);
        ContentValues path = new ContentValues();
        path.put("name", "Shore");
        path.put("color", Color.BLUE);
        // insert returns the new row id, used as the track's path id.
        long pathId = trip.getDb().insert("Paths", "name", path);
        TrackOptimizer track = new TrackOptimizer(trip, pathId);
        // At i = 5 the point is -121.70, 45.498, the track pixel checked below.
        for (int i = 0; i <= 10; i++)
            track.add(-121.71f + i * 0.002f, 45.497f + i * 0.0002f);
        // Called after the last point, before the activity opens the trip.
        track.done();

        BCNMapView map = open(new Intent(BackCountryActivity.OPEN_DATABASE)
                .putExtra(EXTRA + "DbFile", trip.getFileName())
                .putExtra(EXTRA + "Longitude", -121.7).putExtra(EXTRA + "Latitude", 45.5)
                .putExtra(EXTRA + "ZoomLevel", 15));
        MapRenderer r = map.getRenderer();
        // assertSame: the activity uses the same database object as the test, not a second one
        // opened on the file.
        assertSame(trip, r.getBdb());
        waitFor(() -> Color.alpha(overlayAt(r, map, -121.702, 45.502)) > 0);
        assertTrue(Color.alpha(overlayAt(r, map, -121.698, 45.498)) > 0);
        assertTrue(Color.alpha(overlayAt(r, map, -121.7, 45.498)) > 0);
        // -121.705, 45.5 holds no waypoint, and the track passes about 0.0025° (some 280 m)
        // further south there, so the pixel is transparent until the waypoint is moved onto it
        // below.
        assertEquals(0, Color.alpha(overlayAt(r, map, -121.705, 45.5)));

        // a waypoint moved in the trip's lists is drawn where it now is once they close
        ContentValues moved = new ContentValues();
        moved.put("Longitude", -121.705);
        moved.put("Latitude", 45.5);
        // Only the first waypoint, at -121.702, has a longitude below -121.701.
        trip.getDb().update("WayPoints", moved, "Longitude < -121.701", null);
        ((BackCountryActivity) map.getContext()).onActivityResult(BackCountryActivity.REQUEST_TRIP, Activity.RESULT_CANCELED, null);
        // After the trip's lists close, the map draws from the updated table; redrawing is
        // asynchronous, hence the wait.
        waitFor(() -> Color.alpha(overlayAt(r, map, -121.705, 45.5)) > 0);
    }

    @Test
    public void theNavigationListOpensTheTripListTheListsAndTheStatistics() throws Exception {
        BackCountryActivity a = Robolectric.buildActivity(BackCountryActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Item 5 of the navigation list opens the trip list.
        shadowOf((ListView) a.findViewById(R.id.left_nav_list)).performItemClick(5);
        Intent request = shadowOf(a).getNextStartedActivity();
        // The started intent is used to build the trip list itself.
        TripDatabaseListActivity trips = Robolectric.buildActivity(TripDatabaseListActivity.class, request).setup().get();
        trips.findViewById(R.id.fab_new_trip_database).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.filename_edit)).setText("Ridge");
        // The positive button creates a trip named Ridge; idling runs the posted work before the
        // trip list's result is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Hands the trip list's result to the map as if the list had finished.
        shadowOf(a).receiveResult(request, shadowOf(trips).getResultCode(), shadowOf(trips).getResultIntent());
        assertEquals("Ridge", a.mMapView.getRenderer().getBdb().getName());

        // the trip's lists, and a waypoint to center on from them
        shadowOf((ListView) a.findViewById(R.id.left_nav_list)).performItemClick(6);
        // Item 6 opens the lists for the trip now shown, naming it in dbname.
        request = shadowOf(a).getNextStartedActivity();
        assertEquals("Ridge", request.getStringExtra("dbname"));
        // The result code itemListCtxCenter with a longitude and latitude centers the map there.
        shadowOf(a).receiveResult(request, R.id.itemListCtxCenter, new Intent().putExtra("Longitude", -121.6).putExtra("Latitude", 45.4));
        assertEquals(45.4, a.mMapView.getCenter().lat, 1e-9);

        // the statistics screen over the map, and back to the map
        shadowOf((ListView) a.findViewById(R.id.left_nav_list)).performItemClick(2);
        // Item 2 shows the statistics list over the map; item 0 hides it again.
        assertEquals(View.VISIBLE, a.findViewById(R.id.map_navstat_list).getVisibility());
        shadowOf((ListView) a.findViewById(R.id.left_nav_list)).performItemClick(0);
        assertEquals(View.GONE, a.findViewById(R.id.map_navstat_list).getVisibility());
    }

    @Test
    public void aTracksShowOnMapInTheListsCentersTheMapOnIt() throws Exception {
        // A path with two track points inserted straight into TrackPoints, the first at -121.8,
        // 45.6.
        BCNMapDatabase trip = BCNMapDatabase.newTrip("Ridge");
        ContentValues v = new ContentValues();
        v.put("name", "Climb");
        long id = trip.getDb().insert("Paths", "name", v);
        v.clear();
        v.put("PathID", id);
        for (int i = 0; i < 2; i++) {
            v.put("lon", -121.8 + i * 0.01);
            v.put("lat", 45.6 + i * 0.01);
            trip.getDb().insert("TrackPoints", "lon", v);
        }
        // the trip's lists from the navigation list, the track's details, and its "Show on map"
        BackCountryActivity a = Robolectric.buildActivity(BackCountryActivity.class, new Intent(BackCountryActivity.OPEN_DATABASE)
                .putExtra(EXTRA + "DbFile", trip.getFileName())).setup().get();
        shadowOf((ListView) a.findViewById(R.id.left_nav_list)).performItemClick(6);
        Intent request = shadowOf(a).getNextStartedActivity();
        ListTrackAndWaypointActivity lists = Robolectric.buildActivity(ListTrackAndWaypointActivity.class, request).setup().get();
        // Navigation item 1 selects the track list.
        lists.getSupportActionBar().setSelectedNavigationItem(1);
        ListView tracks = lists.findViewById(R.id.lv_fragment_tracklist);
        // The list fills asynchronously; it must hold the one track before it is clicked.
        waitFor(() -> tracks.getAdapter() != null && tracks.getAdapter().getCount() == 1);
        // Clicking the track starts its details for a result.
        tracks.performItemClick(null, 0, tracks.getAdapter().getItemId(0));
        Intent open = shadowOf(lists).getNextStartedActivityForResult().intent;
        Activity detail = Robolectric.buildActivity(TrackDetailsFragmentActivity.class, open).setup().get();
        // The result passes from the details to the lists and from the lists to the map, which the
        // assertions expect to center on the track's first point.
        shadowOf(detail).clickMenuItem(R.id.itemTListCtxCenter);
        shadowOf(lists).receiveResult(open, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        shadowOf(a).receiveResult(request, shadowOf(lists).getResultCode(), shadowOf(lists).getResultIntent());
        assertEquals(-121.8, a.mMapView.getCenter().lon, 1e-5);
        assertEquals(45.6, a.mMapView.getCenter().lat, 1e-5);
    }

    @Test
    public void aLongPressMarksTheMapAndMakesAWaypointThereInTheTripShownNamedInSequence() throws Exception {
        // The setting persists between tests, so it is set back to HH:MM at the end.
        BCNSettings.waypointDefaultNameFormat.set("number");
        BCNMapDatabase trip = BCNMapDatabase.newTrip("Ridge #2");   // a '#' in the name too
        BCNMapView map = open(new Intent(BackCountryActivity.OPEN_DATABASE).putExtra(EXTRA + "DbFile", trip.getFileName())
                .putExtra(EXTRA + "Longitude", -121.7).putExtra(EXTRA + "Latitude", 45.5).putExtra(EXTRA + "ZoomLevel", 15));
        BackCountryActivity a = (BackCountryActivity) map.getContext();
        // A press at the view's middle marks its center, -121.7, 45.5; the intent carries the
        // trip's path and the box the map shows.
        Intent ask = longPress(map, map.getWidth() / 2f, map.getHeight() / 2f);
        assertEquals(trip.getFileName(), ask.getStringExtra("TripPath"));
        // The defaults 90 and 0 make the check fail if either extra is missing.
        assertTrue(ask.getDoubleExtra("minlat", 90) < 45.5 && ask.getDoubleExtra("maxlat", 0) > 45.5);
        MarkActivity mark = Robolectric.buildActivity(MarkActivity.class, ask).setup().get();
        mark.findViewById(R.id.mark_new_waypoint).performClick();
        // With the new waypoint's result, the map starts the lists on that waypoint's id.
        shadowOf(a).receiveResult(ask, shadowOf(mark).getResultCode(), shadowOf(mark).getResultIntent());

        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(ListTrackAndWaypointActivity.class.getName(), detail.getComponent().getClassName());
        Cursor w = trip.getWayPoint(detail.getLongExtra("id", -1));
        assertTrue(w.moveToFirst());
        assertEquals(45.5, w.getDouble(w.getColumnIndexOrThrow("Latitude")), 1e-4);
        assertEquals(-121.7, w.getDouble(w.getColumnIndexOrThrow("Longitude")), 1e-4);
        // parseInt throws if the name is not a plain number, as the number format should give.
        int number = Integer.parseInt(w.getString(w.getColumnIndexOrThrow("Name")));
        w.close();

        // waypoints named by number: the next mark takes the next one
        ask = longPress(map, map.getWidth() / 4f, map.getHeight() / 4f);
        // A second mark, away from the first point.
        mark = Robolectric.buildActivity(MarkActivity.class, ask).setup().get();
        mark.findViewById(R.id.mark_new_waypoint).performClick();
        shadowOf(a).receiveResult(ask, shadowOf(mark).getResultCode(), shadowOf(mark).getResultIntent());
        w = trip.getWayPoint(shadowOf(a).getNextStartedActivity().getLongExtra("id", -1));
        assertTrue(w.moveToFirst());
        // The next waypoint takes the next number.
        assertEquals(String.valueOf(number + 1), w.getString(w.getColumnIndexOrThrow("Name")));
        w.close();
        BCNSettings.waypointDefaultNameFormat.set("HH:MM");
    }

    @Test
    public void measuringFromAMarkAddsTapsShowsTheLengthAndAreaAndBackSavesTheRoute() throws Exception {
        BCNMapDatabase trip = BCNMapDatabase.newTrip("Ridge");
        BCNMapView map = open(new Intent(BackCountryActivity.OPEN_DATABASE).putExtra(EXTRA + "DbFile", trip.getFileName())
                .putExtra(EXTRA + "Longitude", -121.7).putExtra(EXTRA + "Latitude", 45.5).putExtra(EXTRA + "ZoomLevel", 15));
        BackCountryActivity a = (BackCountryActivity) map.getContext();
        // Measuring starts from the mark at the view's middle.
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        Intent ask = longPress(map, x, y);
        MarkActivity mark = Robolectric.buildActivity(MarkActivity.class, ask).setup().get();
        // This menu item starts measuring from the mark.
        shadowOf(mark).clickMenuItem(R.id.measure_and_create_routes);
        shadowOf(a).receiveResult(ask, shadowOf(mark).getResultCode(), shadowOf(mark).getResultIntent());
        while (shadowOf(a).getNextStartedActivity() != null) ;   // MarkActivity's help

        // two taps: 60 px east, then 60 px south (201 m each at level 15 and 45.5 N); no toolbar
        tap(map, x + 60, y);
        // Taps while measuring add points and start no activity.
        tap(map, x + 60, y + 60);
        assertNull(shadowOf(a).getNextStartedActivity());
        // The subtitle reads as a length in m then an area in ha; the pattern splits it in two.
        // Two legs of 201 m give 402 m, and the right triangle they form has 0.5 × 201 × 201 ≈
        // 20200 m², about 2.0 ha.
        String[] shown = a.getSupportActionBar().getSubtitle().toString().split(" m, | ha");
        assertEquals(402, Double.parseDouble(shown[0]), 3);
        assertEquals(2.0, Double.parseDouble(shown[1]), 0.1);
        // The pixel halfway between the mark and the first tap lies on the first leg, drawn red.
        waitFor(() -> screen(map).getPixel((int) x + 30, (int) y) == Color.RED);
        // A long press while measuring marks it as a measure.
        assertTrue(longPress(map, x, y).getBooleanExtra("ismeasure", false));

        // the back key ends measuring: the three points are a route of the trip
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitFor(() -> a.getString(R.string.str_success_creating_route).equals(ShadowToast.getTextOfLatestToast()));
        // Back ends measuring without finishing the activity.
        assertFalse(a.isFinishing());
        // The mark and the two taps, stored as track points of a route path.
        Cursor route = trip.getDb().rawQuery("SELECT lat FROM TrackPoints JOIN Paths USING (PathID) WHERE PathType='route'", null);
        assertEquals(3, route.getCount());
        route.moveToLast();
        // The last point lies 60 px, about 201 m, south of the mark: 201 m / about 111 km per
        // degree ≈ 0.0018° of latitude.
        assertEquals(45.5 - 0.0018, route.getDouble(0), 0.0002);
        route.close();
    }

    static void tap(BCNMapView map, float x, float y) {
        // Down and up 50 ms apart at one spot; idling a second of looper time then runs anything
        // the gesture posted with a delay.
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A long press on the map and a tap on its popup: MarkActivity's intent. */
    static Intent longPress(BCNMapView map, float x, float y) {
        // The down event is held for two seconds of looper time, past the long-press delay, before
        // the up; a click on the popup then starts activities.
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().performClick();
        Intent ask;
        // Skips other started activities until MarkActivity; if none was started,
        // getNextStartedActivity returns null and the loop throws NullPointerException.
        do ask = shadowOf((Activity) map.getContext()).getNextStartedActivity(); while (!ask.getComponent().getClassName().equals(MarkActivity.class.getName()));
        return ask;
    }

    @Test
    public void zoomingChangesTheTilesAndTheScaleShown() throws Exception {
        BCNMapView map = open(new Intent(BackCountryActivity.OPEN_LOCATION)
                .putExtra(EXTRA + "Longitude", -121.7).putExtra(EXTRA + "Latitude", 45.5)
                .putExtra(EXTRA + "ZoomLevel", 12));
        // The zoom bar follows the map's zoom.
        ZoomBar bar = ((android.app.Activity) map.getContext()).findViewById(R.id.map_zoom_bar);
        assertEquals(12, bar.getCurrentZoom());
        map.setZoom(13);
        assertEquals(13, bar.getCurrentZoom());
        // At level 13, x = (−121.7 + 180) / 360 × 8192 = 1326.6 → 1326, and the Mercator y for
        // 45.5° N is 2930.4 → 2930: the tile under the center.
        waitFor(() -> new File(tmp.getRoot(), "tiles/Custom OSM Mapnik/13/1326/2930.tile").length() > 0);
        waitFor(() -> map.getRenderer().getRenderedLevel() == 13);
        map.setZoom(30);   // past the source's last level
        // Levels above the source's last one are clamped to 16, on the map and on the bar.
        assertEquals(16, map.getZoom());
        assertEquals(16, bar.getCurrentZoom());
    }

    @Test
    public void aLongPressBesideTheWorldMarksALongitudeInTheWorld() throws Exception {
        BCNMapView map = open(new Intent(BackCountryActivity.OPEN_LOCATION).putExtra(EXTRA + "Longitude", -120.0)
                .putExtra(EXTRA + "Latitude", 45.0).putExtra(EXTRA + "ZoomLevel", 0));
        // At zoom 0 the world is 256 px wide, so x = 0 lies W/2 × 360/256 degrees west of -120;
        // with a 320 px view that is -345, brought back into the world as 15.
        Intent mark = longPress(map, 0, map.getHeight() / 2f);
        // the world is 256 pixels wide at zoom 0: the left edge lies west of -180, on the world's repeat
        assertEquals(-120 - map.getWidth() / 2 * 360.0 / 256 + 360, mark.getDoubleExtra("lon", 0), 1);
        // the box the map shows then takes every longitude
        assertEquals(-180, mark.getDoubleExtra("minlon", 0), 0);
        // Once the view is wider than the world, the box spans every longitude.
        assertEquals(180, mark.getDoubleExtra("maxlon", 0), 0);
    }

    /**
     * Dismissing afterwards means a later check passes only if a new dialog is showing, not
     * because this one still is.
     */
    static void assertPurchaseAsked(Context ctx) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(ctx.getString(R.string.msg_subscription_for_demo),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();
    }

    @Test
    public void launchAddonAndThePurchasingRowAskForThePurchase() {
        // The add-on's subscription name is sent to the purchase check.
        BCNMapView map = open(new Intent(BackCountryActivity.LAUNCH_ADDON).putExtra("subscription_name", "accuterra"));
        assertPurchaseAsked(ctx);
        // Row 13, the purchasing row of the test's name, asks again.
        MapTaps.row((BackCountryActivity) map.getContext(), 13);
        assertPurchaseAsked(ctx);
    }

    @Test
    public void aPaidSourceAsksForThePurchaseAndTheMapKeepsItsSource() throws Exception {
        open(new Intent(Intent.ACTION_MAIN));
        // The first open waits until RealTimDatabaseByChild reports isAllReady, before the source
        // urns below are chosen.
        waitFor(() -> RealTimDatabaseByChild.getInstance().isAllReady());
        BCNMapView map = open(new Intent(BackCountryActivity.OPEN_LOCATION).putExtra("Chosen.Server", "server:osm_standard"));
        assertEquals("server:osm_standard", map.getRenderer().getMServer().getUrn());
        BCNMapView paid = open(new Intent(BackCountryActivity.OPEN_LOCATION).putExtra("Chosen.Server", "paid:caltopo_relief"));
        assertPurchaseAsked(ctx);
        // The paid source is refused and the map keeps osm_standard.
        assertEquals("server:osm_standard", paid.getRenderer().getMServer().getUrn());
        // The saved layer choice holds no paid urn either.
        assertFalse(ctx.getSharedPreferences(BackCountryActivity.MAPPREFS, Context.MODE_PRIVATE).getString("LayerChoiceGroup", "").contains("paid:"));
    }
}

/*
 * Tests for going to a waypoint. The first drives the whole path: a Go to result reaches the map,
 * GOTOOptionActivity is confirmed, its result returns to the map, a simulated GPS fix arrives, and
 * the navigator's distance, bearing, destination and statistics cell are checked. The second
 * chooses the alert-when-near option with a fake Google API client injected by reflection. It then
 * replays the PendingIntent the screen registered as an entry transition into GeofencingService
 * and checks the notification. The set and get helpers reach private fields, and PlayServices
 * keeps the last call it was asked to run.
 */
package com.garnevik.backcountrynavigator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.fragment.app.FragmentActivity;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.nav.Navigator;
import com.garnevik.backcountrynavigator.nav.TripDataTest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GotoTest {
    /**
     * These extras use the lowercase keys GOTOOptionActivity reads, unlike the capitalized keys
     * the map receives in the first test.
     */
    static final Intent HUT = new Intent().putExtra("lat", 45.51).putExtra("lon", -121.69).putExtra("destination", "Hut");

    @Test
    public void gotoNowGivesTheNavigatorItsTarget() {
        // a waypoint's Go to in the lists comes back to the map, which asks how
        BackCountryActivity map = Robolectric.buildActivity(BackCountryActivity.class).setup().get();
        // The Go to menu item's id arrives as the result code, together with the waypoint's
        // position and name.
        map.onActivityResult(BackCountryActivity.REQUEST_TRIP, R.id.itemListCtxGoto,
                new Intent().putExtra("Latitude", 45.51).putExtra("Longitude", -121.69).putExtra("Destination", "Hut"));
        Intent ask;
        // The map may start other activities first, so they are skipped until the options screen's
        // intent comes up.
        do ask = shadowOf(map).getNextStartedActivity(); while (!ask.getComponent().getClassName().equals(GOTOOptionActivity.class.getName()));
        GOTOOptionActivity screen = Robolectric.buildActivity(GOTOOptionActivity.class, ask).setup().get();
        screen.findViewById(R.id.btn_goto_option_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The screen's result is handed back to the map on the same intent, as the framework would
        // do after the screen finishes.
        shadowOf(map).receiveResult(ask, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        Application app = RuntimeEnvironment.getApplication();
        Navigator navigator = map.mNavigator;
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.5);
        here.setLongitude(-121.7);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        // Idling runs the location callbacks that the simulated fix posted to the main looper, so
        // the navigator has updated before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // WGS84 ellipsoid (Vincenty): 1358.68 m at 35.11°
        assertEquals(1358.68, navigator.getGotoDistance(), 0.5);
        assertEquals(35.11, navigator.getGotoBearing(), 0.05);
        assertEquals("Hut", navigator.getGotoDestination());
        // the statistics show it too
        assertEquals("1.36 k", TripDataTest.cells(map.findViewById(R.id.grid_new_stat)).get("Distance"));
    }

    @Test
    public void alertWhenNearRegistersAGeofenceThatNotifies() throws Exception {
        // This screen is built straight from the HUT extras, with no map behind it.
        GOTOOptionActivity screen = Robolectric.buildActivity(GOTOOptionActivity.class, HUT).setup().get();
        // The fake replaces the screen's mGoogleApiClient, so the geofence request lands in its
        // request field instead of going to Play services.
        PlayServices playServices = new PlayServices();
        set(screen, "mGoogleApiClient", playServices);
        ((RadioButton) screen.findViewById(R.id.rdbtn_goto_option_when)).setChecked(true);
        ListView radius = screen.findViewById(R.id.list_goto_option_options);
        // Position 3 is the fourth radius row, and the fence check below shows that this row gives
        // 500 m.
        shadowOf(radius).performItemClick(3);
        screen.findViewById(R.id.btn_goto_option_ok).performClick();

        assertNotNull("geofence request sent", playServices.request);
        assertTrue(screen.isFinishing());
        Geofence fence = get(screen, "mGeofence");
        // The fence comes from the private mGeofence field and is checked through its text, which
        // holds the coordinates and the radius.
        assertTrue(fence.toString(), fence.toString().contains("45.510000, -121.690000 500m"));

        // Play services reports the entry through the registered intent
        Application app = RuntimeEnvironment.getApplication();
        // FLAG_NO_CREATE returns the existing PendingIntent only if the screen registered one for
        // GeofencingService with request code 0, and null otherwise.
        PendingIntent registered = PendingIntent.getService(app, 0, new Intent(app, GeofencingService.class), PendingIntent.FLAG_NO_CREATE);
        // A copy of the registered intent gets the transition extra marking an entry, as a real
        // geofence event would.
        Intent entered = new Intent(shadowOf(registered).getSavedIntent())
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER);
        GeofencingService service = Robolectric.buildService(GeofencingService.class, entered).create().get();
        // onHandleIntent is called directly, so the handling finishes before the notification is
        // read.
        service.onHandleIntent(entered);
        Notification alert = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertTrue(alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Hut"));
    }

    /**
     * getDeclaredField looks only in the object's own class, so the field must be declared there
     * and not in a superclass.
     */
    static void set(Object o, String field, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(o, value);
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object o, String field) throws Exception {
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    /**
     * Google Play services, connected, taking the requests made through the client.
     */
    static class PlayServices extends GoogleApiClient {
        /**
         * This holds the last call passed to execute, and stays null until the client is used.
         */
        Object request;

        @Override
        public <A extends com.google.android.gms.common.api.Api.AnyClient, T extends com.google.android.gms.common.api.internal.BaseImplementation.ApiMethodImpl<? extends com.google.android.gms.common.api.Result, A>> T execute(T call) {
            // The call is kept and returned unchanged, and never run, so no result is delivered to
            // the caller.
            request = call;
            return call;
        }
        @Override public Looper getLooper() { return Looper.getMainLooper(); }
        /**
         * The client reports itself connected and every API as present, so requests are made at
         * once instead of waiting for a connection.
         */
        @Override public boolean isConnected() { return true; }
        @Override public boolean isConnecting() { return false; }
        @Override public boolean hasConnectedApi(com.google.android.gms.common.api.Api<?> api) { return true; }
        @Override public ConnectionResult getConnectionResult(com.google.android.gms.common.api.Api<?> api) { return ConnectionResult.RESULT_SUCCESS; }
        @Override public void connect() {}
        @Override public ConnectionResult blockingConnect() { return ConnectionResult.RESULT_SUCCESS; }
        @Override public ConnectionResult blockingConnect(long t, TimeUnit u) { return ConnectionResult.RESULT_SUCCESS; }
        @Override public void disconnect() {}
        @Override public void reconnect() {}
        /**
         * There is no account to clear, so this returns null.
         */
        @Override public PendingResult<Status> clearDefaultAccountAndReconnect() { return null; }
        @Override public void stopAutoManage(FragmentActivity a) {}
        @Override public void registerConnectionCallbacks(ConnectionCallbacks c) {}
        @Override public boolean isConnectionCallbacksRegistered(ConnectionCallbacks c) { return false; }
        @Override public void unregisterConnectionCallbacks(ConnectionCallbacks c) {}
        @Override public void registerConnectionFailedListener(OnConnectionFailedListener l) {}
        @Override public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener l) { return false; }
        @Override public void unregisterConnectionFailedListener(OnConnectionFailedListener l) {}
        @Override public void dump(String p, FileDescriptor fd, PrintWriter w, String[] a) {}
    }
}

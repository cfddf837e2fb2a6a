/*
 * Tests the path a push message takes into the app's notification, message list and local store.
 * deliver finds the service that the manifest declares for the messaging event, binds it through
 * the shadow application, and sends the c2dm RECEIVE broadcast with the message's data as extras.
 * It then idles the main looper until a notification is posted. The tests check the topic
 * subscription made at start, and the notification with the list it opens. They also check
 * swipe-to-delete, a message that carries a URL, and how the store orders and updates its entries.
 */
package com.garnevik.firebase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnevik.backcountrynavigator.FireBPushMessagesList;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.firebase.data.FireBPushNotificationData;
import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FireBPushNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Dispatches one touch at coordinates relative to the view, with both down and event time set
     * to now; a run of calls makes one gesture.
     */
    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Runs main-looper work due within the next 100 ms, so posted list updates and animations are
     * done before the next check.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * A push as Android hands it over: Play services' ordered broadcast of the c2dm RECEIVE intent
     * (the message's data as extras) to the manifest's FirebaseInstanceIdReceiver, which binds the
     * service the manifest names for MESSAGING_EVENT (Android creates it and hands its binder).
     */
    private NotificationManager deliver(Intent push) throws Exception {
        Intent bind = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Resolves the service class from the package manager, so the test binds whatever class
        // the manifest declares for MESSAGING_EVENT.
        Class<? extends Service> service = Class.forName(app.getPackageManager().resolveService(bind, 0).serviceInfo.name).asSubclass(Service.class);
        // Makes bindService for this intent connect to the binder of a service instance created
        // here, so the receiver's bind reaches a live service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, service),
                Robolectric.buildService(service, bind).create().get().onBind(bind));
        app.sendOrderedBroadcast(push.setAction("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("from", "/topics/" + FirebaseSetting.ALL_TOPIC_KEY), null);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls up to 100 rounds, idling the main looper and sleeping 50 ms each time, about 5 s
        // in all. It stops at the first posted notification, and if none appears it returns the
        // manager with no notifications.
        for (int i = 0; i < 100 && shadowOf(nm).getAllNotifications().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return nm;
    }

    @Test
    public void theAppSubscribesToTheTopicForAllDevicesAtStart() {
        // the SDK keeps the subscription until Play services (none here) takes it, in the context
        // Firebase was set up with (the process's first Application: the SDK's instances last)
        assertTrue(FirebaseApp.getInstance().getApplicationContext().getSharedPreferences("com.google.android.gms.appid",
                Context.MODE_PRIVATE).getString("topic_operation_queue", "").contains("S!" + FirebaseSetting.ALL_TOPIC_KEY));
    }

    @Test
    public void deliveredMessageIsNotifiedListedOpenedAndSwipedAway() throws Exception {
        NotificationManager nm = deliver(new Intent().putExtra("title", "Pass closed").putExtra("body", "Snow on the north pass"));

        // a notification with the title and body
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Pass closed", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Snow on the north pass", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // opening the notification opens the list, which shows the message, now read
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        FireBPushMessagesList list = Robolectric.buildActivity(FireBPushMessagesList.class, open).setup().get();
        settle();
        RecyclerView rv = list.findViewById(R.id.rv_fireb_push_message);
        assertEquals(1, rv.getAdapter().getItemCount());
        ViewGroup row = (ViewGroup) rv.getChildAt(0);
        assertEquals("Pass closed", ((TextView) row.findViewById(R.id.tv1)).getText().toString());
        // Opening the list marks the stored message as viewed.
        assertTrue(FireBPushNoticationManager.getInstance(app).getSavedNotification().get(0).isViewed());

        // a swipe across the row, then "delete" removes it from the list and the store
        float y = row.getTop() + row.getHeight() / 2f;
        touch(rv, MotionEvent.ACTION_DOWN, 10, y);
        touch(rv, MotionEvent.ACTION_MOVE, 60, y);
        touch(rv, MotionEvent.ACTION_MOVE, rv.getWidth() * 0.8f, y);
        touch(rv, MotionEvent.ACTION_UP, rv.getWidth() * 0.8f, y);
        settle();
        View delete = row.findViewById(R.id.tvDelete);
        assertTrue(delete.isShown());
        // The window positions of the delete view and the RecyclerView give the delete button's
        // centre in RecyclerView coordinates, where the tap is sent.
        int[] d = new int[2], r = new int[2];
        delete.getLocationInWindow(d);
        rv.getLocationInWindow(r);
        float dx = d[0] - r[0] + delete.getWidth() / 2f, dy = d[1] - r[1] + delete.getHeight() / 2f;
        touch(rv, MotionEvent.ACTION_DOWN, dx, dy);
        touch(rv, MotionEvent.ACTION_UP, dx, dy);
        settle();
        // Delete removes the entry from the adapter and from the saved store alike.
        assertEquals(0, rv.getAdapter().getItemCount());
        assertEquals(0, FireBPushNoticationManager.getInstance(app).getSavedNotification().size());
    }

    @Test
    public void messageWithUrlOpensItAndIsNotStored() throws Exception {
        // A message with a url extra and no body.
        NotificationManager nm = deliver(new Intent().putExtra("title", "New maps").putExtra("url", "https://maps.example/new"));
        Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // A URL message opens the address with ACTION_VIEW instead of the list and is not saved.
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://maps.example/new", open.getDataString());
        assertEquals(0, FireBPushNoticationManager.getInstance(app).getSavedNotification().size());
    }

    @Test
    public void storeKeepsNewestFirstAndChangesOnlyTheGivenEntry() throws Exception {
        FireBPushNoticationManager store = FireBPushNoticationManager.getInstance(app);
        // Entries are saved one at a time and read back newest first: third, second, first.
        store.saveNotification(new FireBPushNotificationData("1", "first", "a", 1000L, null, false));
        store.saveNotification(new FireBPushNotificationData("2", "second", "b", 2000L, null, false));
        store.saveNotification(new FireBPushNotificationData("3", "third", "c", 3000L, null, false));
        List<FireBPushNotificationData> saved = store.getSavedNotification();
        assertEquals("third", saved.get(0).getTitle());
        assertEquals("first", saved.get(2).getTitle());
        // An entry saved with a null url reads back with an empty string.
        assertEquals("", saved.get(0).getUrl());
        assertEquals(3000L, saved.get(0).getDate());

        // updateNotificationStatus takes a list position and updateNotificationStatusById takes an
        // id. Position 1 is "second" and id "1" is "first", so only "third" stays unviewed.
        store.updateNotificationStatus(1, true);
        store.updateNotificationStatusById("1", true);
        assertEquals(1, store.getUnviewedNotificationCount());
        assertFalse(store.getSavedNotification().get(0).isViewed());

        // Deleting position 1 removes "second", leaving third then first.
        store.deleteNotification(1);
        saved = store.getSavedNotification();
        assertEquals(2, saved.size());
        assertEquals("third", saved.get(0).getTitle());
        assertEquals("first", saved.get(1).getTitle());
    }
}

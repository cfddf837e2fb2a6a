/*
 * Receives Firebase Cloud Messaging messages and turns each one into a system notification.
 * onMessageReceived gathers a title, body and optional url, with data-payload keys overriding the
 * notification payload, and passes them with a time-based id to showNotification. A non-empty url
 * gives a notification that opens that url and is not stored. Otherwise the message is saved
 * through FireBPushNoticationManager, and the notification opens FireBPushMessagesList with the
 * message fields as extras. A failed save is logged and the notification is still shown.
 */
package com.garnevik.firebase.task;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.garnevik.backcountrynavigator.FireBPushMessagesList;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.utils.NotificationCompatHelper;
import com.garnevik.firebase.FireBPushNoticationManager;
import com.garnevik.firebase.data.FireBPushNotificationData;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;

public class FireBPushNotificationService extends FirebaseMessagingService {

	private static final String LOG_TAG = FireBPushNotificationService.class.getSimpleName();

	/**
	 * Called when message is received.
	 *
	 * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);

		Log.e(LOG_TAG, "Recieve Message");

		// The current time in milliseconds serves as both the message id and its timestamp; a time
		// of 1234567 gives id "1234567".
		Date date = new Date();
		long date_long = date.getTime();
		String id = String.valueOf(date_long);
		Log.i(LOG_TAG, "ID "+id);
		// Check if message contains a data payload.
		if (remoteMessage.getData() != null) {

			Map<String, String> data = remoteMessage.getData();

			String title = null;
			String body = null;
			String url = null;

			// Notification-payload values are read first so that matching data keys below replace
			// them. A data map without title or body keeps these values.
			if (remoteMessage.getNotification() != null) {
				title = remoteMessage.getNotification().getTitle();
				body = remoteMessage.getNotification().getBody();
			}

			if (data.containsKey("title")) {
				title = data.get("title");
			}

			if (data.containsKey("body")) {
				body = data.get("body");
			}

			// The url comes only from the data payload.
			if (data.containsKey("url")) {
				url = data.get("url");
			}

			showNotification(id, title, body, url, date_long);
		} else if (remoteMessage.getNotification() != null) {
			// Check if message contains a notification payload.
			String title = remoteMessage.getNotification().getTitle();
			String body = remoteMessage.getNotification().getBody();
			// Reached only when getData returns null, so no url is possible on this path.
			showNotification(id, title, body, null, date_long);
		}
	}

	private void showNotification(String id, String title, String body, String url, long time) {
		// Random id from 1 to 1000. Two messages that draw the same id share one notification
		// slot, so the later one replaces the earlier.
		int notId = new Random().nextInt(1000) + 1;
		// The bundle is only attached to the intent in the non-url branch below.
		Bundle bundle = new Bundle();
		bundle.putString("id", id);
		bundle.putString("title", title);
		bundle.putString("body", body);
		bundle.putString("url", url);
		bundle.putLong("time", time);
		final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		if (url != null && !url.isEmpty()) {

			Intent browseIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
			browseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, browseIntent, 0);

			NotificationCompatHelper mBuilder = new NotificationCompatHelper(getApplicationContext(), "firebase_push_noti_service");

			mBuilder.setSmallIcon(R.drawable.ic_push_notification);
			mBuilder.setContentTitle(title);
			mBuilder.setContentText(body);

			mBuilder.setPendingIntent(pendingIntent);
			// Auto-cancel is off, so this notification stays after it is tapped.
			mBuilder.setAutoCancel(false);

			mBuilder.setPlaySound(true);
			mBuilder.setLED(true);
			mBuilder.buildChannel(notificationManager);

			notificationManager.notify(notId, mBuilder.build());

		} else {

			Intent intent = new Intent(this, FireBPushMessagesList.class);
			intent.putExtras(bundle);

			// Using notId as the request code keeps each notification's pending intent, and its
			// extras, apart from the others. With request code 0, intents that differ only in
			// extras would match one another.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, notId, intent, 0);

			NotificationCompatHelper mBuilder = new NotificationCompatHelper(getApplicationContext(), "firebase_push_noti_service");
			mBuilder.setPendingIntent(pendingIntent);
			mBuilder.setSmallIcon(R.drawable.ic_push_notification);
			mBuilder.setContentTitle(title);
			mBuilder.setContentText(body);
			mBuilder.setAutoCancel(true);

			mBuilder.setPlaySound(true);
			mBuilder.setLED(true);
			// ----------------- ADD Notification
			FireBPushNotificationData fireBPushNotificationData = new FireBPushNotificationData(id, title, body, time, url, false);
			// The message is stored before notify, so it is already in the list when the
			// notification is tapped.
			saveNotification(fireBPushNotificationData);
			mBuilder.buildChannel(notificationManager);

			notificationManager.notify(notId, mBuilder.build());
		}
	}

	private void saveNotification(FireBPushNotificationData FireBPushNotificationData) {

		// A JSONException from the manager is logged and not rethrown, so showNotification goes on
		// to post the notification.
		try {
			FireBPushNoticationManager.getInstance(getApplicationContext()).saveNotification(FireBPushNotificationData);
			Log.i(LOG_TAG, "Saved Notification");

		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
		}
	}

}

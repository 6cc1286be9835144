/*
 * Handles GCM callbacks. The constructor registers for the sender id, and registration changes are
 * passed to GCMManager. A pushed message posts a notification that opens MainActivity and is also
 * handed to GCMManager.displayMessage. Errors are only logged.
 */
package com.pelnedor.android.monsterparadise;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.pelnedor.android.gcm.GCMManager;

/**
 * Started by GCM: registration changes go to the game server, pushed messages to the notification bar.
 */
public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "GCMIntentService";

	public GCMIntentService() {
		// The base class uses this sender id when it handles registration.
		super(GCMManager.SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "Device registered: " + registrationId);
		// The new registration id is handed to GCMManager, which keeps track of it.
		GCMManager.getInstance().register(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "Device unregistered: " + registrationId);
		GCMManager.getInstance().unregister(context, registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// Either extra is null when the message lacks it, and then the notification is shown
		// without that text.
		String title = intent.getStringExtra(GCMManager.EXTRA_TITLE);
		String message = intent.getStringExtra(GCMManager.EXTRA_MESSAGE);
		Log.i(TAG, "Received message: " + message);

		// Touching the notification opens the game.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				new Intent(context, MainActivity.class), 0);
		// getNotification builds the Notification. setAutoCancel removes it from the bar once
		// touched.
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(title)
				.setContentText(message)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.getNotification();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 makes each new message replace the previous notification instead of
		// adding another.
		manager.notify(0, notification);

		GCMManager.getInstance().displayMessage(context, message);
	}

	@Override
	protected void onError(Context context, String errorId) {
		// Errors are only logged; no retry or notice follows.
		Log.e(TAG, "Received error: " + errorId);
	}
}

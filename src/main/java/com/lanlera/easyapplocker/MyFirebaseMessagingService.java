/*
 * Receives push messages. A data payload is copied into a Bundle, keeping needUpdate (with its
 * value replaced by "true") and versionCode, which is also saved to AppPrefs as an integer. A
 * notification payload is then shown with those extras, so tapping it opens SplashActivity
 * carrying them.
 */
package com.lanlera.easyapplocker;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.api.AppPrefs;

import app.util.AppLog;
import app.util.StorageUtils;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	/**
	 * Opens SplashActivity with the message's extras. FLAG_ONE_SHOT lets the PendingIntent fire
	 * only once; FLAG_UPDATE_CURRENT gives it the newest message's extras. The notification id
	 * is R.string.update, so a new message replaces the shown one instead of adding another.
	 */
	private void showNotification(RemoteMessage.Notification notification, Bundle extras) {

		Intent intent = new Intent(this, SplashActivity.class);
		if(extras!=null) {
			intent.putExtras(extras);
		}
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
						PendingIntent.FLAG_ONE_SHOT| PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_IMMUTABLE);

		// A message without a title falls back to the update string.
		String title = notification.getTitle();
		if(TextUtils.isEmpty(title)) {
			title=getString(R.string.update);
		}
		// On API 26 and above the channel is created first, because notifications there need a
		// registered channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			StorageUtils.createNotificationChannel(this);
		}
		NotificationCompat.Builder notificationBuilder =
						new NotificationCompat.Builder(this, "channel1")
										.setSmallIcon(R.drawable.ic_lock)
										.setColor(getResources().getColor(R.color.colorPrimary))
										.setContentTitle(title)
										.setContentText(notification.getBody())
										.setAutoCancel(true)
										.setContentIntent(pendingIntent);

		NotificationManager notificationManager =
						(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.notify(R.string.update, notificationBuilder.build());
	}
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		AppLog.logDebug("FirebaseMessagingService", "From: " + remoteMessage.getFrom());

		// Stays null when the data payload is empty, and showNotification then adds no extras to
		// the intent.
		Bundle extras = null;
		// Check if message contains a data payload.
		if (remoteMessage.getData().size() > 0) {
			AppLog.logDebug("FirebaseMessagingService", "Message data payload: " + remoteMessage.getData());
			extras = new Bundle();
			if(remoteMessage.getData().containsKey("needUpdate")) {
				extras.putString("needUpdate", "true");
			}
			if(remoteMessage.getData().containsKey("versionCode")) {
				extras.putString("versionCode", remoteMessage.getData().get("versionCode"));
				// A versionCode that is not an integer throws NumberFormatException. It is caught,
				// so the notification is still shown, and the string form is already in extras.
				try {
					AppPrefs.getInstance(getApplicationContext()).setLatestVersionCode(Integer.valueOf(remoteMessage.getData().get("versionCode")));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Check if message contains a notification payload.
		if (remoteMessage.getNotification() != null) {
			AppLog.logDebug("FirebaseMessagingService", "Message Notification Body: " +
											remoteMessage.getNotification().getBody());
			showNotification(remoteMessage.getNotification(), extras);
		}
	}
}

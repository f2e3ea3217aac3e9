/*
 * Wraps a Context to build and post notifications: on Android O and later the constructor
 * registers a minimum-importance channel, builders are tied to that channel, and posting goes
 * through a NotificationManager fetched once and cached. Callers get a builder from
 * getNotification, add content, then hand it to notify.
 */
package com.gmail.g30310.HachuDen01;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

public class NotificationHelper extends ContextWrapper {
	private static final String CHANNEL_GENERAL_ID = "general";

	private NotificationManager manager;
	public NotificationHelper(Context base) {
		super(base);
		if (NotificationHelper.isOreoOrLater()) {
			CreateChannel();
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	private void CreateChannel() {
		NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_GENERAL_ID,
				getString(R.string.notification_title), NotificationManager.IMPORTANCE_MIN);
		getManager().createNotificationChannel(notificationChannel);
	}

	public Notification.Builder getNotification() {
		// Notification.Builder needs API 11, so older systems get null and callers must check for
		// it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			return null;
		Notification.Builder builder = null;
		if (NotificationHelper.isOreoOrLater()) {
			builder = new Notification.Builder(this, CHANNEL_GENERAL_ID);
		}
		else
			builder = new Notification.Builder(this);
		builder.setContentTitle(getString(R.string.notification_title))
				.setSmallIcon(R.drawable.icon);
		return builder;
	}

	public void notify(int id, Notification.Builder notification) {
		// Posts only when running on O or later; on earlier versions the call returns without
		// showing anything.
		if (NotificationHelper.isOreoOrLater())
			getManager().notify(id, notification.build());
	}

	private NotificationManager getManager() {
		if (manager == null)
			manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		return manager;
	}

	public static boolean isOreoOrLater() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
	}
}

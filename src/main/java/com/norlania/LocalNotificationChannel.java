package com.norlania;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * The notification channel that local notifications are posted on; channels exist from API 26.
 */
public class LocalNotificationChannel {
	public static boolean sIsChannelFeatureAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

	/**
	 * Null until create runs; when create runs more than once, the last id wins.
	 */
	private static String sChannelId = null;

	/**
	 * Creates the channel; Android leaves a channel that already exists as it is.
	 */
	public static void create(Context context, String id, String name, String description) {
		// NotificationChannel exists only from API 26; call this only when
		// sIsChannelFeatureAvailable is true.
		NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
		channel.setDescription(description);
		NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notifyMgr.createNotificationChannel(channel);
		sChannelId = id;
	}

	public static String getChannelId() {
		return sChannelId;
	}
}

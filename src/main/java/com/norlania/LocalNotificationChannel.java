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

	private static String sChannelId = null;

	/**
	 * Creates the channel once; later calls keep the first one.
	 */
	public static void create(Context context, String id, String name, String description) {
		if (sChannelId != null)
			return;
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

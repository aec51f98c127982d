/*
 * Records whether the activity was started by tapping a posted local notification. init registers
 * a single instance as an activity cycle listener. Only onActivityCreate does any work: it reads
 * UHN_NOTIFICATION from the launch intent into static fields, which the static getters return.
 */
package com.norlania;

import android.content.Intent;

import com.Nornetia.Android.ClawActivityCommon;
import com.Nornetia.Android.ClawActivityCycleListener;

public class LocalNotificationListener implements ClawActivityCycleListener, LocalNotificationIntentExtras {

	/**
	 * Repeated calls register only once. release unregisters the instance and clears it, so init
	 * can register again.
	 */
	public static void init() {
		if (s_instance == null) {
			s_instance = new LocalNotificationListener();
			ClawActivityCommon.AddCycleListener(s_instance);
		}
	}

	public static void release() {
		if (s_instance != null) {
			ClawActivityCommon.RemoveCycleListener(s_instance);
			s_instance = null;
		}
	}

	public static LocalNotificationListener getInstance() {
		return s_instance;
	}

	public static boolean isLaunchFromNotification() {
		return sLaunchFromNotification;
	}

	public static String getLaunchNotificationId() {
		return sLaunchNotificationId;
	}

	@Override
	public void onActivityStart() {
	}

	@Override
	public void onActivityRestart() {
	}

	@Override
	public void onActivityResume() {
	}

	@Override
	public void onActivityPause() {
	}

	@Override
	public void onActivityStop() {
	}

	@Override
	public void onActivityDestroy() {
	}

	@Override
	public void onActivityCreate() {
		Intent intent = ClawActivityCommon.mActivity.getIntent();
		if (intent != null) {
			String notification_id = intent.getStringExtra(UHN_NOTIFICATION);
			// A null value means the launch did not come from a notification. An empty id still
			// sets the flag but keeps the earlier id, which is null by default. Neither field is
			// ever reset.
			if (notification_id != null) {
				sLaunchFromNotification = true;
				if (!notification_id.isEmpty()) {
					sLaunchNotificationId = notification_id;
				}
			}
		}
	}
	
	private static LocalNotificationListener s_instance = null;
	private static boolean sLaunchFromNotification = false;
	private static String sLaunchNotificationId = null;
}

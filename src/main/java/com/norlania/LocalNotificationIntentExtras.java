/*
 * Intent extra keys shared by the scheduling receiver, the alarm receiver, the notification
 * service and the launch listener, so that each side reads the names the other side wrote.
 */
package com.norlania;

interface LocalNotificationIntentExtras {
	public static final String DELAY = "local-notification-delay";
	public static final String MESSAGE = "local-notification-message";
	public static final String REPEAT = "local-notification-repeat";
	public static final String SCHEDULE_ON_DISMISSAL = "local-notification-schedule-on-dismissal"; 
	public static final String SOUND = "local-notification-sound";
	public static final String TITLE = "local-notification-title";
	public static final String TAG = "local-notification-tag";
	public static final String MIN_HOUR = "local-notification-min-hour";
	public static final String MAX_HOUR = "local-notification-max-hour";
	public static final String NOTIFICATION_BG = "local-notification-bg";
	/**
	 * Carried on the app's launch intent, not on the alarm intents. Its value is the
	 * notification's ID_STR.
	 */
	public static final String UHN_NOTIFICATION = "local-notification-uhn";
	public static final String ID_STR = "local-notification-id-str";
}

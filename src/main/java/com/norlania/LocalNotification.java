package com.norlania;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.Nornetia.Android.ClawActivityCommon;

/**
 * Schedules and sending local notifications to the notification bar.
 */
public class LocalNotification implements LocalNotificationIntentExtras {
    /**
     *	Schedules an alarm for a local notification
     * 
     * @param title			(String) 	The title line for the notification
     * @param message		(String) 	The message line for the notification in the notification area
     * @param sound			(String) 	The micro resource id of the sound to play when the notification alerts
     * @param delay			(int) 		Delay interval (in seconds) from the time this function is called to present the notification
     * @param tag			(int) 		This tag can be used for cancel pending alarm.
     * @param inIDSTR		(String)	This string can be used to uniquely identify notification.
     * @param repeat		(int)		The amount of time (in seconds) to repeat the notification after it is dismissed
     * @param schedule_on_dismissal			(bool)		Whether to schedule the notification as soon as it's dismissed or scheduled again with "repeat" interval
     * @param minHour		(int)		The min hour of the day local notification can alarm
     * @param maxHour		(int)		The max hour of the day local notification can alarm. Set min and max hour to zero, to disable this filter.
     */
    public static void schedule (String title, String message, String sound, int delay, 
    		int tag, String inIDSTR, int repeat, boolean schedule_on_dismissal, 
    		int minHour, int maxHour)
    {	
    	schedule (title, message, sound, delay, tag, inIDSTR, repeat, schedule_on_dismissal, minHour, maxHour, null);
    }
    
    /**
     *	Schedules an alarm for a local notification with option to set background with micro resource id,
     *  which replace the default notification background
     * 
     * @param title					(String) 	The title line for the notification
     * @param message				(String) 	The message line for the notification in the notification area
     * @param sound					(String) 	The micro resource id of the sound to play when the notification alerts
     * @param delay					(int) 		Delay interval (in seconds) from the time this function is called to present the notification
     * @param tag					(int) 		This tag can be used for cancel pending alarm.
     * @param inIDSTR				(String)	This string can be used to uniquely identify notification.
     * @param repeat				(int)		The amount of time (in seconds) to repeat the notification after it is dismissed
     * @param schedule_on_dismissal	(bool)		Whether to schedule the notification as soon as it's dismissed or scheduled again with "repeat" interval
     * @param minHour				(int)		The min hour of the day local notification can alarm
     * @param maxHour				(int)		The max hour of the day local notification can alarm. Set min and max hour to zero, to disable this filter.
     * @param bg					(String)	The drawable resource name of the background
     */
    public static void schedule (String title, String message, String sound, int delay, 
    		int tag, String inIDSTR, int repeat, boolean schedule_on_dismissal, 
    		int minHour, int maxHour, String bg)
    {	    	   	
    	// The broadcast goes to the schedule receiver, which sets the alarm; DELAY is present
    	// here, so the first firing uses delay, not repeat.
    	Intent intent = new Intent(ClawActivityCommon.mActivity, LocalNotificationScheduleReciever.class);
    	intent.putExtra(LocalNotificationIntentExtras.TITLE, title);
    	intent.putExtra(LocalNotificationIntentExtras.MESSAGE, message);
    	intent.putExtra(LocalNotificationIntentExtras.SOUND, sound);
    	intent.putExtra(LocalNotificationIntentExtras.DELAY, delay);
    	intent.putExtra(LocalNotificationIntentExtras.TAG, tag);
    	intent.putExtra(LocalNotificationIntentExtras.REPEAT, repeat);
    	intent.putExtra(LocalNotificationIntentExtras.SCHEDULE_ON_DISMISSAL, schedule_on_dismissal);
    	intent.putExtra(LocalNotificationIntentExtras.MIN_HOUR, minHour);
    	intent.putExtra(LocalNotificationIntentExtras.MAX_HOUR, maxHour);
    	intent.putExtra(LocalNotificationIntentExtras.NOTIFICATION_BG, bg);
    	intent.putExtra(LocalNotificationIntentExtras.ID_STR, inIDSTR);

    	// The alarm is created asynchronously by the receiver, so it may not exist yet when this
    	// returns.
    	ClawActivityCommon.mActivity.sendBroadcast(intent);
    }
    
    /**
     * 	Cancels a pending alarm for a local notification
     * 
     * @param id	The tag that was associated with the notification
     */
    public static void cancel (int id)
    {
    	// Cancel the alarm
    	Intent intent = new Intent(ClawActivityCommon.mActivity, LocalNotificationReciever.class);
        // The intent and request code must equal those used when the alarm was set (receiver class
        // and tag); extras do not affect the match.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ClawActivityCommon.mActivity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	AlarmManager am = (AlarmManager) ClawActivityCommon.mActivity.getSystemService(Context.ALARM_SERVICE);
    	// Only cancels the pending alarm; a notification already posted stays visible.
    	am.cancel(pendingIntent);
    }

    /**
     * 	Cancels all notifications
     */
    public static void cancelAll()
    {
        // Removes posted notifications but leaves scheduled alarms in place.
        NotificationManager notifyMgr= (NotificationManager) ClawActivityCommon.mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyMgr.cancelAll();
    }
    
    private static native void setEnabled(boolean enable);
}

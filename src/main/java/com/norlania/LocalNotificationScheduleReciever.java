/*
 * Turns a schedule request into an AlarmManager alarm. It picks a fire time from DELAY on the
 * first scheduling, or from REPEAT on a repeat, then moves that time into the allowed hour window.
 * It then sets an RTC_WAKEUP alarm that targets LocalNotificationReciever. The PendingIntent uses
 * TAG as its request code with FLAG_UPDATE_CURRENT, so scheduling the same tag again replaces the
 * pending alarm, and LocalNotification.cancel matches it by tag.
 */
package com.norlania;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Calendar;

public class LocalNotificationScheduleReciever extends BroadcastReceiver implements LocalNotificationIntentExtras {
	@Override
    public void onReceive(Context context, Intent intent) 
    {
    	Bundle extras = intent.getExtras();
    	// This value is forwarded below as REPEAT. DELAY is not forwarded, so every later pass
    	// through here takes the repeat branch.
    	int delay = extras.getInt(REPEAT);
    	
    	// Set time to the future	
    	Calendar calendar = Calendar.getInstance();
    	
    	if (intent.hasExtra(DELAY)) {
    	    // notification was explicitly delayed
    		calendar.add(Calendar.SECOND, extras.getInt(DELAY));
    	} else {
        	// notification is being repeated
            calendar.add(Calendar.SECOND, delay);  
    	}

    	// Set time to hours filter
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minHour = extras.getInt(MIN_HOUR);
        int maxHour = extras.getInt(MAX_HOUR);
        // Only the hour is changed; minutes and seconds are kept. For a 9–21 window, a fire time
        // at 7:30 becomes 9:30 the same day and 22:30 becomes 9:30 the next day. When both hours
        // are 0, the else branch needs hour < 0, so nothing changes. For a wrapping window of
        // 22–6, a time at 10:00 becomes 22:00.
        if (minHour < maxHour) 
        {
        	if (hour < minHour)
        	{
        		calendar.set(Calendar.HOUR_OF_DAY, minHour);
        	}
        	
            if (hour >= maxHour)
        	{
        		calendar.set(Calendar.HOUR_OF_DAY, minHour);
        		calendar.add(Calendar.HOUR, 24);
        	}
        }
        else
        {
        	if (hour < minHour &&
        		hour >= maxHour)
        	{
        		calendar.set(Calendar.HOUR_OF_DAY, minHour);
        	}        	
        }
    	int tag = extras.getInt(TAG);
    	
		// Set up the pending intent
	    Intent msgIntent = new Intent(context, LocalNotificationReciever.class);
	    msgIntent.putExtra(TITLE, extras.getString(TITLE));
        msgIntent.putExtra(MESSAGE, extras.getString(MESSAGE));
        msgIntent.putExtra(SOUND, extras.getString(SOUND));
        msgIntent.putExtra(TAG, tag);
        msgIntent.putExtra(REPEAT, delay);
        msgIntent.putExtra(MIN_HOUR, minHour);
        msgIntent.putExtra(MAX_HOUR, maxHour);
        msgIntent.putExtra(SCHEDULE_ON_DISMISSAL, extras.getBoolean(SCHEDULE_ON_DISMISSAL));
        msgIntent.putExtra(NOTIFICATION_BG, extras.getString(NOTIFICATION_BG));
        msgIntent.putExtra(ID_STR, extras.getString(ID_STR));
	    
	    // Create an alarm	    
	    PendingIntent pendingMsgIntent = PendingIntent.getBroadcast(context, tag, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingMsgIntent);
    }
}

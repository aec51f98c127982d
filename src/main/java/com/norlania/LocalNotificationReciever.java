/*
 * Handles a fired alarm. It copies each notification extra from the alarm intent into an intent
 * for LocalNotificationService and starts that service to post the notification. Any exception,
 * including one from a missing extras bundle, is caught and ignored.
 */
package com.norlania;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class LocalNotificationReciever extends BroadcastReceiver implements LocalNotificationIntentExtras {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    	try {
        // Copy data from incoming intent
    	Bundle extras = intent.getExtras();
        Intent pushIntent = new Intent(context, LocalNotificationService.class);
        pushIntent.putExtra(TITLE, extras.getString(TITLE));
        pushIntent.putExtra(MESSAGE, extras.getString(MESSAGE));
        pushIntent.putExtra(SOUND, extras.getString(SOUND));  
        // getInt returns 0 for a missing key, so absent numeric extras arrive at the service as 0.
        pushIntent.putExtra(TAG, extras.getInt(TAG));
        pushIntent.putExtra(REPEAT, extras.getInt(REPEAT));
        pushIntent.putExtra(MIN_HOUR, extras.getInt(MIN_HOUR));
        pushIntent.putExtra(MAX_HOUR, extras.getInt(MAX_HOUR));
        pushIntent.putExtra(SCHEDULE_ON_DISMISSAL, extras.getBoolean(SCHEDULE_ON_DISMISSAL));
        pushIntent.putExtra(NOTIFICATION_BG, extras.getString(NOTIFICATION_BG));
        pushIntent.putExtra(ID_STR, extras.getString(ID_STR));

        // Start notification service
	    context.startService(pushIntent);
    	} catch (Exception ex) {
    		
    	}
    }
}

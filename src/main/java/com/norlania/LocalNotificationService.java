/*
 * Posts one local notification in the background and chains the next repeat. onStartCommand takes
 * a partial wake lock, stops early if background data is off, and passes the extras to PollTask as
 * strings. The task builds the notification on a worker thread and may schedule the next
 * occurrence through LocalNotificationScheduleReciever. It then posts the notification and stops
 * the service in onPostExecute, and onDestroy releases the lock. The static mContext is set in
 * handleIntent and read by the task.
 */
package com.norlania;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;

public class LocalNotificationService extends Service implements  LocalNotificationIntentExtras {
	/**
	 * These are passed to LocalNotificationChannel.create only when the channel feature is
	 * available.
	 */
	public static final String CHANNEL_ID = "com.midara.notifications.default";
	public static final String CHANNEL_NAME = "Default Notifications";
	public static final String CHANNEL_DESCRIPTION = "Default activities and events notifications";
	private PowerManager.WakeLock mWakeLock;

	// used to generate unique pending intent request codes
    public static int sNextPendingIntendId = 0;
	public static Context mContext = null;

	/**
	 * The wake lock taken here is released in onDestroy, or when a later start takes a new one.
	 */
	private void handleIntent( Intent intent ) {
		Bundle extras = intent.getExtras();
    	// The application context is stored for PollTask, which runs after this method returns.
    	mContext = getApplicationContext();
        
    	// obtain power lock to make sure our calls got executed
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Each call makes a new lock; the earlier one is released first, since the new one
        // covers both tasks.
        if (mWakeLock != null) mWakeLock.release();
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocalNotification");
        // Acquired with no timeout, so the lock is held until it is released here on the next
        // start or in onDestroy.
        mWakeLock.acquire();

        // check device settings, skip task if background data are disabled
        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        // Stops before any task runs; the onDestroy that follows releases the lock just taken.
        if (!cm.getBackgroundDataSetting())	{
                stopSelf();
                return;
        }
    	
        // update service
        new PollTask().execute(
        		extras.getString(TITLE),
        		extras.getString(MESSAGE),
        		extras.getString(SOUND),
        		Integer.toString(extras.getInt(TAG)),
        		Integer.toString(extras.getInt(REPEAT)),
        		Integer.toString(extras.getInt(MIN_HOUR)),
        		Integer.toString(extras.getInt(MAX_HOUR)),
        		Boolean.toString(extras.getBoolean(SCHEDULE_ON_DISMISSAL)),
        		extras.getString(NOTIFICATION_BG),
        		extras.getString(ID_STR)
        );
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		handleIntent( intent );
		// the service stops itself once the notification is posted, so it is not restarted
        return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Balances the acquire in handleIntent.
		mWakeLock.release();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private class PollTask extends AsyncTask<String, Void, Void> {   
		@Override
        protected Void doInBackground(String ...parameters)
        {  
        	// The indices follow the argument order in handleIntent: title, message, sound, tag,
        	// repeat, minHour, maxHour, schedule flag, bg and id string. Numbers travel as strings
        	// and are parsed back here. A null or empty sound leaves DEFAULT_SOUND out of the
        	// defaults.
        	String title = parameters[0];
        	String message = parameters[1];
        	int repeat = Integer.parseInt(parameters[4]);
        	boolean schedule_on_dismissal = Boolean.parseBoolean(parameters[7]);
        	String bg = parameters[8];
        	String inIDSTR = parameters[9];
        	
        	// The activity on which this notification shall be invoked
        	Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
			// LocalNotificationListener reads this on activity create. A null id leaves that
			// listener's flag unset.
			launchIntent.putExtra(LocalNotificationIntentExtras.UHN_NOTIFICATION, inIDSTR);
        	            	            
            // Create notification

            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setWhen(Calendar.getInstance().getTimeInMillis())
				.setContentTitle(title)
            	.setContentText(message)
            	.setContentIntent(PendingIntent.getActivity(mContext, sNextPendingIntendId++, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
                .setTicker(title)
                .setDefaults(
						Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | ((parameters[2] == null || parameters[2].isEmpty()) ? 0 : Notification.DEFAULT_SOUND)
				);
			if (LocalNotificationChannel.sIsChannelFeatureAvailable) {
				LocalNotificationChannel.create(mContext, CHANNEL_ID, CHANNEL_NAME, CHANNEL_DESCRIPTION);
				builder.setChannelId(LocalNotificationChannel.getChannelId());
			}

			// Chains the next occurrence. With schedule_on_dismissal, the schedule broadcast fires
			// only when the user dismisses the notification. Otherwise it is sent now, so with
			// repeat 3600 the next alarm lands about an hour after posting, before the hour window
			// is applied. The message carries no DELAY, so the scheduler uses REPEAT.
			if ( repeat > 0 ) {
            	Intent msgIntent = new Intent(mContext, LocalNotificationScheduleReciever.class);
            	msgIntent.putExtra(TITLE, title);
            	msgIntent.putExtra(MESSAGE, message);
            	msgIntent.putExtra(SOUND, parameters[2]);
            	msgIntent.putExtra(TAG, Integer.parseInt(parameters[3]));
            	msgIntent.putExtra(REPEAT, repeat);
            	msgIntent.putExtra(MIN_HOUR, Integer.parseInt(parameters[5]));
            	msgIntent.putExtra(MAX_HOUR, Integer.parseInt(parameters[6]));
            	msgIntent.putExtra(SCHEDULE_ON_DISMISSAL, schedule_on_dismissal);
            	msgIntent.putExtra(NOTIFICATION_BG, bg);
            	msgIntent.putExtra(ID_STR, inIDSTR);
            	
            	if (schedule_on_dismissal)
            		builder.setDeleteIntent(PendingIntent.getBroadcast(mContext, sNextPendingIntendId++, msgIntent, PendingIntent.FLAG_CANCEL_CURRENT));
            	else
            		mContext.sendBroadcast(msgIntent);
            }

            // Small icon for notification bar
        	builder.setSmallIcon(mContext.getResources().getIdentifier("notif_icon", "drawable", mContext.getPackageName()));

        	// Icon for notification
        	int icon = mContext.getResources().getIdentifier("icon", "drawable", mContext.getPackageName());

        	// Built first so its contentView can be replaced when a custom layout exists.
        	Notification notif = builder.build();

        	// Get layout id for notification. Notification will be used if layout exist
        	int notif_header_res_id = mContext.getResources().getIdentifier("local_notification", "layout", mContext.getPackageName());
        	// A custom layout is used only when the app defines a "local_notification" layout.
        	if(notif_header_res_id != 0)
        	{
        		int icon_id = mContext.getResources().getIdentifier("local_notification_icon", "id", mContext.getPackageName());
        		int title_id = mContext.getResources().getIdentifier("local_notification_title", "id", mContext.getPackageName());
        		int message_id = mContext.getResources().getIdentifier("local_notification_message", "id", mContext.getPackageName());
        		
        		// Get bg resource id from string resource.  
        		// Use default bg if no string resource found 
        		String res_name = bg!= null ? bg : "local_notification_bg";
        		int res_id = mContext.getResources().getIdentifier(res_name, "drawable", mContext.getPackageName());        		        		
        		
        		RemoteViews notif_view = new RemoteViews(LocalNotificationService.this.getPackageName(), notif_header_res_id);
		        notif_view.setImageViewResource(icon_id, icon);
		        notif_view.setTextViewText(title_id, title);
		        notif_view.setTextViewText(message_id, message);
		        if(res_id != 0) { // set bg resource for notification
		        	int bg_id = mContext.getResources().getIdentifier("local_notification_bg", "id", mContext.getPackageName());
		        	notif_view.setImageViewResource(bg_id, res_id);
		        }
		        notif.contentView = notif_view;

        		RemoteViews notif_view_icons = new RemoteViews(LocalNotificationService.this.getPackageName(), notif_header_res_id);
        		notif_view_icons.setImageViewResource(icon_id, icon);
        		notif_view_icons.setTextViewText(title_id, title);
        		notif_view_icons.setTextViewText(message_id, message);
        		if(res_id != 0) { // set bg resource for notification
        			int bg_id = mContext.getResources().getIdentifier("local_notification_bg", "id", mContext.getPackageName());
	        		notif_view_icons.setImageViewResource(bg_id, res_id);
        		}
        		// This replaces notif_view set above, so the notification keeps this copy, which
        		// is built from the same inputs.
        		notif.contentView = notif_view_icons;
        	}        	

            // Trigger notification
            NotificationManager notifyMgr = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // The id is the current time in milliseconds truncated to int, so successive
            // notifications get different ids and do not replace each other.
            notifyMgr.notify((int)Calendar.getInstance().getTimeInMillis(), notif);
  
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        	// Runs on the main thread after posting; stopping the service leads to onDestroy,
        	// which releases the wake lock.
        	LocalNotificationService.this.stopSelf();
        }        
	}; 
}

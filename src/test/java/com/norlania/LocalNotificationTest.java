/*
 * Tests LocalNotification from scheduling to posting, all through Robolectric shadows. setUp turns
 * background data on and keeps the alarm and notification shadows. schedule sets an alarm and then
 * idles the game. fire triggers an alarm, runs the service that the alarm starts until that
 * service stops itself, and then destroys it. alarmIn checks when the earliest alarm is due, and
 * the tests then check the notifications that the service posted.
 */
package com.norlania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.PowerManager;

import com.midara.Game;
import com.midara.MainActivity;
import com.midara.game.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
	private Application app;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager shown;
	private ShadowConnectivityManager network;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Android has answered true since 4.0; Robolectric's default is false
		network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		network.setBackgroundDataSetting(true);
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * The tag is also the alarm's request code (checked against tag 8 below), and "n" plus the tag
	 * is the id that the notification hands to MainActivity.
	 */
	private static void schedule(int delay, int tag, int repeat, boolean onDismissal, int minHour, int maxHour) {
		LocalNotification.schedule("Title", "Message", "", delay, tag, "n" + tag, repeat, onDismissal, minHour, maxHour);
		// Idled so that any work schedule posts has run before the test inspects the alarms.
		Game.idle();
	}

	/** Fires the alarm as Android does and runs the service that it starts until the service stops. */
	private LocalNotificationService fire(ScheduledAlarm alarm) throws InterruptedException {
		// Firing sends the alarm's PendingIntent, which starts the service; the intent is then
		// taken from the start queue and given to a real service instance, with start flags 0 and
		// start id 1.
		alarms.fireAlarm(alarm);
		Game.idle();
		ServiceController<LocalNotificationService> service = Robolectric.buildService(
				LocalNotificationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// Polls at most 500 times 10 ms, about 5 s; if the service never stops itself, the loop
		// ends and the caller's assertions decide.
		for (int i = 0; i < 500 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
			Thread.sleep(10);
			Game.idle();
		}
		// Destroyed as Android would destroy it after stopSelf, so its onDestroy runs before the
		// test checks the result.
		service.destroy();
		return service.get();
	}

	/** Milliseconds from now to hour:30 of the day dayOffset days on. */
	private static long until(int dayOffset, int hour) {
		// The milliseconds field is left as it is, so the result can be off by under a second.
		// Example: run at 14:00, until(1, 9) is tomorrow 09:30, which is 70,200,000 ms away.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, dayOffset);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 30);
		c.set(Calendar.SECOND, 0);
		return c.getTimeInMillis() - System.currentTimeMillis();
	}

	/** The next alarm, which must be due in ms milliseconds. */
	private ScheduledAlarm alarmIn(long ms) {
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The 3000 ms tolerance covers the time that passes while the test runs and the whole
		// seconds dropped when the cases convert a delay to seconds.
		assertEquals(System.currentTimeMillis() + ms, alarm.triggerAtTime, 3000);
		return alarm;
	}

	@Test
	public void scheduledNotificationIsShownAndOpensTheGame() throws InterruptedException {
		Game.start();
		schedule(60, 7, 0, false, 0, 0);
		fire(alarmIn(60000));

		// One notification is posted, with the title, text, channel, icon and open intent that
		// schedule passed in.
		assertEquals(1, shown.size());
		Notification n = shown.getAllNotifications().get(0);
		assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Message", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(LocalNotificationService.CHANNEL_ID, n.getChannelId());
		assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(n.getChannelId()));
		assertEquals(R.drawable.notif_icon, n.getSmallIcon().getResId());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("n7", open.getStringExtra(LocalNotificationIntentExtras.UHN_NOTIFICATION));
		// A notification with repeat 0 leaves no alarm behind.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void alarmIsMovedIntoTheHourWindow() {
		Game.start();
		// day and hour scheduled, minHour, maxHour, day and hour expected
		int[][] cases = { { 1, 3, 9, 21, 1, 9 }, { 1, 22, 9, 21, 2, 9 }, { 1, 12, 20, 6, 1, 20 },
				{ 1, 2, 20, 6, 1, 2 }, { 1, 3, 0, 0, 1, 3 } };
		// Worked examples: tomorrow 03:30 with window 9–21 moves to tomorrow 09:30; 22:30 moves to
		// 09:30 the day after; with the window 20–6, which crosses midnight, 12:30 moves to 20:30
		// but 02:30 is inside and stays; with min equal to max (0, 0) the time is kept. The
		// minutes are kept in every case.
		for (int[] c : cases) {
			// Every case reuses tag 1, so each schedule must replace the alarm of the case before;
			// otherwise the earlier alarm would be the one peeked.
			schedule((int) (until(c[0], c[1]) / 1000), 1, 0, false, c[2], c[3]);
			alarmIn(until(c[4], c[5]));
		}
	}

	@Test
	public void repeatIsScheduledWhenDismissedOrAtOnce() throws Exception {
		Game.start();
		// With onDismissal set, the repeat of 7200 s is scheduled only when the user removes the
		// notification.
		schedule(60, 4, 7200, true, 0, 0);
		fire(alarmIn(60000));
		PendingIntent first = shown.getAllNotifications().get(0).deleteIntent;
		schedule(60, 6, 7200, true, 0, 0);
		fire(alarmIn(60000));
		// Both alarms have fired and neither notification has been dismissed yet, so no repeat is
		// pending.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		first.send(); // the first still reschedules after the second is posted
		Game.idle();
		// 7200 s is 7,200,000 ms.
		alarmIn(7200000);

		// Without onDismissal, firing schedules the repeat at once: 3600 s is 3,600,000 ms.
		schedule(60, 3, 3600, false, 0, 0);
		fire(alarmIn(60000));
		alarmIn(3600000);
	}

	@Test
	public void cancelStopsThatAlarmAndCancelAllRemovesTheShown() throws InterruptedException {
		Game.start();
		schedule(60, 5, 0, false, 0, 0);
		schedule(60, 8, 0, false, 0, 0);
		LocalNotification.cancel(5);
		assertEquals(1, alarms.getScheduledAlarms().size());
		// Only the tag-8 alarm is left, as its request code shows.
		assertEquals(8, shadowOf(alarms.peekNextScheduledAlarm().operation).getRequestCode());

		fire(alarms.peekNextScheduledAlarm());
		assertEquals(1, shown.size());
		// cancelAll removes the notifications already shown as well as the alarms.
		LocalNotification.cancelAll();
		assertEquals(0, shown.size());
	}

	@Test
	public void gameStartedFromANotificationKnowsItsId() {
		// init runs before the activity starts, so the listener sees the extra in the launch
		// intent.
		LocalNotificationListener.init();
		Intent open = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Robolectric.buildActivity(MainActivity.class, open.putExtra(LocalNotificationIntentExtras.UHN_NOTIFICATION, "n9")).setup();
		assertTrue(LocalNotificationListener.isLaunchFromNotification());
		assertEquals("n9", LocalNotificationListener.getLaunchNotificationId());

		LocalNotificationListener.release();
		Robolectric.buildActivity(MainActivity.class, open.putExtra(LocalNotificationIntentExtras.UHN_NOTIFICATION, "n10")).setup();
		// After release, a later launch does not replace the id that was recorded.
		assertEquals("n9", LocalNotificationListener.getLaunchNotificationId());
	}

	@Test
	public void withBackgroundDataOffTheServiceStopsWithoutPosting() throws InterruptedException {
		Game.start();
		// With background data off, the service stops itself and posts nothing.
		network.setBackgroundDataSetting(false);
		schedule(60, 2, 0, false, 0, 0);
		assertTrue(shadowOf(fire(alarms.peekNextScheduledAlarm())).isStoppedBySelf());
		assertEquals(0, shown.size());

		// started again before it stops: no wake lock stays held
		ServiceController<LocalNotificationService> service = Robolectric.buildService(LocalNotificationService.class).create().startCommand(0, 1);
		// The wake lock taken by the first start; the second start, with id 2, comes before
		// destroy.
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		service.startCommand(0, 2).destroy();
		// Neither the first lock nor the last one may still be held after destroy.
		assertFalse(first.isHeld() || ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}

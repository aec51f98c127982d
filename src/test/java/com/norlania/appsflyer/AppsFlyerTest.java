/*
 * Tests the AppsFlyer bridge against the real SDK. Tracking is switched on and off according to
 * the GDPR consent. The tests check that events reach the SDK, found through the lines the SDK
 * logs, and that attribution data becomes deeplink calls to the engine once the receiver is
 * registered. Before and after each test, forgetTracking clears the bridge's private started flag
 * by reflection, stops the SDK and empties the record of engine calls.
 */
package com.norlania.appsflyer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.Nornetia.Android.ClawActivityCommon;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AFLogger;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.midara.EngineCalls;
import com.midara.Game;
import com.midara.gdpr.GdprConsent;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The SDK logs each event it tracks (at the level a test sets) and, under Robolectric, sends none. */
@RunWith(RobolectricTestRunner.class)
public class AppsFlyerTest {
	/**
	 * Process-wide singletons of the SDK, read back to check what the bridge set.
	 */
	private final AppsFlyerProperties sdk = AppsFlyerProperties.getInstance();
	private final AppsFlyerLib lib = AppsFlyerLib.getInstance();
	private Context app;

	// AppsFlyer's and the SDK's state lasts as long as the JVM
	@Before
	@After
	public void forgetTracking() throws Exception {
		app = RuntimeEnvironment.getApplication();
		set("s_trackingStarted", false);
		lib.stopTracking(false, app);
		EngineCalls.clear();
	}

	/**
	 * Writes a private static field of AppsFlyer; the null receiver works only because the field
	 * is static.
	 */
	private static void set(String name, Object value) throws Exception {
		Field f = AppsFlyer.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	private static int logged(String text) {
		int n = 0;
		// Counts the lines under the SDK's log tag that contain the text, so log lines under other
		// tags never count.
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("AppsFlyer_5.4.3"))
			n += l.msg.contains(text) ? 1 : 0;
		return n;
	}

	/** Waits, 10 s at most, until the SDK has tracked the event (on its own threads). */
	private static void awaitTracked(String event) throws InterruptedException {
		for (int i = 0; i < 100 && logged("sendTrackingWithEvent: " + event) == 0; i++)
			Thread.sleep(100);
		assertTrue(event, logged("sendTrackingWithEvent: " + event) > 0);
	}

	@Test
	public void consentStartsTrackingAtLaunchAndEventsReachTheSdk() throws Exception {
		// Consent is stored before the game starts, so tracking is already running and disable and
		// enable each switch it.
		GdprConsent.set(app, true);
		Game.start();
		AppsFlyer.disableTracking();
		assertTrue(lib.isTrackingStopped());
		AppsFlyer.enableTracking();
		assertFalse(lib.isTrackingStopped());

		lib.setLogLevel(AFLogger.LogLevel.VERBOSE);
		AppsFlyer.initialize("key", "EUR");
		assertEquals("EUR", sdk.getString(AppsFlyerProperties.CURRENCY_CODE));
		AppsFlyer.setBatteryInfo(0.5f, true);
		AppsFlyer.setAccelerometerMoved(true);
		AppsFlyer.reportConversionEvent("level_up", "3");
		AppsFlyer.reportPurchaseEvent("gems", 0.99f, "log1");
		AppsFlyer.reportPurchaseCancelled();
		AppsFlyer.reportRetencyEvent("day_2");
		AppsFlyer.reportEvent("tutorial", null);
		AppsFlyer.reportRawEvent("raw", "v");
		// The purchase is tracked under the SDK's standard purchase event name, and the
		// cancellation as "purchase_canceled".
		for (String e : new String[] {"level_up", AFInAppEventType.PURCHASE, "purchase_canceled", "day_2", "tutorial", "raw"})
			awaitTracked(e);

		assertEquals(lib.getAppsFlyerUID(app), AppsFlyer.getId());
		AppsFlyer.setCustomerId("user7");
		assertEquals("user7", sdk.getString(AppsFlyerProperties.APP_USER_ID));
		AppsFlyer.saveToken(app, "tok");
		assertEquals("tok", AppsFlyer.getToken(app));
	}

	@Test
	public void withoutConsentEnableTrackingStartsItOnceAndDisableStopsIt() throws Exception {
		set("s_initialized", false);
		// With the initialized flag cleared, initialize with an empty currency throws.
		assertThrows(RuntimeException.class, () -> AppsFlyer.initialize("key", ""));
		GdprConsent.set(app, false);
		Game.start();
		AppsFlyer.disableTracking();
		// Without consent, disable before any enable leaves the SDK not stopped.
		assertFalse(lib.isTrackingStopped());

		lib.setLogLevel(AFLogger.LogLevel.VERBOSE);
		// A second enable while tracking is running does not start it again: only one launch line
		// is logged below.
		AppsFlyer.enableTracking();
		AppsFlyer.enableTracking();
		AppsFlyer.disableTracking();
		assertTrue(lib.isTrackingStopped());
		AppsFlyer.enableTracking();
		assertFalse(lib.isTrackingStopped());
		// the SDK logs each launch it is given, then sends it unless one was sent a moment ago
		assertEquals(1, logged("Sending first launch for this session!") + logged("Last Launch attempt:"));
	}

	private static List<String> deeplinks() {
		return EngineCalls.matching("OnelinkReceiver.");
	}

	@Test
	public void linksInAttributionDataReachTheEngineOnceTheReceiverIsRegistered() throws Exception {
		Game.start();
		Activity game = ClawActivityCommon.mActivity;
		Map<String, Object> install = new HashMap<>();
		install.put("is_first_launch", true);
		install.put("af_status", "Organic");
		// Organic first-launch data arrives before initializeDeeplinks, with no link yet.
		AppsFlyer.s_conversionDataListener.onConversionDataSuccess(install);
		AppsFlyer.s_conversionDataListener.onAppOpenAttribution(new HashMap<String, String>());
		// The link is URL-encoded here; the engine must get it decoded.
		install.put("link", "https%3A%2F%2Fgo.example%2Fa");
		AppsFlyer.s_conversionDataListener.onConversionDataSuccess(install);
		Game.idle();
		// Before the receiver is registered, no deeplink reaches the engine.
		assertEquals(0, deeplinks().size());

		// Registering the receiver delivers the stored first-launch data, once.
		AppsFlyer.initializeDeeplinks("uhn");
		Game.idle();
		String call = deeplinks().get(0), start = "OnelinkReceiver.nativeBroadcastDeeplink(uhn://open?:";
		assertTrue(call, deeplinks().size() == 1 && call.startsWith(start));
		assertEquals("https://go.example/a", new JSONObject(call.substring(start.length(), call.length() - 1)).getString("link"));
		// The data does not travel in the game activity's intent.
		assertNull(game.getIntent().getExtras());
		// Data from a later launch is not passed on: the count stays 1.
		install.put("is_first_launch", false); // a later launch
		AppsFlyer.s_conversionDataListener.onConversionDataSuccess(install);
		Game.idle();
		assertEquals(1, deeplinks().size());

		Map<String, String> open = new HashMap<>();
		open.put("af_dp", "uhn://level/2");
		AppsFlyer.s_conversionDataListener.onAppOpenAttribution(open);
		Game.idle();
		// Open attribution is sent as JSON in the same form; JSONObject escapes the slashes.
		assertEquals(start + "{\"af_dp\":\"uhn:\\/\\/level\\/2\"})", deeplinks().get(1));

		// release unregisters the receiver, so attribution received afterwards is not delivered,
		// even after the receiver is registered again.
		AppsFlyer.release();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().noneMatch(r -> r.broadcastReceiver instanceof OnelinkReceiver));
		AppsFlyer.s_conversionDataListener.onAppOpenAttribution(open);
		AppsFlyer.release();
		AppsFlyer.initializeDeeplinks("uhn");
		Game.idle();
		AppsFlyer.release();
		// A second release is allowed, and the count is still 2.
		assertEquals(2, deeplinks().size());

		Map<String, String> badLink = new HashMap<>();
		badLink.put("link", "https://go.example/100%");
		// A "%" with no hex digits after it cannot be decoded, so the map gives an empty string.
		assertEquals("", AppsFlyer.mapToJsonString(badLink));
	}
}

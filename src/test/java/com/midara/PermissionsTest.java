package com.midara;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
	private static final String FINE = "android.permission.ACCESS_FINE_LOCATION";
	/**
	 * SHOW and OF_LOCATION frame the recorded rationale call; "Second" or "Third" between them
	 * names the calls that follow denials.
	 */
	private static final String SHOW = "UHNActivity.show", OF_LOCATION = "PermissionsRationale(com.midara.MainActivity, 1)";

	/** Answers a permission request as Android does. */
	public static void answer(Activity game, int requestCode, String[] permissions, int... results) {
		Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
		// Calls Activity's non-public dispatchRequestPermissionsResult by reflection with the
		// extras the platform uses, so onRequestPermissionsResult runs as it would on a device.
		ReflectionHelpers.callInstanceMethod(Activity.class, game, "dispatchRequestPermissionsResult",
				ClassParameter.from(int.class, requestCode), ClassParameter.from(Intent.class, data));
	}

	private static ShadowActivity.PermissionsRequest askedForLocation(MainActivity game) {
		ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
		// The last request must ask for fine location alone, with request code 1.
		assertArrayEquals(new String[] {FINE}, asked.requestedPermissions);
		assertEquals(1, asked.requestCode);
		return asked;
	}

	@Test
	public void missingLocationAskedAndGranted() {
		EngineCalls.clear();
		MainActivity game = Game.start().get();
		// Started without the permission, the game shows the location rationale exactly once.
		assertEquals(1, EngineCalls.count(SHOW + OF_LOCATION));
		game.requestRequiredPermissions();
		askedForLocation(game);
		answer(game, 1, new String[] {FINE}, PackageManager.PERMISSION_GRANTED);
		assertEquals(1, EngineCalls.count("UHNActivity.requestPermissionsResult(-1)"));
	}

	@Test
	public void denialsAndEmptyResult() {
		MainActivity game = Game.start().get();
		EngineCalls.clear();
		ShadowPackageManager pm = shadowOf(game.getPackageManager());
		// A denial while a rationale is due leads to the Second rationale call, and one when none
		// is due leads to the Third; no other UHNActivity call is recorded.
		pm.setShouldShowRequestPermissionRationale(FINE, true);
		game.requestAllPermissions();
		askedForLocation(game);
		answer(game, 1, new String[] {FINE}, PackageManager.PERMISSION_DENIED);
		pm.setShouldShowRequestPermissionRationale(FINE, false);
		game.requestRequiredPermissions();
		answer(game, 1, new String[] {FINE}, PackageManager.PERMISSION_DENIED);
		assertEquals("[" + SHOW + "Second" + OF_LOCATION + ", " + SHOW + "Third" + OF_LOCATION + "]",
				EngineCalls.matching("UHNActivity.").toString());

		game.requestRequiredPermissions();
		ShadowActivity.PermissionsRequest asked = askedForLocation(game);
		// An empty result, as when the request is interrupted, makes the game ask again with a new
		// request.
		answer(game, 1, new String[0]);
		assertNotSame(asked, askedForLocation(game));
	}

	@Test
	public void settingsScreens() {
		MainActivity game = Game.start().get();
		game.openAppSettings();
		Intent settings = shadowOf(game).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		// Opens the app details of the game's own package, for a result.
		assertEquals("package:com.midara.game", settings.getDataString());
		EngineCalls.clear();
		// Returning from settings without the grant shows the rationale again; returning with it
		// sends the result to the engine.
		shadowOf(game).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertEquals(1, EngineCalls.count(SHOW + OF_LOCATION));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
		shadowOf(game).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertEquals(1, EngineCalls.count("UHNActivity.requestPermissionsResult(-1)"));

		game.openLocationSettings();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());
	}

	@Test
	public void locationGrantedAtStart() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
		EngineCalls.clear();
		MainActivity game = Game.start().get();
		// Granted before start: no rationale, only the crash log query and the result.
		assertEquals("[UHNActivity.getCrashlogUrl(), UHNActivity.requestPermissionsResult(-1)]",
				EngineCalls.matching("UHNActivity.").toString());

		// taken back in Settings: asked for again
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(FINE);
		game.openAppSettings();
		shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		// Back from settings with the grant revoked, the rationale shows once and the game asks
		// again.
		assertEquals(1, EngineCalls.count(SHOW + OF_LOCATION));
		game.requestRequiredPermissions();
		askedForLocation(game);
	}
}

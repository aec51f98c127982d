/*
 * Exercises AndroidGeolocationService's static API against Robolectric's location, package and
 * permission shadows, and checks the native callbacks the engine receives through EngineCalls.
 * start() grants the given permissions before init() and keeps the LocationManager and its shadow
 * for the tests.
 */
package com.midara.geolocation;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static com.midara.geolocation.AndroidGeolocationService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.midara.EngineCalls;
import com.midara.Game;
import com.midara.MainActivity;
import com.midara.PermissionsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class AndroidGeolocationServiceTest {
	private static final String FINE = "android.permission.ACCESS_FINE_LOCATION", COARSE = "android.permission.ACCESS_COARSE_LOCATION";
	/**
	 * STATUS is the start of the provider-status callback; each check appends the boolean and ")".
	 */
	private static final String CALL = "AndroidGeolocationService.native", STATUS = CALL + "OnGeolocationServiceStatusChanged(";

	private MainActivity game;
	private LocationManager locations;
	private ShadowLocationManager shadow;

	private void start(String... granted) {
		game = Game.start().get();
		shadowOf(game.getApplication()).grantPermissions(granted);
		init();
		shadow = shadowOf(locations = game.getSystemService(LocationManager.class));
	}

	/**
	 * Counts legacy location requests over all providers, enabled or not, as getProviders(false)
	 * lists them.
	 */
	private int requests() {
		int n = 0;
		for (String provider : locations.getProviders(false))
			n += shadow.getLegacyLocationRequests(provider).size();
		return n;
	}

	@Test
	public void providerChangesAndLocation() {
		start(FINE);
		shadow.setProviderEnabled(GPS_PROVIDER, true);
		shadow.setProviderEnabled(NETWORK_PROVIDER, false);
		// Running the queue before clearing drops the callbacks from the enable changes, so the
		// explicit broadcast alone must give exactly one true status.
		Game.idle();
		EngineCalls.clear();
		game.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
		Game.idle();
		assertEquals("[" + STATUS + "true)]", EngineCalls.all().toString());

		requestLocation();
		// the enabled providers alone
		assertEquals(locations.getProviders(true).size(), requests());
		assertTrue(shadow.getLegacyLocationRequests(NETWORK_PROVIDER).isEmpty());
		// the pending request's listener adds to the broadcast
		EngineCalls.clear();
		shadow.setProviderEnabled(GPS_PROVIDER, false);
		Game.idle();
		// More than one callback means the provider change reaches the engine both through the
		// broadcast and through the listener of the pending request.
		assertTrue(EngineCalls.count(STATUS + "false)") > 1);
		EngineCalls.clear();
		shadow.setProviderEnabled(GPS_PROVIDER, true);
		Game.idle();
		assertTrue(EngineCalls.count(STATUS + "true)") > 1);

		Location at = new Location(GPS_PROVIDER);
		at.setLatitude(48.5);
		at.setLongitude(-2.25);
		shadow.simulateLocation(at);
		Game.idle();
		// The simulated fix reaches the engine as latitude and longitude in that order.
		assertTrue(EngineCalls.count(CALL + "OnLocationRetrieved(48.5, -2.25)") > 0);
	}

	@Test
	public void permissionsAndProvidersGateRequests() {
		start();
		// With no permission granted, none can be asked for. The service still reads as enabled
		// because the network provider is on, yet requestLocation registers nothing.
		assertFalse(isAnyPermissionGranted() || canAskForPermission());
		shadow.setProviderEnabled(GPS_PROVIDER, false);
		shadow.setProviderEnabled(NETWORK_PROVIDER, true);
		assertTrue(isGeolocationServiceEnabled());
		requestLocation();
		assertEquals(0, requests());

		shadowOf(game.getApplication()).grantPermissions(COARSE);
		shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(COARSE, true);
		assertTrue(isAnyPermissionGranted() && canAskForPermission());
		shadow.setProviderEnabled(NETWORK_PROVIDER, false);
		// Even with coarse permission granted, turning off every provider keeps requestLocation
		// from registering, so a request needs both a permission and an enabled provider.
		assertFalse(isGeolocationServiceEnabled());
		requestLocation();
		assertEquals(0, requests());

		EngineCalls.clear();
		// The request asks for fine, then coarse, with request code 0. Answering granted then
		// denied gives one OnPermissionChanged per permission, in the same order.
		requestPermission();
		PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
		assertArrayEquals(new String[] {FINE, COARSE}, asked.requestedPermissions);
		assertEquals(0, asked.requestCode);
		PermissionsTest.answer(game, 0, asked.requestedPermissions, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
		assertEquals("[" + CALL + "OnPermissionChanged(true), " + CALL + "OnPermissionChanged(false)]", EngineCalls.all().toString());
	}
}

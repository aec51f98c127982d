/*
 * Tests AppRater's launch counting and rate dialog under Robolectric. Each test reads the dialog
 * Robolectric saw last and presses its buttons by their position in the dialog's root view. The
 * launch count is read from the app's own shared preferences, so the assertions see the value
 * AppRater saved.
 */
package com.norlania;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.midara.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
	/**
	 * Child positions in the dialog's root view group that click presses; the tests show that 1
	 * opens the store, 2 asks again later and 3 stops the asking.
	 */
	private static final int RATE = 1, LATER = 2, NO = 3;

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(int button) {
		AlertDialog d = dialog();
		((ViewGroup) shadowOf(d).getView()).getChildAt(button).performClick();
		// Pressing any of the three buttons must dismiss the dialog.
		assertFalse(d.isShowing());
	}

	private static long launches(Application app) {
		return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getLong("apprater_launch_count", 0);
	}

	@Test
	public void launchShowsTheDialogAndRatingOpensTheStoreForGood() {
		Game.start();
		Application app = RuntimeEnvironment.getApplication();
		AppRater.setStoreUrl(null);
		AppRater.appLaunched(false);
		// A launch that does not ask for the dialog still counts: after the next call the count is
		// 2.
		assertNull(dialog());
		AppRater.appLaunched(true);
		assertEquals(2, launches(app));
		assertTrue(dialog().isShowing());

		click(RATE);
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// With no store URL set, the link is the market URI built from the game's package id.
		assertEquals("market://details?id=com.midara.game", store.getDataString());
		AlertDialog rated = dialog();
		AppRater.appLaunched(true);
		// Once the user has rated, a launch neither opens a new dialog nor counts: the latest
		// dialog is the same object and the count stays 2.
		assertSame(rated, dialog());
		assertEquals(2, launches(app));
	}

	@Test
	public void laterAsksAgainAndDeclineStopsAskingUnlessShownAnyway() {
		Game.start();
		Application app = RuntimeEnvironment.getApplication();
		AppRater.appLaunched(true);
		click(LATER);
		AlertDialog later = dialog();
		AppRater.appLaunched(true);
		// After "later", the next launch opens a new dialog.
		assertNotSame(later, dialog());
		click(NO);
		AlertDialog declined = dialog();
		AppRater.appLaunched(true);
		// After declining, showRateDialog(false) returns false and shows nothing, but
		// showRateDialog(true) still opens the dialog.
		assertFalse(AppRater.showRateDialog(false));
		assertSame(declined, dialog());

		assertTrue(AppRater.showRateDialog(true));
		assertTrue(dialog().isShowing());
		// The URL is set while the dialog is already showing, yet the click uses it, so the store
		// link is read when the button is pressed.
		AppRater.setStoreUrl("https://store.example/uhn");
		click(RATE);
		assertEquals("https://store.example/uhn", shadowOf(app).getNextStartedActivity().getDataString());
		// Cleared so that the next test gets the market link again.
		AppRater.setStoreUrl(null);
	}
}

/*
 * Drives the Ironsource bridge over the IronSource class as it behaves in these tests. startAds
 * starts the game and initialises the ads as the engine does. The bridge posts its work to the UI
 * thread, so each step is followed by Game.idle before the test checks the "Ironsource." callbacks
 * logged in EngineCalls. Some tests set the bridge's static fields by reflection to reach states
 * that the public calls do not produce.
 */
package com.midara.ironsource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ironsource.mediationsdk.IronSource;
import com.midara.EngineCalls;
import com.midara.Game;
import com.midara.MainActivity;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IronsourceTest {
	/**
	 * Prefix of the load callback; each check appends the ad type and ")".
	 */
	private static final String LOADED = "Ironsource.onAdLoaded(AdType^";

	/** Clears the engine's log, starts the game and initializes the ads as the engine does. */
	private static ViewGroup startAds(String appKey) {
		EngineCalls.clear();
		ActivityController<MainActivity> game = Game.start();
		Ironsource.initialize(false, appKey);
		Game.idle();
		return game.get().findViewById(android.R.id.content);
	}

	private static ViewGroup lastOverlay(ViewGroup content) {
		return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
	}

	@Test
	public void initializeSetsListenersUserAndConsent() {
		startAds("app-key");
		// Initialising alone loads the rewarded ad once; the interstitial loads only after
		// setupInterstitial.
		assertEquals(1, EngineCalls.count(LOADED + "Rewarded)"));
		Ironsource.setupInterstitial();
		Game.idle();
		assertEquals(1, EngineCalls.count(LOADED + "Interstitial)"));

		// One user id sets both the static and the dynamic id in the SDK.
		Ironsource.setUserId("player-7");
		assertEquals("player-7", IronSource.getUserId());
		assertEquals("player-7", IronSource.getDynamicUserId());
		Ironsource.setConsentStatus(true);
		assertTrue(Ironsource.getConsentStatus());
		assertEquals(Boolean.TRUE, IronSource.getConsent());
		Ironsource.setConsentStatus(false);
		assertFalse(Ironsource.getConsentStatus());
		assertEquals(Boolean.FALSE, IronSource.getConsent());
	}

	@Test
	public void bannerLoadsInOverlayHidesShowsAndIsReplaced() {
		ViewGroup content = startAds("app-key");
		EngineCalls.clear();
		// "Bottom" is both the placement name and the position: the new overlay is centred at the
		// bottom, and the banner view sits two levels inside it.
		Ironsource.setupBanner("Bottom", 5);
		Game.idle();
		ViewGroup first = lastOverlay(content);
		assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, ((RelativeLayout) first).getGravity());
		ViewGroup banner = (ViewGroup) ((ViewGroup) first.getChildAt(0)).getChildAt(0);
		assertEquals(1, banner.getChildCount());
		assertEquals(Arrays.asList(LOADED + "Banner)"), EngineCalls.matching("Ironsource."));
		assertTrue(Ironsource.isBannerVisible());

		// Hiding sets the banner view to GONE, and showing it again makes isBannerVisible true
		// again.
		Ironsource.setBannerVisible(false);
		Game.idle();
		assertFalse(Ironsource.isBannerVisible());
		assertEquals(View.GONE, banner.getVisibility());
		Ironsource.setBannerVisible(true);
		Game.idle();
		assertTrue(Ironsource.isBannerVisible());

		// A second setup empties both the old overlay and the old banner, adds a new overlay at
		// the top and loads again, which makes two load callbacks in total.
		Ironsource.setupBanner("Top", 1);
		Game.idle();
		assertEquals(0, first.getChildCount());
		assertEquals(0, banner.getChildCount());
		assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.TOP, ((RelativeLayout) lastOverlay(content)).getGravity());
		assertEquals(2, EngineCalls.count(LOADED + "Banner)"));
	}

	@Test
	public void bannerFailsWithoutAppKeyAndIsSkippedBeforeInitOrWhenCapped() throws Exception {
		// With an empty app key, the banner fails with that message and adds no view.
		startAds("");
		Ironsource.setupBanner("Bottom", 5);
		Game.idle();
		assertEquals(Arrays.asList("Ironsource.onAdFailedToLoad(AdType^Banner, init was not called with an app key)"),
				EngineCalls.matching("Ironsource."));

		ViewGroup content = startAds("app-key");
		EngineCalls.clear();
		int views = content.getChildCount();
		// Two skip cases follow: a capped placement, and the bridge marked not initialised through
		// sIsInit. In neither case does the banner add a view or log a callback. sIsInit is set
		// back in finally because it is static and shared by later tests.
		IronSource.setPlacementCapped("Bottom", true);
		Ironsource.setupBanner("Bottom", 5);
		Game.idle();
		Field init = Ironsource.class.getDeclaredField("sIsInit");
		init.setAccessible(true);
		init.set(null, false);
		try {
			Ironsource.setupBanner("Top", 1);
			Game.idle();
		} finally {
			init.set(null, true);
		}
		assertEquals(views, content.getChildCount());
		assertEquals(0, EngineCalls.count("Ironsource."));
	}

	@Test
	public void interstitialLoadsShowsAndLoadsAgain() {
		startAds("app-key");
		EngineCalls.clear();
		Ironsource.setupInterstitial();
		Game.idle();
		// A shown interstitial is no longer loaded, so a second try fails. After it closes, a new
		// load follows, which gives loaded, started, closed, loaded.
		assertTrue(Ironsource.isInterstitialLoaded("Level"));
		assertTrue(Ironsource.tryInterstitial("Level"));
		Game.idle();
		assertFalse(Ironsource.isInterstitialLoaded("Level"));
		assertFalse(Ironsource.tryInterstitial("Level"));
		Game.idle();
		assertEquals(Arrays.asList(LOADED + "Interstitial)", "Ironsource.onAdStarted(AdType^Interstitial)",
				"Ironsource.onAdClosed(AdType^Interstitial)", LOADED + "Interstitial)"), EngineCalls.matching("Ironsource."));
	}

	@Test
	public void adsAskedForBeforeTheSetupOnTheUiThreadAreNotReady() throws Exception {
		startAds("app-key");
		// Clearing both ad fields restores the state from before the UI-thread setup runs; all
		// four queries must then return false.
		for (String name : new String[] {"sInterstitial", "sRewardedAd"}) {
			Field f = Ironsource.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		assertFalse(Ironsource.isInterstitialLoaded("Level") || Ironsource.isRewardedAdLoaded("Coins")
				|| Ironsource.tryInterstitial("Level") || Ironsource.tryRewardedAd("Coins"));
	}

	@Test
	public void interstitialShownTwiceFailsTheSecondShow() {
		startAds("app-key");
		Ironsource.setupInterstitial();
		Game.idle();
		EngineCalls.clear();
		// Both tries return true because the show is queued. Only one close follows, and the
		// second show reports that no interstitial is ready.
		assertTrue(Ironsource.tryInterstitial("Level"));
		assertTrue(Ironsource.tryInterstitial("Level"));
		Game.idle();
		assertEquals(1, EngineCalls.count("Ironsource.onAdClosed(AdType^Interstitial)"));
		assertEquals(Arrays.asList("Ironsource.onAdVideoError(AdType^Interstitial, no interstitial is ready to show)"),
				EngineCalls.matching("Ironsource.onAdVideoError("));
	}

	@Test
	public void rewardedPlaysRewardsAndIsFetchedAgain() {
		startAds("app-key");
		EngineCalls.clear();
		// Makes the next rewarded show include a click. The expected order is started, clicked,
		// completed, closed, then a failed load and a successful reload.
		IronSource.tapNextRewardedVideo();
		assertTrue(Ironsource.tryRewardedAd("Coins"));
		Game.idle();
		assertEquals(Arrays.asList("Ironsource.onAdStarted(AdType^Rewarded)", "Ironsource.onAdClicked(Coins)",
				"Ironsource.onAdCompleted(Coins)", "Ironsource.onAdClosed(AdType^Rewarded)",
				"Ironsource.onAdFailedToLoad(AdType^Rewarded, ERR_AVAILABILITY_FALSE)", LOADED + "Rewarded)"),
				EngineCalls.matching("Ironsource."));
	}

	@Test
	public void rewardedIsNotShownWhenCappedOrUnavailable() {
		startAds("app-key");
		// A capped placement, or a missing app key, makes tryRewardedAd return false, and no
		// callback follows.
		IronSource.setPlacementCapped("Coins", true);
		assertFalse(Ironsource.tryRewardedAd("Coins"));
		startAds("");
		assertFalse(Ironsource.tryRewardedAd("Coins"));
		Game.idle();
		assertEquals(0, EngineCalls.count("Ironsource."));
	}
}

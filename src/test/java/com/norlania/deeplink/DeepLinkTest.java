/*
 * Tests DeepLinkActivity. A view link on the game's scheme resolves to it. While the game is not
 * running it starts MainActivity in a new, cleared task and finishes, and while the game runs it
 * starts nothing. Links are held until initialize registers the receiver, and then reach the
 * engine in the order they came.
 */
package com.norlania.deeplink;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.Nornetia.Android.ClawActivityCommon;
import com.midara.EngineCalls;
import com.midara.Game;
import com.midara.MainActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
	private static Intent link(String where) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("com.midara.game://" + where));
	}

	private static Activity open(String where) {
		return Robolectric.buildActivity(DeepLinkActivity.class, link(where)).create().get();
	}

	@Test
	public void linkStartsTheGameAndReachesTheEngineInOrderOnceInitialized() {
		EngineCalls.clear();
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(DeepLinkActivity.class.getName(), app.getPackageManager().resolveActivity(link("x"), 0).activityInfo.name);
		// A null activity is how the game is seen as not running.
		ClawActivityCommon.mActivity = null; // the game is not running
		assertTrue(open("level/1").isFinishing());
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		// Only the two task flags are masked, so other flags in the intent do not matter.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

		Game.start();
		shadowOf(app).clearNextStartedActivities();
		open("level/2");
		// The game is running, so the link does not start it again.
		assertNull(shadowOf(app).getNextStartedActivity());
		Game.idle();
		// The game is running, but without initialize no link has reached the engine.
		assertEquals(0, EngineCalls.count("DeepLinkReceiver."));

		DeepLinkActivity.initialize("com.midara.game");
		open("shop");
		Game.idle();
		// The link from before the game started comes first, so held links are delivered in the
		// order they arrived.
		assertEquals(Arrays.asList("DeepLinkReceiver.nativeOpenLocation(com.midara.game://level/1)",
				"DeepLinkReceiver.nativeOpenLocation(com.midara.game://level/2)",
				"DeepLinkReceiver.nativeOpenLocation(com.midara.game://shop)"), EngineCalls.matching("DeepLinkReceiver."));

		DeepLinkActivity.release();
		// release unregisters the receiver.
		assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(r -> r.broadcastReceiver instanceof DeepLinkReceiver));
	}
}

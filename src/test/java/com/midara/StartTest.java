/*
 * Starts the game activity under Robolectric and checks that startup reaches each engine entry
 * point exactly once, puts the engine's layout with a GLSurfaceView into the content view, and
 * records positive screen sizes. It then finishes and tears down the activity and checks that the
 * engine is finished exactly once.
 */
package com.midara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.Nornetia.Android.ClawActivity;
import com.Nornetia.Android.ClawActivityCommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startReachesTheEngineAndFinishingEndsItOnce() {
		// EngineCalls is static and shared by every test in the run, so it is cleared first;
		// otherwise the exact counts of one below would include calls from earlier tests.
		EngineCalls.clear();
		ActivityController<MainActivity> game = Game.start();

		assertEquals(1, EngineCalls.count("ClawActivity.nativeSetContext(com.midara.MainActivity)"));
		assertEquals(1, EngineCalls.count("ClawActivity.nativeCreate()"));
		assertEquals(1, EngineCalls.count("ClawActivity.nativeGetZBufferFlag()"));
		assertEquals(1, EngineCalls.count("ClawActivity.nativeGetMultisamplingFlag()"));
		assertEquals(1, EngineCalls.count("ClawActivity.nativeGetStencilFlag()"));
		// The flags that come out of the three queries must be exactly the Z-buffer constant, with
		// nothing else set.
		assertEquals(ClawActivity.CLAW_AF_DGL_Z_BUFFER, ClawActivity.mFlags);

		ViewGroup content = game.get().findViewById(android.R.id.content);
		assertSame(ClawActivityCommon.mLayout, content.getChildAt(0));
		assertTrue(ClawActivityCommon.mLayout.getChildAt(0) instanceof android.opengl.GLSurfaceView);
		assertTrue(ClawActivity.initWidth > 0 && ClawActivity.initHeight > 0);
		// On the default test display, the safe width is expected to equal the initial width.
		assertEquals(ClawActivity.initWidth, ClawActivity.safeWidth);
		assertTrue(ClawActivity.physicalWidth > 0 && ClawActivity.physicalHeight > 0);

		// The activity is marked as finishing before pause, stop and destroy run, as on a real
		// exit. The count of one then shows that the whole sequence calls the engine's finish only
		// once.
		game.get().finish();
		game.pause().stop().destroy();
		assertEquals(1, EngineCalls.count("ClawActivity.nativeFinish()"));
	}
}

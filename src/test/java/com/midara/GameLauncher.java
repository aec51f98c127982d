package com.midara;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the game under Robolectric and prints each call that the engine received. Left out of
 * the default test run; started with: mvn test -Dtest=GameLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
	@Test
	public void start() {
		// Cleared first so only this start's calls are printed.
		EngineCalls.clear();
		Game.start();
		System.out.println("== engine calls of the game's start");
		for (String call : EngineCalls.all())
			System.out.println(call);
	}
}

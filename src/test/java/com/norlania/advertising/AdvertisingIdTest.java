/*
 * With no Play Services under Robolectric, QueryAdvertisingId must give the engine null, and only
 * once the main looper runs: the loop polls up to 100 times 100 ms and checks that nothing has
 * arrived before each idle.
 */
package com.norlania.advertising;

import static org.junit.Assert.*;

import com.midara.EngineCalls;
import com.midara.Game;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdTest {
	@Test
	public void withoutPlayServicesTheEngineGetsNullOnTheMainThread() throws InterruptedException {
		Game.start();
		EngineCalls.clear();
		AdvertisingId.QueryAdvertisingId();
		for (int i = 0; i < 100 && EngineCalls.all().isEmpty(); i++) {
			Thread.sleep(100);
			assertEquals(0, EngineCalls.all().size()); // only the main looper, run here, answers
			Game.idle();
		}
		assertEquals(Arrays.asList("AdvertisingId.onAdvertisingIdAcquired(null)"), EngineCalls.all());
	}
}

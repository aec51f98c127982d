/*
 * Checks that consent stored through the calls with and without a context is the same value.
 * Before anything is set it reads as not set and false; a value set either way is visible through
 * both; clear returns it to not set and false.
 */
package com.midara.gdpr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.midara.Game;
import com.midara.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GdprConsentTest {
	@Test
	public void consentIsKeptWithAndWithoutContext() {
		MainActivity game = Game.start().get();
		assertFalse(GdprConsent.isSet());
		assertFalse(GdprConsent.get());

		GdprConsent.set(game, true);
		assertTrue(GdprConsent.isSet());
		assertTrue(GdprConsent.get());
		GdprConsent.set(false);
		assertTrue(GdprConsent.isSet(game));
		assertFalse(GdprConsent.get(game));
		GdprConsent.set(true);
		assertTrue(GdprConsent.get(game));

		GdprConsent.clear();
		assertFalse(GdprConsent.isSet(game));
		assertFalse(GdprConsent.get());
	}
}

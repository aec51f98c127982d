/*
 * Registers another package with a launcher activity in the shadow package manager. It checks that
 * the launcher finds that package and starts its main activity. It also checks that the launcher
 * refuses packages that are absent or have no launcher entry.
 */
package com.midara;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppLauncherTest {
	@Test
	public void launchesInstalledAppOnly() {
		MainActivity game = Game.start().get();
		ShadowPackageManager pm = shadowOf(game.getPackageManager());
		ComponentName main = new ComponentName("com.example.other", "com.example.other.Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// launchApp starts the activity that this MAIN and LAUNCHER filter marks, as the started
		// component checked below shows.
		pm.addIntentFilterForActivity(main, launcher);

		assertTrue(AppLauncher.isAppInstalled("com.example.other"));
		assertFalse(AppLauncher.isAppInstalled("com.example.none"));
		assertTrue(AppLauncher.launchApp("com.example.other"));
		assertEquals(main, shadowOf(game).getNextStartedActivity().getComponent());
		assertFalse(AppLauncher.launchApp("com.example.none"));
		PackageInfo service = new PackageInfo(); // installed, with no launcher activity
		service.packageName = "com.example.service";
		pm.installPackage(service);
		// Installed but with no launcher activity, so launchApp returns false and nothing is
		// started.
		assertFalse(AppLauncher.launchApp("com.example.service"));
		assertNull(shadowOf(game).getNextStartedActivity());
	}
}

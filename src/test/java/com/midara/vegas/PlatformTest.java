/*
 * Checks Platform's device id, Wi-Fi IP and network type, and UHNActivity's free disk space,
 * against Robolectric shadows set on a started game.
 */
package com.midara.vegas;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static android.net.NetworkInfo.DetailedState.CONNECTED;
import static android.net.NetworkInfo.DetailedState.DISCONNECTED;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.midara.Game;
import com.midara.MainActivity;
import com.midara.UHNActivity;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
	@Test
	public void deviceInfo() throws Exception {
		MainActivity game = Game.start().get();
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "4f2a9c");
		assertEquals("4f2a9c", Platform.GetDeviceId());

		WifiInfo wifi = ShadowWifiInfo.newInstance();
		// The IP is read from the Wi-Fi connection info and returned as dotted text.
		shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.0.7"));
		shadowOf(game.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
		assertEquals("192.168.0.7", Platform.GetIP());

		// The arguments are 1000 blocks, 300 free and 250 available. The expected 250 × 4096 =
		// 1,024,000 bytes shows that the available count is used, not the free count, with the
		// shadow's 4096-byte blocks.
		ShadowStatFs.registerStats("/storage/emulated/0", 1000, 300, 250);
		assertEquals(250L * 4096, UHNActivity.GetFreeDiskSpace());
	}

	private static void network(ShadowConnectivityManager cm, int type, boolean up) {
		// The last argument is the connected flag, so up=false gives a present but disconnected
		// network of that type.
		cm.setNetworkInfo(type, ShadowNetworkInfo.newInstance(up ? CONNECTED : DISCONNECTED, type, 0, true, up));
	}

	@Test
	public void networkType() {
		ShadowConnectivityManager cm = shadowOf(Game.start().get().getSystemService(ConnectivityManager.class));
		network(cm, TYPE_WIFI, false);
		network(cm, TYPE_MOBILE, false);
		// The expected names are "none" with nothing up and "gsm" with mobile only. Once Wi-Fi is
		// up the name is "wifi", even though mobile is still up.
		assertEquals("none", Platform.GetNetworkType());
		network(cm, TYPE_MOBILE, true);
		assertEquals("gsm", Platform.GetNetworkType());
		network(cm, TYPE_WIFI, true);
		assertEquals("wifi", Platform.GetNetworkType());
	}
}

/*
 * Checks HA's device info array, its connection status code and its HTTP helper, using Robolectric
 * shadows of a started game and a local HttpServer. start() passes the game to HA.SetActivity
 * before any of these calls.
 */
package com.midara.analytics;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static android.net.NetworkInfo.DetailedState.CONNECTED;
import static android.net.NetworkInfo.DetailedState.DISCONNECTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;

import com.midara.Game;
import com.midara.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class HATest {
	private static MainActivity start() {
		MainActivity game = Game.start().get();
		HA.SetActivity(game);
		return game;
	}

	@Test
	public void deviceInfoFieldsInOrder() {
		MainActivity game = start();
		// The Android ID and the operator name are set before fillDeviceInfo runs, so they appear
		// at indexes 8 and 4 of the array.
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "4f2a9c");
		shadowOf(game.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Telco");
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 2000, 1000, 768);
		String abis = TextUtils.join("|", Build.SUPPORTED_ABIS);
		String[] info = HA.fillDeviceInfo();
		// Index 9 must parse as a UUID, or this line throws; a second call gives a different
		// value.
		UUID.fromString(info[9]);
		assertArrayEquals(new String[] {"1.0", Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL, "Telco", "",
				Locale.getDefault().getLanguage(), "", "4f2a9c", info[9], "320", "470", "phone", "com.midara.game", "3",
				System.getProperty("os.arch"), abis}, info);

		Display display = game.getWindowManager().getDefaultDisplay();
		// With 40 dpi on both axes, the same pixel size reads as a physically larger screen, and
		// the test expects index 12 to change from "phone" to "tablet".
		shadowOf(display).setXdpi(40);
		shadowOf(display).setYdpi(40);
		String[] again = HA.fillDeviceInfo();
		assertNotEquals(info[9], again[9]);
		assertEquals("tablet", again[12]);
		assertEquals(abis, again[16]);
	}

	private static void network(ShadowConnectivityManager cm, int type, boolean up) {
		// The last argument is the connected flag, so up=false gives a network that is present but
		// disconnected.
		cm.setNetworkInfo(type, ShadowNetworkInfo.newInstance(up ? CONNECTED : DISCONNECTED, type, 0, true, up));
	}

	@Test
	public void connectionStatus() {
		ShadowConnectivityManager cm = shadowOf(start().getSystemService(ConnectivityManager.class));
		network(cm, TYPE_WIFI, false);
		network(cm, TYPE_MOBILE, false);
		// The expected codes are 0 with nothing up and 2 with mobile only. When Wi-Fi is also up
		// the code is 1, so Wi-Fi takes priority over mobile.
		assertEquals(0, HA.connectionStatus());
		network(cm, TYPE_MOBILE, true);
		assertEquals(2, HA.connectionStatus());
		network(cm, TYPE_WIFI, true);
		assertEquals(1, HA.connectionStatus());
	}

	@Test
	public void requestsReachTheServerAndCanBeCut() throws Exception {
		start();
		final List<String> seen = new CopyOnWriteArrayList<>();
		final CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Each request is recorded as method, URI, X-Key header and body, and gets a 201 reply
		// with the body "answer". A "/hold" request first signals held and then blocks until
		// release, or for up to 20 seconds, so the test knows a request is in flight.
		server.createContext("/", exchange -> {
			if (exchange.getRequestURI().getPath().equals("/hold")) {
				held.countDown();
				try {
					release.await(20, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
			seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ exchange.getRequestHeaders().getFirst("X-Key") + " " + new String(exchange.getRequestBody().readAllBytes()));
			byte[] body = "answer".getBytes();
			exchange.sendResponseHeaders(201, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Binding to port 0 let the system pick a free port; the real port is read back here.
		String host = "127.0.0.1:" + server.getAddress().getPort();
		String[] none = {};
		try {
			// The result is the status code as a string, then the body. Parameters and headers are
			// flat name/value arrays; "x y" is sent as "x%20y". A null body makes a GET and a body
			// makes a POST.
			assertArrayEquals(new String[] {"201", "answer"},
					HA.doHttpsRequest(host, "v1/info", "http", new String[] {"a", "1", "b", "x y"}, new String[] {"X-Key", "k1"}, null));
			assertArrayEquals(new String[] {"201", "answer"},
					HA.doHttpsRequest(host, "v1/event", "http", none, new String[] {"X-Key", "k2"}, "payload".getBytes()));
			// The GET has an empty body, which leaves nothing after "k1 " before the comma.
			assertEquals("[GET /v1/info?a=1&b=x%20y k1 , POST /v1/event k2 payload]", seen.toString());

			final String[][] cut = new String[1][];
			// The held request blocks, so it runs on its own thread. terminateAll cuts it, and it
			// returns {"404", ""}, the same result as a failed request.
			Thread request = new Thread(() -> cut[0] = HA.doHttpsRequest(host, "hold", "http", none, none, null));
			request.start();
			assertTrue(held.await(5, TimeUnit.SECONDS));
			HA.terminateAll();
			request.join(5000);
			assertArrayEquals(new String[] {"404", ""}, cut[0]);
		} finally {
			// Releasing the latch in finally unblocks the handler even if an assertion failed, so
			// stop(0) does not wait on it.
			release.countDown();
			server.stop(0);
		}

		// The port is freed by closing the socket, so nothing listens there. The refused
		// connection also returns {"404", ""}.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		assertArrayEquals(new String[] {"404", ""},
				HA.doHttpsRequest("127.0.0.1:" + closed.getLocalPort(), "v1/info", "http", none, none, null));
	}
}

/*
 * Tests ER crash reporting from the crash to the upload. A local HTTP server records each post as
 * its content type and body. The report URL is set both as a system property and as the init
 * argument, and each Uploader service the code starts is run by hand. Reflection on ER's private
 * singleton, "er", resets its flags, swaps its previous handler and restarts its watcher thread.
 * Crash types seen here are 1 for a Java crash, 0 for a native minidump and 2 for a report sent by
 * hand.
 */
package com.soltenia.er;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.midara.EngineCalls;
import com.midara.Game;
import com.midara.MainActivity;
import com.midara.game.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ERTest {
	private HttpServer server;
	/**
	 * Synchronized because the server adds posts on its own thread while the test reads them.
	 */
	private final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
	private String url;
	private Application app;
	/**
	 * Volatile because the test sets it and the server thread reads it as the response status.
	 */
	private volatile int status = 200;

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/crash", x -> {
			// ISO-8859-1 maps each byte to one char, so a binary minidump survives as text.
			posts.add(x.getRequestHeaders().getFirst("Content-Type") + "\n"
					+ new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
			// A length of -1 sends the status with no response body.
			x.sendResponseHeaders(status, -1);
			x.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/crash";
		System.setProperty("claw.crashlog.url", url);
		app = RuntimeEnvironment.getApplication();
		EngineCalls.clear();
	}

	@After
	public void stop() throws Exception {
		server.stop(0);
		System.clearProperty("claw.crashlog.url");
		// Reset so that the next test does not inherit the flags.
		erField("flags").setInt(er(), 0);
	}

	/** The value of the form part called name, or null. */
	private static String part(String post, String name) {
		// Finds the part's name, skips its headers to the blank line, and reads up to the next
		// boundary. Example: name="project", then a blank line, then com.midara.game and a CRLF
		// followed by "--", gives com.midara.game.
		int at = post.indexOf("name=\"" + name + "\"");
		if (at < 0)
			return null;
		int start = post.indexOf("\r\n\r\n", at) + 4;
		return post.substring(start, post.indexOf("\r\n--", start));
	}

	private static Object er() throws Exception {
		// The private static singleton that holds ER's state.
		Field er = ER.class.getDeclaredField("er");
		er.setAccessible(true);
		return er.get(null);
	}

	private static Field erField(String name) throws Exception {
		Field f = er().getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Runs ER.init as in a new process, where it does the native setup and starts the minidump watcher. */
	private void initInNewProcess(MainActivity game, int flags) throws Exception {
		((Thread) erField("thread").get(er())).join(5000);
		// the host, flags and URL that the watcher reads are set after it starts: put them in place first
		ER.init(game, url, flags);
		// The earlier watcher is first joined for up to 5 s; clearing the thread field then makes
		// the second init take the new-process path, which starts the watcher. The loop after it
		// waits up to 500 times 10 ms for the engine to hear that the minidump was processed.
		erField("thread").set(er(), null);
		ER.init(game, url, flags);
		for (int i = 0; i < 500 && EngineCalls.count("ER.notifyMinidumpProcessed(") == 0; i++)
			Thread.sleep(10);
	}

	private static void crash(RuntimeException e) throws InterruptedException {
		// Thrown on a new thread so that the uncaught-exception handler runs, while the test's own
		// thread survives; the join waits up to 10 s.
		Thread t = new Thread(() -> {
			throw e;
		});
		t.start();
		t.join(10000);
	}

	/** Runs the Uploader that was started, as Android does; returns what the server got, or null. */
	private String upload() {
		// Takes the next started service, which must be the Uploader, and runs its handleIntent on
		// this thread; returns null when the server got nothing.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(Uploader.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(Uploader.class, started).create().handleIntent();
		return posts.isEmpty() ? null : posts.remove(0);
	}

	private static File write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void javaCrashWithoutAskingIsPostedThenKillsOrPassesOn() throws Exception {
		MainActivity game = Game.start().get();
		// With both flags, the crash is posted without asking the user and the process is then
		// killed.
		ER.init(game, url, ER.FLAG_DO_NOT_ASK_USER | ER.FLAG_TERMINATE_ON_EXCEPTION);
		Log.w("Game", "before the crash");
		crash(new IllegalStateException("boom"));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		String post = upload();
		assertTrue(post.startsWith("multipart/form-data; boundary="));
		assertEquals("1", part(post, "crash_type"));
		assertEquals("com.midara.game", part(post, "project"));
		assertEquals(Build.DEVICE, part(post, "device"));
		assertEquals("1.0", part(post, "app_version"));
		assertEquals("1", part(post, "app_version_code"));
		assertTrue(part(post, "stacktrace").contains("IllegalStateException: boom"));
		// The log part carries lines logged before the crash, in logcat form.
		assertTrue(part(post, "log").contains("W/Game: before the crash"));

		// The previous handler is replaced to see whether a crash is passed on, and put back in
		// finally.
		Field previous = erField("defHandler");
		Object kept = previous.get(er());
		List<Throwable> passed = new ArrayList<>();
		previous.set(er(), (Thread.UncaughtExceptionHandler) (t, e) -> passed.add(e));
		try {
			ShadowProcess.clearKilledProcesses();
			ER.init(game, url, ER.FLAG_DO_NOT_ASK_USER);
			RuntimeException second = new RuntimeException("second");
			crash(second);
			assertEquals(Collections.singletonList(second), passed);
			// Without the terminate flag, the exception goes to the previous handler and the
			// process is not killed.
			assertFalse(ShadowProcess.wasKilled(Process.myPid()));
			assertEquals("1", part(upload(), "crash_type"));

			// With no activity, the crash is still passed on.
			erField("activity").set(er(), null); // as before init
			crash(second);
			assertEquals(Arrays.asList(second, second), passed);
		} finally {
			previous.set(er(), kept);
		}
	}

	/**
	 * Opens the report screen from the request intent and types the user's text.
	 */
	private ReportRequest ask(Intent request, String text) {
		assertEquals(ReportRequest.class.getName(), request.getComponent().getClassName());
		ReportRequest screen = Robolectric.buildActivity(ReportRequest.class, request).setup().get();
		((EditText) screen.findViewById(R.id.feedback)).setText(text);
		return screen;
	}

	@Test
	public void javaCrashAsksTheUserAndSendPostsTheirText() throws Exception {
		MainActivity game = Game.start().get();
		crash(new IllegalStateException("asked"));
		// Without the do-not-ask flag, the game finishes, the process is killed and the report
		// screen is started.
		assertTrue(game.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		Intent request = shadowOf(game).getNextStartedActivity();

		// The data file's lines come before the user's text in the desc part.
		File data = write(new File(app.getFilesDir(), "breakpad/data"), "engine: level 3\nengine: 40 fps\n");
		ReportRequest screen = ask(request, "it froze");
		screen.findViewById(R.id.send).performClick();
		assertTrue(screen.isFinishing());
		String post = upload();
		assertEquals("1", part(post, "crash_type"));
		assertTrue(part(post, "stacktrace").contains("IllegalStateException: asked"));
		assertEquals("engine: level 3\nengine: 40 fps\nit froze", part(post, "desc"));

		// Without the data file, desc is only the user's text.
		data.delete();
		screen = ask(request, "again");
		((EditText) screen.findViewById(R.id.feedback)).onEditorAction(EditorInfo.IME_ACTION_SEND);
		// The keyboard's send action sends just as the button does.
		assertTrue(screen.isFinishing());
		assertEquals("again", part(upload(), "desc"));
	}

	@Test
	public void nativeCrashIsPostedWithItsMinidumpAfterAsking() throws Exception {
		MainActivity game = Game.start().get();
		// The dump in the cache dir is processed and reported to the engine once, and the older
		// .dmp in the external files dir is deleted.
		File dump = write(new File(game.getCacheDir(), "crash.dmp"), "MDMP native");
		File older = write(new File(game.getExternalFilesDir(null), "older.dmp"), "MDMP old");
		initInNewProcess(game, 0);
		assertEquals(1, EngineCalls.count("ER.notifyMinidumpProcessed(" + dump.getPath() + ")"));
		assertFalse(older.exists());

		ReportRequest screen = ask(shadowOf(game).getNextStartedActivity(), "");
		screen.findViewById(R.id.send).performClick();
		String post = upload();
		// Native crash type 0; the minidump is posted as it is, the log includes ER's startup
		// line, and the dump is deleted after a successful upload.
		assertEquals("0", part(post, "crash_type"));
		assertEquals("MDMP native", part(post, "minidump"));
		assertTrue(part(post, "log").contains("Initializing ER crashlog"));
		assertFalse(dump.exists());
	}

	@Test
	public void cancelOrBackPostsNothingAndDropsTheMinidump() throws Exception {
		MainActivity game = Game.start().get();
		File dump = write(new File(game.getCacheDir(), "crash.dmp"), "MDMP native");
		initInNewProcess(game, 0);
		Intent request = shadowOf(game).getNextStartedActivity();

		ReportRequest screen = ask(request, "no");
		// Cancel deletes the dump, and so does back, after the dump is written again.
		screen.findViewById(R.id.cancel).performClick();
		assertTrue(screen.isFinishing());
		assertFalse(dump.exists());

		write(dump, "MDMP native");
		screen = ask(request, "no");
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		assertFalse(dump.exists());
		// Neither cancel nor back starts an upload, and nothing is posted.
		assertNull(shadowOf(app).peekNextStartedService());
		assertTrue(posts.isEmpty());
	}

	@Test
	public void uploaderKeepsTheMinidumpWhenRefusedOrUnreachableAndRefusesUnknownTypes() throws Exception {
		MainActivity game = Game.start().get();
		File dump = write(new File(game.getCacheDir(), "crash.dmp"), "MDMP native");
		// The server answers 500: the post arrives, but the dump is kept; the do-not-ask flag
		// means no report screen is opened.
		status = 500;
		initInNewProcess(game, ER.FLAG_DO_NOT_ASK_USER);
		assertNull(shadowOf(game).getNextStartedActivity());
		Intent started = shadowOf(app).peekNextStartedService();
		assertEquals("MDMP native", part(upload(), "minidump"));
		assertTrue(dump.exists());

		// With the server stopped, the second run cannot connect and the dump is still kept.
		server.stop(0);
		Robolectric.buildIntentService(Uploader.class, started).create().handleIntent();
		assertTrue(posts.isEmpty());
		assertTrue(dump.exists());
		// Both failed attempts, the 500 and the refused connection, are logged.
		assertEquals(2, ShadowLog.getLogsForTag("ER::Uploader").stream().filter(l -> l.msg.startsWith("Unable to upload")).count());

		// Crash type 7 is not one the Uploader knows and must throw.
		Intent unknown = new Intent(app, Uploader.class).putExtra("crash_type", 7).putExtra("crashlog_url", url);
		try {
			Robolectric.buildIntentService(Uploader.class, unknown).create().handleIntent();
			throw new AssertionError("crash type 7 was taken");
		} catch (RuntimeException e) {
			assertEquals("Invalid crash type", e.getMessage());
		}
	}

	@Test
	public void sendReportPostsTheLogAndDisposeCleansUp() throws Exception {
		ActivityController<MainActivity> game = Game.start();
		Log.d("Game", "d line");
		Log.w("Game", "w line");
		Log.e("Game", "e line", new IllegalArgumentException("why"));
		ER.sendReport(game.get());
		String post = upload();
		// A report sent by hand has type 2 and no stack trace.
		assertEquals("2", part(post, "crash_type"));
		assertNull(part(post, "stacktrace"));
		String log = part(post, "log");
		// Lines of every level are included, and an exception logged with a line is followed by
		// its stack trace.
		assertTrue(log, log.contains("D/Game: d line\nW/Game: w line\nE/Game: e line\njava.lang.IllegalArgumentException: why"));

		// Destroying the game activity makes ER clean up, once.
		game.pause().stop().destroy();
		assertEquals(1, EngineCalls.count("ER.cleanup()"));
	}
}

/*
 * Robolectric tests of the static engine bridge in ClawActivityCommon, driven through
 * MainActivity. Calls that the engine makes from its own thread go through onEngineThread, so any
 * UI work they post runs on the main looper. Native calls are read back from EngineCalls as
 * strings such as ClawActivityCommon.nativeOnText(ab), and the tests assert their exact sequence.
 * The areas covered are the soft keyboard, clipboard, vibration, wake lock, system UI,
 * orientation, device queries, assets, movie playback and listener registration.
 */
package com.Nornetia.Android;

import static com.Nornetia.Android.ClawActivityCommon.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.*;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.*;
import android.content.res.AssetFileDescriptor;
import android.graphics.*;
import android.media.MediaPlayer;
import android.os.*;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.*;
import android.view.inputmethod.*;
import android.widget.*;

import com.midara.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import static android.content.pm.ActivityInfo.*;
import static android.text.InputType.*;
import static java.util.Arrays.asList;

@RunWith(RobolectricTestRunner.class)
public class ClawActivityCommonTest {
	private static final String C = "ClawActivityCommon.";
	private static final int TEXT = TYPE_TEXT_FLAG_NO_SUGGESTIONS | TYPE_TEXT_VARIATION_PHONETIC;
	private final Context app = RuntimeEnvironment.getApplication();
	private MainActivity game;

	/** Runs job on its own thread, as the engine does, while the main looper runs what it posts. */
	private static void onEngineThread(Runnable job) throws InterruptedException {
		Thread engine = new Thread(job);
		engine.start();
		// Runs posted main-looper work between 5 ms joins until the thread ends. It then idles
		// once more for work posted just before the end.
		while (engine.isAlive()) {
			Game.idle();
			engine.join(5);
		}
		Game.idle();
	}

	/**
	 * The keyboard's text field is the first EditText child of mLayout; null means no field is
	 * shown.
	 */
	private static EditText field() {
		for (int i = 0; i < mLayout.getChildCount(); i++)
			if (mLayout.getChildAt(i) instanceof EditText)
				return (EditText) mLayout.getChildAt(i);
		return null;
	}

	@Test
	public void softKeyboardReachesTheEngine() throws Exception {
		game = Game.start().get();
		// The 5 counts characters, not bytes: abcdéf is cut to abcdé, in which é alone takes two
		// UTF-8 bytes. Type 1 gives the TEXT input type, and Name becomes the hint.
		onEngineThread(() -> OpenKb("abcdéf".getBytes(StandardCharsets.UTF_8), 5, 1, "Name"));
		EditText edit = field();
		assertEquals("abcdé Name " + TEXT, edit.getText() + " " + edit.getHint() + " " + edit.getInputType());
		assertTrue(shadowOf(game.getSystemService(InputMethodManager.class)).isSoftInputVisible());

		EngineCalls.clear();
		InputConnection ime = edit.onCreateInputConnection(new EditorInfo());
		// Deleting 3 characters leaves ab. Committing \rc then gives abc, with the \r dropped. The
		// \n commit and the Done action each report a new line, as the expected calls show.
		ime.deleteSurroundingText(3, 0);
		ime.commitText("\rc", 1);
		ime.commitText("\n", 1);
		ime.performEditorAction(EditorInfo.IME_ACTION_DONE);
		View root = edit.getRootView();
		// With the display 200 px shorter, a global layout reports the keyboard rect: x 0, y at
		// the new display height, the root's width and height 200.
		shadowOf(game.getWindowManager().getDefaultDisplay()).setHeight(root.getHeight() - 200); // the IME takes 200 px
		mLayout.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(asList(C + "nativeOnText(ab)", C + "nativeOnText(abc)", C + "nativeOnTextNewLine()", C + "nativeOnTextNewLine()",
				C + "nativeSetVkbRect(0, " + (root.getHeight() - 200) + ", " + root.getWidth() + ", 200)"), EngineCalls.all());
		assertTrue(mKbOpen);

		onEngineThread(() -> {
			SetKbText("xyz");
			// As checked below, left 10 and top 20 become the field's margins, 24 its text size
			// and BLUE its text colour.
			SetKbEditLayout(10, 20, 300, 40, Color.WHITE, 24, Color.BLUE, "serif");
		});
		RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) edit.getLayoutParams();
		assertEquals(asList("xyz", 10, 20, 24, Color.BLUE), asList(edit.getText().toString(),
				at.leftMargin, at.topMargin, (int) edit.getTextSize(), edit.getCurrentTextColor()));

		EngineCalls.clear();
		// Back, seen before the IME gets it, closes the keyboard: the field is removed and a zero
		// rect tells the engine.
		game.getWindow().getDecorView().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(field());
		assertEquals(asList(C + "nativeSetVkbRect(0, 0, 0, 0)"), EngineCalls.all());
		assertFalse(mKbOpen);
	}

	@Test
	public void keyboardWithoutFieldAndTextTypes() throws Exception {
		game = Game.start().get();
		int views = mLayout.getChildCount();
		EngineCalls.clear();
		// With no keyboard open, text, layout and close calls add or remove no views and reach no
		// native method.
		onEngineThread(() -> {
			SetKbText("x");
			SetKbEditLayout(0, 0, 9, 9, 0, 9, 0, "serif");
			CloseKb();
		});
		assertEquals(views, mLayout.getChildCount());
		assertEquals(0, EngineCalls.count(C));

		// Engine type 2 gives a phone field and type 7 the TEXT type.
		for (int[] type : new int[][] {{2, TYPE_CLASS_PHONE}, {7, TEXT}}) {
			onEngineThread(() -> OpenKb("hello", 0, type[0], null));
			assertEquals("hello " + type[1], field().getText() + " " + field().getInputType());
		}
		EngineCalls.clear();
		// Closing removes the field, restoring the original child count, and reports exactly one
		// zero rect.
		onEngineThread(ClawActivityCommon::CloseKb);
		assertEquals(views, mLayout.getChildCount());
		assertEquals(asList(C + "nativeSetVkbRect(0, 0, 0, 0)"), EngineCalls.matching(C + "nativeSetVkbRect"));
		assertFalse(shadowOf(game.getSystemService(InputMethodManager.class)).isSoftInputVisible());
	}

	@Test
	public void clipboardGivesBackTheTextOrNull() {
		Game.start();
		// A fresh clipboard reads as null, not as an empty string.
		assertNull(GetClipboard());
		SetClipboard("copied");
		assertEquals("copied", GetClipboard());
	}

	@Test
	public void systemCalls() throws Exception {
		game = Game.start().get();
		ShadowVibrator vibrator = shadowOf(game.getSystemService(Vibrator.class));
		// The argument is a duration in milliseconds.
		StartVibra(250);
		assertTrue(vibrator.isVibrating() && vibrator.getMilliseconds() == 250);
		StopVibra();
		assertFalse(vibrator.isVibrating());

		// The wake lock is already held once the game has started; PreventDimming(false) releases
		// it and true takes it again.
		assertTrue(mWakeLock.isHeld());
		PreventDimming(false);
		assertFalse(mWakeLock.isHeld());
		PreventDimming(true);
		assertTrue(mWakeLock.isHeld());

		View decor = game.getWindow().getDecorView();
		int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
		// false is expected to set immersive sticky mode with the navigation and status bars
		// hidden; true clears every flag.
		onEngineThread(() -> SetStatusBarVisible(false));
		assertEquals(immersive, decor.getSystemUiVisibility() & immersive);
		onEngineThread(() -> SetStatusBarVisible(true));
		assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.getSystemUiVisibility());

		// Both codes 1 and 3 are called before the check, so the test only fixes that this pair
		// ends in portrait.
		SetOrientation(1);
		SetOrientation(3);
		assertEquals(SCREEN_ORIENTATION_PORTRAIT, game.getRequestedOrientation());
		SetOrientation(2);
		assertEquals(SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());

		assertTrue(OpenWebBrowser("https://x.org/news"));
		Intent view = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " https://x.org/news", view.getAction() + " " + view.getDataString());
		// With activity checks on, starting an activity that nothing handles throws.
		// OpenWebBrowser must then return false instead of failing.
		shadowOf(game.getApplication()).checkActivities(true);
		assertFalse(OpenWebBrowser("nohandler:x"));

		assertTrue(Minimize());
	}

	private void autoRotate(int on) {
		// Idles so that any reaction to the setting posted to the main looper runs before the next
		// check.
		Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, on);
		Game.idle();
	}

	@Test
	public void userOrientationFollowsAutoRotate() {
		SetSimulateUserOrientation(Orientation.DEFAULT); // as in a new process
		autoRotate(1);
		game = Game.start().get();
		// With auto-rotate on and the default choice, the game follows the sensor within
		// landscape.
		assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());

		shadowOf(game.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
		// With auto-rotate off, the current display rotation is pinned: ROTATION_270 gives reverse
		// landscape.
		autoRotate(0);
		assertEquals(SCREEN_ORIENTATION_REVERSE_LANDSCAPE, game.getRequestedOrientation());

		SetSimulateUserOrientation(Orientation.USER_PORTRAIT);
		autoRotate(1);
		assertEquals(SCREEN_ORIENTATION_SENSOR_PORTRAIT, game.getRequestedOrientation());
		// Leaves the static choice at USER_LANDSCAPE for the tests that run after this one.
		SetSimulateUserOrientation(Orientation.USER_LANDSCAPE);
	}

	@Test
	public void deviceQueries() {
		for (String[] a : new String[][] {{"ann@x.org", "com.google"}, {"carl", "com.example"}, {"bob@x.org", "com.google"}})
			shadowOf(AccountManager.get(app)).addAccount(new Account(a[0], a[1]));
		ShadowBuild.setModel("Pixel 7");
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.totalMem = 3L << 30;
		shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
		Locale.setDefault(new Locale("de", "AT")); // Robolectric resets it
		game = Game.start().get();
		shadowOf(game.getSystemService(TelephonyManager.class)).setNetworkCountryIso("ch");
		// The device name is the model in lower case, and memory is 3L << 30 = 3221225472 bytes.
		assertEquals(asList("de", "AT", "ch", "com.midara.game", "pixel 7", 3L << 30, 2, "bob@x.org", null, false),
				asList(GetLanguageCode(), GetCountryCode(), GetNetworkCountryCode(), GetPackageName(), GetDeviceName(),
						GetTotalMemory(), GetUserAccountsCount(), GetUserAccount(1), GetUserAccount(2), IsOXKeysSwapped()));
		Point real = new Point();
		game.getWindowManager().getDefaultDisplay().getRealSize(real);
		int wide = Math.max(real.x, real.y), narrow = Math.min(real.x, real.y); // the game asks landscape
		// The safe area is expected to be the whole screen, starting at 0,0.
		assertEquals(asList(wide, narrow, 0, 0, wide, narrow), asList(getPhysicalWidth(), getPhysicalHeight(),
				getSafeX(), getSafeY(), getSafeWidth(), getSafeHeight()));
	}

	@Test
	public void assetReachesTheEngine() throws Exception {
		game = Game.start().get();
		// openFd gives the asset's offset and length inside the package, which the expected native
		// call carries.
		AssetFileDescriptor asset = game.getAssets().openFd("claw_test.bin");
		String expected = C + "nativeFillAndroidFD(java.io.FileDescriptor, " + asset.getStartOffset() + ", " + asset.getLength() + ")";
		asset.close();
		EngineCalls.clear();
		// The directory is not part of the asset name: /data/levels/claw_test.bin opens asset
		// claw_test.bin. A missing asset returns false and calls nothing native.
		assertTrue(FillAndroidFD("/data/levels/claw_test.bin"));
		assertFalse(FillAndroidFD("/data/levels/missing.bin"));
		assertEquals(asList(expected), EngineCalls.all());
	}

	private ShadowActivity.IntentForResult started;
	private ClawVideoView movie;
	private VideoView video;

	/**
	 * Takes the ClawVideoView request that the game started, builds that activity from the same
	 * intent, and checks that it plays the intent's URI.
	 */
	private void playing() {
		started = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(ClawVideoView.class.getName(), started.intent.getComponent().getClassName());
		movie = Robolectric.buildActivity(ClawVideoView.class, started.intent).setup().get();
		// Goes from the content frame to the FrameLayout built in ClawVideoView.onCreate, then to
		// its VideoView.
		video = (VideoView) ((ViewGroup) ((ViewGroup) movie.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals(started.intent.getDataString(), shadowOf(video).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		assertTrue(IsMoviePlaying());
	}

	private void ended() {
		assertTrue(movie.isFinishing());
		// Once the movie's result is handed back to the game, IsMoviePlaying must turn false.
		shadowOf(game).receiveResult(started.intent, shadowOf(movie).getResultCode(), null);
		assertFalse(IsMoviePlaying());
	}

	@Test
	public void movieFromFilesDirPlaysToItsEnd() {
		game = Game.start().get();
		shadowOf(game.getApplication()).checkActivities(true); // ClawVideoView is in the manifest
		assertTrue(PlayMovie("intro.mp4", 1));
		// A second PlayMovie while one is pending returns false; location 1 is the app's files
		// directory.
		assertFalse(PlayMovie("other.mp4", 1));
		playing();
		assertEquals(new File(game.getFilesDir(), "intro.mp4"), new File(started.intent.getData().getPath()));
		// Firing the completion listener must finish the movie activity.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		ended();
	}

	@Test
	public void rawAndExternalMoviesEndOnErrorOrBack() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		game = Game.start().get();
		// Location 0 builds an android.resource URI from the package name and a raw resource id.
		assertTrue(PlayMovie("intro", 0));
		playing();
		assertEquals("android.resource://com.midara.game/0", started.intent.getDataString()); // no raw "intro" here
		// An error ends playback just as completion does.
		shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ended();

		// Location 2 is the external files directory, which is why storage is set as mounted
		// above.
		assertTrue(PlayMovie("outro.mp4", 2));
		playing();
		assertEquals(new File(game.getExternalFilesDir(null), "outro.mp4"), new File(started.intent.getData().getPath()));
		movie.onBackPressed();
		assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
		ended();
	}

	@Test
	public void listenersUntilRemoved() {
		List<String> got = new ArrayList<>();
		// Results and lifecycle steps go into one list so that their order is checked. The cycle
		// listener is a proxy that records each method's name.
		ClawActivityListener results = (request, result, data) -> got.add("result " + request + " " + result);
		ClawActivityCycleListener cycle = (ClawActivityCycleListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {ClawActivityCycleListener.class}, (proxy, method, args) -> got.add(method.getName()));
		AddListener(results);
		AddCycleListener(cycle);
		ActivityController<MainActivity> controller = Game.start();
		game = controller.get();
		Intent pick = new Intent(Intent.ACTION_PICK);
		game.startActivityForResult(pick, 7);
		shadowOf(game).receiveResult(pick, Activity.RESULT_OK, null);
		// Listeners were added before start, so create is seen. After removal, the second pause,
		// stop and destroy and request 8's result are not recorded. The -1 in the expected list is
		// RESULT_OK.
		controller.pause().stop().restart().resume();
		RemoveListener(results);
		RemoveCycleListener(cycle);
		controller.pause().stop().destroy();
		game.startActivityForResult(pick, 8);
		shadowOf(game).receiveResult(pick, Activity.RESULT_OK, null);
		assertEquals(asList("onActivityCreate", "onActivityStart", "onActivityResume", "result 7 -1", "onActivityPause",
				"onActivityStop", "onActivityRestart", "onActivityStart", "onActivityResume"), got);
	}
}

package com.Nornetia.Android;

import static android.view.KeyEvent.*;
import static android.view.MotionEvent.*;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static javax.microedition.khronos.egl.EGL10.*;
import static com.Nornetia.Android.ClawActivity.*;
import static com.Nornetia.Android.ClawActivityCommon.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Intent;
import android.graphics.*;
import android.hardware.*;
import android.hardware.input.*;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLSurfaceView.*;
import android.view.*;

import com.midara.*;

import java.lang.reflect.Proxy;
import java.util.*;
import java.util.concurrent.*;

import javax.microedition.khronos.egl.*;
import javax.microedition.khronos.opengles.GL;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** What the started game hands the engine: touches, keys, gamepad, sensors, lifecycle and rendering; the test plays the GL host. */
@RunWith(RobolectricTestRunner.class)
public class EngineJobsTest {
	static final String GL = "ClawGLSurfaceView.native";
	ActivityController<MainActivity> game;

	/**
	 * Assumes the GL view is the first child of the static mLayout; every dispatch and queueEvent
	 * in these tests goes through it.
	 */
	static ClawGLSurfaceView view() {
		return (ClawGLSurfaceView) mLayout.getChildAt(0);
	}

	/** Runs what the GL thread holds; checks and forgets the engine calls. */
	static void expect(String prefix, String... calls) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// The GL thread runs queued events in order, so once this one counts down, everything
		// queued before it has run, including work from the dispatches just made.
		view().queueEvent(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Prefixes the caller's array in place, so each call needs a fresh array: with prefix
		// "ClawRenderer.nativeKeyEvent", "(1, 29)" becomes "ClawRenderer.nativeKeyEvent(1, 29)".
		for (int i = 0; i < calls.length; i++)
			calls[i] = prefix + calls[i];
		// Order and count must match exactly, and passing no calls asserts that none were
		// recorded; the clear that follows drops the lines of every prefix.
		assertEquals(Arrays.asList(calls), EngineCalls.matching(prefix));
		EngineCalls.clear();
	}

	/** Pointers as id, x, y. */
	static void touch(int action, int... p) {
		int n = p.length / 3;
		int[] ids = new int[n];
		PointerCoords[] pc = new PointerCoords[n];
		for (int i = 0; i < n; i++) {
			ids[i] = p[3 * i];
			pc[i] = new PointerCoords();
			pc[i].x = p[3 * i + 1];
			pc[i].y = p[3 * i + 2];
		}
		view().dispatchTouchEvent(obtain(0, 0, action, n, ids, pc, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	@Before
	public void start() throws Exception {
		EngineCalls.clear();
		game = Game.start();
		view().queueEvent(() -> view().mRenderer.onSurfaceCreated(null, null));
		expect("ClawRenderer.nativeSurfaceCreated", "()");
	}

	@After
	public void reset() {
		// These statics outlive the activity, so each goes back to its start value; a flag such as
		// mKbOpen left set would change the next test's keys.
		mEGL10 = null;
		mInitialized = mKbOpen = mIsOXKeysSwapped = mGamepadEnabled = mAccelerometerEnabled = mSensorFusionEnabled = false;
		mGamepad = null;
	}

	@Test
	public void touchReachesEngine() throws Exception {
		String s = "ClawRenderer.nativeStylusEvent";
		touch(ACTION_DOWN, 5, 10, 20);
		// Pointer index 1 goes down: only id 6 is reported as a down, and id 5 is not sent again.
		touch(ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, 5, 10, 20, 6, 30, 40);
		touch(ACTION_MOVE, 5, 11, 21, 6, 31, 41);
		game.pause(); // lifts the fingers still down
		// Each tuple reads action, x, y, id, then a flag that is 1 on each call followed by
		// another from the same event and 0 on the last. Pointer down maps to action 0 and move to
		// 2, and the pause lifts both fingers where they last moved.
		expect(s, "(0, 10, 20, 5, 0)", "(0, 30, 40, 6, 0)", "(2, 11, 21, 5, 1)", "(2, 31, 41, 6, 0)",
				"(1, 11, 21, 5, 1)", "(1, 31, 41, 6, 0)");
		game.resume();
		touch(ACTION_MOVE, 5, 11, 21, 6, 31, 41);
		touch(ACTION_POINTER_UP, 5, 11, 21, 6, 31, 41);
		game.pause(); // lifts the finger still down
		expect(s, "(2, 11, 21, 5, 1)", "(2, 31, 41, 6, 0)", "(1, 11, 21, 5, 0)", "(1, 31, 41, 6, 0)");
		// Id 6 was already lifted by the pause and the game is still paused, yet this up still
		// reaches the engine.
		touch(ACTION_UP, 6, 32, 42);
		// A cancel lifts every pointer it carries as action 1, even ids that never went down.
		touch(ACTION_CANCEL, 1, 7, 8, 2, 9, 10);
		expect(s, "(1, 32, 42, 6, 0)", "(1, 7, 8, 1, 1)", "(1, 9, 10, 2, 0)");
	}

	@Test
	public void keysReachEngine() throws Exception {
		String k = "ClawRenderer.nativeKeyEvent";
		MainActivity a = game.get();
		assertTrue(a.onKeyDown(KEYCODE_A, null) && a.onKeyUp(KEYCODE_A, null));
		// Plain keys return true, and KEYCODE_A reaches the engine as 29, with 1 for down and 0
		// for up; volume keys return false and are never sent.
		assertFalse(a.onKeyDown(KEYCODE_VOLUME_UP, null) || a.onKeyUp(KEYCODE_VOLUME_DOWN, null));
		expect(k, "(1, 29)", "(0, 29)");
		mKbOpen = true;
		assertFalse(a.onKeyDown(KEYCODE_A, null) || a.onKeyUp(KEYCODE_A, null));
		expect(k);
		mKbOpen = false;
		mIsOXKeysSwapped = true;
		// With O and X swapped, back held with Alt goes out as a down of 23, the center key, and a
		// center up goes out as an up of 4, back; back without meta state stays 4.
		a.onKeyDown(KEYCODE_BACK, new KeyEvent(0, 0, ACTION_DOWN, KEYCODE_BACK, 0, META_ALT_ON));
		a.onKeyUp(KEYCODE_DPAD_CENTER, null);
		a.onKeyDown(KEYCODE_BACK, new KeyEvent(ACTION_DOWN, KEYCODE_BACK));
		expect(k, "(1, 23)", "(0, 4)", "(1, 4)");
	}

	static void pad(int id, int... axes) {
		InputDeviceBuilder b = InputDeviceBuilder.newBuilder().setId(id).setSources(InputDevice.SOURCE_JOYSTICK);
		for (int axis : axes)
			b.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0);
		shadowOf(mInputManager).addInputDevice(b.build());
	}

	static String[] slots(float... v) {
		String[] calls = new String[8];
		for (int i = 0; i < 8; i++)
			calls[i] = "SetAxis(" + i + ", " + String.valueOf(v[i]).replaceAll("\\.0$", "") + ")";
		return calls;
	}

	static void key(int action, int code) {
		view().dispatchKeyEvent(new KeyEvent(action, code));
	}

	@Test
	public void gamepadReachesEngine() throws Exception {
		int[] axes = { AXIS_X, AXIS_Y, AXIS_Z, AXIS_RZ, AXIS_LTRIGGER, AXIS_RTRIGGER, AXIS_HAT_X, AXIS_HAT_Y };
		List<?> listeners = getField(InputManagerGlobal.getInstance(), "mInputDeviceListeners");
		assertFalse(EnableGamepad());
		int registered = listeners.size();
		assertFalse(EnableGamepad());
		assertEquals(registered, listeners.size()); // one device listener, however often it looks
		pad(7, axes);
		// With device 7 present, the first call enables the gamepad; the next returns false
		// because it is already on.
		assertTrue(EnableGamepad());
		assertFalse(EnableGamepad());
		key(ACTION_DOWN, KEYCODE_BUTTON_A);
		key(ACTION_UP, KEYCODE_BUTTON_L1);
		expect(GL, "GamepadButton(0, true)", "GamepadButton(9, false)");
		float[] v = { .5f, -.5f, .25f, -.25f, 1, 0, 1, -1 };
		PointerCoords c = new PointerCoords();
		for (int i = 0; i < 8; i++)
			c.setAxisValue(axes[i], v[i]);
		// Device id 7 matches the pad, and the axes go out in the order of axes[] as slots 0 to 7,
		// with values unchanged.
		view().dispatchGenericMotionEvent(obtain(0, 0, ACTION_MOVE, 1, new int[1], new PointerCoords[] { c }, 0, 1, 1, 7, 0,
				InputDevice.SOURCE_JOYSTICK, 0));
		expect(GL, slots(.5f, -.5f, .25f, -.25f, 1, 0, 1, -1));

		// removals, as the listeners hear them: another device's, then the gamepad's
		for (int id : new int[] { 3, 7 }) {
			assertTrue(mGamepadEnabled);
			shadowOf(mInputManager).removeInputDevice(id);
			for (Object l : new ArrayList<>(listeners))
				((InputManager.InputDeviceListener) getField(l, "mListener")).onInputDeviceRemoved(id);
		}
		assertFalse(mGamepadEnabled);

		pad(8, AXIS_X, AXIS_Y, AXIS_Z, AXIS_RZ, AXIS_HAT_X, AXIS_HAT_Y); // no analog triggers
		assertTrue(EnableGamepad());
		// Without trigger ranges, L2 and R2 fill slots 4 and 5 with 1 while held and 0 when
		// released, and each change resends all eight slots.
		key(ACTION_DOWN, KEYCODE_BUTTON_L2);
		expect(GL, slots(0, 0, 0, 0, 1, 0, 0, 0));
		key(ACTION_DOWN, KEYCODE_BUTTON_R2);
		expect(GL, slots(0, 0, 0, 0, 1, 1, 0, 0));
		key(ACTION_UP, KEYCODE_BUTTON_L2);
		expect(GL, slots(0, 0, 0, 0, 0, 1, 0, 0));
		game.pause();
		assertNull(mGamepad);
		game.resume();
		assertEquals(8, mGamepad.getId());
	}

	@Test
	public void sensorsReachEngine() throws Exception {
		ShadowSensorManager sm = shadowOf(mSensorManager);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), rot = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
		sm.addSensor(acc);
		sm.addSensor(rot);
		EnableAccelerometer();
		EnableSensorFusion();
		assertTrue(sm.hasListener(view(), acc) && sm.hasListener(view(), rot));
		float g = SensorManager.GRAVITY_EARTH;
		for (int r = 0; r < 2; r++) {
			shadowOf(game.get().getWindowManager().getDefaultDisplay()).setRotation(r);
			sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] { g, 2 * g, -g }).build());
		}
		sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rot, new float[] { 0, 0, 1 }).build());
		// Acceleration goes out in units of g, turned by display rotation. At rotation 0, (1, 2,
		// -1) g gives (-1, -2, 1), every sign flipped. At rotation 1 it gives (2, -1, 1): x takes
		// y, and y takes minus x. The vector (0, 0, 1) is a half turn about z and goes out as its
		// plain matrix.
		expect("ClawRenderer.native", "AccelerometerEvent(-1, -2, 1)", "AccelerometerEvent(2, -1, 1)",
				"SensorFusionEvent([-1, 0, 0, 0, -1, 0, 0, 0, 1])");

		game.pause();
		assertFalse(sm.hasListener(view()));
		game.resume();
		assertTrue(sm.hasListener(view(), acc) && sm.hasListener(view(), rot));
		DisableAccelerometer();
		DisableSensorFusion();
		assertFalse(sm.hasListener(view()));
	}

	@Test
	public void lifecycleReachesEngine() throws Exception {
		MainActivity a = game.get();
		game.pause();
		a.onWindowFocusChanged(false);
		expect(GL, "Pause()");
		game.resume();
		a.onWindowFocusChanged(true);
		expect(GL, "Resume()");
		a.onWindowFocusChanged(false);
		a.onWindowFocusChanged(true);
		expect(GL, "Pause()", "Resume()");

		AudioManager.OnAudioFocusChangeListener l = shadowOf(a.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
		l.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		l.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);

		for (String state : new String[] { "unmounted", "mounted" }) {
			// The state is set before each broadcast, and the looper is idled so the receiver
			// runs; unmounted goes out as false and mounted as true.
			ShadowEnvironment.setExternalStorageState(state);
			a.sendBroadcast(new Intent("android.intent.action.MEDIA_" + state.toUpperCase(), Uri.parse("file:///sdcard")));
			Game.idle();
		}
		expect("ClawActivity.native", "AudioFocusChange(false)", "AudioFocusChange(true)", "ExternalStorageChange(false)",
				"ExternalStorageChange(true)");

		// a cutout, as the window manager tells it; the GL view attached again
		ViewRootImpl root = view().getViewRootImpl();
		InsetsState state = new InsetsState(root.getInsetsController().getState(), true);
		// Safe insets of 80 left, 40 top, 0 right and 10 bottom, with a 100 by 40 cutout on the
		// top edge.
		state.setDisplayCutout(new DisplayCutout(Insets.of(80, 40, 0, 10), null, new Rect(0, 0, 100, 40), null, null));
		root.getInsetsController().onStateChanged(state);
		Game.idle();
		View v = view();
		mLayout.removeView(v);
		mLayout.addView(v);
		// Width loses 80 on the left and 0 on the right; height loses 40 on top and 10 at the
		// bottom, so 50.
		assertEquals(Arrays.asList(80, 40, initWidth - 80, initHeight - 50),
				Arrays.asList(safeX, safeY, safeWidth, safeHeight));
	}

	/** Config values in this (sorted) order. */
	static final int[] ATTRS = { EGL_ALPHA_SIZE, EGL_BLUE_SIZE, EGL_GREEN_SIZE, EGL_RED_SIZE, EGL_DEPTH_SIZE, EGL_STENCIL_SIZE, EGL_SAMPLES };

	/**
	 * Values follow ATTRS, which the proxy searches with a binary search, so ATTRS must stay
	 * ascending.
	 */
	static class Config extends EGLConfig {
		final int[] v;
		Config(int... v) {
			this.v = v;
		}
	}

	final List<String> log = new ArrayList<>();
	Config[] configs;

	static String name(Object c) {
		return c == EGL_NO_CONTEXT ? "none" : "" + c;
	}

	/** After Game.start(): the engine stand-in lets EGL10 initialize. */
	EGL10 egl() {
		return (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] { EGL10.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "eglChooseConfig":
				if (a[2] != null)
					System.arraycopy(configs, 0, a[2], 0, configs.length);
				((int[]) a[4])[0] = configs.length;
				return true;
			case "eglGetConfigAttrib":
				((int[]) a[3])[0] = ((Config) a[1]).v[Arrays.binarySearch(ATTRS, (Integer) a[2])];
				return true;
			case "eglCreateContext":
				log.add("create sharing " + name(a[2]));
				// Named after the log size once its own line is added, so the first context is
				// ctx1 and the next one ctx2.
				String ctx = "ctx" + log.size();
				return new EGLContext() {
					public GL getGL() { return null; }
					public String toString() { return ctx; }
				};
			case "eglDestroyContext":
			case "eglMakeCurrent":
				log.add(m.getName().substring(3) + " " + name(a[a.length - 1]));
				return true;
			}
			return EGL_SUCCESS; // eglGetError
		});
	}

	@Test
	public void renderingReachesEngine() throws Exception {
		view().queueEvent(() -> {
			view().mRenderer.onSurfaceChanged(null, 800, 480);
			view().mRenderer.onDrawFrame(null);
		});
		expect("ClawRenderer.native", "SurfaceChanged(800, 480)", "DrawFrame()");

		EGL10 egl = egl();
		mFlags = CLAW_AF_DGL_Z_BUFFER | CLAW_AF_MULTISAMPLE | CLAW_AF_STENCIL;
		ClawGLSurfaceView view = new ClawGLSurfaceView(mActivity);
		EGLConfigChooser chooser = getField(view, "mEGLConfigChooser");
		// no depth, RGB888, no stencil, no samples, all asked
		Config[] c = { new Config(0, 5, 6, 5, 0, 8, 4), new Config(0, 8, 8, 8, 24, 8, 4), new Config(0, 5, 6, 5, 16, 0, 4),
				new Config(0, 5, 6, 5, 16, 8, 0), new Config(0, 5, 6, 5, 24, 8, 4) };
		for (int n = 5; n > 2; n--) {
			configs = Arrays.copyOf(c, n);
			// Five configs yield c[4], four yield c[3] without samples, and three yield none.
			// Depth and stencil are required, samples may be dropped, and RGB888 c[1] is passed
			// over each time.
			assertSame(n > 3 ? c[n - 1] : null, chooser.chooseConfig(egl, null));
		}

		EGLContextFactory factory = getField(view, "mEGLContextFactory");
		EGLContext main = factory.createContext(egl, null, c[4]);
		SetupSharedContext();
		ReleaseSharedContext();
		factory.destroyContext(egl, null, main);
		// The main context shares nothing and is ctx1. The shared one is made with ctx1 as its
		// share and is ctx2. MakeCurrent then gets ctx1, then none, and ctx2 is destroyed before
		// ctx1.
		assertEquals(Arrays.asList("create sharing none", "create sharing ctx1", "MakeCurrent ctx1", "MakeCurrent none",
				"DestroyContext ctx2", "DestroyContext ctx1"), log);
	}
}

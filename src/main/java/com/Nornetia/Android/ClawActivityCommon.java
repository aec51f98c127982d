/*
 * Holds static state and helpers that let the rest of the program, native code included, drive one
 * Android activity. It covers lifecycle and result fan-out, screen orientation, a hidden text
 * field for soft-keyboard input, clipboard, vibration, wake lock, system bars, movie playback and
 * device queries. OnStartup stores the activity in mActivity, which most other methods use, so it
 * must run first. Work for the UI goes through runOnUiThread: OpenKb, SetKbText and
 * SetKbEditLayout block their caller until that work finishes, while CloseKb and the status-bar
 * update return at once. Keyboard geometry and typed text flow back to native code through the
 * native methods.
 */
package com.Nornetia.Android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.QwertyKeyListener;
import android.text.method.TextKeyListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class ClawActivityCommon {
	/**
	 * Compared at startup with the display label that each input device's key map gives the D-pad
	 * center key; a match sets mIsOXKeysSwapped.
	 */
	private static final char DEFAULT_O_BUTTON_LABEL = 0x25CB;
	
	/**
	 * DEFAULT leaves orientation to the activity; the two USER values make the class request
	 * portrait or landscape in a way that follows the system auto-rotate setting.
	 */
	public enum Orientation { DEFAULT, USER_LANDSCAPE, USER_PORTRAIT }
	
	/**
	 * Changed only by SetSimulateUserOrientation and read by startup and by the settings observer.
	 */
	private static Orientation mOrientation = Orientation.DEFAULT;
	
	/**
	 * Wanted state of the system bars, applied by UpdateStatusBarVisibility; SetStatusBarVisible
	 * can force it back to false.
	 */
	public static boolean mHideStatusBar; // Default is FALSE
	/**
	 * While false, EnableWakeLock(true) leaves the wake lock released.
	 */
	public static boolean mPreventDimming = true; // Default is TRUE
	/**
	 * True when the activity already had a specific orientation requested at startup.
	 */
	public static boolean mFixedOrientation; // Default is FALSE
	public static boolean mIsOXKeysSwapped = false;
	
	/**
	 * Set by OnStartup; methods that use it before then throw NullPointerException.
	 */
	public static ClawActivity mActivity;
	public static InputManager mInputManager;
	public static SensorManager mSensorManager;
	public static AssetManager mAssetManager;
	public static ClawInputDevice mGamepad;
	/**
	 * Created non-reference-counted in OnStartup, so one release frees it however many acquires
	 * came before.
	 */
	public static PowerManager.WakeLock mWakeLock;
	
	public static String mExternalDir;
	public static boolean mExternalAvailable;
	public static File mFilesDir;
	public static boolean mGamepadEnabled;
	public static boolean mAccelerometerEnabled;
	public static boolean mSensorFusionEnabled;
	public static boolean mKbOpen;
	public static boolean mPause;
	/**
	 * Set by PlayMovie, which refuses a second movie while this stays true.
	 */
	public static boolean mMoviePlaying;
	
	/**
	 * Parent of the hidden edit field; it must be set before OpenKb or CloseKb run.
	 */
	public static RelativeLayout mLayout;
	/**
	 * Non-null only while a keyboard session is open; created and cleared on the UI thread.
	 */
	private static EditText mEdit = null;
	private static ViewTreeObserver.OnGlobalLayoutListener mEditListener = null;
	
	/**
	 * Filled at startup only when ClawConfig.mGetAccounts is true; otherwise it stays null and the
	 * account getters report none.
	 */
	public static Account[] mAccounts;
	
	/**
	 * Weak references, so registering does not keep a listener alive; entries whose target was
	 * collected stay in the list and are skipped at dispatch.
	 */
	private static ArrayList<WeakReference<ClawActivityListener>> mListeners =
			new ArrayList<>();
	
	private static ArrayList<WeakReference<ClawActivityCycleListener>> mCycleListeners =
			new ArrayList<>();
	
	/**
	 * Re-applies the simulated orientation whenever the auto-rotate setting changes, unless the
	 * mode is DEFAULT. new Handler() binds to the looper of the thread that initializes this
	 * class.
	 */
	private static ContentObserver contentObserver = new ContentObserver(new Handler()) {
		public void onChange(boolean selfChange) {
			if (mOrientation != Orientation.DEFAULT)
				SimulateUserOrientation();
		}
	};
	
	/**
	 * Ends the process at once, so no lifecycle callbacks or Dispatch methods run.
	 */
	static public void Shutdown() {
		System.exit(0);
	}
	
	/**
	 * VIDEO_VIEW.ordinal() is 0 and is the request code PlayMovie uses, so results for the video
	 * carry requestCode 0.
	 */
	static public enum ChildActivity {
		VIDEO_VIEW;
	}
	/**
	 * Only stores the mode; it takes effect at the next OnStartup or the next change of the
	 * auto-rotate setting.
	 */
	static public void SetSimulateUserOrientation(Orientation orientation) {
		mOrientation = orientation;
	}
	
	//
	// Activity Result Listeners
	//
	static public void AddListener(ClawActivityListener listener) {
		// Adding the same listener twice makes each dispatch call it twice.
		mListeners.add(
				new WeakReference<>(listener));
	}
	
	static public void RemoveListener(ClawActivityListener listener) {
		// Removes every entry whose referent is this listener, duplicates included; passing null
		// also drops entries the collector already cleared.
		for (Iterator<WeakReference<ClawActivityListener>> iterator =
				mListeners.iterator(); iterator.hasNext(); ) {
			WeakReference<ClawActivityListener> listenerRef = iterator.next();
			if (listenerRef.get() == listener)
				iterator.remove();
		}
	}
	
	static public void DispatchActivityResult(int requestCode, int resultCode, Intent data) {
		// Callbacks must not add or remove listeners, because changing the ArrayList during this
		// walk makes its iterator throw ConcurrentModificationException.
		for (WeakReference<ClawActivityListener> listenerRef : mListeners) {
			ClawActivityListener listener = listenerRef.get();
			if (listener != null)
				listener.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	//
	// Activity Cycle Listeners
	//
	static public void AddCycleListener(ClawActivityCycleListener listener) {
		// Same weak-reference and duplicate rules as AddListener.
		mCycleListeners.add(
				new WeakReference<>(listener));
	}
	
	static public void RemoveCycleListener(ClawActivityCycleListener listener) {
		for (Iterator<WeakReference<ClawActivityCycleListener>> iterator =
				mCycleListeners.iterator(); iterator.hasNext(); ) {
			WeakReference<ClawActivityCycleListener> listenerRef = iterator.next();
			if (listenerRef.get() == listener)
				iterator.remove();
		}
	}
	
	static public void DispatchActivityCreate() {
		// Each Dispatch method below calls one callback on every reachable cycle listener, in
		// registration order.
		for (WeakReference<ClawActivityCycleListener> listenerRef : mCycleListeners) {
			ClawActivityCycleListener listener = listenerRef.get();
			if (listener != null)
				listener.onActivityCreate();
		}
	}
	
	static public void DispatchActivityStart() {
		for (WeakReference<ClawActivityCycleListener> listenerRef : mCycleListeners) {
			ClawActivityCycleListener listener = listenerRef.get();
			if (listener != null)
				listener.onActivityStart();
		}
	}
	
	static public void DispatchActivityResume() {
		for (WeakReference<ClawActivityCycleListener> listenerRef : mCycleListeners) {
			ClawActivityCycleListener listener = listenerRef.get();
			if (listener != null)
				listener.onActivityResume();
		}
	}
	
	static public void DispatchActivityPause() {
		for (WeakReference<ClawActivityCycleListener> listenerRef : mCycleListeners) {
			ClawActivityCycleListener listener = listenerRef.get();
			if (listener != null)
				listener.onActivityPause();
		}
	}
	
	static public void DispatchActivityStop() {
		for (WeakReference<ClawActivityCycleListener> listenerRef : mCycleListeners) {
			ClawActivityCycleListener listener = listenerRef.get();
			if (listener != null)
				listener.onActivityStop();
		}
	}
	
	static public void DispatchActivityRestart() {
		for (WeakReference<ClawActivityCycleListener> listenerRef : mCycleListeners) {
			ClawActivityCycleListener listener = listenerRef.get();
			if (listener != null)
				listener.onActivityRestart();
		}
	}
	
	static public void DispatchActivityDestroy() {
		for (WeakReference<ClawActivityCycleListener> listenerRef : mCycleListeners) {
			ClawActivityCycleListener listener = listenerRef.get();
			if (listener != null)
				listener.onActivityDestroy();
		}
	}
	
	//
	// View Size
	//
	static public int getPhysicalWidth() {
		// These getters only forward static values kept by ClawActivity and return whatever it
		// last stored.
		return ClawActivity.physicalWidth;
	}
	
	static public int getPhysicalHeight() {
		return ClawActivity.physicalHeight;
	}
	
	static public int getSafeX() {
		return ClawActivity.safeX;
	}
	
	static public int getSafeY() {
		return ClawActivity.safeY;
	}
	
	static public int getSafeWidth() {
		return ClawActivity.safeWidth;
	}
	
	static public int getSafeHeight() {
		return ClawActivity.safeHeight;
	}
	
	//
	// Orientation
	//
	private static int getUserScreenOrientation() {
		// Picks a fixed orientation for when auto-rotate is off. Rotation 0, 90 or any other value
		// gives plain portrait or landscape, and 180 or 270 gives the reversed one; it is portrait
		// when the mode is USER_PORTRAIT and landscape otherwise. For example, USER_LANDSCAPE at
		// ROTATION_270 gives SCREEN_ORIENTATION_REVERSE_LANDSCAPE.
		final WindowManager windowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
		final int rotation = windowManager.getDefaultDisplay().getRotation();
		int orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		
		final DisplayMetrics dm = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dm);
		final int width = dm.widthPixels;
		final int height = dm.heightPixels;
		
		if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width ||
				(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height) {
			switch (rotation) {
				case Surface.ROTATION_0:
				case Surface.ROTATION_90:
				default:
					orientation = mOrientation == Orientation.USER_PORTRAIT
							? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
							: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				case Surface.ROTATION_180:
				case Surface.ROTATION_270:
					orientation = mOrientation == Orientation.USER_PORTRAIT
							? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
							: ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
			}
		} else {
			switch (rotation) {
				case Surface.ROTATION_0:
				case Surface.ROTATION_90:
				default:
					orientation = mOrientation == Orientation.USER_PORTRAIT
							? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
							: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				case Surface.ROTATION_180:
				case Surface.ROTATION_270:
					orientation = mOrientation == Orientation.USER_PORTRAIT
							? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
							: ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
			}
		}
		
		return orientation;
	}
	
	private static void SimulateUserOrientation() {
		// ACCELEROMETER_ROTATION is 1 when auto-rotate is on; a missing setting counts as off
		// through the default 0.
		if (Settings.System.getInt(mActivity.getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
			// The sensor variants let the screen turn between both portrait or both landscape
			// directions.
			mActivity.setRequestedOrientation(mOrientation == Orientation.USER_PORTRAIT
					? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
					: ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			// With auto-rotate off, the screen is held in the direction it currently shows.
			mActivity.setRequestedOrientation(getUserScreenOrientation());
		}
	}
	
	//
	// Lifecycle
	//
	public static void OnStartup(AppCompatActivity activity) {
		mActivity = (ClawActivity)activity;
		// Registered before the first SimulateUserOrientation so that later changes of the setting
		// are followed.
		mActivity.getContentResolver().registerContentObserver(
				Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
				true,
				contentObserver);
		// Any orientation already requested, for example from the manifest, counts as fixed.
		mFixedOrientation = mActivity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		if (mOrientation != Orientation.DEFAULT)
			SimulateUserOrientation();
		
		final ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		
		// Stops at the first device whose key map labels the D-pad center key with
		// DEFAULT_O_BUTTON_LABEL; a null id array or key map is skipped.
		final int[] devices = InputDevice.getDeviceIds();
		for (int i = 0; devices != null && i < devices.length; i++) {
			final KeyCharacterMap kmap = KeyCharacterMap.load(devices[i]);
			if (kmap != null && DEFAULT_O_BUTTON_LABEL == kmap.getDisplayLabel(KeyEvent.KEYCODE_DPAD_CENTER)) {
				mIsOXKeysSwapped = true;
				break;
			}
		}
		
		if (ClawConfig.mGetAccounts)
			mAccounts = AccountManager.get(mActivity).getAccountsByType("com.google");
		
		// Keeps the screen bright and turns it on when acquired; it is acquired here whatever
		// mPreventDimming holds.
		mWakeLock = ((PowerManager) mActivity.getSystemService(Context.POWER_SERVICE)).newWakeLock(
				(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "Claw");
		mWakeLock.setReferenceCounted(false);
		
		mWakeLock.acquire();
	}
	
	public static boolean OpenWebBrowser(String url) {
		Log.d("ClawActivityCommon", "OpenWebBrowser " + url);
		try {
			// The system picks the app that handles the URI; with none installed the method
			// returns false instead of throwing.
			final Intent i = new Intent("android.intent.action.VIEW", Uri.parse(url));
			mActivity.startActivity(i);
			return true;
		} catch (final ActivityNotFoundException e) {
			Log.e("ClawActivityCommon", e.getMessage());
		}
		return false;
	}
	
	public static boolean Minimize() {
		// Passing true lets the task move back even when this activity is not its root; the result
		// tells whether it moved.
		return mActivity.moveTaskToBack(true);
	}
	
	/**
	 * working is read and written under the runnable's own monitor: the UI thread clears it and
	 * calls notify, and the caller waits until it reads false.
	 */
	abstract private static class SynchronizedRunnable implements Runnable {
		public boolean working = true;
	}
	
	public static void OpenKb(final String text, final int maxChars, final int textType, final String hint) {
		// CloseKb only posts its teardown, but it goes through runOnUiThread like the setup below,
		// so for a non-UI caller the old field is removed before the new one is built.
		if (mEdit != null)
			CloseKb();
		
		final SynchronizedRunnable r = new SynchronizedRunnable() {
			public void run() {
				// Runs after each layout pass while the field exists and takes the part of the
				// root view outside the visible window frame as the keyboard height.
				mEditListener = new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						final Rect r = new Rect();
						
						mActivity.findViewById(android.R.id.content).getWindowVisibleDisplayFrame(r);
						
						final int screenHeight =
								mActivity.findViewById(android.R.id.content).getRootView().getHeight();
						// Example: a root height of 1920 and a visible frame from 0 to 1200 give
						// 720, so native code gets x 0, y 1200, the frame width and height 720,
						// and mKbOpen turns true; a frame that fills the root gives 0.
						final int heightDifference = screenHeight - (r.bottom - r.top);
						
						nativeSetVkbRect(
								0, r.bottom - r.top,
								r.right - r.left, heightDifference);
						
						mKbOpen = heightDifference != 0;
					}
				};
				mLayout.getViewTreeObserver().addOnGlobalLayoutListener(mEditListener);
				
				// Back is caught before the input method sees it, so it ends the whole session
				// instead of only hiding the keyboard, and returning true keeps it from the
				// activity.
				mEdit = new AppCompatEditText(mActivity) {
					@Override
					public boolean onKeyPreIme(int keyCode, KeyEvent event) {
						// Catch user back key pressed
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							Log.d("ClawActivity", "Back key");
							CloseKb();
							return true;
						}
						
						return false;
					}
				};
				mLayout.addView(mEdit, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				
				final RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				// A top margin of -1000 px keeps the field out of view while it holds focus and
				// takes input, until SetKbEditLayout sets real margins.
				layout.setMargins(0, -1000, 0, 0);
				mEdit.setLayoutParams(layout);
				
				mEdit.setLines(1);
				mEdit.setHint(hint);
				mEdit.requestFocus();
				// The no-extract flag stops the input method from opening its own full-screen
				// editor.
				mEdit.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
				// With autotext off and Capitalize.NONE, hardware keys insert characters
				// unchanged.
				mEdit.setKeyListener(QwertyKeyListener.getInstance(false, TextKeyListener.Capitalize.NONE));
				mEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// IME_NULL covers Enter from a hardware keyboard, which is also reported
						// as a newline.
						if (actionId == EditorInfo.IME_ACTION_DONE
								|| actionId == EditorInfo.IME_NULL) {
							nativeOnTextNewLine();
							return true;
						}
						
						return false;
					}
				});
				mEdit.addTextChangedListener(new TextWatcher() {
					public void afterTextChanged(Editable s) {
						final String str = s.toString();
						// Native code gets the whole current text each time, without line breaks,
						// and text that ends in a newline reports only the newline. Example:
						// "ab\rc" sends "abc" to nativeOnText, while "abc\n" calls only
						// nativeOnTextNewLine.
						final String strNewLine = str.replaceAll("\n", "").replaceAll("\r", "");
						
						if (str.endsWith("\n"))
							nativeOnTextNewLine();
						else
							nativeOnText(strNewLine);
					}

					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
				});
				
				String procText = text;
				// A maxChars of 0 or less means no limit; otherwise the filter caps typing and the
				// start text is cut to fit, so "hello" with maxChars 3 starts as "hel".
				if (maxChars > 0) {
					mEdit.setFilters(new InputFilter[]{
							new InputFilter.LengthFilter(maxChars)
					});
					
					if (text.length() > maxChars)
						procText = text.substring(0, maxChars);
				}
				
				final int inputType;
				// Only 2 picks the phone keypad; 1 and every other value fall through to the
				// no-suggestions text type.
				switch (textType) {
					default:
					case 1:
						inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
								InputType.TYPE_TEXT_VARIATION_PHONETIC;
						break;
					
					case 2:
						inputType = InputType.TYPE_CLASS_PHONE;
						break;
				}
				
				mEdit.setInputType(inputType);
				mEdit.setText(procText, TextView.BufferType.EDITABLE);
				// Puts the caret after the last character so that typing appends.
				mEdit.setSelection(procText.length());
				final InputMethodManager imm =
						(InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mEdit, 0);
				
				// Releases the waiting caller only after the field is fully set up.
				synchronized (this) {
					this.working = false;
					this.notify();
				}
			}
		};
		
		// Posted before this thread takes r's monitor; if the runnable already finished, working
		// is false and the loop never waits.
		mActivity.runOnUiThread(r);
		
		synchronized (r) {
			// Interrupts are swallowed and the wait resumes, so the caller returns only once the
			// field exists.
			while (r.working) {
				try {
					r.wait();
				} catch (final InterruptedException ex) { }
			}
		}
	}
	
	public static void OpenKb(final byte[] text, final int maxChars, final int textType, final String hint) {
		try {
			// Native callers can pass raw bytes, decoded here as UTF-8; Java always supports
			// UTF-8, so the catch only satisfies the checked exception.
			OpenKb(new String(text, "UTF-8"), maxChars, textType, hint);
		} catch (final UnsupportedEncodingException e) {
			Log.d("ClawActivityCommon", "UnsupportedEncodingException");
			e.printStackTrace();
		}
	}
	
	public static void CloseKb() {
		// Returns without waiting; when no field is open, the runnable does nothing.
		final Runnable r = new Runnable() {
			public void run() {
				if (mEdit != null) {
					final InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);
					mLayout.removeView(mEdit);
					
					// Removing the layout listener keeps later layout passes from overwriting the
					// zero rect sent below.
					mLayout.getViewTreeObserver().removeGlobalOnLayoutListener(mEditListener);
					mEditListener = null;
					mEdit = null;
					
					nativeSetVkbRect(0, 0, 0, 0);
					mKbOpen = false;
					
					// Re-applies the wanted system-bar state once the keyboard is gone.
					UpdateStatusBarVisibility();
				}
			}
		};
		
		mActivity.runOnUiThread(r);
	}
	
	public static void SetKbText(final byte[] newText) {
		try {
			SetKbText(new String(newText, "UTF-8"));
		} catch (final UnsupportedEncodingException e) {
			Log.d("ClawActivityCommon", "UnsupportedEncodingException");
			e.printStackTrace();
		}
	}
	
	public static void SetKbText(final String newText) {
		// This check avoids posting work when no session is open; the UI thread checks again
		// because CloseKb may clear the field before the runnable runs.
		if (mEdit == null) return;
		
		final SynchronizedRunnable r = new SynchronizedRunnable() {
			public void run() {
				synchronized (this) {
					if (mEdit != null) {
						mEdit.setText(newText, TextView.BufferType.EDITABLE);
						mEdit.setSelection(newText.length());
					}
					
					this.working = false;
					this.notify();
				}
			}
		};
		
		// The caller holds r's monitor while posting, so the runnable cannot clear working until
		// wait releases the monitor, and no notify is missed.
		synchronized (r) {
			mActivity.runOnUiThread(r);
			while (r.working) {
				try {
					r.wait();
				} catch (final InterruptedException ex) { }
			}
		}
	}
	
	public static void SetKbEditLayout(final int x, final int y, final int w, final int h,
	                                   final int backColor,
	                                   final int fontSize, final int fontColor, final String fontName) {
		if (mEdit == null) return;
		
		final SynchronizedRunnable r = new SynchronizedRunnable() {
			public void run() {
				synchronized (this) {
					if (mEdit != null) {
						final RelativeLayout.LayoutParams layout =
								new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
										ViewGroup.LayoutParams.WRAP_CONTENT);
						// x and y become left and top margins inside mLayout in pixels; w and h
						// size the field directly, and padding is zeroed so that text uses the
						// whole box.
						layout.setMargins(x, y, 0, 0);
						
						mEdit.setPadding(0, 0, 0, 0);
						mEdit.setWidth(w);
						mEdit.setHeight(h);
						mEdit.setLayoutParams(layout);
						mEdit.setBackgroundColor(backColor);
						
						mEdit.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
						// fontSize is taken as raw pixels, not scaled units.
						mEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
						mEdit.setTextColor(fontColor);
					}
					
					this.working = false;
					this.notify();
				}
			}
		};
		
		synchronized (r) {
			mActivity.runOnUiThread(r);
			while (r.working) {
				try {
					r.wait();
				} catch (final InterruptedException ex) { }
			}
		}
	}
	
	/**
	 * Implemented in native code. The keyboard methods call the first three on the UI thread;
	 * nativeFillAndroidFD runs on whatever thread calls FillAndroidFD.
	 */
	private static native void nativeSetVkbRect(int x, int y, int width, int height);
	private static native void nativeOnText(String text);
	private static native void nativeOnTextNewLine();
	private static native void nativeFillAndroidFD(FileDescriptor fd, int offset, int length);
	
	public static void SetClipboard(String text) {
		final ClipboardManager clipboard = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(text);
	}
	
	public static String GetClipboard() {
		final ClipboardManager clipboard = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		
		// Returns null, not an empty string, when the clipboard holds no text.
		if (clipboard.hasText())
			return clipboard.getText().toString();
		else
			return null;
	}
	
	public static void StartVibra(final int time) {
		Log.d("ClawActivityCommon", "StartVibra time: " + time + " ms, power: ignored");
		
		final Vibrator v = (Vibrator)mActivity.getSystemService(Context.VIBRATOR_SERVICE);
		// Only a duration in milliseconds reaches the vibrator.
		v.vibrate(time);
	}
	
	public static void StopVibra() {
		Log.d("ClawActivityCommon", "StopVibra");
		
		final Vibrator v = (Vibrator)mActivity.getSystemService(Context.VIBRATOR_SERVICE);
		v.cancel();
	}
	
	public static void PreventDimming(boolean value) {
		// Only a change of value touches the wake lock. Example: PreventDimming(false) releases
		// it, and a later EnableWakeLock(true) leaves it released because mPreventDimming is now
		// false.
		if (value != mPreventDimming) {
			mPreventDimming = value;
			
			EnableWakeLock(mPreventDimming);
		}
	}
	
	public static void EnableWakeLock(boolean enable) {
		// enable true acquires only while mPreventDimming is true; enable false always releases.
		if (enable && mPreventDimming)
			mWakeLock.acquire();
		else if (!enable)
			mWakeLock.release();
	}
	
	public static void SetStatusBarVisible(boolean visible) {
		mHideStatusBar = !visible;
		
		// The status bar is never hidden on these device models
		if (Build.MODEL.toLowerCase().indexOf("kfjwi") != -1 ||
				Build.MODEL.toLowerCase().indexOf("kfjwa") != -1)
			mHideStatusBar = false;
		
		// Applied on the UI thread, so this returns before the flags change.
		UpdateStatusBarVisibility();
	}
	
	public static void SetOrientation(int screenOrientation) {
		Log.d("ClawActivityCommon", "SetOrientation " + screenOrientation);
		// 1 asks for portrait and 2 for landscape; any other value leaves the requested
		// orientation unchanged, and the simulated mode is never touched.
		if (screenOrientation == 1)
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (screenOrientation == 2)
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
	
	public static boolean FillAndroidFD(String filename) {
		try {
			// Only the last path segment is used as the asset name, so "/sdcard/game/intro.ogg"
			// looks up the asset "intro.ogg".
			File file = new File(filename);
			String name = file.getName();
			Log.d("ClawActivityCommon", "Checking for: " + filename);
			// openFd throws IOException when the asset cannot be opened as a descriptor, and the
			// method then returns false.
			AssetFileDescriptor afd = mAssetManager.openFd(name);
			FileDescriptor fd = afd.getFileDescriptor();
			if (fd.valid() == false) {
				Log.d("ClawActivityCommon", "Invalid descriptor");
				afd.close();
				return false;
			} else {
				Log.d("ClawActivityCommon", "Descriptor found offset=" + afd.getStartOffset() + " length=" + afd.getLength());
			}
			// Start offset and length are narrowed to int, so they pass unchanged only up to
			// Integer.MAX_VALUE; the descriptor is closed right after the native call returns.
			nativeFillAndroidFD(fd, (int)(afd.getStartOffset()), (int)(afd.getLength()));
			afd.close();
			return true;
		} catch (IOException e) { return false; }
		catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	public static boolean PlayMovie(String movie, int location) {
		Log.d("ClawActivityCommon", "PlayMovie: " + movie);
		// The flag is set before the launch, so a second call in the meantime is refused.
		if (mMoviePlaying)
			return false;
		mMoviePlaying = true;
		
		final String packageName = mActivity.getPackageName();
		
		switch (location) {
			// Location 0 looks the movie up by name among raw resources and puts the numeric
			// resource id into an android.resource URI.
			case 0: {
				final Uri data = Uri.parse(
						"android.resource://" + packageName + "/" +
								mActivity.getResources().getIdentifier(packageName + ":raw/" + movie,
										null, null));
				
				mActivity.startActivityForResult(
						new Intent(Intent.ACTION_RUN,
								data, mActivity, ClawVideoView.class),
						ChildActivity.VIDEO_VIEW.ordinal());
				
				break;
			}
			// Location 1 reads from mFilesDir and location 2 from mExternalDir; both build a file
			// URI from the directory and the movie name.
			case 1: {
				final Uri data = Uri.parse("file:///" + mFilesDir + "/" + movie);
				
				mActivity.startActivityForResult(
						new Intent(Intent.ACTION_RUN,
								data, mActivity, ClawVideoView.class),
						ChildActivity.VIDEO_VIEW.ordinal());
				
				break;
			}
			
			case 2: {
				final Uri data = Uri.parse("file:///" + mExternalDir + "/" + movie);
				
				mActivity.startActivityForResult(
						new Intent(Intent.ACTION_RUN,
								data, mActivity, ClawVideoView.class),
						ChildActivity.VIDEO_VIEW.ordinal());
				
				break;
			}
			
			default:
				break;
		}
		
		UpdateStatusBarVisibility();
		
		return true;
	}
	
	public static boolean IsMoviePlaying() {
		return mMoviePlaying;
	}
	
	public static int GetUserAccountsCount() {
		return mAccounts != null
				? mAccounts.length : 0;
	}
	
	/**
	 * Returns null for an index at or past the end, or when accounts were not read.
	 */
	public static String GetUserAccount(int n) { return mAccounts != null && mAccounts.length > n
			? mAccounts[n].name : null; }
	
	public static boolean IsOXKeysSwapped() {
		return mIsOXKeysSwapped;
	}
	
	public static String GetLanguageCode() {
		final Locale systemLocale = Locale.getDefault();
		return systemLocale.getLanguage();
	}
	
	public static String GetCountryCode() {
		final Locale systemLocale = Locale.getDefault();
		return systemLocale.getCountry();
	}
	
	public static String GetNetworkCountryCode() {
		final TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(
				Context.TELEPHONY_SERVICE);
		
		// Returns an empty string when the device has no telephony service.
		return tm != null ? tm.getNetworkCountryIso() : "";
	}
	
	public static String GetPackageName() {
		return mActivity.getPackageName();
	}
	
	public static String GetDeviceName() {
		// The lower-cased model name, the same form that SetStatusBarVisible matches against.
		return Build.MODEL.toLowerCase();
	}
	
	public static long GetTotalMemory() {
		final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		final ActivityManager activityManager = (ActivityManager) mActivity.getSystemService(
				Context.ACTIVITY_SERVICE);
		
		activityManager.getMemoryInfo(mi);
		// Total memory known to the system, in bytes.
		return mi.totalMem;
	}
	
	/**
	 * Uses the window's decor view; the work always runs on the UI thread, so the call returns
	 * before the flags change.
	 */
	public static void UpdateStatusBarVisibility() { UpdateStatusBarVisibility(mActivity.getWindow().getDecorView()); }
	public static void UpdateStatusBarVisibility(final View view) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				// The low-profile or fullscreen flag marks the bars as currently hidden; each hide
				// path sets one of them, and showing clears all of them.
				final boolean hidden =
						(view.getSystemUiVisibility() & (View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN)) != 0;
				
				// Flags change only when the wanted and current states differ, so repeated calls
				// do nothing.
				if (!mHideStatusBar && hidden)
					view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				else if (mHideStatusBar && !hidden) {
					// KitKat and later hide both bars with sticky immersive mode; older versions
					// only dim them with low profile, which the check above still counts as
					// hidden.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
						view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
								View.SYSTEM_UI_FLAG_FULLSCREEN |
								View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
								View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
								View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
								View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
					else
						view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
				}
			}
		});
	}
}

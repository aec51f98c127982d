package com.Nornetia.Android;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

//-----------------------------------------------------------------------------
// ClawActivity class.
//-----------------------------------------------------------------------------
public class ClawActivity extends ClawActivityBase
{
  //---------------------------------------------------------------------------
  // members
  //---------------------------------------------------------------------------
  
  private static AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener;
  private static ExternalStorageBroadcastReceiver mExternalStorageReceiver;
  
  public static int initWidth;
  public static int initHeight;
  public static int physicalWidth;
  public static int physicalHeight;
  public static int safeX;
  public static int safeY;
  public static int safeWidth;
  public static int safeHeight;
  
  public static int mFlags;
  
  public static int CLAW_AF_DGL_Z_BUFFER;
  public static int CLAW_AF_MULTISAMPLE;
  public static int CLAW_AF_STENCIL;
  
  private boolean mPauseEvent;
  private boolean mFocusEvent;
  private boolean mStatePaused;
  protected volatile boolean mCalledFinish = false;
  
  public static boolean mInitialized;
  public static boolean mFocus;
  private static ClawGLSurfaceView mGLView;
  
  // saved shared OpenGL context
  public static EGL10 mEGL10;
  public static EGLDisplay mEGLDisplay;
  public static EGLContext mSharedCtx;
  
  // sensors
  public static Sensor mSensorAccelerometer;
  public static Sensor mSensorFusion;
  private static InputManager.InputDeviceListener mGamepadListener;
  
  public static long mPackageTimeStamp;
  
  //---------------------------------------------------------------------------
  // native library
  //---------------------------------------------------------------------------
  
  static {
    System.loadLibrary("ClawApp");
  }
  
  //---------------------------------------------------------------------------
  // onCreate
  //---------------------------------------------------------------------------
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    
    Log.d("Device name", Build.MODEL);
    
    mPauseEvent = false;
    mFocusEvent = true;

    // Runs before nativeSetContext so that ClawActivityCommon.mActivity is set when it is passed
    // to native code.
    ClawActivityCommon.OnStartup(this);
    
    nativeSetContext(ClawActivityCommon.mActivity);
    
    super.onCreate(savedInstanceState);
    
    ClawActivityCommon.mAssetManager = getAssets();
    
    // keep the soft keyboard hidden
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    
    // init files dir
    try
    {
      ClawActivityCommon.mFilesDir = getFilesDir();
      Log.d(getClass().getName(), "files dir: " + ClawActivityCommon.mFilesDir);
      
      // listen to external storage mount/eject events
      mExternalStorageReceiver = new ExternalStorageBroadcastReceiver(this);
      IntentFilter filter = new IntentFilter();
      filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
      filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
      filter.addAction(Intent.ACTION_MEDIA_EJECT);
      filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
      filter.addAction(Intent.ACTION_MEDIA_REMOVED);
      filter.addDataScheme("file");
      registerReceiver(mExternalStorageReceiver, filter);
      
      // false reads the current storage state without notifying native code.
      onExternalStorageChanged(false);
    }
    catch(Exception e)
    {
      // Any failure while setting up the files dir or the storage receiver aborts creation.
      throw new RuntimeException(e);
    }
    
    // hide notifications and remove title bar
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                         WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // requestWindowFeature must be called before setContentView, which happens later in
    // initGLView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    // setup audio focus change listener
    mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener()
    {
      @Override
      public void onAudioFocusChange(int focusChange)
      {
        Log.d("ClawActivity", "onAudioFocusChange: " + Integer.toString(focusChange));
        // Any focus change value at or above AUDIOFOCUS_GAIN counts as having focus. All loss
        // values are negative.
        nativeAudioFocusChange(focusChange >= AudioManager.AUDIOFOCUS_GAIN);
      }
    };
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    // setup sensor manager
    ClawActivityCommon.mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
    
    Log.d("ClawActivity", "Create input manager");
    ClawActivityCommon.mInputManager  = (InputManager)getSystemService(INPUT_SERVICE);
    
    // get current screen resolution and init window size var
    Point p = new Point();
    Point pp = new Point();
    
    Display display = getWindowManager().getDefaultDisplay();
    
    // getRealSize, from API 17, includes the system decoration areas. Older releases only offer
    // getSize, which leaves them out.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) display.getRealSize(p);
    else display.getSize(p);
    
    initWidth = p.x;
    initHeight = p.y;
    
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      Display.Mode[] displayModes = display.getSupportedModes();
      if(displayModes.length > 0)
      {
        // Only the first supported mode is used for the physical size. When there are no modes,
        // the logical size is used instead.
        Display.Mode displayMode = displayModes[0];
        pp.x = displayMode.getPhysicalWidth();
        pp.y = displayMode.getPhysicalHeight();
      }
      else
      {
        pp.x = initWidth;
        pp.y = initHeight;
      }
    }
    else
    {
      pp.x = initWidth;
      pp.y = initHeight;
    }
    
    physicalWidth = pp.x;
    physicalHeight = pp.y;

    
    boolean flipped_init_size = false;
    
    // Any other requested orientation, such as unspecified, leaves the sizes as they were
    // detected.
    switch(getRequestedOrientation())
    {
      case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
      case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
      case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
      case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
      {
        if(initWidth < initHeight)
          flipped_init_size = true;
        
        // For landscape, the larger physical dimension becomes the width whatever order the
        // display mode reported them in.
        physicalWidth = (pp.x > pp.y) ? pp.x : pp.y;
        physicalHeight = (pp.x > pp.y) ? pp.y : pp.x;
        
        break;
      }
      
      case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
      case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
      case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
      case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
      {
        if(initWidth > initHeight)
          flipped_init_size = true;
        
        // For portrait, the smaller physical dimension becomes the width.
        physicalWidth = (pp.y > pp.x) ? pp.x : pp.y;
        physicalHeight = (pp.y > pp.x) ? pp.y : pp.x;
        
        break;
      }
    }

    Log.d("ClawActivity", "Detected resolution: " + initWidth + "x" + initHeight + " (physical screen size: " + physicalWidth + "x" + physicalHeight + ")");

    // The first display size was read in the other orientation from the one requested. Width and
    // height are swapped so the initial size matches the requested orientation. For example,
    // 1080x1920 under a landscape request becomes 1920x1080.
    if (flipped_init_size)
    {
      initWidth = p.y;
      initHeight = p.x;
      Log.d("ClawActivity", "Detected flipped screen size during init, resetting to " + Integer.toString(initWidth) + "x" + Integer.toString(initHeight));
    }
    
    // The safe area starts as the full initial screen with no inset.
    safeWidth = initWidth;
    safeHeight = initHeight;
    safeX = 0;
    safeY = 0;
    
    // init Claw Framework
    mFlags = nativeCreate();
    
    ClawActivity.CLAW_AF_DGL_Z_BUFFER = nativeGetZBufferFlag();
    ClawActivity.CLAW_AF_MULTISAMPLE = nativeGetMultisamplingFlag();
    ClawActivity.CLAW_AF_STENCIL = nativeGetStencilFlag();
    
    // create GL view
    initGLView();
    ClawActivityCommon.DispatchActivityCreate();
  }

  @Override
  public void finish()
  {
    super.finish();
    // nativeFinish may be reached from either finish() or onDestroy(). mCalledFinish makes sure it
    // runs at most once.
    if (!mCalledFinish)
    {
      mCalledFinish = true;
      nativeFinish();
    }
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    
    // remove audio focus change listener
    if (mAudioFocusChangeListener!=null)
    {
      AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
      if (am!=null) am.abandonAudioFocus(mAudioFocusChangeListener);
    }
    
    // remove external storage change listener
    if(mExternalStorageReceiver!=null) unregisterReceiver(mExternalStorageReceiver);
    
    // remove input device listener, still registered while no gamepad is enabled
    if(mGamepadListener!=null) ClawActivityCommon.mInputManager.unregisterInputDeviceListener(mGamepadListener);
    
    // Covers destruction that does not go through finish(), such as the system killing the
    // activity.
    if (!mCalledFinish)
    {
      mCalledFinish = true;
      nativeFinish();
    }
    
    ClawActivityCommon.DispatchActivityDestroy();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    
    // mGLView is only used once mInitialized has been set.
    if (mInitialized) mGLView.onPause();
    
    mPauseEvent = true;
    Pause();
    ClawActivityCommon.DispatchActivityPause();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    
    if (mInitialized) mGLView.onResume(); 
    
    // request audio focus
    AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    if (am!=null)
    {
      int ret = am.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
      Log.d("ClawActivity", "onResume: AudioFocus granted = " + Integer.toString(ret));
      nativeAudioFocusChange(ret == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    mPauseEvent = false;
    Resume();
    ClawActivityCommon.DispatchActivityResume();
  }
  
  @Override
  protected void onStop()
  {
    ClawActivityCommon.DispatchActivityStop();
    super.onStop();
  }
  
  @Override
  protected void onStart()
  {
    // request audio focus
    AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    if (am!=null)
    {
      int ret = am.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
      Log.d("ClawActivity", "onStart: AudioFocus granted = " + Integer.toString(ret));
      nativeAudioFocusChange(ret == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }
    ClawActivityCommon.DispatchActivityStart();
    super.onStart();
  }
  
  @Override
  protected void onRestart()
  {
    ClawActivityCommon.DispatchActivityRestart();
    super.onRestart();
  }

  private void initGLView()
  {
    mGLView = new ClawGLSurfaceView(this);
    ClawActivityCommon.mLayout = new RelativeLayout(this);
    ClawActivityCommon.mLayout.addView(mGLView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    setContentView(ClawActivityCommon.mLayout);
  }
  
  private void Pause()
  {
    // Pauses when either the activity is paused or the window has lost focus. The mPause check
    // makes repeated calls from onPause and onWindowFocusChanged do the work only once.
    if((mPauseEvent || !mFocusEvent) && !ClawActivityCommon.mPause) 
    {
      if (mInitialized) mGLView.pause();
      
      if (ClawActivityCommon.mAccelerometerEnabled)
      {
        DisableAccelerometer();
        // Disabling clears mAccelerometerEnabled, so it is set back to true at once. The flag then
        // records that the accelerometer was on before the pause, which tells Resume() to turn it
        // on again.
        ClawActivityCommon.mAccelerometerEnabled = true;
      }
      
      if (ClawActivityCommon.mSensorFusionEnabled)
      {
        DisableSensorFusion();
        // Same pattern as the accelerometer: the flag stays true while paused to record that
        // sensor fusion should come back on resume.
        ClawActivityCommon.mSensorFusionEnabled = true;
      }
      
      if (ClawActivityCommon.mGamepadEnabled) 
      {
        DisableGamepad();
        // Keeps the gamepad flag true while paused so Resume() knows to enable the gamepad again.
        ClawActivityCommon.mGamepadEnabled = true;
      }
      
      
      ClawActivityCommon.EnableWakeLock(false);
      
      
      ClawActivityCommon.mPause = true;
    }    
  }

  private void Resume() 
  {
    // Resumes only when the window has focus and the activity is not paused. Both onResume and a
    // focus gain call this, and mPause keeps the work from running twice.
    if (mFocusEvent && !mPauseEvent && ClawActivityCommon.mPause) 
    {
      if (mInitialized) mGLView.resume();
      
      if (ClawActivityCommon.mAccelerometerEnabled)
      { 
        // EnableAccelerometer() does nothing while the flag is true, so the flag set during
        // Pause() is cleared first. Without this the listener would never be registered again.
        ClawActivityCommon.mAccelerometerEnabled = false;
        EnableAccelerometer();
      }
      
      if (ClawActivityCommon.mSensorFusionEnabled)
      { 
        // Cleared first because EnableSensorFusion() returns early when the flag is already true.
        ClawActivityCommon.mSensorFusionEnabled = false;
        EnableSensorFusion();
      }
      
      if (ClawActivityCommon.mGamepadEnabled) 
      {
        // Cleared first so EnableGamepad() actually enumerates devices and registers the listener
        // again.
        ClawActivityCommon.mGamepadEnabled = false;
        EnableGamepad();
      }
      
      ClawActivityCommon.EnableWakeLock(true);
      
      ClawActivityCommon.mPause = false;
    }
  }
    
  @Override
  public void onWindowFocusChanged(boolean focus)
  {
    super.onWindowFocusChanged(focus);
    ClawActivity.mFocus = focus;
    mFocusEvent = focus; 
    if (focus) Resume();
    else Pause();
  }
  
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    switch(keyCode)
    {
      // leave volume keys to the system
      case KeyEvent.KEYCODE_VOLUME_DOWN:
      case KeyEvent.KEYCODE_VOLUME_UP:
      return false;
    }
    
    // While the soft keyboard is open, key events are left unhandled so that they reach the
    // keyboard.
    if (ClawActivityCommon.mKbOpen) return false;
    
    // With swapped O/X keys, BACK pressed with Alt is treated as confirm, and DPAD_CENTER is
    // treated as back.
    if(ClawActivityCommon.mIsOXKeysSwapped)
    {
      if(keyCode == KeyEvent.KEYCODE_BACK && event.isAltPressed()) keyCode = KeyEvent.KEYCODE_DPAD_CENTER;
      else if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER) keyCode = KeyEvent.KEYCODE_BACK;
    }
    
    // 0 reports key up to the GL view; onKeyDown passes 1 for key down.
    if (mInitialized) mGLView.keyEvent(0, keyCode);
    return true;
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    switch(keyCode)
    {
      // leave volume keys to the system
      case KeyEvent.KEYCODE_VOLUME_DOWN:
      case KeyEvent.KEYCODE_VOLUME_UP:
      return false;
    }
    
    if(ClawActivityCommon.mKbOpen) return false;
    
    if(ClawActivityCommon.mIsOXKeysSwapped)
    {
      if(keyCode == KeyEvent.KEYCODE_BACK && event.isAltPressed()) keyCode = KeyEvent.KEYCODE_DPAD_CENTER;
      else if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER) keyCode = KeyEvent.KEYCODE_BACK;
    }
    
    if (mInitialized) mGLView.keyEvent(1, keyCode);
    return true;
  }
  
  public void onExternalStorageChanged(boolean bTrigger) 
  {
    ClawActivityCommon.mExternalAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    if (ClawActivityCommon.mExternalAvailable)
    {
      try
      {
        // Ends with a trailing slash so file names can be appended directly.
        ClawActivityCommon.mExternalDir = getExternalFilesDir(null).getAbsolutePath() + "/";
      }
      catch(Exception e)
      {
        e.printStackTrace();
        Log.e(getClass().getName(), e + "getExternalFilesDir exception. Trying older way of getting shared storage dir.");
        // Fallback path built under the shared storage root when getExternalFilesDir fails.
        ClawActivityCommon.mExternalDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getPackageName() + "/files/";
      }
      Log.d(getClass().getName(), "external dir: " + ClawActivityCommon.mExternalDir);
    }
    else
    {
      Log.d(getClass().getName(), "SD card not available or not writable");
    }
    
    // Native code is only told about storage changes when bTrigger is true, as from the broadcast
    // receiver. The onCreate call passes false.
    if (bTrigger) nativeExternalStorageChange(ClawActivityCommon.mExternalAvailable);
  }
  

  public static void EnableAccelerometer()
  {
    Log.d("ClawActivity", "EnableAccelerometer");
    if (!ClawActivityCommon.mAccelerometerEnabled)
    {
      List <Sensor> Accelerometers = ClawActivityCommon.mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
      
      Log.d("ClawActivity", "detected " + Accelerometers.size() + " accelerometer(s)");
      
      // With no accelerometer present, the flag is still set to true, so later calls do nothing
      // until it is disabled.
      if (Accelerometers.size() > 0)
      {
        mSensorAccelerometer = Accelerometers.get(0);
        ClawActivityCommon.mSensorManager.registerListener(mGLView, mSensorAccelerometer, SensorManager.SENSOR_DELAY_GAME);
      }
      ClawActivityCommon.mAccelerometerEnabled = true;
    }
  }
  
  public static void DisableAccelerometer()
  {
    Log.d("ClawActivity", "DisableAccelerometer");
    if (ClawActivityCommon.mAccelerometerEnabled)
    {
      ClawActivityCommon.mSensorManager.unregisterListener(mGLView, mSensorAccelerometer);
      ClawActivityCommon.mAccelerometerEnabled = false;
      mSensorAccelerometer = null;
    }
  }
  
  public static void EnableSensorFusion()
  {
    Log.d("ClawActivity", "EnableSensorFusion");

    if (!ClawActivityCommon.mSensorFusionEnabled)
    {
      mSensorFusion = ClawActivityCommon.mSensorManager.getDefaultSensor( Sensor.TYPE_ROTATION_VECTOR );
      ClawActivityCommon.mSensorManager.registerListener(mGLView, mSensorFusion, SensorManager.SENSOR_DELAY_GAME);

      ClawActivityCommon.mSensorFusionEnabled = true;
    }
  }

  public static void DisableSensorFusion()
  {
    Log.d("ClawActivity", "DisableSensorFusion");

    if (ClawActivityCommon.mSensorFusionEnabled)
    {
      ClawActivityCommon.mSensorManager.unregisterListener(mGLView, mSensorFusion);
      ClawActivityCommon.mSensorFusionEnabled = false;
      mSensorFusion = null;
    }
  }
  
  public static boolean EnableGamepad()
  {
	  boolean found = false;
	  Log.d("ClawActivity", "EnableGamepad");
	  // When the gamepad is already enabled, this returns false without enumerating devices.
	  if (!ClawActivityCommon.mGamepadEnabled)
	  {		 
	    	// add device connected/disconnected listener; one listener is made and registering it
	    	// again adds nothing
	    if (mGamepadListener == null) mGamepadListener = new InputManager.InputDeviceListener()
	    {
	      public void onInputDeviceAdded(int deviceid)
	      {
	    	 // A newly connected device triggers enumeration again. This only has an effect while
	    	 // no gamepad is enabled.
	    	 ClawActivity.EnableGamepad();
	      }
	      public void onInputDeviceRemoved(int deviceid)
	      {
	    	// Only the removal of the gamepad in use disables it.
	    	if (ClawActivityCommon.mGamepad != null && ClawActivityCommon.mGamepad.getId() == deviceid)
	    	  ClawActivity.DisableGamepad();
	      }
	      public void onInputDeviceChanged(int deviceid)
	      {
	      }
	    };
	      
	    // The listener is registered on the UI thread with a null handler, so its callbacks come
	    // on the calling thread's looper.
	    ClawActivityCommon.mActivity.runOnUiThread(new Runnable() 
	    {
	        public void run() 
	        {
	          	ClawActivityCommon.mInputManager.registerInputDeviceListener(mGamepadListener, null);
	        }
	    });
	    
	    int[] inputDeviceIds = ClawActivityCommon.mInputManager.getInputDeviceIds();
	    Log.d("ClawActivity", "Enumerating " + inputDeviceIds.length + " input devices");
	    for (int i=0; i<inputDeviceIds.length; i++ )
	    {
	      InputDevice device = ClawActivityCommon.mInputManager.getInputDevice(inputDeviceIds[i]);
	      if (device != null)
	      {
	        int srcFlags = device.getSources();
	        Log.d("ClawActivity", "Device " + i + ": " + device.getDescriptor()  +  ", src: " + String.format("%0#10x", srcFlags) + ", name: " + device.getName() );
	        // found gamepad
		   if (!found && (srcFlags & InputDevice.SOURCE_CLASS_JOYSTICK) == InputDevice.SOURCE_CLASS_JOYSTICK)
	        {
	          Log.d("ClawActivity", "Found gamepad device!");
	          // mGamepadEnabled stays false when no joystick is found, so a later device-added
	          // event can run the enumeration again.
	          ClawActivityCommon.mGamepadEnabled = true;
	          ClawActivityCommon.mGamepad = new ClawInputDevice(device, inputDeviceIds[i]);
	          found = true;
	        }
	      }
	    }
	  }  
	    return found;
	  }
  
  public static void DisableGamepad()
  {
    Log.d("ClawActivity", "DisableGamepad");
    if (ClawActivityCommon.mGamepadEnabled)
    {
      // Unregistering runs on the UI thread to match the registration in EnableGamepad.
      ClawActivityCommon.mActivity.runOnUiThread(new Runnable() 
      {
        public void run() 
        {
          ClawActivityCommon.mInputManager.unregisterInputDeviceListener(mGamepadListener);
        }
      });
      ClawActivityCommon.mGamepadEnabled = false;
      ClawActivityCommon.mGamepad = null;
    }
  }
  
  public static boolean IsGamepadEnabled()
  {
    return ClawActivityCommon.mGamepadEnabled;
  }

  public static void SetupSharedContext()
  {
    // Binds the shared context with no surface, so the calling thread can use GL objects without
    // drawing.
    mEGL10.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, mSharedCtx);
  }
  
  public static void ReleaseSharedContext()
  {
    mEGL10.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
  }
  
  @Override
  protected void onActivityResult(int childActivityCode, int resultCode, Intent data)
  {
    super.onActivityResult(childActivityCode, resultCode, data);
    
    ClawActivityCommon.UpdateStatusBarVisibility();
        
    int movie_req_code = ClawActivityCommon.ChildActivity.VIDEO_VIEW.ordinal();
    // The request code for the video view is its enum ordinal. Other results are passed on to the
    // common dispatcher.
    if (childActivityCode == movie_req_code)
    {
      Log.d("ClawActivity", "Movie stopped");
      ClawActivityCommon.mMoviePlaying = false;
    }
    else ClawActivityCommon.DispatchActivityResult(childActivityCode, resultCode, data);
  }
  
  //---------------------------------------------------------------------------
  // native part
  //---------------------------------------------------------------------------
  
  private static native void nativeExternalStorageChange(boolean enabled);
  private static native void nativeAudioFocusChange(boolean enabled);
  
  private static native void nativeSetContext(Object context);
  
  private static native int nativeCreate();
  private static native void nativeFinish();
  
  private static native int nativeGetZBufferFlag();
  private static native int nativeGetMultisamplingFlag();
  private static native int nativeGetStencilFlag();
    
}

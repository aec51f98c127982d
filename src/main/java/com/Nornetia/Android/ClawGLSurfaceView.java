/*
 * Hosts the OpenGL ES 2 drawing surface and carries user input over to the renderer and native
 * code on the GL thread. The constructor picks an EGL config from the feature bits in
 * ClawActivity.mFlags. It also installs a context factory that creates a shared context plus a
 * main context sharing with it, keeping the EGL handles in ClawActivity statics. Touch,
 * accelerometer and rotation-vector data are enqueued on ClawRenderer from the UI thread, and a
 * queued Runnable then has the renderer consume them on the GL thread. Gamepad keys and axes pass
 * through ClawActivityCommon.mGamepad and reach native calls the same way. pause and resume also
 * queue their native calls, so they run in order after any input already queued.
 */
package com.Nornetia.Android;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowInsets;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Implements SensorEventListener so that accelerometer and rotation-vector readings arrive in
 * onSensorChanged; accuracy changes are ignored.
 */
class ClawGLSurfaceView extends GLSurfaceView implements SensorEventListener
{
   @Override
   protected void onAttachedToWindow()
   {
      // Runs once the view is attached, which is when getRootWindowInsets can return insets rather
      // than null.
      super.onAttachedToWindow();

      // Display cutouts are only reported from API 28. On older devices, or when the insets or
      // cutout are absent, the ClawActivity safe-area values are left untouched.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
      {
         WindowInsets insets = this.getRootWindowInsets();
         if(insets == null)
            return;

         DisplayCutout cutout = insets.getDisplayCutout();
         if(cutout == null)
            return;

         ClawActivity.safeX = cutout.getSafeInsetLeft();
         ClawActivity.safeY = cutout.getSafeInsetTop();
         // The safe size is the initial size minus both opposite insets. For example, initWidth
         // 2400 with a left inset of 80 and a right inset of 0 gives safeWidth 2320, starting at
         // safeX 80.
         ClawActivity.safeWidth = ClawActivity.initWidth - cutout.getSafeInsetLeft() - cutout.getSafeInsetRight();
         ClawActivity.safeHeight = ClawActivity.initHeight - cutout.getSafeInsetTop() - cutout.getSafeInsetBottom();

         Log.d("ClawActivity", "Cutout detected, setting safe resolution: " + ClawActivity.safeWidth + "x" + ClawActivity.safeHeight + ", safe X = " + ClawActivity.safeX + ", safe Y = " + ClawActivity.safeY);
      }
   }

   public ClawGLSurfaceView(Context context)
   {
      super(context);

      setFocusable(true);
      setFocusableInTouchMode(true);

      // Replaces the default context creation so that a second, shared ES 2 context exists
      // alongside the one GLSurfaceView renders with.
      setEGLContextFactory(new ContextFactory());

      int stencil_size = 0;
      int depth_size = 0;

      // Flag bits select minimum buffer sizes: a 16-bit depth buffer when the Z-buffer flag is
      // set, otherwise 0, so any depth is accepted.
      if((ClawActivity.mFlags & ClawActivity.CLAW_AF_DGL_Z_BUFFER) == ClawActivity.CLAW_AF_DGL_Z_BUFFER)
         depth_size = 16;

      if((ClawActivity.mFlags & ClawActivity.CLAW_AF_STENCIL) == ClawActivity.CLAW_AF_STENCIL)
         stencil_size = 8;

      int num_samples = 0;

      // Four samples are only a preference; ConfigChooser falls back to any sample count if no
      // 4-sample config matches.
      if((ClawActivity.mFlags & ClawActivity.CLAW_AF_MULTISAMPLE) == ClawActivity.CLAW_AF_MULTISAMPLE)
         num_samples = 4;

      // Colour must match exactly RGB 5-6-5 with no alpha, while depth and stencil are minimums.
      setEGLConfigChooser(new ConfigChooser(5, 6, 5, 0, depth_size, stencil_size, num_samples));

      mRenderer = new ClawRenderer();
      setRenderer(mRenderer);

      // Keeps the EGL context across pause where the device allows it, so GL resources need not be
      // rebuilt on resume.
      setPreserveEGLContextOnPause(true);

      // Raises the priority of the thread running the constructor (the UI thread), not of the GL
      // render thread.
      Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 2);
   }

   // Stylus event types passed to the renderer: 0 = down, 1 = up, 2 = move
   public boolean onTouchEvent(MotionEvent event) {
      // Every touch also refreshes status bar visibility, before any event is handled.
      ClawActivityCommon.UpdateStatusBarVisibility();

      boolean result = true;
      int action = event.getAction();

      switch(action & MotionEvent.ACTION_MASK)
      {
         case MotionEvent.ACTION_DOWN:
         case MotionEvent.ACTION_POINTER_DOWN:
         {
            // The pointer index comes from the action's high byte. For example, a second finger
            // down gives action 0x0105, and (0x0105 & 0xff00) >> 8 = 1. For a plain ACTION_DOWN
            // the index is 0.
            int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
            // Sends the pointer ID rather than the index, because the ID stays the same for a
            // finger across events while indices shift as other fingers lift.
            mRenderer.enqueueStylusEvent(0, (int)event.getX(pointerIndex), (int)event.getY(pointerIndex), event.getPointerId(pointerIndex), 0);
            mRenderer.storeLastMotionEvent(event);
            break;
         }
         case MotionEvent.ACTION_UP:
         case MotionEvent.ACTION_POINTER_UP:
         {
            int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
            mRenderer.enqueueStylusEvent(1, (int)event.getX(pointerIndex), (int)event.getY(pointerIndex), event.getPointerId(pointerIndex), 0);
            // The last finger's up drops the stored event; when one finger of several lifts, the
            // event is kept, so finishAllLastMotionEvents still lifts the fingers still down.
            if((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
               mRenderer.clearLastMotionEvent();
            else
               mRenderer.storeLastMotionEvent(event);
            break;
         }
         case MotionEvent.ACTION_CANCEL:
         {
            // A cancel lifts every pointer at once. The first entry carries pointerCount - 1 and
            // the rest carry 0, so three fingers give 2, 0, 0.
            int pointerCount = event.getPointerCount();
            for(int i = 0; i < pointerCount; ++i)
               mRenderer.enqueueStylusEvent(1, (int)event.getX(i), (int)event.getY(i), event.getPointerId(i), i == 0 ? (pointerCount - 1) : 0);
            // Dropping the stored event here means a later pause has no fingers left to lift.
            mRenderer.clearLastMotionEvent();
            break;
         }
         case MotionEvent.ACTION_MOVE:
         {
            // Moves report all pointers, since one ACTION_MOVE event covers every finger currently
            // down.
            int pointerCount = event.getPointerCount();
            for(int i = 0; i < pointerCount; ++i)
               mRenderer.enqueueStylusEvent(2, (int)event.getX(i), (int)event.getY(i), event.getPointerId(i), i == 0 ? (pointerCount - 1) : 0);
            // Keeping the latest move means finishAllLastMotionEvents on pause knows where each
            // finger last was.
            mRenderer.storeLastMotionEvent(event);
            break;
         }
         default:
            // Hover, outside and other actions are not enqueued, and returning false lets the
            // framework handle them.
            result = false;
      }

      // One Runnable per handled event tells the renderer, on the GL thread, to process the stylus
      // events enqueued from this UI thread.
      if(result)
         queueEvent(new Runnable()
         {
            public void run()
            {
               mRenderer.onStylusEvent();
            }
         });

      return result;
   }

   /**
    * Reads all axis values when the Runnable runs on the GL thread, not when it is queued, so
    * several quick changes may reach native code as the latest values repeated.
    */
   private void axisValuesChanged()
   {
      queueEvent(new Runnable()
      {
         public void run()
         {
            // Eight matches the fixed slot layout in ClawInputDevice: left stick, right stick,
            // triggers and hat.
            for(int i = 0; i < 8; ++i)
               nativeSetAxis(i, ClawActivityCommon.mGamepad.getAxisValue(i));
         }
      });
   }

   @Override
   public boolean dispatchGenericMotionEvent(MotionEvent event)
   {
      // Only joystick-class move events from the device whose ID matches the active gamepad update
      // the axes. The event is passed to super in every case.
      if(ClawActivityCommon.mGamepadEnabled)
      {
         final int source = event.getSource();

         if((source & InputDevice.SOURCE_CLASS_JOYSTICK) == InputDevice.SOURCE_CLASS_JOYSTICK)
         {
            if(event.getAction() == MotionEvent.ACTION_MOVE)
            {
               if(event.getDeviceId() == ClawActivityCommon.mGamepad.getId())
               {
                  ClawActivityCommon.mGamepad.onMotion(event);
                  axisValuesChanged();
               }
            }
         }
      }

      return super.dispatchGenericMotionEvent(event);
   }

   public boolean dispatchKeyEvent(KeyEvent event)
   {
      // Keys are consumed (true returned) only when the gamepad maps them. A result of -1, which
      // also covers key repeats, falls through to super.
      if(ClawActivityCommon.mGamepadEnabled && ClawActivityCommon.mGamepad != null)
      {
         switch(event.getAction())
         {
            case KeyEvent.ACTION_DOWN:
            {
               // A non-negative result is a button index. The value is final so that the queued
               // Runnable can capture it.
               final int res = ClawActivityCommon.mGamepad.onKeyDown(event);
               if(res >= 0)
               {
                  queueEvent(new Runnable()
                  {
                     public void run()
                     {
                        nativeGamepadButton(res, true);
                     }
                  });
                  return true;
               }
               else if(res == -2)
               {
                  // Axis value changed
                  axisValuesChanged();
                  return true;
               }
               break;
            }
            case KeyEvent.ACTION_UP:
            {
               // Mirrors the key-down path, with pressed set to false for the native call.
               final int res = ClawActivityCommon.mGamepad.onKeyUp(event);
               if(res >= 0)
               {
                  queueEvent(new Runnable()
                  {
                     public void run()
                     {
                        nativeGamepadButton(res, false);
                     }
                  });
                  return true;
               }
               else if(res == -2)
               {
                  // Axis value changed
                  axisValuesChanged();
                  return true;
               }
               break;
            }
         }
      }

      return super.dispatchKeyEvent(event);
   }

   public void onSensorChanged(SensorEvent event)
   {
      // Sensors are told apart by reference against the instances held in ClawActivity.
      if(event.sensor == ClawActivity.mSensorAccelerometer)
      {
         final float SENSORS_GRAVITY_EARTH = 9.80665f;

         // Readings are divided by standard gravity and negated. A device lying flat reports
         // values[2] ≈ 9.81, which becomes za ≈ -1.
         float xa = 0 - event.values[0] / SENSORS_GRAVITY_EARTH;
         float ya = 0 - event.values[1] / SENSORS_GRAVITY_EARTH;
         float za = 0 - event.values[2] / SENSORS_GRAVITY_EARTH;
         float temp;

         Display dis = ClawActivityCommon.mActivity.getWindow().getWindowManager().getDefaultDisplay();

         // Rotates x and y into the current display orientation so that tilt directions follow the
         // screen; z is never changed.
         switch(dis.getRotation())
         {
            case Surface.ROTATION_0:
            default:
               break;
            // At 90° the axes swap with one sign flip. For example, xa = 0.5, ya = 0 becomes xa =
            // -0 and ya = 0.5.
            case Surface.ROTATION_90:
               temp = xa;
               xa = -ya;
               ya = temp;
               break;
            case Surface.ROTATION_180:
               xa = -xa;
               ya = -ya;
               break;
            // At 270° the swap goes the other way. For example, xa = 0.5, ya = 0 becomes xa = 0
            // and ya = -0.5.
            case Surface.ROTATION_270:
               temp = -xa;
               xa = ya;
               ya = temp;
               break;
         }

         mRenderer.enqueueAccelerometerEvent(xa, ya, za);

         queueEvent(new Runnable()
         {
            public void run()
            {
               mRenderer.onAccelerometerEvent();
            }
         });
      }
      else if(event.sensor == ClawActivity.mSensorFusion)
      {
         // Turns the rotation vector into a 3×3 rotation matrix, as the 9-element array size
         // requests, and allocates a new array for every event.
         float[] R = new float[9];
         SensorManager.getRotationMatrixFromVector(R, event.values);
         mRenderer.enqueueSensorFusionEvent(R);

         queueEvent(new Runnable()
         {
            public void run()
            {
               mRenderer.onSensorFusionEvent();
            }
         });
      }
   }

   public void onAccuracyChanged(Sensor sensor, int accuracy)
   {
   }

   /**
    * Loops until eglGetError reports success, logging each error code, so that earlier errors are
    * not blamed on later steps.
    */
   private static void checkEglError(String prompt, EGL10 egl)
   {
      int error;
      while((error = egl.eglGetError()) != EGL10.EGL_SUCCESS)
      {
         Log.d("Context factory", String.format("%s: EGL error: 0x%x", prompt, error));
      }
   }

   private static class ContextFactory implements GLSurfaceView.EGLContextFactory
   {
      private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

      /**
       * Creates the shared context first, with no share partner, then the main context sharing
       * with it. GLSurfaceView makes the returned main context current on the GL thread. The EGL
       * and display handles are kept in ClawActivity for use outside this factory.
       */
      public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig)
      {
         ClawActivity.mEGL10 = egl;
         ClawActivity.mEGLDisplay = display;
         Log.d("Context factory", "creating OpenGL ES context");
         checkEglError("Before shared context creation", egl);

         // Requests an OpenGL ES client version 2 context for both contexts.
         int attrib_list[] = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
         ClawActivity.mSharedCtx = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
         checkEglError("Shared created, before main eglCreateContext", egl);

         EGLContext mainCtx = egl.eglCreateContext(display, eglConfig, ClawActivity.mSharedCtx, attrib_list);
         checkEglError("After main eglCreateContext", egl);
         return mainCtx;
      }

      /**
       * Destroys the main context, then the shared one, and clears the static so a repeated call
       * skips it and the next createContext makes a fresh pair.
       */
      public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
      {
         egl.eglDestroyContext(display, context);

         if(ClawActivity.mSharedCtx != null)
         {
            egl.eglDestroyContext(display, ClawActivity.mSharedCtx);
            ClawActivity.mSharedCtx = null;
         }
      }
   }

   /**
    * Chooses the EGL config in two stages. EGL first lists configs with at least 4 bits per colour
    * that can render ES 2, and then this class filters those configs against the exact sizes
    * passed to its constructor.
    */
   private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser
   {
      private static int EGL_OPENGL_ES2_BIT = 0x0004;

      //@formatter:off
      private static int s_configAttribs2[] =
      {
         EGL10.EGL_RED_SIZE, 4,
         EGL10.EGL_GREEN_SIZE, 4,
         EGL10.EGL_BLUE_SIZE, 4,
         EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
         EGL10.EGL_NONE
      };
      //@formatter:on

      public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
      {
         /*
         *  Get the number of minimally matching EGL configurations
         */
         int[] num_config = new int[1];
         // Passing a null array with size 0 only fills in the count, which is used to size the
         // array for the second query.
         egl.eglChooseConfig(display, s_configAttribs2, null, 0, num_config);

         int numConfigs = num_config[0];

         if(numConfigs <= 0)
         {
            throw new IllegalArgumentException("No configs match configSpec");
         }

         /*
         *  Allocate then read the array of minimally matching EGL configs
         */
         EGLConfig[] configs = new EGLConfig[numConfigs];
         egl.eglChooseConfig(display, s_configAttribs2, configs, numConfigs, num_config);

         return chooseConfig(egl, display, configs);
      }

      protected int mRedSize;
      protected int mGreenSize;
      protected int mBlueSize;
      protected int mAlphaSize;
      protected int mDepthSize;
      protected int mStencilSize;
      protected int mSamples;

      private int[] mValue = new int[1];

      public ConfigChooser(int r, int g, int b, int a, int depth, int stencil, int samples)
      {
         mRedSize = r;
         mGreenSize = g;
         mBlueSize = b;
         mAlphaSize = a;
         mDepthSize = depth;
         mStencilSize = stencil;
         mSamples = samples;
      }

      /**
       * Returns the first config, in EGL's order, whose colour and alpha sizes match exactly and
       * whose depth and stencil are at least the requested sizes. For example, with 4 samples
       * requested, pass 0 keeps only configs with EGL_SAMPLES of 4. If none of those match, pass 1
       * accepts any sample count. With 0 samples requested, only pass 1 runs. The result is null
       * when nothing matches.
       */
      public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs)
      {
         /* 
          * First pass: if multisample mode was requested, skip all configs whose samples value differs from the
          * requested one. If none matches, the second pass accepts configs regardless of samples
          */
         for(int ms_pass = mSamples != 0 ? 0 : 1; ms_pass < 2; ms_pass++)
         {
            for(EGLConfig config : configs)
            {
               if(ms_pass == 0)
               {
                  int cfg_samples = findConfigAttrib(egl, display, config, EGL10.EGL_SAMPLES, 0);
                  if(cfg_samples != this.mSamples)
                     continue;
               }

               int cfg_depth = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
               int cfg_stencil = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
               if(cfg_depth < mDepthSize || cfg_stencil < mStencilSize)
                  continue;

               int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
               int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
               int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
               int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
               if(r == mRedSize && g == mGreenSize && b == mBlueSize && a == mAlphaSize)
               {
                  return config;
               }
            }
         }

         return null;
      }

      /**
       * Reuses the one-element mValue buffer and returns defaultValue when the attribute query
       * fails.
       */
      private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue)
      {
         if(egl.eglGetConfigAttrib(display, config, attribute, mValue))
         {
            return mValue[0];
         }

         return defaultValue;
      }

      /**
       * Logs every attribute of each config, as printConfig does for a single config.
       */
      private void printConfigs(EGL10 egl, EGLDisplay display, EGLConfig[] configs)
      {
         int numConfigs = configs.length;
         Log.d("ConfigChooser", String.format("%d configurations", numConfigs));

         for(int i = 0; i < numConfigs; i++)
         {
            Log.d("ConfigChooser", String.format("Configuration %d:\n", i));
            printConfig(egl, display, configs[i]);
         }
      }

      private void printConfig(EGL10 egl, EGLDisplay display, EGLConfig config)
      {
         // The attributes and names arrays are read in parallel by index, so they must stay the
         // same length and in the same order.
         int[] attributes = { EGL10.EGL_BUFFER_SIZE, EGL10.EGL_ALPHA_SIZE, EGL10.EGL_BLUE_SIZE,
                 EGL10.EGL_GREEN_SIZE, EGL10.EGL_RED_SIZE, EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE,
                 EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_CONFIG_ID, EGL10.EGL_LEVEL, EGL10.EGL_MAX_PBUFFER_HEIGHT,
                 EGL10.EGL_MAX_PBUFFER_PIXELS, EGL10.EGL_MAX_PBUFFER_WIDTH, EGL10.EGL_NATIVE_RENDERABLE,
                 EGL10.EGL_NATIVE_VISUAL_ID, EGL10.EGL_NATIVE_VISUAL_TYPE, 0x3030, EGL10.EGL_SAMPLES,
                 EGL10.EGL_SAMPLE_BUFFERS, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_TRANSPARENT_TYPE,
                 EGL10.EGL_TRANSPARENT_RED_VALUE, EGL10.EGL_TRANSPARENT_GREEN_VALUE, EGL10.EGL_TRANSPARENT_BLUE_VALUE,
                 0x3039, 0x303A, 0x303B, 0x303C, EGL10.EGL_LUMINANCE_SIZE, EGL10.EGL_ALPHA_MASK_SIZE,
                 EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RENDERABLE_TYPE, 0x3042 // EGL_CONFORMANT
         };
         String[] names = { "EGL_BUFFER_SIZE", "EGL_ALPHA_SIZE", "EGL_BLUE_SIZE", "EGL_GREEN_SIZE", "EGL_RED_SIZE",
                 "EGL_DEPTH_SIZE", "EGL_STENCIL_SIZE", "EGL_CONFIG_CAVEAT", "EGL_CONFIG_ID", "EGL_LEVEL",
                 "EGL_MAX_PBUFFER_HEIGHT", "EGL_MAX_PBUFFER_PIXELS", "EGL_MAX_PBUFFER_WIDTH", "EGL_NATIVE_RENDERABLE",
                 "EGL_NATIVE_VISUAL_ID", "EGL_NATIVE_VISUAL_TYPE", "EGL_PRESERVED_RESOURCES", "EGL_SAMPLES",
                 "EGL_SAMPLE_BUFFERS", "EGL_SURFACE_TYPE", "EGL_TRANSPARENT_TYPE", "EGL_TRANSPARENT_RED_VALUE",
                 "EGL_TRANSPARENT_GREEN_VALUE", "EGL_TRANSPARENT_BLUE_VALUE", "EGL_BIND_TO_TEXTURE_RGB",
                 "EGL_BIND_TO_TEXTURE_RGBA", "EGL_MIN_SWAP_INTERVAL", "EGL_MAX_SWAP_INTERVAL", "EGL_LUMINANCE_SIZE",
                 "EGL_ALPHA_MASK_SIZE", "EGL_COLOR_BUFFER_TYPE", "EGL_RENDERABLE_TYPE", "EGL_CONFORMANT" };
         int[] value = new int[1];

         for(int i = 0; i < attributes.length; i++)
         {
            int attribute = attributes[i];
            String name = names[i];
            if(egl.eglGetConfigAttrib(display, config, attribute, value))
            {
               Log.d("ConfigChooser", String.format("  %s: %d\n", name, value[0]));
            }
            else
            {
               // Drain pending EGL errors
               while(egl.eglGetError() != EGL10.EGL_SUCCESS)
                  ;
            }
         }
      }
   }

   /**
    * Hands the key to the renderer on the GL thread. The parameters are final so the Runnable can
    * capture them.
    */
   public void keyEvent(final int type, final int key)
   {
      ClawActivityCommon.UpdateStatusBarVisibility();

      queueEvent(new Runnable()
      {
         public void run()
         {
            mRenderer.keyEvent(type, key);
         }
      });
   }

   public void pause()
   {
      ClawActivityCommon.UpdateStatusBarVisibility();

      queueEvent(new Runnable()
      {
         public void run()
         {
            // Lifts any fingers still recorded as down before native code pauses. Native pause is
            // skipped when the activity has already called finish.
            mRenderer.finishAllLastMotionEvents();

            if(!ClawActivityCommon.mActivity.mCalledFinish)
               nativePause();
         }
      });
   }

   public void resume()
   {
      ClawActivityCommon.UpdateStatusBarVisibility();

      queueEvent(new Runnable()
      {
         public void run()
         {
            // Queued after any pending input, so native code resumes only once earlier events are
            // handled. It is skipped once the activity has called finish.
            if(!ClawActivityCommon.mActivity.mCalledFinish)
               nativeResume();
         }
      });
   }

   /**
    * Set in the constructor and used from two threads: enqueue calls run on the UI thread and the
    * on-event calls run inside queued Runnables on the GL thread.
    */
   ClawRenderer mRenderer;

   /**
    * Every call to these native methods from this class is made inside a queued Runnable, so they
    * run on the GL thread.
    */
   private static native void nativePause();

   private static native void nativeResume();

   private static native void nativeGamepadButton(int button, boolean pressed);

   private static native void nativeSetAxis(int axis, float value);
}

package com.Nornetia.Android;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of ClawGLSurfaceView: hands the surface and each frame to native code, and drains on
 * the GL thread the input that the UI thread queued.
 */
class ClawRenderer implements GLSurfaceView.Renderer
{
   // one queued stylus event: type (0 down, 1 up, 2 move), x, y, pointer id, events that follow
   private final ConcurrentLinkedQueue<int[]> mStylusEvents = new ConcurrentLinkedQueue<int[]>();
   private final ConcurrentLinkedQueue<float[]> mAccelerometerEvents = new ConcurrentLinkedQueue<float[]>();
   private final ConcurrentLinkedQueue<float[]> mSensorFusionEvents = new ConcurrentLinkedQueue<float[]>();

   // copy of the last down/move event, guarded by this
   private MotionEvent mLastMotionEvent;

   public void onSurfaceCreated(GL10 gl, EGLConfig config)
   {
      nativeSurfaceCreated();
      // Set only after native surface setup has returned, so a true flag means native code has a
      // surface.
      ClawActivity.mInitialized = true;
   }

   public void onSurfaceChanged(GL10 gl, int width, int height)
   {
      nativeSurfaceChanged(width, height);
   }

   public void onDrawFrame(GL10 gl)
   {
      nativeDrawFrame();
   }

   public void enqueueStylusEvent(int type, int x, int y, int pointerId, int count)
   {
      // Called on the UI thread; the array reaches the GL thread only through this lock-free
      // queue.
      mStylusEvents.add(new int[] { type, x, y, pointerId, count });
   }

   public void onStylusEvent()
   {
      int[] e;
      // Drains until empty, so events added while draining are sent in the same pass.
      while((e = mStylusEvents.poll()) != null)
         nativeStylusEvent(e[0], e[1], e[2], e[3], e[4]);
   }

   public synchronized void storeLastMotionEvent(MotionEvent event)
   {
      clearLastMotionEvent();
      // A copy is kept because the system may reuse the event passed in once dispatch ends; the
      // previous copy goes back to the pool first.
      mLastMotionEvent = MotionEvent.obtain(event);
   }

   public synchronized void clearLastMotionEvent()
   {
      if(mLastMotionEvent != null)
      {
         mLastMotionEvent.recycle();
         mLastMotionEvent = null;
      }
   }

   // Lifts every pointer of the stored event, so that no touch stays down across a pause.
   public synchronized void finishAllLastMotionEvents()
   {
      if(mLastMotionEvent == null)
         return;

      // a stored pointer-up still holds the finger that lifted, which is skipped
      int lifted = mLastMotionEvent.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? mLastMotionEvent.getActionIndex() : -1;
      int pointerCount = mLastMotionEvent.getPointerCount();
      // Only the first pointer sent carries the count of events that follow. With 3 pointers and
      // no lift, pointer 0 gets 2 and the others 0. With a pointer-up at index 0 of 3, pointers 1
      // and 2 are sent and pointer 1 gets 1.
      int first = lifted == 0 ? 1 : 0;
      for(int i = 0; i < pointerCount; ++i)
         if(i != lifted)
            enqueueStylusEvent(1, (int)mLastMotionEvent.getX(i), (int)mLastMotionEvent.getY(i), mLastMotionEvent.getPointerId(i), i == first ? (pointerCount - (lifted < 0 ? 1 : 2)) : 0);
      clearLastMotionEvent();
      // Drains on the calling thread at once instead of waiting for the next GL pass.
      onStylusEvent();
   }

   public void enqueueAccelerometerEvent(float x, float y, float z)
   {
      mAccelerometerEvents.add(new float[] { x, y, z });
   }

   public void onAccelerometerEvent()
   {
      float[] e;
      while((e = mAccelerometerEvents.poll()) != null)
         nativeAccelerometerEvent(e[0], e[1], e[2]);
   }

   public void enqueueSensorFusionEvent(float[] rotationMatrix)
   {
      // The array is queued as given, not copied, so the caller must not change it afterwards.
      mSensorFusionEvents.add(rotationMatrix);
   }

   public void onSensorFusionEvent()
   {
      float[] e;
      while((e = mSensorFusionEvents.poll()) != null)
         nativeSensorFusionEvent(e);
   }

   // type: 1 down, 0 up
   public void keyEvent(int type, int key)
   {
      nativeKeyEvent(type, key);
   }

   private static native void nativeSurfaceCreated();

   private static native void nativeSurfaceChanged(int width, int height);

   private static native void nativeDrawFrame();

   private static native void nativeStylusEvent(int type, int x, int y, int pointerId, int count);

   private static native void nativeAccelerometerEvent(float x, float y, float z);

   private static native void nativeSensorFusionEvent(float[] rotationMatrix);

   private static native void nativeKeyEvent(int type, int key);
}

/*
 * Wraps one Android input device used as a gamepad and maps its joystick axes and buttons onto a
 * fixed layout of 8 axis slots and numbered buttons. The constructor records the joystick-class
 * axes the device reports and decides from them whether Z and RZ are a stick or triggers. onMotion
 * fills the slots from motion events. onKeyDown and onKeyUp turn key codes into button indices;
 * for trigger buttons they instead write 1 or 0 into a trigger slot and return -2, so the caller
 * resends all axes. -1 means the key is not treated as a gamepad key.
 */
package com.Nornetia.Android;

import android.util.Log;
import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.List;

class ClawInputDevice
{
   private final InputDevice mDevice;
   private final int mId;
   /**
    * Android axis codes of this device's joystick-class motion ranges, in the order the device
    * lists them.
    */
   private final int[] mAxes;
   // Indices: 0-1 left stick, 2-3 right stick, 4-5 triggers, 6-7 hat
   private final float[] mAxisValues;
   private final SparseIntArray mKeys;
   /**
    * When true, Z and RZ fill the right-stick slots 2 and 3; when false, they fill the trigger
    * slots 4 and 5.
    */
   private boolean mTriggerIsNotZ = false;
   private boolean mNoTriggers = false;

   public ClawInputDevice(InputDevice device, int id)
   {
      mDevice = device;
      mId = id;

      List<InputDevice.MotionRange> motionRanges = device.getMotionRanges();

      int axes = 0;
      for(InputDevice.MotionRange range : motionRanges)
      {
         if((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == InputDevice.SOURCE_CLASS_JOYSTICK)
         {
            axes++;
         }
      }

      Log.d("ClawInputDevice", "Device has " + axes + " axes");

      // Fewer than 8 joystick axes means Z and RZ are read as the right stick. For example, a
      // device with X, Y, Z, RZ, HAT_X and HAT_Y (6 axes) sends Z to slot 2.
      if(axes < 8)
         mNoTriggers = mTriggerIsNotZ = true;

      mAxes = new int[axes];
      // Always 8 slots, whatever the device reports, so the caller's loop over indices 0 to 7
      // stays in range.
      mAxisValues = new float[8];

      axes = 0;
      for(InputDevice.MotionRange range : motionRanges)
      {
         if((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == InputDevice.SOURCE_CLASS_JOYSTICK)
         {
            mAxes[axes] = range.getAxis();

            // Any dedicated trigger axis also means Z and RZ are a stick. Z and RZ are treated as
            // triggers only on devices with at least 8 axes and none of these four.
            if(mAxes[axes] == MotionEvent.AXIS_RTRIGGER || mAxes[axes] == MotionEvent.AXIS_LTRIGGER || mAxes[axes] == MotionEvent.AXIS_GAS || mAxes[axes] == MotionEvent.AXIS_BRAKE)
               mTriggerIsNotZ = true;

            Log.d("ClawInputDevice", "Axis " + axes + ": " + MotionEvent.axisToString(mAxes[axes]));

            axes++;
         }
      }
            
      mKeys = new SparseIntArray();
   }

   public InputDevice getDevice()
   {
      return mDevice;
   }

   public int getId()
   {
      return mId;
   }

   public int getAxisCount()
   {
      return mAxes.length;
   }

   public int getAxis(int index)
   {
      return mAxes[index];
   }

   public float getAxisValue(int index)
   {
      return mAxisValues[index];
   }

   public int getKeyCount()
   {
      return mKeys.size();
   }

   public int getKeyCode(int index)
   {
      return mKeys.keyAt(index);
   }

   public boolean isKeyPressed(int index)
   {
      return mKeys.valueAt(index) != 0;
   }

   public int onKeyDown(KeyEvent event)
   {
      int keyCode = event.getKeyCode();
      // Only the first press counts; auto-repeats return -1 and are left to the caller. Key-up has
      // no such check.
      if(((KeyEvent.isGamepadButton(keyCode) || keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) && event.getRepeatCount() == 0))
      {
         int claw_button = TranslateKey(keyCode);

         if(claw_button >= 0)
            return claw_button;

         // Trigger buttons become full analogue presses: BRAKE maps to slot 4 and GAS to slot 5.
         if(claw_button == -2 /* left trigger */)
            mAxisValues[translateAxis(MotionEvent.AXIS_BRAKE)] = 1.0f;
         else if(claw_button == -3 /* right trigger */)
            mAxisValues[translateAxis(MotionEvent.AXIS_GAS)] = 1.0f;

         // Also reached by gamepad keys that TranslateKey leaves unmapped (-1), which change no
         // slot but still report an axis change.
         return -2;
      }
      return -1;
   }

   public int onKeyUp(KeyEvent event)
   {
      int keyCode = event.getKeyCode();
      if(KeyEvent.isGamepadButton(keyCode) || keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU)
      {
         int claw_button = TranslateKey(keyCode);

         if(claw_button >= 0)
            return claw_button;

         if(claw_button == -2 /* left trigger */)
            mAxisValues[translateAxis(MotionEvent.AXIS_BRAKE)] = 0.0f;
         else if(claw_button == -3 /* right trigger */)
            mAxisValues[translateAxis(MotionEvent.AXIS_GAS)] = 0.0f;

         return -2;
      }
      return -1;
   }

   /**
    * Maps an Android axis to a slot index, or to -1 when the axis has no slot, so onMotion skips
    * it. For example, AXIS_Z gives 2 when mTriggerIsNotZ is set, else 4.
    */
   private int translateAxis(int androidAxis)
   {
      switch(androidAxis)
      {
         case MotionEvent.AXIS_X:
            return 0;
         case MotionEvent.AXIS_Y:
            return 1;
         case MotionEvent.AXIS_Z:
            if(mTriggerIsNotZ)
               return 2;
            return 4;
         case MotionEvent.AXIS_RZ:
            if(mTriggerIsNotZ)
               return 3;
            return 5;
         case MotionEvent.AXIS_LTRIGGER:
            return 4;
         case MotionEvent.AXIS_RTRIGGER:
            return 5;
         case MotionEvent.AXIS_HAT_X:
            return 6;
         case MotionEvent.AXIS_HAT_Y:
            return 7;
         case MotionEvent.AXIS_BRAKE:
            return 4;
         case MotionEvent.AXIS_GAS:
            return 5;
         case MotionEvent.AXIS_RX:
            return 2;
         case MotionEvent.AXIS_RY:
            return 3;
      }
      return -1;
   }

   public void onMotion(MotionEvent event)
   {
      for(int i = 0; i < mAxes.length; i++)
      {
         int clawAxis = translateAxis(mAxes[i]);
         if(clawAxis != -1)
         {
            // Reads the value of each axis this device declared from the same event.
            float val = event.getAxisValue(mAxes[i]);
            // Triggers reported on Z and RZ in -1..1 are remapped to 0..1; the dedicated trigger
            // axes already range 0..1
            if((clawAxis == 4 || clawAxis == 5) && (mAxes[i] == MotionEvent.AXIS_Z || mAxes[i] == MotionEvent.AXIS_RZ))
               val = (val * 0.5f) + 0.5f;
            // Axes that share a slot overwrite one another. LTRIGGER and BRAKE both land in slot
            // 4, so whichever the device lists later wins. The remap above turns -1, 0 and 1 into
            // 0, 0.5 and 1.
            mAxisValues[clawAxis] = val;
         }
      }
   }

   // Returns a button index, -2/-3 for the left/right trigger, or -1 if unmapped
   private static int TranslateKey(int keyCode)
   {
      // Several keys share an index: START and MENU give 6, SELECT and BACK give 4, and the
      // generic BUTTON_1 to BUTTON_12 keys reuse the named buttons' indices.
      switch(keyCode)
      {
         case KeyEvent.KEYCODE_BUTTON_R1:
            return 10;
         case KeyEvent.KEYCODE_BUTTON_R2:
            return -3;
         case KeyEvent.KEYCODE_BUTTON_L1:
            return 9;
         case KeyEvent.KEYCODE_BUTTON_L2:
            return -2;
         case KeyEvent.KEYCODE_BUTTON_A:
            return 0;
         case KeyEvent.KEYCODE_BUTTON_B:
            return 1;
         case KeyEvent.KEYCODE_BUTTON_X:
            return 2;
         case KeyEvent.KEYCODE_BUTTON_Y:
            return 3;
         case KeyEvent.KEYCODE_BUTTON_START:
            return 6;
         case KeyEvent.KEYCODE_BUTTON_SELECT:
            return 4;
         case KeyEvent.KEYCODE_BUTTON_MODE:
            return 5;
         case KeyEvent.KEYCODE_BUTTON_THUMBL:
            return 7;
         case KeyEvent.KEYCODE_BUTTON_THUMBR:
            return 8;
         case KeyEvent.KEYCODE_MENU:
            return 6;
         case KeyEvent.KEYCODE_BUTTON_1:
            return 3;
         case KeyEvent.KEYCODE_BUTTON_2:
            return 1;
         case KeyEvent.KEYCODE_BUTTON_3:
            return 0;
         case KeyEvent.KEYCODE_BUTTON_4:
            return 2;
         case KeyEvent.KEYCODE_BUTTON_5:
            return -2;
         case KeyEvent.KEYCODE_BUTTON_6:
            return -3;
         case KeyEvent.KEYCODE_BUTTON_7:
            return 9;
         case KeyEvent.KEYCODE_BUTTON_8:
            return 10;
         case KeyEvent.KEYCODE_BUTTON_9:
            return 4;
         case KeyEvent.KEYCODE_BUTTON_10:
            return 6;
         case KeyEvent.KEYCODE_BUTTON_11:
            return 7;
         case KeyEvent.KEYCODE_BUTTON_12:
            return 8;
         case KeyEvent.KEYCODE_BACK:
            return 4;
      }
      return -1;
   }
}

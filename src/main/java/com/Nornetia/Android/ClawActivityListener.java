package com.Nornetia.Android;

import android.content.Intent;

//-----------------------------------------------------------------------------
// Gets the results of activities started for result by the game.
//-----------------------------------------------------------------------------
public interface ClawActivityListener
{
  /**
   * Same arguments as Activity.onActivityResult; data may be null when the result carries none.
   */
  void onActivityResult(int requestCode, int resultCode, Intent data);
}

package com.Nornetia.Android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//-----------------------------------------------------------------------------
// Tells the activity (and through it native code) that external storage was
// mounted, unmounted, ejected or removed.
//-----------------------------------------------------------------------------
public class ExternalStorageBroadcastReceiver extends BroadcastReceiver
{
  private final ClawActivity mActivity;

  public ExternalStorageBroadcastReceiver(ClawActivity activity)
  {
    mActivity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    // The intent's action is not read, so mount, unmount, eject and removal all report true.
    mActivity.onExternalStorageChanged(true);
  }
}

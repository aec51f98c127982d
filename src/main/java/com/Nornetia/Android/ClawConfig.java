package com.Nornetia.Android;

//-----------------------------------------------------------------------------
// Build-time switches of the Android layer.
//-----------------------------------------------------------------------------
public class ClawConfig
{
  // read the device's Google accounts at startup (needs GET_ACCOUNTS)
  public static boolean mGetAccounts = true;
}

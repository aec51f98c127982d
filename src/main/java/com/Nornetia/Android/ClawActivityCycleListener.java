/*
 * Calls the game activity's lifecycle steps on a registered listener; the test expects restart to
 * come before start when a stopped activity returns.
 */
package com.Nornetia.Android;

//-----------------------------------------------------------------------------
// Gets each lifecycle step of the game's activity.
//-----------------------------------------------------------------------------
public interface ClawActivityCycleListener
{
  void onActivityCreate();
  void onActivityStart();
  void onActivityRestart();
  void onActivityResume();
  void onActivityPause();
  void onActivityStop();
  void onActivityDestroy();
}

/*
 * Checks through the package manager whether another app is installed and, if it has a launch
 * intent, starts it from the shared activity held by ClawActivityCommon. launchApp calls
 * isAppInstalled first, then resolves the launch intent and posts startActivity to the UI thread.
 */
package com.midara;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.Nornetia.Android.ClawActivityCommon;

public class AppLauncher {
	

	private static final String TAG = "AppLauncher";
	/**
	 * Debug tracing is off, so log does nothing unless this flag is set to true.
	 */
	private static final boolean DEBUG = false;
	private static void log(String trace) {
		if(DEBUG) Log.d(TAG, trace);
	}
	
	public static boolean isAppInstalled(String package_name) {
		log("isAppInstalled: " + package_name);
		PackageManager pm = ClawActivityCommon.mActivity.getPackageManager();
		try {		
			// Only whether the lookup succeeds matters; its result is discarded and a missing
			// package surfaces as NameNotFoundException.
			pm.getPackageInfo(package_name, PackageManager.GET_ACTIVITIES);
			log("App is installed: " + package_name);
			return true;
		}
		catch(PackageManager.NameNotFoundException e) {
			log("App is not installed: " + package_name);
			return false;
		}
	}
	
	/**
	 * Returns true as soon as the launch is queued on the UI thread, before the target activity
	 * starts; false when the package has no launch intent.
	 */
	public static boolean launchApp(final String pkgName){
		if (isAppInstalled(pkgName)){
			final Activity mainActivity = ClawActivityCommon.mActivity;
			if (mainActivity == null){
				return false;
			}
			final PackageManager pm = mainActivity.getPackageManager();
			final Intent intent = pm.getLaunchIntentForPackage(pkgName);
			if (intent == null){
				return false;
			}
			Runnable runnable = new Runnable() {
				public void run() {
					ClawActivityCommon.mActivity.startActivity(intent);
				}
			};
			ClawActivityCommon.mActivity.runOnUiThread(runnable);
			return true;
		} else {
			return false;
		}
	}

	
	
}

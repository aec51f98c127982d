/*
 * Main activity that loads the native ClawApp library, sets up crash reporting and runs the
 * runtime permission flow, reporting outcomes to native callbacks. Permissions are bitmasks where
 * bit i stands for mPermissionId[i]; onCreate fills them, requestPermissions asks for the set
 * bits, and onRequestPermissionsResult and onActivityResult clear or rebuild them. Native code
 * receives a granted mask, 0xffffffff with the missing bits cleared.
 */
package com.midara;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback;
import androidx.core.content.ContextCompat;

import com.Nornetia.Android.ClawActivity;
import com.Nornetia.Android.ClawActivityCommon;
import com.Nornetia.Android.ClawActivityCommon.Orientation;
import com.soltenia.er.ER;
import com.norlania.appsflyer.AppsFlyer;
import com.midara.geolocation.AndroidGeolocationService;

import java.util.HashSet;

////////////////////////////////////////////////////////////////////////////////////////////////
//
//		Midara app main
//
////////////////////////////////////////////////////////////////////////////////////////////////

abstract public class UHNActivity extends ClawActivity implements OnRequestPermissionsResultCallback {
	static {
		// Runs on class load, so the native methods declared below are bound before onCreate calls
		// any of them.
		System.loadLibrary("ClawApp");
	}
	
	public static final int 
			PERM_ACCESS_LOCATION 	= 0;
		
	private static final int PERM_NUM = 1;
	
	/**
	 * Bit i is set while mPermissionId[i] is not granted; the required mask holds the subset whose
	 * index is in mRequiredPermissionIds.
	 */
	private int mMissingPermissions = 0;
	private int mMissingRequiredPermissions = 0;
	private String [] mPermissionId = new String[PERM_NUM];
	private HashSet<Integer> mRequiredPermissionIds = new HashSet<>();

	protected static String m_PackageName = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set ahead of super.onCreate, so it is in place before the base class runs its own
		// creation.
		ClawActivityCommon.SetSimulateUserOrientation(Orientation.USER_LANDSCAPE);
		super.onCreate(savedInstanceState);
		
		mPermissionId[PERM_ACCESS_LOCATION] = Manifest.permission.ACCESS_FINE_LOCATION;
		
		mRequiredPermissionIds.add(PERM_ACCESS_LOCATION);
		
		
		// Added Apps Flyer third-party code
		AppsFlyer.reportLaunch(this, "YOUR_APPSFLYER_DEV_KEY");

		Log.i(getClass().getName(), "initializing ER crash reporting");
		// The upload URL comes from native code; the reporter is disposed again in onDestroy.
		ER.init(ClawActivityCommon.mActivity, getCrashlogUrl());
		
		// Before Android M permissions are granted at install time, so every bit is reported
		// granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			SharedPreferences prefs = this.getSharedPreferences(m_PackageName + "_prefs", Context.MODE_PRIVATE);
		    prefs.getBoolean("firstRun", true);
		    
		    // request permissions
		    boolean delayedRequestPermissions = true;
			for (int i=0; i< PERM_NUM;i++) {
				if (ContextCompat.checkSelfPermission(this, mPermissionId[i]) != PackageManager.PERMISSION_GRANTED) {
					if(mRequiredPermissionIds.contains(i)) mMissingRequiredPermissions |= 1<<i;
					mMissingPermissions |= 1<<i;
					// Stays true only if every missing permission can show a rationale.
					delayedRequestPermissions &= ActivityCompat.shouldShowRequestPermissionRationale(this, mPermissionId[i]);
				}
			}
			// Missing required permissions take priority and pass their mask to native code for a
			// rationale; optional gaps are handled only when none are required.
			if(mMissingRequiredPermissions != 0) {
				showPermissionsRationale(this, mMissingRequiredPermissions);
			} else {
				if (mMissingPermissions != 0 && delayedRequestPermissions) {
					requestAllPermissions();
				} else {
					// A missing mask of 1 gives 0xfffffffe, nothing missing gives 0xffffffff; bits
					// still missing here are reported denied without a prompt.
					requestPermissionsResult(0xffffffff ^ mMissingPermissions);
				}
			}
		} else {
			requestPermissionsResult(0xffffffff);
		}	
	}

	/**
	 * Both branches return false, so the result is false on every API level.
	 */
	public static boolean IsSDCardAvailableWithoutPermission(){
		boolean bExternalStorageAvailable = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return bExternalStorageAvailable;
		}
		return bExternalStorageAvailable;
	}
	

	public static long GetFreeDiskSpace(){

		long availableSpace = 0L;
		
		try {
			// Uses a fixed primary storage path; an IllegalArgumentException from StatFs leaves
			// the result at 0.
			StatFs stat = new StatFs("/storage/emulated/0");
	
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				// Before API 18 only int getters exist; the casts stop overflow, e.g. 1,000,000
				// blocks of 4096 bytes is 4,096,000,000, beyond int range.
				availableSpace = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
			} else {
				availableSpace = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
			}
		} catch (IllegalArgumentException e) {
			Log.i(ClawActivityCommon.class.getName(), "GetFreeDiskSpace() failed");
			e.printStackTrace();
		}
		
		return availableSpace;
	}	
	
	@Override
    public void onStart() {
        super.onStart();
    }
	

    @Override
	public void onDestroy() {
		super.onDestroy();
		
		Log.i(getClass().getName(), "disposing ER crash reporting");
		ER.dispose();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults) {
		
		// An empty result array means the request was interrupted, so every missing permission is
		// asked for again.
		if(grantResults.length > 0) {
			// Code 0 goes to the geolocation service; this class requests location with mask 1,
			// which takes the else branch.
			if (requestCode == PERM_ACCESS_LOCATION){
				for(int grantResult: grantResults){
					AndroidGeolocationService.onPermissionChanged(grantResult);
				}
			} else {
				// i_granted walks grantResults in the ascending bit order requestPermissions used
				// to build the array.
				int i_granted = 0;
				boolean delayedRequestPermissions = true;
				for (int i=0; i< PERM_NUM;i++) {
					if((requestCode & (1 << i)) != 0) {
						if(grantResults[i_granted] == PackageManager.PERMISSION_GRANTED) {
							// 0xffffffff ^ (1<<i) is every bit but i; for i=0 it is 0xfffffffe,
							// clearing the location bit.
							mMissingRequiredPermissions &= 0xffffffff ^ (1<<i);
							mMissingPermissions &= 0xffffffff ^ (1<<i);
						} else if(mRequiredPermissionIds.contains(i)) {
							// A denied required permission keeps the flag only if it can still
							// show a rationale; otherwise the third rationale is chosen below.
							delayedRequestPermissions &= ActivityCompat.shouldShowRequestPermissionRationale(this, mPermissionId[i]);
						}
						i_granted++;
					}
				}
				if(mMissingRequiredPermissions != 0) {
					if(delayedRequestPermissions) {
						showSecondPermissionsRationale(this, mMissingRequiredPermissions);
					} else {
						showThirdPermissionsRationale(this, mMissingRequiredPermissions);
					}
				} else {
					requestPermissionsResult(0xffffffff ^ mMissingPermissions);
				}
			}		
		} else {
			requestAllPermissions();
		}
	}
	
	/**
	 * Implemented natively; the rationale calls receive the missing required mask,
	 * requestPermissionsResult the granted mask.
	 */
	public static native void showPermissionsRationale(Activity activity, int permissionStatus);
	public static native void showSecondPermissionsRationale(Activity activity, int permissionStatus);
	public static native void showThirdPermissionsRationale(Activity activity, int permissionStatus);
	public static native void requestPermissionsResult(int permissionStatus);
	private static native String getCrashlogUrl();
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Replaces the stored intent so later getIntent calls return this one.
		setIntent(intent);
		
		Log.i(getClass().getName(), "onNewIntent ");
	}
	
	

	private static final int SETTINGS_ACTIVITY_REQUEST = 27891;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On return from settings the permissions are re-read from scratch into the stored masks.
		if(requestCode == SETTINGS_ACTIVITY_REQUEST) {
			int missing = 0;
			int missing_required = 0;
			for (int i=0; i< PERM_NUM;i++) {
				if (ContextCompat.checkSelfPermission(this, mPermissionId[i]) != PackageManager.PERMISSION_GRANTED) {
					if(mRequiredPermissionIds.contains(i)) {
						missing_required |= 1<<i;
					}
					missing |= 1<<i;
				}
			}
			mMissingPermissions = missing;
			mMissingRequiredPermissions = missing_required;
			// Unlike onCreate, optional gaps are requested again here without checking for a
			// rationale.
			if(missing_required != 0) {
				showPermissionsRationale(this, missing_required);
			} else {
				if (missing != 0) {
					requestAllPermissions();
				} else {
					requestPermissionsResult(0xffffffff ^ missing);
				}
			}
		}
	}
	
	public void requestRequiredPermissions() {
		requestPermissions(mMissingRequiredPermissions);
	}
	
	public void requestAllPermissions() {
		requestPermissions(mMissingPermissions);
	}
	
	// the permission mask doubles as the request code
	private void requestPermissions(int permissionMask) {
		// Two passes: count set bits to size the array, then fill it in ascending bit order.
		int total = 0;
		for (int i=0; i< PERM_NUM;i++) {
			if((permissionMask & (1 << i)) != 0) total++;
		}
		String [] permissions = new String[total];
		total = 0;
		for (int i=0; i< PERM_NUM;i++) {
			if((permissionMask & (1 << i)) != 0) {
				permissions[total] = mPermissionId[i];
				total++;
			}
		}
		// onRequestPermissionsResult decodes which bits were asked for from this request code.
		ActivityCompat.requestPermissions(this, permissions, permissionMask);
	}

	public void openAppSettings() {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", getPackageName(), null);
		intent.setData(uri);
		// These flags keep the settings screen out of the back stack and recents;
		// startActivityForResult returns control to onActivityResult for a recheck.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivityForResult(intent, SETTINGS_ACTIVITY_REQUEST);
	}
	
	public void openLocationSettings() {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		// Started without a result, so the permission masks are not rechecked on return.
		startActivity(intent);
	}
	
}

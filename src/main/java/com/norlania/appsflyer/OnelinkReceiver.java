/*
 * Receives the deep-link broadcasts sent by AppsFlyer.sendBroadcasts and passes native code the
 * intent URI, the separator "?:" and the JSON attribution extra as one string, then clears all
 * extras from the activity's intent.
 */
package com.norlania.appsflyer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.Nornetia.Android.ClawActivityCommon;
import com.midara.IntentUtils;

public class OnelinkReceiver extends BroadcastReceiver
{
	static final boolean DEBUG = false;
    static final String TAG = "OnelinkReceiver";

	@Override
	public void onReceive(Context context, Intent intent)
	{
	    String key = ClawActivityCommon.mActivity.getApplicationContext().getPackageName() + ".appsflyer_data";
		nativeBroadcastDeeplink(intent.getData().toString() + "?:" + IntentUtils.getStringExtra(intent, key));
		ClawActivityCommon.mActivity.getIntent().replaceExtras((Bundle)null);
	}

	private static native void nativeBroadcastDeeplink(String deeplink);
}

/*
 * Fetches the device's Google Play advertising ID on a background thread through an AsyncTask and
 * passes the result to native code through onAdvertisingIdAcquired on the main thread. Any Play
 * Services or I/O failure is logged as an error, and native code then receives null.
 */
package com.norlania.advertising;

import android.os.AsyncTask;

import com.Nornetia.Android.ClawActivityCommon;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingId {
	public static void QueryAdvertisingId() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				AdvertisingIdClient.Info advertisingIdInfo = null;

				try {
					advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(ClawActivityCommon.mActivity.getApplicationContext());
				} catch (GooglePlayServicesNotAvailableException e) {
					Log(e.getLocalizedMessage(), true);
				} catch (GooglePlayServicesRepairableException e) {
					Log(e.getLocalizedMessage(), true);
				} catch (IOException e) {
					Log(e.getLocalizedMessage(), true);
				}

				String advertisingId = null;
				// If the lookup above failed, advertisingIdInfo is still null; catching the
				// NullPointerException from getId turns that case into a null result instead of
				// failing the background task.
				try {
					advertisingId = advertisingIdInfo.getId();
				} catch (NullPointerException e) {
					Log(e.getLocalizedMessage(), true);
				}

				return advertisingId;
			}

			@Override
			protected void onPostExecute(String advertisingId) {
				// onPostExecute runs on the main thread, so the native callback is always invoked
				// there, with null on failure.
				onAdvertisingIdAcquired(advertisingId);
			}
		}.execute();
	}

	private static void Log(String msg) {
		Log(msg, false);
	}

	private static void Log(String msg, boolean error) {
		if (error) {
			android.util.Log.e(TAG, msg);
		} else {
			android.util.Log.i(TAG, msg);
		}
	}

	private static native void onAdvertisingIdAcquired(String advertisingID);

	private static final String TAG = "AdvertisingId";
	private static final boolean DEBUG = true;
}

package com.midara;

import android.content.Intent;
import android.util.Log;

public class IntentUtils {

	private static final String TAG = "IntentUtils";

	/**
	 * The string extra under key, or null when the intent has none or its extras cannot be read
	 * (an extra of a class this process cannot unparcel throws while the bundle is read).
	 */
	public static String getStringExtra(Intent intent, String key) {
		try {
			return intent.getStringExtra(key);
		}
		catch(RuntimeException e) {
			Log.w(TAG, "cannot read extra " + key + ": " + e);
			return null;
		}
	}
}

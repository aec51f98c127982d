/*
 * Receives broadcast intents and hands the data URI of each, as a string, to native code through
 * nativeOpenLocation.
 */
package com.norlania.deeplink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DeepLinkReceiver extends BroadcastReceiver {
    
    static final String TAG = "DeepLinkReceiver";
    static final boolean DEBUG = false;
    
    static DeepLinkReceiver sReceiver;
    
    public void onReceive(Context context, Intent intent) {
        // The whole URI string is passed on, scheme included.
        nativeOpenLocation(intent.getData().toString());
    }
    
    private static native void nativeOpenLocation(String location);
}

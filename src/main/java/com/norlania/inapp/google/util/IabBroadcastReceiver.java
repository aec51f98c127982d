package com.norlania.inapp.google.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the store's broadcast that the user's purchases were updated (registered by the
 * caller for that action) and tells the listener.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
    /** Told each time the purchases-updated broadcast arrives. */
    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener mListener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is not read; every broadcast this receiver was registered for reaches the
        // listener.
        mListener.receivedBroadcast();
    }
}

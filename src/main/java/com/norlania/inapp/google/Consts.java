package com.norlania.inapp.google;

/**
 * Consts - Defines a set of constants used by the in-app store code.
 */
public class Consts {
    
    // Debug tag, for logging
    public static final String TAG = "InAppStore";
    
    // Enable debug mode
    public static final boolean DEBUG = false;
        
    // The request code used to start the purchase flow.
    public static final int RC_REQUEST = 10001;
}

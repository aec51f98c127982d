/*
 * Static helpers forward text to Android's log under one shared tag; I, D and E each pass their
 * own level to Msg, which picks the matching Log call.
 */
package com.midara.ads;

import android.util.Log;

/**
 * Writes every message under the single "MidaraAds" tag at one of three log levels.
 */
class Logger {

    enum DebugLevel {
        INFO, DEBUG, ERROR
    }

    private static final String name = "MidaraAds";

    public static void I(String text) {
        Msg(text, DebugLevel.INFO);
    }

    public static void D(String text) {
        Msg(text, DebugLevel.DEBUG);
    }

    public static void E(String text) {
        Msg(text, DebugLevel.ERROR);
    }

    /**
     * The switch covers all three enum values, so each call writes exactly one log line.
     */
    private static void Msg(String text, DebugLevel debugLevel) {
        switch (debugLevel) {
            case INFO:
                Log.i(name, text);
                break;
            case DEBUG:
                Log.d(name, text);
                break;
            case ERROR:
                Log.e(name, text);
                break;
        }
    }
}

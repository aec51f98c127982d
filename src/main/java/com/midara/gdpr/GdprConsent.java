/*
 * Stores one boolean consent flag in the app's default SharedPreferences under a single key, and
 * can read it, write it, check whether it is present, or remove it. Each overload without a
 * Context uses the application context of ClawActivityCommon.mActivity, so that activity must be
 * set first. isSet tells "never answered" apart from an explicit false, because get returns false
 * in both cases.
 */
package com.midara.gdpr;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.Nornetia.Android.ClawActivityCommon;

public class GdprConsent
{
    private static final String GDPR_KEY = "gdprConsent";

    public static boolean get(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(GDPR_KEY, false);
    }

    public static boolean get()
    {
        return get(ClawActivityCommon.mActivity.getApplicationContext());
    }

    public static void set (Context context, boolean value)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // commit blocks until the write is stored, whereas clear uses apply, which returns at once
        // and writes in the background.
        preferences.edit().putBoolean(GDPR_KEY, value).commit();
    }

    public static void set (boolean value)
    {
        set(ClawActivityCommon.mActivity.getApplicationContext(), value);
    }

    public static boolean isSet (Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.contains(GDPR_KEY);
    }

    public static boolean isSet ()
    {
        return isSet(ClawActivityCommon.mActivity.getApplicationContext());
    }

    /**
     * After removal isSet returns false again, and get falls back to false.
     */
    public static void clear()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ClawActivityCommon.mActivity.getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(GDPR_KEY);
        editor.apply();
    }
}

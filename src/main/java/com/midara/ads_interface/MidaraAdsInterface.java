/*
 * Exposes static entry points that native code calls to show video and banner ads and to close the
 * active placement, turning a source code and a relative path into a storage path or a URL before
 * handing it to MidaraAds with the activity held in ClawActivityCommon. init must run first: it
 * creates the listener instance and registers it with MidaraAds, whose six callbacks on that
 * instance are each relayed one-to-one to a private native method.
 */
package com.midara.ads_interface;

import android.util.Log;

import com.Nornetia.Android.ClawActivityCommon;
import com.midara.ads.MidaraAds;
import com.midara.ads.MidaraAdsListener;

/**
 * Bridges the MidaraAds SDK to native code: static entry points forward requests to MidaraAds, and
 * listener callbacks are relayed to the native hooks below.
 */
public class MidaraAdsInterface implements MidaraAdsListener
{
    private static final String name = "MidaraAdsInterface";

    public static void init()
    {
        MidaraAdsListener listener = sInstance = new MidaraAdsInterface();

        MidaraAds.init(listener);
    }

    /**
     * Builds no URL itself: what and callback are only prefixed with a directory path or passed
     * through, so relative paths must already start with a separator to join correctly.
     */
    public static void playVideo(String what, String callback, int whatSource, int callbackType, boolean kids, boolean showX)
    {
        Log.i(name, "playVideo, closeVideo: " + kids + ", showX: " + showX);

        // callbackType 1 prefixes callback with the app's files directory and 2 with the external
        // directory, while any other value leaves callback as given. Example: callbackType 1 with
        // "/cb.mp4" becomes the files directory path followed by "/cb.mp4".
        switch (callbackType)
        {
            case 1: callback = ClawActivityCommon.mFilesDir.getAbsolutePath() + callback; break;
            case 2: callback = ClawActivityCommon.mExternalDir + callback; break;
        }

        // whatSource 1 and 2 resolve what against those same two directories and play it as
        // Source.STORAGE; every other value passes what through unchanged as Source.URL.
        switch(whatSource)
        {
            case 1:
                //internal storage
                String path = ClawActivityCommon.mFilesDir.getAbsolutePath() + what;
                MidaraAds.playVideo(ClawActivityCommon.mActivity, path, callback, MidaraAds.Source.STORAGE, kids, showX);
                break;

            case 2:
                path = ClawActivityCommon.mExternalDir + what;
                MidaraAds.playVideo(ClawActivityCommon.mActivity, path, callback, MidaraAds.Source.STORAGE, kids, showX);
                break;

            default:
                MidaraAds.playVideo(ClawActivityCommon.mActivity, what, callback, MidaraAds.Source.URL, kids, showX);
                break;
        }
    }

    public static void showBanner(String what, int whatSource)
    {
        // Same source resolution as playVideo: 1 is the files directory, 2 the external directory,
        // and anything else is treated as a URL.
        switch(whatSource)
        {
            case 1:
                //internal storage
                String path = ClawActivityCommon.mFilesDir.getAbsolutePath() + what;
                MidaraAds.showBanner(ClawActivityCommon.mActivity, path, MidaraAds.Source.STORAGE);
                break;

            case 2:
                path = ClawActivityCommon.mExternalDir + what;
                MidaraAds.showBanner(ClawActivityCommon.mActivity, path, MidaraAds.Source.STORAGE);
                break;

            default:
                MidaraAds.showBanner(ClawActivityCommon.mActivity, what, MidaraAds.Source.URL);
                break;
        }
    }

    public static void closeActivePlacement()
    {
        MidaraAds.closeActivePlacement(ClawActivityCommon.mActivity);
    }

    private static MidaraAdsInterface sInstance;

    //callbacks
    @Override
    public void onVideoStarted()
    {
        nativeVideoStarted();
    }

    @Override
    public void onVideoFinished(boolean completed)
    {
        nativeVideoFinished(completed);
    }

    @Override
    public void onVideoError()
    {
        nativeVideoError();
    }

    @Override
    public void onBannerShown()
    {
        nativeBannerShown();
    }

    @Override
    public void onAction()
    {
        nativeOnAction();
    }

    @Override
    public void onClose()
    {
        nativeOnClose();
    }

    //native hooks
    private native void nativeVideoStarted();
    /**
     * completed is forwarded unchanged from onVideoFinished.
     */
    private native void nativeVideoFinished(boolean completed);
    private native void nativeVideoError();
    private native void nativeBannerShown();
    private native void nativeOnAction();
    private native void nativeOnClose();
}

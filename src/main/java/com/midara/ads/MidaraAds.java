/*
 * Launches the banner and video activities from a caller's activity and remembers which was
 * launched last so it can be closed. init must store a listener first; playVideo, showBanner and
 * closeActivePlacement each log an error and return while it is null. getUri turns each path into
 * a URI according to its Source, and the launched activities report back through the shared static
 * listener.
 */
package com.midara.ads;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class MidaraAds {

    /**
     * Read directly by both activities for their callbacks, so it must be set before either is
     * started.
     */
    public static MidaraAdsListener sListener;
    /**
     * Holds the request code of the last launch; it is 0 until the first launch and is never reset
     * afterwards.
     */
    private static int mCurrentActivity;

    private static final int BANNER_ACTIVITY = 1;
    private static final int VIDEO_ACTIVITY = 2;

    public static void init(MidaraAdsListener listener) {
        sListener = listener;
    }

    public static void playVideo(Activity activity, String videoPath, String interstitialPath, Source source, boolean closeVideoAfterWatching,
                                 boolean showX) {
        if (sListener == null) {
            Logger.E("HuugeAds not initialized! Please call the init() function first!");
            return;
        }

        Uri videoUri = getUri(activity, videoPath, source);
        // The interstitial image is always resolved as a storage path, whatever source the video
        // uses.
        Uri interstitialUri = getUri(activity, interstitialPath, Source.STORAGE);

        Logger.I("Opening video at: " + videoUri.toString() + ", interstitial: " + interstitialUri.toString());

        Intent videoActivity = new Intent(activity, MidaraVideoActivity.class);
        videoActivity.putExtra("videoUri", videoUri.toString());
        videoActivity.putExtra("imageUri", interstitialUri.toString());
        videoActivity.putExtra("closeVideoAfterWatching", closeVideoAfterWatching);
        videoActivity.putExtra("showX", showX);
        activity.startActivityForResult(videoActivity, VIDEO_ACTIVITY);
        mCurrentActivity = VIDEO_ACTIVITY;
    }

    public static void showBanner(Activity activity, String path, Source source) {
        if (sListener == null) {
            Logger.E("HuugeAds not initialized! Please call the init() function first!");
            return;
        }

        Uri imageUri = getUri(activity, path, source);
        Logger.I("Opening banner at: " + imageUri.toString());

        // The image URI travels as the intent's data, which MidaraBannerActivity reads with
        // getData().
        Intent bannerActivity = new Intent(Intent.ACTION_RUN, imageUri, activity, MidaraBannerActivity.class);
        activity.startActivityForResult(bannerActivity, BANNER_ACTIVITY);
        mCurrentActivity = BANNER_ACTIVITY;
    }

    public static void closeActivePlacement(Activity activity) {
        if (sListener == null) {
            Logger.E("HuugeAds not initialized! Please call the init() function first!");
            return;
        }

        if (mCurrentActivity == 0) {
            Logger.E("HuugeAds error: attempting to close a non-existant activity!");
            return;
        }

        activity.finishActivity(mCurrentActivity);
    }

    private static Uri getUri(Activity activity, String path, Source source) {
        switch (source) {
            case PACKAGE: {
                // The name is looked up as a raw resource, e.g. path "intro" becomes
                // "<package>:raw/intro", and the numeric id found becomes the last segment of the
                // android.resource URI.
                int id = activity.getResources().getIdentifier(activity.getPackageName() + ":raw/" + path, null, null);
                return Uri.parse("android.resource://" + activity.getPackageName() + "/" + id);
            }
            case STORAGE:
                return Uri.parse("file://" + path);
            default:
                return Uri.parse(path);
        }
    }

    public enum Source {
        PACKAGE, STORAGE, URL
    }
}

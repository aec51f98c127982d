// Stand-in for the ironSource mediation SDK's entry point (com.ironsource.mediationsdk.IronSource):
// a plain ad network, with no network behind it, that lets the game's ironSource bridge
// (com.midara.ironsource) run. It serves only after init with an app key and the ad unit; it
// serves blank banners, interstitials that open and close at once, and rewarded videos that play
// through and reward. Every call's work and every callback runs on the main thread. Nothing is
// capped unless a test caps it (setPlacementCapped).
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class IronSource
{
    public enum AD_UNIT { BANNER, INTERSTITIAL, REWARDED_VIDEO }

    private static String sAppKey;
    private static final Set<AD_UNIT> sAdUnits = Collections.synchronizedSet(EnumSet.noneOf(AD_UNIT.class));
    private static final Set<String> sCappedPlacements = Collections.synchronizedSet(new HashSet<String>());
    private static boolean sDebug;
    private static String sUserId;
    private static String sDynamicUserId;
    private static Boolean sConsent;
    private static InterstitialListener sInterstitialListener;
    private static RewardedVideoListener sRewardedVideoListener;
    private static volatile boolean sInterstitialReady;
    private static volatile boolean sRewardedVideoAvailable;
    private static boolean sTapNextRewardedVideo;

    /** Fetches a rewarded video when the network serves them, and reports it available. */
    private static final Runnable FETCH_REWARDED_VIDEO = new Runnable()
    {
        @Override public void run()
        {
            if (refusal(AD_UNIT.REWARDED_VIDEO, null) == null)
                setRewardedVideoAvailable(true);
        }
    };

    /** Starts a new session: nothing loaded, available or capped; then a rewarded video is fetched. */
    public static void init(Activity activity, String appKey, AD_UNIT... adUnits)
    {
        sAppKey = appKey;
        sAdUnits.clear();
        sAdUnits.addAll(Arrays.asList(adUnits));
        sCappedPlacements.clear();
        sInterstitialReady = false;
        sRewardedVideoAvailable = false;
        sTapNextRewardedVideo = false;
        post(FETCH_REWARDED_VIDEO);
    }

    public static void setAdaptersDebug(boolean debug)
    {
        sDebug = debug;
    }

    public static void setUserId(String userId)
    {
        sUserId = userId;
    }

    public static void setDynamicUserId(String dynamicUserId)
    {
        sDynamicUserId = dynamicUserId;
    }

    public static void setConsent(boolean consent)
    {
        sConsent = consent;
    }

    public static void setInterstitialListener(InterstitialListener listener)
    {
        sInterstitialListener = listener;
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener)
    {
        sRewardedVideoListener = listener;
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size)
    {
        return new IronSourceBannerLayout(activity, size);
    }

    public static void loadBanner(final IronSourceBannerLayout banner)
    {
        post(new Runnable()
        {
            @Override public void run()
            {
                if (banner.mDestroyed)
                    return;
                IronSourceError error = refusal(AD_UNIT.BANNER, banner.mPlacementName);
                if (error != null)
                {
                    banner.mListener.onBannerAdLoadFailed(error);
                    return;
                }
                banner.showBlankAd();
                banner.mListener.onBannerAdLoaded();
            }
        });
    }

    public static void destroyBanner(final IronSourceBannerLayout banner)
    {
        banner.destroy();
    }

    public static void loadInterstitial()
    {
        post(new Runnable()
        {
            @Override public void run()
            {
                IronSourceError error = refusal(AD_UNIT.INTERSTITIAL, null);
                if (error != null)
                {
                    sInterstitialListener.onInterstitialAdLoadFailed(error);
                    return;
                }
                sInterstitialReady = true;
                sInterstitialListener.onInterstitialAdReady();
            }
        });
    }

    public static boolean isInterstitialReady()
    {
        return sInterstitialReady;
    }

    public static void showInterstitial(final String placementName)
    {
        post(new Runnable()
        {
            @Override public void run()
            {
                IronSourceError error = refusal(AD_UNIT.INTERSTITIAL, placementName);
                if (error == null && !sInterstitialReady)
                    error = failure("no interstitial is ready to show");
                if (error != null)
                {
                    sInterstitialListener.onInterstitialAdShowFailed(error);
                    return;
                }
                sInterstitialReady = false;
                sInterstitialListener.onInterstitialAdOpened();
                sInterstitialListener.onInterstitialAdShowSucceeded();
                sInterstitialListener.onInterstitialAdClosed();
            }
        });
    }

    public static boolean isRewardedVideoAvailable()
    {
        return sRewardedVideoAvailable;
    }

    /** Plays the video through; it is then used up and the next one is fetched. */
    public static void showRewardedVideo(final String placementName)
    {
        post(new Runnable()
        {
            @Override public void run()
            {
                IronSourceError error = refusal(AD_UNIT.REWARDED_VIDEO, placementName);
                if (error == null && !sRewardedVideoAvailable)
                    error = failure("no rewarded video is available to show");
                if (error != null)
                {
                    sRewardedVideoListener.onRewardedVideoAdShowFailed(error);
                    return;
                }
                Placement placement = new Placement(placementName);
                boolean tapped = sTapNextRewardedVideo;
                sTapNextRewardedVideo = false;
                sRewardedVideoListener.onRewardedVideoAdOpened();
                sRewardedVideoListener.onRewardedVideoAdStarted();
                if (tapped)
                    sRewardedVideoListener.onRewardedVideoAdClicked(placement);
                sRewardedVideoListener.onRewardedVideoAdEnded();
                sRewardedVideoListener.onRewardedVideoAdRewarded(placement);
                sRewardedVideoListener.onRewardedVideoAdClosed();
                setRewardedVideoAvailable(false);
                post(FETCH_REWARDED_VIDEO);
            }
        });
    }

    public static boolean isBannerPlacementCapped(String placementName)
    {
        return sCappedPlacements.contains(placementName);
    }

    public static boolean isInterstitialPlacementCapped(String placementName)
    {
        return sCappedPlacements.contains(placementName);
    }

    public static boolean isRewardedVideoPlacementCapped(String placementName)
    {
        return sCappedPlacements.contains(placementName);
    }

    /** For tests: caps or frees a placement of every ad unit until the next init. */
    public static void setPlacementCapped(String placementName, boolean capped)
    {
        if (capped)
            sCappedPlacements.add(placementName);
        else
            sCappedPlacements.remove(placementName);
    }

    /** For tests: the viewer taps the next rewarded video shown. */
    public static void tapNextRewardedVideo()
    {
        sTapNextRewardedVideo = true;
    }

    /** For tests: what the app told the network about its user. */
    public static String getUserId()
    {
        return sUserId;
    }

    public static String getDynamicUserId()
    {
        return sDynamicUserId;
    }

    public static Boolean getConsent()
    {
        return sConsent;
    }

    private static void setRewardedVideoAvailable(boolean available)
    {
        if (sRewardedVideoAvailable == available)
            return;
        sRewardedVideoAvailable = available;
        sRewardedVideoListener.onRewardedVideoAvailabilityChanged(available);
    }

    /** Why the network does not serve this unit (or placement) now, or null when it does. */
    private static IronSourceError refusal(AD_UNIT adUnit, String placementName)
    {
        if (sAppKey == null || sAppKey.isEmpty())
            return failure("init was not called with an app key");
        if (!sAdUnits.contains(adUnit))
            return failure("init was not called with the ad unit " + adUnit);
        if (placementName != null && sCappedPlacements.contains(placementName))
            return failure("placement " + placementName + " is capped");
        return null;
    }

    private static IronSourceError failure(String message)
    {
        if (sDebug)
            Log.w("IronSource", message);
        return new IronSourceError(message);
    }

    private static void post(Runnable work)
    {
        new Handler(Looper.getMainLooper()).post(work);
    }
}

/*
 * Static facade called from native code. initialize starts the SDK on the UI thread and creates
 * the interstitial and rewarded listeners. The setup methods load interstitials and rebuild the
 * banner, and the try methods show an ad only if it is ready. The native on* methods are the
 * callbacks that Banner, Interstitial and RewardedAd report through, and the static fields are
 * shared between the calling thread and the UI thread.
 */
package com.midara.ironsource;

import com.Nornetia.Android.ClawActivityCommon;
import com.ironsource.mediationsdk.IronSource;

public class Ironsource
{
	private static boolean sIsInit = false;
	private static boolean sHasConsent = false;
	/**
	 * volatile because the UI-thread init writes these fields while other threads read them.
	 */
	private static volatile Interstitial sInterstitial = null;
	/**
	 * Holds at most one banner; setupBanner destroys the previous one before replacing it.
	 */
	private static Banner sBanner = null;
	private static volatile RewardedAd sRewardedAd = null;

	public static void initialize(final boolean debugMode, final String appKey)
	{
		ClawActivityCommon.mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {

				IronSource.init (ClawActivityCommon.mActivity, appKey, IronSource.AD_UNIT.BANNER, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO);

				IronSource.setAdaptersDebug(debugMode);
				sInterstitial = new Interstitial();
				sRewardedAd = new RewardedAd();

			}
		});

		// Set before the UI-thread init runs, so sInterstitial and sRewardedAd can still be null
		// right after this returns; until then their ads are not ready.
		sIsInit = true;

	}

	/**
	 * The same id is set as both the user id and the dynamic user id.
	 */
	public static void setUserId( String userId){
		IronSource.setUserId(userId);
		IronSource.setDynamicUserId(userId);
	}
	public static void setupInterstitial()
	{
		// Skips the request when an interstitial is already ready, so repeated calls do not start
		// another load.
		if (!sIsInit || IronSource.isInterstitialReady())
			return;

		IronSource.loadInterstitial();
	}


	public static void setupBanner( final String placement, final int align )
	{
		// A capped placement leaves the current banner as it is.
		if (!sIsInit || IronSource.isBannerPlacementCapped(placement))
			return;

		if(sBanner != null){
			sBanner.destroy();
			sBanner = null;
		}

		ClawActivityCommon.mActivity.runOnUiThread(new Runnable() {
			@Override public void run() {
				// A banner that an earlier call posted meanwhile is torn down too.
				if(sBanner != null)
					sBanner.destroy();
				sBanner = new Banner(placement, align);
			}
		});
	}

	public static boolean isInterstitialLoaded(final String placement)
	{
		return sInterstitial != null && sInterstitial.isReady(placement);
	}

	public static boolean isRewardedAdLoaded(final String placement)
	{
		return sRewardedAd != null && sRewardedAd.isReady(placement);
	}

	public static boolean isBannerVisible()
	{
		if (sBanner == null)
			return false;

		return sBanner.isVisible();
	}

	public static boolean tryInterstitial( final String placement )
	{
        if( sInterstitial != null && sInterstitial.isReady(placement)){
            sInterstitial.show(placement);
            return true;
        }

		// A failed try starts a new load, so a later call may succeed; tryRewardedAd has no such
		// step, because rewarded readiness arrives through onRewardedVideoAvailabilityChanged
		// instead.
		IronSource.loadInterstitial();

		return false;
	}

	public static boolean tryRewardedAd( final String placement )
	{
		if( sRewardedAd != null && sRewardedAd.isReady(placement)){
			sRewardedAd.show(placement);
			return true;
		}

		return false;
	}

	public static void setBannerVisible(final boolean visible)
	{
		if (sBanner == null)
			return;

		sBanner.setVisible(visible);
	}

	public static void setConsentStatus(boolean hasConsent){
		sHasConsent = hasConsent;
		// Cached so that getConsentStatus can answer without asking the SDK; it reflects only the
		// last call here and is false before any call.
		IronSource.setConsent(sHasConsent);
	}

	public static boolean getConsentStatus(){
		return sHasConsent;
	}

	public static native void onAdLoaded(final String adType);
	public static native void onAdFailedToLoad(final String adType, final String errorCode);
	public static native void onAdStarted(final String adType);
	public static native void onAdCompleted(final String adType);
	public static native void onAdClicked(final String adType);
	public static native void onAdClosed(final String adType);
	public static native void onAdVideoError(final String adType, final String errorCode);
}

/*
 * Forwards ironSource interstitial events to native code through Ironsource's static methods, each
 * tagged with the interstitial ad-type string. Constructing an instance registers it as the SDK's
 * interstitial listener, and show posts the actual display to the UI thread.
 */
package com.midara.ironsource;

import com.Nornetia.Android.ClawActivityCommon;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

public class Interstitial implements InterstitialListener
{
    public Interstitial()
    {
        IronSource.setInterstitialListener(this);
    }

    public void show( final String placement)
    {
		ClawActivityCommon.mActivity.runOnUiThread(new Runnable()
		{
			@Override public void run() {
                IronSource.showInterstitial(placement);
            }
		});
    }

    public boolean isReady( final String placement)
    {
        // Ready means an ad is loaded and this placement has not hit its cap; a capped placement
        // reports false even when an ad is loaded.
        return IronSource.isInterstitialReady() && !IronSource.isInterstitialPlacementCapped(placement);
    }

    @Override public void onInterstitialAdReady(){
        Ironsource.onAdLoaded("AdType^Interstitial");
    }
    @Override public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
        Ironsource.onAdFailedToLoad("AdType^Interstitial", ironSourceError.getErrorMessage());
    }
    @Override public void onInterstitialAdOpened(){
        Ironsource.onAdStarted("AdType^Interstitial");
    }
    @Override public void onInterstitialAdClosed(){
        Ironsource.onAdClosed("AdType^Interstitial");
    }
    /**
     * Nothing is reported here; native code learns that an ad was shown from
     * onInterstitialAdOpened.
     */
    @Override public void onInterstitialAdShowSucceeded(){

    }
    @Override public void onInterstitialAdShowFailed(IronSourceError ironSourceError){
        // Show failures go to onAdVideoError rather than onAdFailedToLoad, so native code can tell
        // them apart from load failures.
        Ironsource.onAdVideoError("AdType^Interstitial", ironSourceError.getErrorMessage());
    }
    @Override public void onInterstitialAdClicked(){
        Ironsource.onAdClicked("AdType^Interstitial");
    }
}

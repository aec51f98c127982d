/*
 * Forwards ironSource rewarded-video events to native code through Ironsource; constructing an
 * instance registers it as the SDK's rewarded-video listener. show posts the display to the UI
 * thread, and isReady combines availability with the placement's cap.
 */
package com.midara.ironsource;

import com.Nornetia.Android.ClawActivityCommon;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class RewardedAd implements RewardedVideoListener
{
    public RewardedAd()
    {
        IronSource.setRewardedVideoListener(this);
    }

    public void show( final String placement )
    {
		ClawActivityCommon.mActivity.runOnUiThread(new Runnable()
		{
			@Override public void run() {
                IronSource.showRewardedVideo(placement);
            }
		});
    }

    public boolean isReady( final String placement)
    {
        return IronSource.isRewardedVideoAvailable() && !IronSource.isRewardedVideoPlacementCapped(placement);
    }

	@Override
	public void onRewardedVideoAdOpened() {
        Ironsource.onAdStarted("AdType^Rewarded");
	}

	@Override
	public void onRewardedVideoAdClosed() {
        Ironsource.onAdClosed("AdType^Rewarded");
	}

	/**
	 * Availability changes stand in for load results: true reports a load, and false reports a
	 * load failure with a fixed error string, so native code may see either one several times as
	 * availability changes.
	 */
	@Override
	public void onRewardedVideoAvailabilityChanged(boolean available) {
        if( available){
            Ironsource.onAdLoaded("AdType^Rewarded");
        }
        else{
            Ironsource.onAdFailedToLoad("AdType^Rewarded", "ERR_AVAILABILITY_FALSE");
        }
	}

	@Override
	public void onRewardedVideoAdStarted() {

	}

	@Override
	public void onRewardedVideoAdEnded() {

	}

	@Override
	public void onRewardedVideoAdRewarded(Placement placement) {
        // The reward and click callbacks pass the placement name instead of the ad-type string
        // used elsewhere, so native code receives both forms in the adType argument.
        Ironsource.onAdCompleted(placement.getPlacementName());
	}

	@Override
	public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
        // Show failures go to onAdVideoError, as for interstitials, keeping them apart from
        // availability losses.
        Ironsource.onAdVideoError("AdType^Rewarded", ironSourceError.getErrorMessage());
	}

	@Override
	public void onRewardedVideoAdClicked(Placement placement) {
        Ironsource.onAdClicked(placement.getPlacementName());
	}
}

// Stand-in for the ironSource SDK's rewarded-video events
// (com.ironsource.mediationsdk.sdk.RewardedVideoListener): part of the plain ad network in stubs/java
// that lets the game's ironSource bridge run without the SDK.
package com.ironsource.mediationsdk.sdk;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;

public interface RewardedVideoListener
{
    void onRewardedVideoAdOpened();
    void onRewardedVideoAdClosed();
    void onRewardedVideoAvailabilityChanged(boolean available);
    void onRewardedVideoAdStarted();
    void onRewardedVideoAdEnded();
    void onRewardedVideoAdRewarded(Placement placement);
    void onRewardedVideoAdShowFailed(IronSourceError error);
    void onRewardedVideoAdClicked(Placement placement);
}

// Stand-in for the ironSource SDK's banner events (com.ironsource.mediationsdk.sdk.BannerListener):
// part of the plain ad network in stubs/java that lets the game's ironSource bridge run without the SDK.
package com.ironsource.mediationsdk.sdk;

import com.ironsource.mediationsdk.logger.IronSourceError;

public interface BannerListener
{
    void onBannerAdLoaded();
    void onBannerAdLoadFailed(IronSourceError error);
    void onBannerAdClicked();
    void onBannerAdScreenPresented();
    void onBannerAdScreenDismissed();
    void onBannerAdLeftApplication();
}

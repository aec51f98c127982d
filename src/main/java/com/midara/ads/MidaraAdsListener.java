/*
 * Callbacks that both ad activities invoke through the listener stored by MidaraAds.init.
 */
package com.midara.ads;

public interface MidaraAdsListener {

    void onAction();

    void onClose();

    void onBannerShown();

    void onVideoStarted();

    void onVideoFinished(boolean completed);

    void onVideoError();
}

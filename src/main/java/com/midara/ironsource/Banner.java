/*
 * Builds one ironSource banner as an overlay on the activity. The SDK banner view sits inside a
 * FrameLayout, which sits inside a full-screen RelativeLayout whose gravity places it; the overlay
 * is attached and the load started on the UI thread. The listener callbacks clear mIsLoading and
 * report to native code through Ironsource, and isVisible and setVisible only act after that.
 * destroy detaches the views and frees the SDK banner; Ironsource creates a new Banner each time
 * rather than reusing one.
 */
package com.midara.ironsource;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.Nornetia.Android.ClawActivityCommon;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;

public class Banner implements BannerListener
{
    private IronSourceBannerLayout mBanner;
    private RelativeLayout mRelativeLayout;
    private FrameLayout mBannerContainer;
    /**
     * Starts true and is cleared by either load result, success or failure, so setVisible does
     * nothing until the SDK answers.
     */
    private boolean mIsLoading = true;

    Banner(final String placement, int bannerAlignment)
    {
        if(mBanner == null)
            mBanner = IronSource.createBanner (ClawActivityCommon.mActivity, ISBannerSize.BANNER);

        mBanner.setBannerListener(this);
        mBanner.setPlacementName(placement);

        if(mBannerContainer == null)
            mBannerContainer = new FrameLayout(ClawActivityCommon.mActivity);

        if(mRelativeLayout == null)
            mRelativeLayout = new RelativeLayout(ClawActivityCommon.mActivity);

        // Alignment codes run row by row: 0 to 2 are top left, top center and top right, 3 is the
        // screen center, and 4 to 6 are bottom left, bottom center and bottom right; any other
        // value keeps the layout's default gravity.
        switch (bannerAlignment)
        {
            case 0:
                mRelativeLayout.setGravity(Gravity.LEFT|Gravity.TOP);
                break;
            case 1:
                mRelativeLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                break;
            case 2:
                mRelativeLayout.setGravity(Gravity.RIGHT|Gravity.TOP);
                break;
            case 3:
                mRelativeLayout.setGravity(Gravity.CENTER);
                break;
            case 4:
                mRelativeLayout.setGravity(Gravity.LEFT|Gravity.BOTTOM);
                break;
            case 5:
                mRelativeLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                break;
            case 6:
                mRelativeLayout.setGravity(Gravity.RIGHT|Gravity.BOTTOM);
                break;
            default:
                break;
        }

        mBannerContainer.setVisibility(View.VISIBLE);
        mRelativeLayout.addView(mBannerContainer);
        mBannerContainer.addView(mBanner, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

		// Ironsource constructs Banner inside a UI-thread runnable, and runOnUiThread called on
		// the UI thread runs the block at once instead of queueing it.
		ClawActivityCommon.mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
                // FILL_PARENT in both directions makes the RelativeLayout cover the whole content
                // area, so its gravity can place the banner anywhere on screen.
                ClawActivityCommon.mActivity.addContentView(mRelativeLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                IronSource.loadBanner(mBanner);
			}
		});
    }

    boolean isVisible()
    {
    	// Checks only the banner view's own visibility, which setVisible and onBannerAdLoaded
    	// change; the container stays VISIBLE throughout.
    	return !mIsLoading && mBanner != null && mBannerContainer != null && mBanner.getVisibility() == View.VISIBLE;
    }

    void setVisible(final boolean visible)
    {
    	// Ignored while the banner is still loading or its views are missing.
        if( mIsLoading || mBanner == null || mBannerContainer == null)
            return;

        ClawActivityCommon.mActivity.runOnUiThread(new Runnable() {
            @Override public void run() {
                // GONE rather than INVISIBLE, so the hidden banner takes no layout space.
                mBanner.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void destroy()
    {
        ClawActivityCommon.mActivity.runOnUiThread(new Runnable() {
            @Override public void run() {
                // Runs on the UI thread, after any pending constructor work has run.
                if(mBanner == null)
                    return;

                mBannerContainer.removeAllViews();
                mRelativeLayout.removeAllViews();
                // the overlay leaves the activity too
                if(mRelativeLayout.getParent() != null)
                    ((ViewGroup) mRelativeLayout.getParent()).removeView(mRelativeLayout);
                // The views are detached first, and only then does the SDK release the banner.
                IronSource.destroyBanner(mBanner);
            }
        });
    }

    @Override public void onBannerAdLoaded()
    {
        // The banner is shown on every successful load; a hide requested before loading finished
        // has no lasting effect, since setVisible ignored it.
        mBanner.setVisibility(View.VISIBLE);
        mIsLoading = false;

        Ironsource.onAdLoaded("AdType^Banner");
    }

    @Override public void onBannerAdLoadFailed(IronSourceError error)
    {
        mIsLoading = false;
        // Native code gets the SDK error message, not a numeric code, as the second argument.
        Ironsource.onAdFailedToLoad("AdType^Banner", error.getErrorMessage());
    }

    @Override public void onBannerAdClicked()
    {
        Ironsource.onAdClicked("AdType^Banner");
    }

    @Override public void onBannerAdLeftApplication(){}
    @Override public void onBannerAdScreenDismissed(){}
    @Override public void onBannerAdScreenPresented() {}
}

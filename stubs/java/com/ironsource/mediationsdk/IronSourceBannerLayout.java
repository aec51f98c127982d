// Stand-in for the ironSource SDK's banner view (com.ironsource.mediationsdk.IronSourceBannerLayout):
// part of the plain ad network in stubs/java that lets the game's ironSource bridge run without the SDK.
// A loaded banner holds one blank ad of the banner's size.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.sdk.BannerListener;

public class IronSourceBannerLayout extends FrameLayout
{
    private final ISBannerSize mSize;
    BannerListener mListener;
    String mPlacementName;
    boolean mDestroyed;

    IronSourceBannerLayout(Activity activity, ISBannerSize size)
    {
        super(activity);
        mSize = size;
    }

    public void setBannerListener(BannerListener listener)
    {
        mListener = listener;
    }

    public void setPlacementName(String placementName)
    {
        mPlacementName = placementName;
    }

    /** Replaces what the banner shows with a blank ad of the banner's size. */
    void showBlankAd()
    {
        float density = getResources().getDisplayMetrics().density;
        View ad = new View(getContext());
        ad.setBackgroundColor(Color.LTGRAY);
        removeAllViews();
        addView(ad, new FrameLayout.LayoutParams(Math.round(mSize.mWidthDp * density), Math.round(mSize.mHeightDp * density), Gravity.CENTER));
    }

    void destroy()
    {
        mDestroyed = true;
        removeAllViews();
    }
}

// Stand-in for the ironSource SDK's banner sizes (com.ironsource.mediationsdk.ISBannerSize):
// part of the plain ad network in stubs/java that lets the game's ironSource bridge run without the SDK.
package com.ironsource.mediationsdk;

/**
 * Only BANNER is defined in this stub, unlike the SDK's class, which also has LARGE, RECTANGLE and
 * SMART.
 */
public class ISBannerSize
{
    /** The standard banner, 320 by 50 dp. */
    public static final ISBannerSize BANNER = new ISBannerSize(320, 50);

    final int mWidthDp;
    final int mHeightDp;

    ISBannerSize(int widthDp, int heightDp)
    {
        mWidthDp = widthDp;
        mHeightDp = heightDp;
    }
}

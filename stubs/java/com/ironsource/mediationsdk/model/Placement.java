// Stand-in for the ironSource SDK's ad placement (com.ironsource.mediationsdk.model.Placement):
// part of the plain ad network in stubs/java that lets the game's ironSource bridge run without the SDK.
package com.ironsource.mediationsdk.model;

/**
 * Unlike the SDK's placement, this stub's placement carries no reward name or amount.
 */
public class Placement
{
    private final String mName;

    public Placement(String name)
    {
        mName = name;
    }

    public String getPlacementName()
    {
        return mName;
    }
}

// Stand-in for the ironSource SDK's error report (com.ironsource.mediationsdk.logger.IronSourceError):
// part of the plain ad network in stubs/java that lets the game's ironSource bridge run without the SDK.
package com.ironsource.mediationsdk.logger;

/**
 * Unlike the SDK's error, this stub's error holds only a message and no error code.
 */
public class IronSourceError
{
    private final String mMessage;

    public IronSourceError(String message)
    {
        mMessage = message;
    }

    public String getErrorMessage()
    {
        return mMessage;
    }
}

package com.norlania.inapp.google.util;

/**
 * 	This is an exception thrown when one of our methods fails.
 * This can occur either because of an error setting up, an error connecting to the
 * billing service, or a user-cancellation, or other causes.
 * An IabResult (success, failure, etc) is usually associated with this exception.
 */
public class IabException extends Exception {
    IabResult mResult;

    /**
     * Chains to the two-argument form with no cause, so the message always comes from the result.
     */
    public IabException(IabResult r) {
        this(r, null);
    }
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    public IabException(IabResult r, Exception cause) {
        // The exception message is taken from the result, so r must not be null.
        super(r.getMessage(), cause);
        mResult = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the IAB result (error) that this exception signals. */
    public IabResult getResult() { return mResult; }
}

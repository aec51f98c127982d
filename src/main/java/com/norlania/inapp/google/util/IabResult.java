package com.norlania.inapp.google.util;

/**
 * The outcome of a billing operation: a response code and a message. Codes 0 and up are the
 * store's answers (0 is success), negative codes are failures the helper found itself; both are
 * listed in IabHelper.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }
    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    /**
     * Only 0 counts as success; every other store code and every negative helper code is a
     * failure.
     */
    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }
    public String toString() { return "IabResult: " + mMessage + " (" + mResponse + ")"; }
}

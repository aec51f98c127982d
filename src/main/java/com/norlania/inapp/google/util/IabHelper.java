package com.norlania.inapp.google.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.norlania.billing.stub.StoreBilling;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the billing service of the device's store: setup binds to it, the other operations
 * query purchases and products, start the store's purchase screen and consume purchases.
 * Only one async operation runs at a time, and every listener is called on the main thread.
 * Each purchase the store hands over must carry a signature (SHA256withRSA over the purchase
 * data) that verifies against the public key given to the constructor; one that does not is a
 * failure (IABHELPER_BAD_PURCHASE) and is never handed on as a purchase.
 */
public class IabHelper {
    // The store's response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    // The helper's own codes
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_BAD_PURCHASE = -1101;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final String TAG = "IabHelper";

    Context mContext;
    String mSignatureBase64;
    /**
     * Listeners are posted here so they run on the main thread whichever thread started the
     * operation.
     */
    Handler mMainHandler = new Handler(Looper.getMainLooper());
    boolean mDebugLog = false;

    StoreBilling mService;
    ServiceConnection mServiceConn;

    /**
     * One flag for every async operation; mAsyncOperation names the running one for the error
     * message.
     */
    boolean mAsyncInProgress = false;
    String mAsyncOperation = "";
    /**
     * Set when disposal is asked for during an operation; flagEndAsync then disposes.
     */
    boolean mDisposeAfterAsync = false;

    // The purchase flow waiting for its screen's result
    int mRequestCode;
    String mPurchasingItemType;
    /**
     * Non-null only while the purchase screen is out; handleActivityResult and dispose clear it.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }
    public interface QueryInventoryFinishedListener {
        /** inv is null when the query failed. */
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }
    public interface OnIabPurchaseFinishedListener {
        /** info is null unless the purchase succeeded. */
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /** Thrown when an async operation is asked for while another one is running. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * @param base64PublicKey the app's public key (X.509, base64) that purchase signatures are
     *                        verified against
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // The binding is made on the application context, so dispose unbinds with the same
        // context.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }

    /**
     * Binds to the store's billing service and asks whether billing works. Where the device has
     * no such service, the listener gets BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // setPackage makes the intent explicit, which bindService requires on recent Android
        // versions.
        Intent intent = new Intent(StoreBilling.ACTION_BIND).setPackage(StoreBilling.STORE_PACKAGE);
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = StoreBilling.asInterface(service);
                // Service callbacks arrive on the main thread, so the setup listener is called
                // there too.
                int response = mService.isBillingSupported(ITEM_TYPE_INAPP);
                logDebug("Billing support: " + response);
                listener.onIabSetupFinished(new IabResult(response,
                        response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing not supported."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // mServiceConn is kept, so dispose still unbinds after a disconnect;
                // IsServiceValid turns false.
                mService = null;
            }
        };
        // With no matching service or a failed bind, the result is posted, never delivered inside
        // startSetup. The connection is not kept, so dispose has nothing to unbind.
        if (mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()
                || !mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
            mMainHandler.post(new Runnable() {
                public void run() {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "No billing service on this device."));
                }
            });
            return;
        }
        // Kept only once bindService has succeeded.
        mServiceConn = conn;
    }

    public boolean IsServiceValid() {
        return mService != null;
    }

    /** Lets a running async operation end, then unbinds; at once when none is running. */
    public void disposeWhenFinished() {
        if (mAsyncInProgress) mDisposeAfterAsync = true;
        else dispose();
    }

    void dispose() {
        logDebug("Disposing.");
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
        mDisposeAfterAsync = false;
    }

    /**
     * Throws with both operation names and changes nothing when another operation runs.
     */
    void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress)
            throw new IabAsyncInProgressException("Can't start " + operation + ": "
                    + mAsyncOperation + " is in progress.");
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    void flagEndAsync() {
        // The flag is cleared before a deferred dispose, so the helper is idle once disposed.
        mAsyncInProgress = false;
        if (mDisposeAfterAsync) dispose();
    }

    // ==================================================
    // Purchases

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener);
    }

    /**
     * Starts the store's purchase screen for result with requestCode; the result is read by
     * handleActivityResult, which the activity must pass its results to.
     */
    void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
            OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
        // Checked first, so a second flow throws before it can overwrite the pending request code
        // and listener.
        flagStartAsync("launchPurchaseFlow");
        mRequestCode = requestCode;
        mPurchasingItemType = itemType;
        mPurchaseListener = listener;
        act.startActivityForResult(mService.getPurchaseIntent(itemType, sku), requestCode);
    }

    /**
     * Reads the purchase screen's result. Returns false when the result is not the one the
     * purchase flow waits for.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, or none pending, returns false and changes nothing, so the activity
        // can route it elsewhere.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared and ended before the listener runs: a repeated result returns false, and the
        // listener may start another operation.
        mPurchaseListener = null;
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        // A non-OK result code or missing data counts as a user cancel.
        if (resultCode != Activity.RESULT_OK || data == null) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase cancelled.");
        } else if (data.getIntExtra(StoreBilling.RESPONSE_CODE, 0) != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(data.getIntExtra(StoreBilling.RESPONSE_CODE, 0), "Purchase not made.");
        } else {
            try {
                purchase = checkedPurchase(mPurchasingItemType, data.getStringExtra(StoreBilling.PURCHASE_DATA),
                        data.getStringExtra(StoreBilling.SIGNATURE));
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.");
            } catch (IabException e) {
                result = e.getResult();
            }
        }
        logDebug("Purchase result: " + result);
        // Called directly on the calling thread, not posted.
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * The purchase, once its signature verifies against the app's public key; otherwise an
     * IabException with IABHELPER_BAD_PURCHASE.
     */
    Purchase checkedPurchase(String itemType, String data, String signature) throws IabException {
        try {
            Signature check = Signature.getInstance("SHA256withRSA");
            check.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            // The signature covers the exact UTF-8 bytes of the JSON string, so any reformatting
            // makes it fail.
            check.update(data.getBytes("UTF-8"));
            if (check.verify(Base64.decode(signature, Base64.DEFAULT)))
                return new Purchase(itemType, data, signature);
        } catch (Exception e) {
            // A missing or malformed key, signature or purchase data verifies nothing.
            logDebug("Purchase check: " + e);
        }
        throw new IabException(IABHELPER_BAD_PURCHASE, "Purchase signature verification failed.");
    }

    // ==================================================
    // Queries

    /**
     * The user's in-app purchases and, when querySkuDetails is set, the details of the products
     * in moreSkus that the store knows. Fails when any purchase fails its check.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        // Runs on the calling thread and makes binder calls there; subscriptions are not included.
        Inventory inv = new Inventory();
        queryPurchases(inv, ITEM_TYPE_INAPP);
        // A null moreSkus skips product details even when querySkuDetails is set.
        if (querySkuDetails && moreSkus != null) {
            for (String json : mService.getProductDetails(moreSkus)) {
                try {
                    inv.addSkuDetails(new SkuDetails(json));
                } catch (org.json.JSONException e) {
                    // Unreadable product JSON fails the whole query with IABHELPER_BAD_PURCHASE.
                    throw new IabException(IABHELPER_BAD_PURCHASE, "Unreadable product details.", e);
                }
            }
        }
        return inv;
    }

    void queryPurchases(Inventory inv, String itemType) throws IabException {
        Bundle owned = mService.getPurchases(itemType);
        List<String> data = owned.getStringArrayList(StoreBilling.PURCHASE_DATA_LIST);
        List<String> signatures = owned.getStringArrayList(StoreBilling.SIGNATURE_LIST);
        // The two lists run in parallel: signature i belongs to purchase i. One bad purchase
        // throws and ends the query.
        for (int i = 0; i < data.size(); i++)
            inv.addPurchase(checkedPurchase(itemType, data.get(i), signatures.get(i)));
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        queryInventoryAsync(querySkuDetails, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // The query itself runs before this method returns; only the listener is posted. The flag
        // stays set until then, so a second call before the main loop runs throws.
        flagStartAsync("queryInventory");
        Inventory inv = null;
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        try {
            inv = queryInventory(querySkuDetails, moreSkus);
        } catch (IabException e) {
            result = e.getResult();
        }
        postQueryFinished(listener, result, inv);
    }

    /** The user's subscriptions. */
    public void querySubscriptionAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("querySubscription");
        Inventory inv = new Inventory();
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Subscription query successful.");
        try {
            queryPurchases(inv, ITEM_TYPE_SUBS);
        } catch (IabException e) {
            result = e.getResult();
            // Null on failure, as the listener's contract says.
            inv = null;
        }
        postQueryFinished(listener, result, inv);
    }

    void postQueryFinished(final QueryInventoryFinishedListener listener, final IabResult result, final Inventory inv) {
        mMainHandler.post(new Runnable() {
            public void run() {
                // Ended before the listener runs, so the listener can start the next operation; a
                // deferred dispose happens first.
                flagEndAsync();
                listener.onQueryInventoryFinished(result, inv);
            }
        });
    }

    // ==================================================
    // Consumption

    public void consumeAsync(Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        final List<Purchase> purchases = new ArrayList<Purchase>();
        purchases.add(purchase);
        // consumeAll sets the async flag, so a busy helper throws before anything is consumed.
        final List<IabResult> results = consumeAll(purchases);
        mMainHandler.post(new Runnable() {
            public void run() {
                flagEndAsync();
                listener.onConsumeFinished(purchases.get(0), results.get(0));
            }
        });
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener)
            throws IabAsyncInProgressException {
        final List<IabResult> results = consumeAll(purchases);
        mMainHandler.post(new Runnable() {
            public void run() {
                flagEndAsync();
                listener.onConsumeMultiFinished(purchases, results);
            }
        });
    }

    /** Consumes each purchase at the store; one result per purchase, in the same order. */
    List<IabResult> consumeAll(List<Purchase> purchases) throws IabAsyncInProgressException {
        // Consumption runs on the calling thread; the caller posts the flag's release with the
        // listener.
        flagStartAsync("consume");
        List<IabResult> results = new ArrayList<IabResult>();
        for (Purchase p : purchases) {
            // A failed consume does not stop the loop; each purchase gets its own result.
            int response = mService.consume(p.getToken());
            results.add(new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                    ? "Consumed " : "Could not consume ") + p.getSku()));
        }
        return results;
    }
}

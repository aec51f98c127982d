package com.norlania.billing.stub;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import java.util.List;

/**
 * Stand-in for the billing interface of the device's store app (outside code, not to be had
 * here): what com.norlania.inapp.google.util.IabHelper binds to with an Intent of ACTION_BIND
 * for STORE_PACKAGE, and what the store's purchase screen gives back. Own design, written from
 * the helper's calls; StandInStore implements it.
 *
 * Response codes: OK 0, ITEM_ALREADY_OWNED 7, ITEM_NOT_OWNED 8. Purchase data is JSON
 * {"type", "sku", "token"}, signed by the store (SHA256withRSA, base64); product details are
 * JSON {"sku", "title", "description", "price"}.
 */
public interface StoreBilling extends IInterface {
    String DESCRIPTOR = "com.norlania.billing.stub.StoreBilling";
    String STORE_PACKAGE = "com.norlania.billing.store";
    String ACTION_BIND = "com.norlania.billing.BIND";
    String ACTION_PURCHASE = "com.norlania.billing.PURCHASE";

    // Extras of the purchase screen's result
    String RESPONSE_CODE = "response";
    String PURCHASE_DATA = "purchase";
    String SIGNATURE = "signature";

    // Keys of getPurchases(): purchase data and their signatures, index for index
    String PURCHASE_DATA_LIST = "purchases";
    String SIGNATURE_LIST = "signatures";

    int OK = 0;
    int ITEM_ALREADY_OWNED = 7;
    int ITEM_NOT_OWNED = 8;

    /** Whether billing of that item type ("inapp", "subs") works: a response code. */
    int isBillingSupported(String itemType);

    /** The details of those products that the store knows, in the order asked. */
    List<String> getProductDetails(List<String> skus);

    /** The purchases of that item type that the user owns. */
    Bundle getPurchases(String itemType);

    /** The Intent of the store's purchase screen for that product, to be started for result. */
    Intent getPurchaseIntent(String itemType, String sku);

    /** Consumes the owned purchase with that token: a response code. */
    int consume(String token);

    /** The interface behind the binder that binding to the store's service gave. */
    static StoreBilling asInterface(IBinder binder) {
        return (StoreBilling) binder.queryLocalInterface(DESCRIPTOR);
    }
}

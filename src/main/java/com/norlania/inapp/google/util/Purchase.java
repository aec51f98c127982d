package com.norlania.inapp.google.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase of an in-app product or a subscription: the store's purchase data (JSON with the
 * SKU and the purchase token) and the store's signature over it. IabHelper makes one from the
 * store's data only once the signature has been verified.
 */
public class Purchase {
    String mItemType;
    String mSku;
    String mToken;
    String mOriginalJson;
    String mSignature;

    /**
     * Carries only the item type; SKU, token, JSON and signature stay null.
     */
    public Purchase(String itemType) {
        mItemType = itemType;
    }
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject o = new JSONObject(mOriginalJson);
        // getString throws JSONException when sku or token is absent, so this constructor never
        // yields a Purchase without both.
        mSku = o.getString("sku");
        mToken = o.getString("token");
    }

    public String getSku() { return mSku; }
    public String getToken() { return mToken; }
}

package com.norlania.inapp.google.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store describes it (JSON with its SKU, title, description and formatted
 * price).
 */
public class SkuDetails {
    String mSku;
    String mTitle;
    String mDescription;
    String mPrice;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // Only sku is required; title, description and price read as empty strings when absent.
        mSku = o.getString("sku");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        mPrice = o.optString("price");
    }

    public String getSku() { return mSku; }
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
    public String getPrice() { return mPrice; }
}

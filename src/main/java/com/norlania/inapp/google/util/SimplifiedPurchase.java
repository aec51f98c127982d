package com.norlania.inapp.google.util;

/**
 * Purchase contains minimum info (SKU and token needed for consuming)
 *
 */
public class SimplifiedPurchase extends Purchase
{
    /**
     * Only the item type, SKU and token are set; other purchase fields keep their defaults.
     */
    public SimplifiedPurchase(String itemType, String sku, String token) {
        super(itemType);
        mSku = sku;
        mToken = token;
    }
}

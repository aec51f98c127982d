package com.norlania.billing.stub;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import org.json.JSONObject;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device store's billing service (outside code, not to be had here): the binder
 * behind StoreBilling, kept in memory. Nothing in the app registers it or gives it a key; a test
 * registers it with Robolectric for the store's bind Intent.
 *
 * It answers unpaid: billing is supported, it knows no products and holds no purchases, and its
 * purchase screen comes back cancelled, until the test's own calls add products (addProduct),
 * owned purchases (addOwned) or a sale for the next purchase screen of a product (sellNext);
 * purchases are signed with the private key the test passes in. screenResult answers for the
 * purchase screen that the app started.
 */
public class StandInStore extends Binder implements StoreBilling {
    private final Map<String, String> mProducts = new LinkedHashMap<String, String>();
    // Owned purchases: {item type, sku, token, data, signature}
    private final List<String[]> mOwned = new ArrayList<String[]>();
    private final Map<String, PrivateKey> mSales = new HashMap<String, PrivateKey>();
    private int mTokens = 0;

    public StandInStore() {
        attachInterface(this, DESCRIPTOR);
    }

    public void addProduct(String sku, String title, String description, String price) throws Exception {
        mProducts.put(sku, new JSONObject().put("sku", sku).put("title", title)
                .put("description", description).put("price", price).toString());
    }

    /** Adds a purchase that the user owns, signed with key; returns its token. */
    public String addOwned(String itemType, String sku, PrivateKey key) throws Exception {
        String token = "token" + (++mTokens);
        String data = new JSONObject().put("type", itemType).put("sku", sku).put("token", token).toString();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(data.getBytes("UTF-8"));
        mOwned.add(new String[] {itemType, sku, token, data, Base64.encodeToString(signer.sign(), Base64.NO_WRAP)});
        return token;
    }

    /** Makes the next purchase screen for sku come back bought, the purchase signed with key. */
    public void sellNext(String sku, PrivateKey key) {
        mSales.put(sku, key);
    }

    /**
     * What the purchase screen started with that Intent gives back: already owned, bought (the
     * purchase is then owned) or cancelled.
     */
    public Instrumentation.ActivityResult screenResult(Intent screen) throws Exception {
        String type = screen.getStringExtra("type");
        String sku = screen.getStringExtra("sku");
        for (String[] p : mOwned)
            if (p[0].equals(type) && p[1].equals(sku))
                return new Instrumentation.ActivityResult(Activity.RESULT_OK,
                        new Intent().putExtra(RESPONSE_CODE, ITEM_ALREADY_OWNED));
        PrivateKey key = mSales.remove(sku);
        if (key == null)
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
        addOwned(type, sku, key);
        String[] bought = mOwned.get(mOwned.size() - 1);
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra(RESPONSE_CODE, OK)
                .putExtra(PURCHASE_DATA, bought[3]).putExtra(SIGNATURE, bought[4]));
    }

    /** The SKUs of the purchases that the user owns, in the order they were made. */
    public List<String> ownedSkus() {
        List<String> skus = new ArrayList<String>();
        for (String[] p : mOwned)
            skus.add(p[1]);
        return skus;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public int isBillingSupported(String itemType) {
        return OK;
    }

    @Override
    public List<String> getProductDetails(List<String> skus) {
        List<String> details = new ArrayList<String>();
        for (String sku : skus)
            if (mProducts.containsKey(sku))
                details.add(mProducts.get(sku));
        return details;
    }

    @Override
    public Bundle getPurchases(String itemType) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] p : mOwned) {
            if (p[0].equals(itemType)) {
                data.add(p[3]);
                signatures.add(p[4]);
            }
        }
        Bundle owned = new Bundle();
        owned.putStringArrayList(PURCHASE_DATA_LIST, data);
        owned.putStringArrayList(SIGNATURE_LIST, signatures);
        return owned;
    }

    @Override
    public Intent getPurchaseIntent(String itemType, String sku) {
        return new Intent(ACTION_PURCHASE).setPackage(STORE_PACKAGE).putExtra("type", itemType).putExtra("sku", sku);
    }

    @Override
    public int consume(String token) {
        for (Iterator<String[]> i = mOwned.iterator(); i.hasNext(); ) {
            if (i.next()[2].equals(token)) {
                i.remove();
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }
}

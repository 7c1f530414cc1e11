// Stand-in for the billing library (3.x form) with no store behind it: see BillingClient.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/** A purchase read from its JSON: productId, purchaseToken, purchaseState (a PurchaseState) and acknowledged. */
public class Purchase {

    public static class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public static class PurchasesResult {
        private final List<Purchase> mPurchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            mPurchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return mPurchasesList;
        }
    }

    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mPurchaseToken;
    private final int mPurchaseState;
    /**
     * Not final, so this stub's BillingClient.acknowledgePurchase can flip it on the held object;
     * the library's Purchase has no such setter.
     */
    boolean acknowledged;

    public Purchase(String originalJson, String signature) throws JSONException {
        JSONObject json = new JSONObject(originalJson);
        mOriginalJson = originalJson;
        mSignature = signature;
        mSku = json.getString("productId");
        mPurchaseToken = json.getString("purchaseToken");
        mPurchaseState = json.getInt("purchaseState");
        acknowledged = json.optBoolean("acknowledged");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getSku() {
        return mSku;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}

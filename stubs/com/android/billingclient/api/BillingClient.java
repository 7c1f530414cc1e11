// Stand-in for the billing library (3.x form) with no store behind it. Its store lives in memory
// and starts empty, with no products and no purchases: it answers unpaid. Only a test's or the
// start example's own call adds a product or a purchase. It signs nothing and checks no signature.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static class SkuType {
        public static final String INAPP = "inapp";
    }

    public static class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;
    }

    private static final List<SkuDetails> sProducts = new ArrayList<>();
    private static final List<Purchase> sHeldPurchases = new ArrayList<>();
    private static final List<PurchaseHistoryRecord> sHistory = new ArrayList<>();

    public static void addProduct(SkuDetails product) {
        sProducts.add(product);
    }

    public static void addPurchase(Purchase purchase) {
        sHeldPurchases.add(purchase);
        sHistory.add(new PurchaseHistoryRecord(purchase.getOriginalJson()));
    }

    public static void clearStore() {
        sProducts.clear();
        sHeldPurchases.clear();
        sHistory.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        /** The store takes no payment, so it never calls this listener: see launchBillingFlow. */
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    // Answers come later on the main thread, never inside the call.
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mReady;

    public void startConnection(final BillingClientStateListener listener) {
        mMainHandler.post(() -> {
            mReady = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public void endConnection() {
        mReady = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails product : sProducts) {
            if (params.skusList.contains(product.getSku())) {
                found.add(product);
            }
        }
        mMainHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(sHeldPurchases));
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        final List<PurchaseHistoryRecord> records = new ArrayList<>(sHistory);
        mMainHandler.post(() -> listener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), records));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final Purchase purchase = heldPurchase(params.purchaseToken);
        sHeldPurchases.remove(purchase);
        mMainHandler.post(() -> listener.onConsumeResponse(ownedResult(purchase), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final Purchase purchase = heldPurchase(params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        mMainHandler.post(() -> listener.onAcknowledgePurchaseResponse(ownedResult(purchase)));
    }

    /** Shows no store and takes no payment: the flow stays unpaid and no listener is called. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(BillingResponseCode.OK);
    }

    private static Purchase heldPurchase(String purchaseToken) {
        for (Purchase purchase : sHeldPurchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    private static BillingResult ownedResult(Purchase purchase) {
        return new BillingResult(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
    }
}

/*
 * Wraps the Play Billing client for one-time in-app products: it parses the product list, connects
 * to the billing service, loads product details, and launches, verifies, consumes or acknowledges
 * purchases, reporting each outcome through static IapHelper calls. The constructor starts the
 * connection, and once it succeeds it loads details and sorts owned purchases into those still to
 * be settled (mUnAckPurchases) and those already settled (mAckSkuIds). New purchases arrive
 * through onPurchasesUpdated, or through resume() when the activity returns without that callback,
 * and both go through handlePurchase. initiatePurchaseFlow only works for SKUs whose details have
 * already been loaded.
 */
package com.obralix.iap;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obralix.IapHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";
    private BillingClient mBillingClient;
    private Activity mActivity;
    private String mLicenseKey;
    /**
     * Controls startServiceConnection: the success callback runs its queued runnable only while
     * this is false. The purchase runnable sets it to true, so later reconnections skip their
     * runnables until initiatePurchaseFlow resets it.
     */
    private boolean waitPurchase = false;
    /**
     * Cache filled by querySkuDetails; a SKU missing here is reported as ITEM_UNAVAILABLE by
     * initiatePurchaseFlow.
     */
    private Map<String, SkuDetails> mSkuDetails = new HashMap<>();
    private Map<String, Integer> mSkuTypes = new HashMap<>();
    /**
     * SKU to purchase token for purchases that still need consuming or acknowledging; one token
     * per SKU, so a later put for the same SKU replaces the earlier token.
     */
    private Map<String, String> mUnAckPurchases = new HashMap<>();
    /**
     * SKUs of acknowledged purchases that are not consumable, used to report an already-owned item
     * without launching the flow.
     */
    private List<String> mAckSkuIds = new ArrayList<>();
    private List<String> mSkuIds = new ArrayList<>();

    /**
     * Set and cleared only by the connection callbacks; executeServiceRequest reconnects whenever
     * it is false.
     */
    private boolean mIsServiceConnected;

    private static final int CONSUMABLE = 0;
    private static final int NON_CONSUMABLE = 1;

    /**
     * Non-null from the moment the billing flow is launched until onPurchasesUpdated or resume()
     * handles the result, so each result is handled only once.
     */
    private String mPurchasingSkuId;

    public BillingManager(Activity activity, final String licenseKey, List<String> skuIds) {
        mActivity = activity;
        mLicenseKey = licenseKey;
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        // Each entry has the form "<skuId>-<type>", type 0 = consumable, 1 = non-consumable
        for (String skuId : skuIds) {
            // For example, "coins_100-0" splits into ["coins_100", "0"], giving id coins_100 of
            // type 0. Entries with no dash or more than one dash are skipped, and a non-numeric
            // type makes Integer.valueOf throw NumberFormatException.
            String skuInput[] = skuId.split("-");
            if (skuInput.length == 2) {
                mSkuIds.add(skuInput[0]);
                mSkuTypes.put(skuInput[0], Integer.valueOf(skuInput[1]));
            }
        }
        // Runs only after the first successful connection.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                querySkuDetails();
                mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> purchasesList) {
                        // Any OK response with at least one history record marks the user as a
                        // past purchaser.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchasesList.size() > 0) {
                            IapHelper.setPurchasedIAP(true);
                        }
                    }
                });

                // A consumable that is already acknowledged is still owned until consumed, so it
                // joins the unsettled map. An acknowledged purchase whose SKU type is unknown or
                // non-consumable is treated as settled.
                Purchase.PurchasesResult queryPurchaseResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                if (queryPurchaseResult.getPurchasesList() != null) {
                    for (Purchase purchase : queryPurchaseResult.getPurchasesList()) {
                        if (!purchase.isAcknowledged()) {
                            mUnAckPurchases.put(purchase.getSku(), purchase.getPurchaseToken());
                        } else {

                            Integer skuType = mSkuTypes.get(purchase.getSku());
                            if (skuType != null && skuType == CONSUMABLE) {
                                mUnAckPurchases.put(purchase.getSku(), purchase.getPurchaseToken());
                            } else {
                                mAckSkuIds.add(purchase.getSku());
                            }
                        }
                    }

                    // Each unsettled SKU is reported as a pending pack and then consumed or
                    // acknowledged according to its type.
                    for (String skuId : mUnAckPurchases.keySet()) {
                        Log.d(TAG, "BillingManager inti");
                        IapHelper.setPendingPack(skuId);
                        ackPurchase(skuId);
                    }
                }
            }
        });

    }



    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        Log.d(TAG, "Purchases updated: " + billingResult.getResponseCode());
        // Only a single purchase is handled. An empty or longer list falls through and reports the
        // raw response code, which can then be OK.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && purchases.size() == 1) {
            handlePurchase(purchases.get(0));
        } else {
            IapHelper.onPurchaseUpdated(billingResult.getResponseCode());
        }
        // Cleared so that resume() does not handle the same purchase a second time.
        mPurchasingSkuId = null;
    }

    public void querySkuDetails() {
        // Details are loaded at most once: a non-empty cache, or a client released by destroy(),
        // makes this return.
        if (mBillingClient == null || mSkuDetails.size() > 0) return;
        querySkuDetailsAsync(mSkuIds, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                Log.d(TAG, "SkuDetails response: " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    // Each product's raw JSON is sent to IapHelper in the order the service
                    // returned it, while the parsed object is cached by SKU.
                    String[] skuDetails = new String[skuDetailsList.size()];
                    for (int i = 0; i < skuDetails.length; i++) {
                        skuDetails[i] = skuDetailsList.get(i).getOriginalJson();
                        mSkuDetails.put(skuDetailsList.get(i).getSku(), skuDetailsList.get(i));
                    }

                    IapHelper.onSkuDetailsResponse(billingResult.getResponseCode(), skuDetails);
                }else{
                    IapHelper.onSkuDetailsResponse(billingResult.getResponseCode(), null);
                }

            }
        });
    }

    public void initiatePurchaseFlow(final String skuId) {
        if (mBillingClient == null) {
            IapHelper.onPurchaseUpdated(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
            return;
        }
        if (!mSkuDetails.containsKey(skuId)) {
            IapHelper.onPurchaseUpdated(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
            return;
        }
        // A purchase for this SKU still needs settling, so it is retried instead of starting a new
        // purchase, and the caller gets the literal code 11.
        if (mUnAckPurchases.containsKey(skuId)) {
            ackPurchase(skuId);
            IapHelper.onPurchaseUpdated(11);
            return;
        }

        // A settled non-consumable is reported with the literal code 9. A settled consumable falls
        // through and can be bought again.
        if (mAckSkuIds.contains(skuId)) {
            Integer skuType = mSkuTypes.get(skuId);
            if (skuType != null && skuType == NON_CONSUMABLE) {
                // If IAP has ackPurchase success and purchased => notify IAP purchased and not call purchase API
                IapHelper.onPurchaseUpdated(9);
                return;
            }

        }

        // Reset so that the purchase runnable is not skipped if startServiceConnection has to run
        // it after a reconnect.
        waitPurchase = false;
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                waitPurchase = true;
                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(mSkuDetails.get(skuId)).build();
                mBillingClient.launchBillingFlow(mActivity, flowParams);
                mPurchasingSkuId = skuId;
            }
        });
        // This is read right after the request is handed off. When no connection was up, the
        // caller is told ITEM_UNAVAILABLE, while the reconnect started above may still launch the
        // flow on success.
        if (!mIsServiceConnected) {
            IapHelper.onPurchaseUpdated(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
        }

    }

    public void resume() {
        Purchase restoredPurchase = null;
        // Only acts when a flow was launched and no onPurchasesUpdated has cleared
        // mPurchasingSkuId. An unacknowledged cached purchase of that SKU is handled as new; if
        // none is found, the purchase is reported as USER_CANCELED.
        if (mPurchasingSkuId != null) {
            Purchase.PurchasesResult queryPurchaseResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
            if (queryPurchaseResult.getPurchasesList() != null) {
                for (Purchase purchase : queryPurchaseResult.getPurchasesList()) {
                    if (purchase.getSku().equals(mPurchasingSkuId) && !purchase.isAcknowledged()) {
                        restoredPurchase = purchase;
                        break;
                    }
                }
            }
            if (restoredPurchase != null) {
                handlePurchase(restoredPurchase);
            } else {
                IapHelper.onPurchaseUpdated(BillingClient.BillingResponseCode.USER_CANCELED);
            }
            mPurchasingSkuId = null;
        }
    }

    public void destroy() {
        // The client is released and nulled only while it is ready; after that, querySkuDetails
        // and initiatePurchaseFlow return early.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    private void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    // A null runnable only marks the connection as up.
                    if (executeOnSuccess != null && !waitPurchase) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "Billing disconnected");
                mIsServiceConnected = false;
            }
        });
    }

    private void querySkuDetailsAsync(final List<String> skuList, final SkuDetailsResponseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build();
                mBillingClient.querySkuDetailsAsync(params, listener);
            }
        });
    }

    private void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        Log.d(TAG, "SkuDetails consumeAsync");
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
                mBillingClient.consumeAsync(params, listener);
            }
        });
    }

    private void acknowledgePurchase(final String purchaseToken, final AcknowledgePurchaseResponseListener listener) {
        Log.d(TAG, "SkuDetails acknowledgePurchase");
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
                mBillingClient.acknowledgePurchase(params, listener);
            }
        });
    }

    private void executeServiceRequest(Runnable runnable) {
        // Runs the request synchronously when connected; otherwise the request becomes the success
        // callback of a new connection attempt and is subject to the waitPurchase check there.
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }

    private void ackPurchase(final String skuId) {

        Integer skuType = mSkuTypes.get(skuId);
        String purchaseToken = mUnAckPurchases.get(skuId);
        // Returns silently for an SKU missing from the parsed product list or with no stored
        // token.
        if (skuType == null || purchaseToken == null) return;

        // Consuming releases ownership so a consumable can be bought again; non-consumables are
        // only acknowledged.
        if (skuType == CONSUMABLE) {
            consumeAsync(purchaseToken, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String outToken) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "SkuDetails Fuckkkkkk");
                        // The token is dropped only on success, so a failed consume leaves it in
                        // place and initiatePurchaseFlow retries it.
                        mUnAckPurchases.remove(skuId);
                    }
                }
            });
        } else {
            acknowledgePurchase(purchaseToken, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        mUnAckPurchases.remove(skuId);
                    }

                }
            });
        }

    }


    private void handlePurchase(final Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // The signed JSON is checked against the license key; a failed check reports
            // DEVELOPER_ERROR and the purchase is neither consumed nor acknowledged.
            if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                IapHelper.onPurchaseUpdated(BillingClient.BillingResponseCode.DEVELOPER_ERROR);
                return;
            }
            // The token is stored before ackPurchase because ackPurchase reads it from
            // mUnAckPurchases.
            if (!purchase.isAcknowledged()) {
                mUnAckPurchases.put(purchase.getSku(), purchase.getPurchaseToken());
                ackPurchase(purchase.getSku());
            }
            // OK is reported as soon as settling has been requested, before the consume or
            // acknowledge response arrives.
            IapHelper.onPurchaseUpdated(BillingClient.BillingResponseCode.OK);
        }else {
            // Any state other than PURCHASED, such as a pending purchase, is reported as ERROR.
            IapHelper.onPurchaseUpdated(BillingClient.BillingResponseCode.ERROR);
        }
    }

    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            // An IOException from the check counts as an invalid signature.
            return Security.verifyPurchase(mLicenseKey, signedData, signature);
        } catch (IOException e) {
            Log.e(TAG, "Validate signature exception: " + e);
            return false;
        }
    }
}

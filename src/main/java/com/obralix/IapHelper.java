package com.obralix;

import com.obralix.iap.BillingManager;

/**
 * The game's side of billing. It keeps what BillingManager reports for the game to read, and
 * purchase() starts a purchase through the BillingManager that AppActivity hands it.
 */
public class IapHelper {

    private static BillingManager sBillingManager;
    private static boolean sPurchasedIAP;
    private static String sPendingPack;
    private static int sPurchaseResponseCode = -1;
    private static String[] sSkuDetails;

    public static void setBillingManager(BillingManager billingManager) {
        sBillingManager = billingManager;
    }

    public static void purchase(String skuId) {
        sBillingManager.initiatePurchaseFlow(skuId);
    }

    public static void setPurchasedIAP(boolean purchased) {
        sPurchasedIAP = purchased;
    }

    public static boolean isPurchasedIAP() {
        return sPurchasedIAP;
    }

    public static void setPendingPack(String skuId) {
        sPendingPack = skuId;
    }

    public static String getPendingPack() {
        return sPendingPack;
    }

    public static void onPurchaseUpdated(int responseCode) {
        sPurchaseResponseCode = responseCode;
    }

    public static int getPurchaseResponseCode() {
        return sPurchaseResponseCode;
    }

    /** The details JSON is null when the answer was not OK. */
    public static void onSkuDetailsResponse(int responseCode, String[] skuDetails) {
        sSkuDetails = skuDetails;
    }

    public static String[] getSkuDetails() {
        return sSkuDetails;
    }
}

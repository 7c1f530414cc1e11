/*
 * Robolectric tests of the billing path. AppActivity, or signedManager(), builds a BillingManager
 * and hands it to IapHelper; each test then reads the outcome from IapHelper's static fields and
 * from the stub's in-memory store. Both stores are static and outlive a test, so setUp resets them
 * first. Every stub answer is posted to the main looper, so results that come from queries,
 * consumes or acknowledges are read only after idle().
 */
package com.obralix.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.obralix.IapHelper;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private static final String CONSUMABLE = "arrows_pack";
    private static final String NON_CONSUMABLE = "remove_ads";
    private static final String[] PRODUCTS = {
            "{\"productId\":\"" + CONSUMABLE + "\"}", "{\"productId\":\"" + NON_CONSUMABLE + "\"}"};

    // The test's own key pair: the app ships no key.
    private static KeyPair sKeys;

    /**
     * One pair serves every test: purchase() signs with the private half and signedManager() gives
     * its manager the public half, so a purchase verifies only under a manager from signedManager.
     */
    @BeforeClass
    public static void makeKeys() throws Exception {
        sKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    /**
     * Resets IapHelper to its start values (code -1, null pack, null details) and re-adds both
     * products, because the store and the helper keep their state across tests.
     */
    @Before
    public void setUp() throws Exception {
        BillingClient.clearStore();
        IapHelper.setPurchasedIAP(false);
        IapHelper.setPendingPack(null);
        IapHelper.onPurchaseUpdated(-1);
        IapHelper.onSkuDetailsResponse(-1, null);
        for (String product : PRODUCTS) {
            BillingClient.addProduct(new SkuDetails(product));
        }
    }

    /**
     * Runs the stub's queued posts (connection, details, history, consume and acknowledge
     * answers); without it their listeners have not yet been called.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<AppActivity> startApp() {
        // setup() drives onCreate and onResume, so the app's own manager is built and resumed
        // before idle() runs its posted answers.
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        idle();
        return app;
    }

    /** A BillingManager that knows the test's public key, as the game would build it with a real one. */
    private static BillingManager signedManager() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        String publicKey = Base64.encodeToString(sKeys.getPublic().getEncoded(), Base64.NO_WRAP);
        // CONSUMABLE is tagged -0 and NON_CONSUMABLE -1; the tests below expect the first to be
        // consumed and the second acknowledged.
        BillingManager manager = new BillingManager(activity, publicKey, Arrays.asList(CONSUMABLE + "-0", NON_CONSUMABLE + "-1"));
        IapHelper.setBillingManager(manager);
        idle();
        return manager;
    }

    /**
     * Signs the exact JSON bytes with the algorithm Security uses. Example: ("remove_ads", "t1",
     * 1, false) gives
     * {"productId":"remove_ads","purchaseToken":"t1","purchaseState":1,"acknowledged":false}. Any
     * change to that text after signing makes verification fail.
     */
    private static Purchase purchase(String sku, String token, int state, boolean acknowledged) throws Exception {
        String json = String.format("{\"productId\":\"%s\",\"purchaseToken\":\"%s\",\"purchaseState\":%d,\"acknowledged\":%b}",
                sku, token, state, acknowledged);
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(sKeys.getPrivate());
        signer.update(json.getBytes());
        return new Purchase(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
    }

    private static List<Purchase> heldPurchases() {
        // A fresh client sees the same purchases because the stub keeps them static; the result is
        // a copy of the held list.
        return BillingClient.newBuilder(null).build().queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
    }

    private static void update(BillingManager manager, int responseCode, Purchase... purchases) {
        // Calls the listener directly, as the store would after a flow, since the stub never calls
        // it.
        manager.onPurchasesUpdated(new BillingResult(responseCode), Arrays.asList(purchases));
    }

    @Test
    public void startLoadsProductDetailsAndDestroyEndsConnection() {
        ActivityController<AppActivity> app = startApp();
        assertEquals(Arrays.asList(PRODUCTS), Arrays.asList(IapHelper.getSkuDetails()));

        // After destroy the manager is still in IapHelper, and a purchase through it is expected
        // to report ITEM_UNAVAILABLE, not throw.
        app.pause().stop().destroy();
        IapHelper.purchase(CONSUMABLE);
        assertEquals(BillingResponseCode.ITEM_UNAVAILABLE, IapHelper.getPurchaseResponseCode());
    }

    @Test
    public void startRestoresAndSettlesLeftoverPurchases() throws Exception {
        BillingClient.addPurchase(purchase(NON_CONSUMABLE, "t1", Purchase.PurchaseState.PURCHASED, false));
        BillingClient.addPurchase(purchase(CONSUMABLE, "t2", Purchase.PurchaseState.PURCHASED, true));
        startApp();

        assertTrue(IapHelper.isPurchasedIAP());
        // Either leftover may end as the pending pack; the test does not fix which.
        assertTrue(Arrays.asList(CONSUMABLE, NON_CONSUMABLE).contains(IapHelper.getPendingPack()));
        List<Purchase> held = heldPurchases();
        assertEquals(1, held.size());
        assertEquals(NON_CONSUMABLE, held.get(0).getSku());
        assertTrue(held.get(0).isAcknowledged());
    }

    @Test
    public void purchaseGuards() throws Exception {
        BillingClient.addPurchase(purchase(NON_CONSUMABLE, "owned", Purchase.PurchaseState.PURCHASED, true));
        BillingManager manager = signedManager();

        IapHelper.purchase("unknown_sku");
        assertEquals(BillingResponseCode.ITEM_UNAVAILABLE, IapHelper.getPurchaseResponseCode());
        IapHelper.purchase(NON_CONSUMABLE);
        // The already held non-consumable is expected to give code 9, not start a flow.
        assertEquals(9, IapHelper.getPurchaseResponseCode());

        // Bought, and asked for again before the store confirmed the consume.
        Purchase bought = purchase(CONSUMABLE, "t1", Purchase.PurchaseState.PURCHASED, false);
        BillingClient.addPurchase(bought);
        // In the stub, consumeAsync removes the purchase at once and only posts its answer, so at
        // the next line the consume is not yet confirmed.
        update(manager, BillingResponseCode.OK, bought);
        IapHelper.purchase(CONSUMABLE);
        assertEquals(11, IapHelper.getPurchaseResponseCode());
        idle();
        // Held was [owned, t1]; t1 was consumed, leaving only owned.
        assertEquals(1, heldPurchases().size());
    }

    @Test
    public void purchaseResultsAreVerifiedThenSettled() throws Exception {
        BillingManager manager = signedManager();
        Purchase consumable = purchase(CONSUMABLE, "t1", Purchase.PurchaseState.PURCHASED, false);
        Purchase nonConsumable = purchase(NON_CONSUMABLE, "t2", Purchase.PurchaseState.PURCHASED, false);
        BillingClient.addPurchase(consumable);
        BillingClient.addPurchase(nonConsumable);

        // Consumable's signature over the non-consumable's JSON, so the check returns false.
        Purchase forged = new Purchase(nonConsumable.getOriginalJson(), consumable.getSignature());
        update(manager, BillingResponseCode.OK, forged);
        assertEquals(BillingResponseCode.DEVELOPER_ERROR, IapHelper.getPurchaseResponseCode());
        // The signature is not valid base64, so decoding throws inside Security and the check
        // returns false instead of throwing.
        update(manager, BillingResponseCode.OK, new Purchase(nonConsumable.getOriginalJson(), "not base64 %"));
        assertEquals(BillingResponseCode.DEVELOPER_ERROR, IapHelper.getPurchaseResponseCode());
        idle();
        // Index 1 is the non-consumable, added second; a failed check must leave it
        // unacknowledged.
        assertFalse(heldPurchases().get(1).isAcknowledged());

        update(manager, BillingResponseCode.OK, consumable);
        assertEquals(BillingResponseCode.OK, IapHelper.getPurchaseResponseCode());
        update(manager, BillingResponseCode.OK, nonConsumable);
        idle();
        List<Purchase> held = heldPurchases();
        // The stub Purchase has no equals, so this compares identity; it holds because the store
        // keeps the very object added.
        assertEquals(Collections.singletonList(nonConsumable), held);
        assertTrue(held.get(0).isAcknowledged());

        update(manager, BillingResponseCode.OK, purchase(CONSUMABLE, "t3", Purchase.PurchaseState.PENDING, false));
        assertEquals(BillingResponseCode.ERROR, IapHelper.getPurchaseResponseCode());
        // No purchases and a non-OK code: that code is expected to pass straight through.
        update(manager, BillingResponseCode.USER_CANCELED);
        assertEquals(BillingResponseCode.USER_CANCELED, IapHelper.getPurchaseResponseCode());
    }

    @Test
    public void resumeAfterStoreFlow() throws Exception {
        ActivityController<AppActivity> app = startApp();
        IapHelper.purchase(CONSUMABLE);
        app.pause().resume();
        // The stub's flow never calls back, so returning to the app with no new purchase is
        // expected to be reported as a cancel.
        assertEquals(BillingResponseCode.USER_CANCELED, IapHelper.getPurchaseResponseCode());

        // The app ships no key, so a purchase it finds on resume fails the check.
        IapHelper.purchase(CONSUMABLE);
        BillingClient.addPurchase(purchase(CONSUMABLE, "t1", Purchase.PurchaseState.PURCHASED, false));
        app.pause().resume();
        assertEquals(BillingResponseCode.DEVELOPER_ERROR, IapHelper.getPurchaseResponseCode());

        // This manager replaces the app's in IapHelper. t1, still held from above, was signed with
        // the test key too, so this manager settles it along with t2 and the held list ends empty.
        BillingManager manager = signedManager();
        IapHelper.purchase(CONSUMABLE);
        BillingClient.addPurchase(purchase(CONSUMABLE, "t2", Purchase.PurchaseState.PURCHASED, false));
        manager.resume();
        assertEquals(BillingResponseCode.OK, IapHelper.getPurchaseResponseCode());
        idle();
        assertTrue(heldPurchases().isEmpty());
    }
}

/*
 * Runs the in-app purchase plugin under Robolectric and checks the messages it sends to Unity. The
 * Google path runs against a billing service installed on a Unity player activity, the tstore path
 * against IapPlugin. setUp stocks three billing items and two IapPlugin products, and google() and
 * tstore() build a started plugin for each store. await polls the recorded Unity text, and
 * finishPurchase plays the purchase screen back as an activity result.
 */
package com.nordanix.plugins.ainapppurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.BillingServiceStandIn;
import com.nordanix.example.UnityHostExample;
import com.nordanix.plugins.ainapppurchase.googlev3.AInAppPurchaseOpenHelper;
import com.nordanix.plugins.ainapppurchase.googlev3.IABUtils;
import com.nordanix.plugins.ainapppurchase.googlev3.Security;
import com.nordanix.plugins.ainapppurchase.unity.UnityAInAppPurchase;
import com.skplanet.dodo.IapPlugin;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.velbetor.UnityMessages;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {

    /**
     * INAPP is the generic type that requests use; UNMANAGED is what the plugin reports for an
     * item not named in AIAP_MANAGED_ITEMS, as coins shows.
     */
    private static final int INAPP = InAppPurchaseType.INAPPPURCHASE.toInt();
    private static final int UNMANAGED = InAppPurchaseType.INAPPPURCHASE_UNMANAGED.toInt();
    /**
     * Static and made once, so every test reuses one RSA pair instead of generating a new one.
     */
    private static KeyPair keys;
    private UnityPlayerActivity activity;
    private BillingServiceStandIn store;
    private UnityMessages unity;

    @Before
    public void setUp() throws Exception {
        if (keys == null) {
            keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        }
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        store = UnityHostExample.installBillingService(activity);
        store.addItem("coins", "inapp", "Coins", "Some coins", "$1.99");
        store.addItem("sword", "inapp", "Sword", "A sword", "$2.99");
        store.addItem("vip", "subs", "VIP", "VIP pass", "$4.99");
        // IapPlugin keeps its catalogue in static state, so it is cleared before the products are
        // added again.
        IapPlugin.reset();
        IapPlugin.addProduct("P1", "Coins", "consumable", 1200);
        IapPlugin.addProduct("P2", "Sword", "non-consumable", 3300);
        unity = new UnityMessages();
    }

    @After
    public void tearDown() {
        unity.close();
        UnityPlayer.currentActivity = null;
    }

    private UnityAInAppPurchase google() {
        // The Google path gets the public half of the shared pair, Base64 without line breaks, so
        // purchases signed with keys.getPrivate() verify.
        String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        // Params are flat key/value pairs; sword is listed as managed, so it reports
        // INAPPPURCHASE_MANAGED while coins reports UNMANAGED.
        UnityAInAppPurchase iap = new UnityAInAppPurchase("Store", new String[] { "AIAP_GOOGLE_PUBLIC_KEY", publicKey,
                "AIAP_MANAGED_ITEMS", "sword" }, false, "");
        iap.init();
        // Runs the work init queued on the main looper before the plugin is handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return iap;
    }

    private UnityAInAppPurchase tstore() {
        // The SKU mapping pairs a store sku with an IapPlugin product as sku;product, with pairs
        // split by '|'.
        UnityAInAppPurchase iap = new UnityAInAppPurchase("Store", new String[] { "AIAP_STORE", "tstore",
                "AIAP_TSTORE_APP_KEY", "OA01", "AIAP_TSTORE_SKU_MAPPING", "coins;P1|sword;P2", "AIAP_MANAGED_ITEMS", "sword" }, true, null);
        iap.init();
        return iap;
    }

    private void await(String text) throws InterruptedException {
        UnityHostExample.await(() -> unity.text().contains(text));
        assertTrue(unity.text(), unity.text().contains(text));
    }

    /** Runs the store's purchase screen for the next requested purchase and hands its result back. */
    private void finishPurchase() throws Exception {
        Intent[] screen = new Intent[1];
        UnityHostExample.await(() -> (screen[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null);
        Intent answer = store.purchaseResult(screen[0]);
        // Request code 1001, with RESULT_OK only when the answer's RESPONSE_CODE is 0; a missing
        // code counts as 1 and gives RESULT_CANCELED.
        UnityHostExample.rebroadcastActivityResult(activity, 1001,
                answer.getIntExtra("RESPONSE_CODE", 1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, answer);
    }

    @Test
    public void googleConnectsAndDescribesStoreItems() throws Exception {
        UnityAInAppPurchase iap = google();
        await("Store.OnInAppPurchaseConnected()");
        // An unknown sku is still listed in the success message; it just gets type UNKNOWN and a
        // null title.
        iap.queryStoreItems(false, new String[] { "coins", "sword", "vip", "unknown" });
        await("OnInAppPurchaseQueryStoreItemsSuccessful(coins|sword|vip|unknown)");
        assertEquals("$1.99", iap.getPrice("coins"));
        assertEquals("Some coins", iap.getDescription("coins"));
        assertEquals(UNMANAGED, iap.getType("coins"));
        assertEquals(InAppPurchaseType.INAPPPURCHASE_MANAGED.toInt(), iap.getType("sword"));
        assertEquals(InAppPurchaseType.SUBSCRIPTION.toInt(), iap.getType("vip"));
        assertEquals(InAppPurchaseType.UNKNOWN.toInt(), iap.getType("unknown"));
        assertNull(iap.getTitle("unknown"));
        assertTrue(iap.areSubscriptionsSupported() && iap.isQueryStoreItemsSupported());
        assertFalse(iap.isUserCanChooseAmountSupported());
    }

    @Test
    public void googleUnpaidPurchaseEndsCancelled() throws Exception {
        UnityAInAppPurchase iap = google();
        // No payNextPurchase comes first, and the plugin reports this purchase as cancelled.
        iap.requestPurchase("coins", INAPP, "p");
        finishPurchase();
        await("Store.OnInAppPurchasePurchaseCancelled()");
        // A sku the store lacks fails at getBuyIntent with response 4 before any purchase screen,
        // so finishPurchase is not needed.
        iap.requestPurchase("not-in-store", INAPP, "p");
        await("OnInAppPurchasePurchaseFailed(getBuyIntent() Failed: 4:Item unavailable||not-in-store|0)");
    }

    @Test
    public void googlePaidPurchaseIsVerifiedOwnedAndConsumedOnConfirm() throws Exception {
        UnityAInAppPurchase iap = google();
        // Signs the next purchase with the matching private key, so the signature check passes.
        store.payNextPurchase(keys.getPrivate());
        iap.requestPurchase("coins", INAPP, "payload-7");
        finishPurchase();
        await("Store.OnInAppPurchasePurchaseSuccessful(token-coins-0|coins|payload-7|{");
        // 19 is the length of "PurchaseSuccessful(". The trimmed tail loses its closing ')' and
        // splits into eight '|' fields, which holds only while the purchase JSON has no '|'.
        String receipt = unity.text().substring(unity.text().indexOf("PurchaseSuccessful(") + 19).trim();
        String[] fields = receipt.substring(0, receipt.length() - 1).split("\\|");
        assertEquals(8, fields.length);
        // Fields 3 and 4 are the signed purchase JSON and its signature; field 5 is the type, then
        // come an empty field and 0.
        assertTrue(Security.verifyPurchase(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP), fields[3], fields[4]));
        assertEquals(String.valueOf(UNMANAGED), fields[5]);
        assertEquals("", fields[6]);
        assertEquals("0", fields[7]);

        iap.queryOwnedItems();
        await("OnInAppPurchaseQueryOwnedItemsSuccessful(token-coins-0|coins|payload-7|");
        iap.confirm("token-coins-0", "coins", UNMANAGED);
        // destroy lets the queued consumption finish before it closes the database
        iap.destroy();
        // The store must hold no inapp purchase and the unconsumed table no row, so the token was
        // consumed and its record removed.
        assertEquals(0, store.getPurchases(3, activity.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
        assertEquals(0, new AInAppPurchaseOpenHelper(activity).getReadableDatabase().query("unconsumed", null, null, null, null, null, null).getCount());
    }

    @Test
    public void googleRejectsABadSignatureAndReportsBadResults() throws Exception {
        UnityAInAppPurchase iap = google();
        // A fresh key pair signs this purchase, so the signature does not match the plugin's
        // public key and the purchase is rejected.
        store.payNextPurchase(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        iap.requestPurchase("sword", INAPP, null);
        finishPurchase();
        await("Store.OnInAppPurchasePurchaseRejected(token-sword-0|sword||{");
        assertTrue(unity.text().contains("|" + InAppPurchaseType.INAPPPURCHASE_MANAGED.toInt() + "||0"));

        // Each rebroadcast feeds one malformed result under request code 1001: no data, response
        // 6, an unrequested product, purchase state 1, and result code 5, which is neither OK nor
        // cancelled.
        UnityHostExample.rebroadcastActivityResult(activity, 1001, Activity.RESULT_OK, null);
        await("OnInAppPurchasePurchaseFailed(No data|||0)");
        UnityHostExample.rebroadcastActivityResult(activity, 1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));
        await("OnInAppPurchasePurchaseFailed(Purchase error - Response: 6:Error|||0)");
        UnityHostExample.rebroadcastActivityResult(activity, 1001, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"never-asked\"}").putExtra("INAPP_DATA_SIGNATURE", "x"));
        await("OnInAppPurchasePurchaseFailed(Unknown type||never-asked|0)");
        UnityHostExample.rebroadcastActivityResult(activity, 1001, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"sword\",\"purchaseState\":1}").putExtra("INAPP_DATA_SIGNATURE", "x"));
        await("OnInAppPurchasePurchaseFailed(Unsupported purchase state 1||sword|0)");
        UnityHostExample.rebroadcastActivityResult(activity, 1001, 5, new Intent());
        await("OnInAppPurchasePurchaseFailed(Purchase failed - Result: 5 Response: 0:OK|||0)");
        // A foreign request code has no message to await; the call only has to return without
        // throwing.
        UnityHostExample.rebroadcastActivityResult(activity, 77, Activity.RESULT_OK, null);
        Bundle longCode = new Bundle();
        // A response code stored as a long is accepted; the same key holding a string raises
        // IllegalArgumentException.
        longCode.putLong("RESPONSE_CODE", 3L);
        assertEquals(3, IABUtils.getResponseCodeFromBundle(longCode));
        longCode.putString("RESPONSE_CODE", "3");
        try {
            IABUtils.getResponseCodeFromBundle(longCode);
            throw new AssertionError("string code accepted");
        } catch (IllegalArgumentException expected) {
        }
        // An unparsable key makes verification return false rather than throw.
        assertFalse(Security.verifyPurchase("not a key", "{}", "c2ln"));
    }

    @Test
    public void tokensLeftFromAnEarlierRunAreConsumedOnConnect() throws Exception {
        // Writes a token row before the plugin starts, as a purchase left unconsumed by an earlier
        // run.
        ContentValues row = new ContentValues();
        row.put("token", "left-over");
        new AInAppPurchaseOpenHelper(activity).getWritableDatabase().insert("unconsumed", null, row);
        google();
        // The row count is polled until connecting has consumed the token and emptied the table.
        UnityHostExample.await(() -> new AInAppPurchaseOpenHelper(activity).getReadableDatabase()
                .query("unconsumed", null, null, null, null, null, null).getCount() == 0);
        assertEquals(0, new AInAppPurchaseOpenHelper(activity).getReadableDatabase().query("unconsumed", null, null, null, null, null, null).getCount());
    }

    @Test
    public void payerFlag() {
        UnityAInAppPurchase iap = google();
        // Writing the string yes under PayerUser does not make isPayerUser true; only setPayerUser
        // does.
        activity.getSharedPreferences("AInAppPurchase", 0).edit().putString("PayerUser", "yes").commit();
        assertFalse(iap.isPayerUser());
        iap.setPayerUser();
        assertTrue(iap.isPayerUser());
    }

    @Test
    public void tstoreValidatesDescribesAndSellsOnlyWhatATestPaysFor() {
        UnityAInAppPurchase iap = tstore();
        assertTrue(unity.text().contains("Store.OnInAppPurchaseConnected()"));
        iap.validateSkus(new String[] { "coins", "sword" }, false);
        try {
            // The error names only the unknown skus, in request order, joined by ", ".
            iap.validateSkus(new String[] { "coins", "gems", "gold" }, false);
            throw new AssertionError("unknown skus accepted");
        } catch (IllegalStateException e) {
            assertEquals("Unknown SKUs: gems, gold", e.getMessage());
        }
        iap.queryStoreItems(false, new String[] { "coins", "sword", "gems" });
        // The price is IapPlugin's product amount of 1200 with the won sign.
        assertEquals("\u20a91200", iap.getPrice("coins"));
        assertEquals(UNMANAGED, iap.getType("coins"));
        assertEquals(InAppPurchaseType.INAPPPURCHASE_MANAGED.toInt(), iap.getType("sword"));
        assertFalse(iap.areSubscriptionsSupported());

        // Without payNextPurchase the request ends cancelled; SUBSCRIPTION and the unmapped type
        // 99 fail as unsupported, 99 showing as UNKNOWN.
        iap.requestPurchase("coins", INAPP, null);
        assertTrue(unity.text().contains("Store.OnInAppPurchasePurchaseCancelled(coins)"));
        iap.requestPurchase("coins", InAppPurchaseType.SUBSCRIPTION.toInt(), null);
        iap.requestPurchase("coins", 99, null);
        assertTrue(unity.text().contains("OnInAppPurchasePurchaseFailed(Unsupported item type: SUBSCRIPTION||coins|0)"));
        assertTrue(unity.text().contains("OnInAppPurchasePurchaseFailed(Unsupported item type: UNKNOWN||coins|0)"));

        // The next purchase pays with receipt-1, so the request succeeds with a TX transaction id
        // and the receipt in its own field.
        IapPlugin.payNextPurchase("receipt-1");
        iap.requestPurchase("coins", INAPP, null);
        assertTrue(unity.text().contains("OnInAppPurchasePurchaseSuccessful(TX"));
        assertTrue(unity.text().contains("|coins||receipt-1||" + UNMANAGED + "||0)"));
        iap.requestPurchase("coins", INAPP, null);
        assertTrue(unity.text().contains("already owned"));
        iap.queryOwnedItems();
        assertTrue(unity.text().contains("OnInAppPurchaseQueryOwnedItemsSuccessful(TX"));
        // Confirming without a token clears the ownership, so the next unpaid request ends in a
        // cancellation that is the last message.
        iap.confirm(null, "coins", UNMANAGED);
        iap.requestPurchase("coins", INAPP, null);
        assertTrue(unity.text().endsWith("Store.OnInAppPurchasePurchaseCancelled(coins)\n"));
        iap.destroy();
    }

    @Test
    public void factoryPicksTheStoreFromParamsOrEmulation() {
        AInAppPurchasePlatformEnvironment environment = () -> activity;
        Map<String, String> params = new HashMap<>();
        params.put("AIAP_TSTORE_APP_KEY", "OA01");
        params.put("AIAP_TSTORE_SKU_MAPPING", "coins;P1");
        AInAppPurchase.Callbacks callbacks = new com.nordanix.plugins.ainapppurchase.unity.UnityAInAppPurchaseCallbacks("Store");
        try {
            // With no store named, the factory needs a Google public key and throws without one.
            new AInAppPurchaseFactory(environment).createAInAppPurchase(callbacks, params, false, null);
            throw new AssertionError("Google store without a key accepted");
        } catch (IllegalArgumentException expected) {
        }
        // Naming tstore in the last argument picks TStoreIAP, though the params have no
        // AIAP_STORE.
        assertTrue(new AInAppPurchaseFactory(environment).createAInAppPurchase(callbacks, params, false, "tstore")
                instanceof com.nordanix.plugins.ainapppurchase.tstore.TStoreIAP);
        // A mapping entry without ';' is rejected, as is an unknown store name.
        params.put("AIAP_TSTORE_SKU_MAPPING", "coins");
        try {
            new AInAppPurchaseFactory(environment).createAInAppPurchase(callbacks, params, false, "tstore");
            throw new AssertionError("malformed mapping accepted");
        } catch (IllegalArgumentException expected) {
        }
        try {
            new AInAppPurchaseFactory(environment).createAInAppPurchase(callbacks, params, false, "amazon");
            throw new AssertionError("unknown store accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}

// Stand-in for the Play store's billing service (a billing service, not served): billing is
// supported, it describes the items it has been given (addItem), and its purchase screen ends
// unpaid (cancelled by the user) unless a test's own call to payNextPurchase has set up a paid one,
// which it signs with the test's key and then lists as owned until it is consumed.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingServiceStandIn extends IInAppBillingService.Stub {

    private final Context context;
    private final Map<String, JSONObject> items = new LinkedHashMap<>();
    // purchase token -> { purchase data, signature, item type }
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private PrivateKey paidKey;
    private int purchases;

    public BillingServiceStandIn(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized void addItem(String sku, String type, String title, String description, String price) throws JSONException {
        items.put(sku, new JSONObject().put("productId", sku).put("type", type).put("title", title)
                .put("description", description).put("price", price));
    }

    /** Sets up the next purchase as paid, its data signed with this key. */
    public synchronized void payNextPurchase(PrivateKey key) {
        paidKey = key;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Always 0 (OK) for any version and type; Play answers 3 (billing unavailable) for a
        // version it does not support.
        return 0;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject item = items.get(sku);
            if (item != null && type.equals(item.optString("type"))) {
                details.add(item.toString());
            }
        }
        Bundle ret = new Bundle();
        ret.putInt("RESPONSE_CODE", 0);
        ret.putStringArrayList("DETAILS_LIST", details);
        return ret;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle ret = new Bundle();
        if (!items.containsKey(sku)) {
            ret.putInt("RESPONSE_CODE", 4);
            return ret;
        }
        // An item already owned still gets a buy intent here; Play answers RESPONSE_CODE 7
        // (already owned) for it instead.
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku).putExtra("type", type)
                .putExtra("developerPayload", developerPayload);
        ret.putInt("RESPONSE_CODE", 0);
        ret.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        return ret;
    }

    /**
     * What the purchase screen started by a buy intent hands back: RESPONSE_CODE 1 (cancelled by
     * the user), or 0 with the signed purchase when one was set up as paid.
     */
    public synchronized Intent purchaseResult(Intent screen) throws JSONException, GeneralSecurityException {
        if (paidKey == null) {
            return new Intent().putExtra("RESPONSE_CODE", 1);
        }
        String sku = screen.getStringExtra("sku");
        JSONObject purchase = new JSONObject().put("packageName", context.getPackageName()).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", screen.getStringExtra("developerPayload"))
                .put("purchaseToken", "token-" + sku + "-" + purchases++);
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(paidKey);
        signer.update(purchase.toString().getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        paidKey = null;
        owned.put(purchase.getString("purchaseToken"), new String[] { purchase.toString(), signature, screen.getStringExtra("type") });
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // continuationToken is ignored and every purchase comes in one reply; Play may split a
        // long list and add an INAPP_CONTINUATION_TOKEN.
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            if (type.equals(purchase[2])) {
                try {
                    skus.add(new JSONObject(purchase[0]).getString("productId"));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                data.add(purchase[0]);
                signatures.add(purchase[1]);
            }
        }
        Bundle ret = new Bundle();
        ret.putInt("RESPONSE_CODE", 0);
        ret.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        ret.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        ret.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return ret;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }
}

// Stand-in for SK Planet's IAP plug-in (a billing service, not served). It answers product-info,
// purchase-history and subtract-points commands from the products it has been given (addProduct),
// and ends every payment unpaid (code 9100, cancelled by the user) unless a test's own call to
// payNextPurchase has set a paid one up.
package com.skplanet.dodo;

import android.content.Context;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IapPlugin {

    public interface RequestCallback {
        void onResponse(IapResponse response);

        void onError(String requestId, String errorCode, String errorMessage);
    }

    private static final Map<String, JSONObject> products = new LinkedHashMap<>();
    private static final Set<String> owned = new LinkedHashSet<>();
    private static String paidReceipt;
    private static int requestCount;

    public static synchronized void reset() {
        products.clear();
        owned.clear();
        paidReceipt = null;
    }

    public static synchronized void addProduct(String id, String name, String kind, int price) {
        try {
            products.put(id, new JSONObject().put("id", id).put("name", name).put("kind", kind).put("price", price).put("validity", 1));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Sets up the next payment as paid, with this receipt. */
    public static synchronized void payNextPurchase(String receipt) {
        paidReceipt = receipt;
    }

    public static IapPlugin getPlugin(Context context, String mode) {
        return new IapPlugin();
    }

    private static String answer(RequestCallback callback, String method, String code, String message, JSONObject result) {
        String requestId = "REQ" + (++requestCount);
        try {
            result.put("code", code).put("message", message);
            callback.onResponse(new IapResponse(new JSONObject().put("method", method).put("result", result).toString()));
        } catch (JSONException e) {
            callback.onError(requestId, "9999", e.getMessage());
        }
        return requestId;
    }

    public synchronized String sendCommandRequest(RequestCallback callback, String request) {
        try {
            JSONObject json = new JSONObject(request);
            String method = json.getString("method");
            JSONArray ids = json.getJSONObject("param").optJSONArray("product_id");
            JSONArray list = new JSONArray();
            if (method.equals("request_product_info")) {
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    if (products.containsKey(ids.getString(i))) {
                        list.put(products.get(ids.getString(i)));
                    }
                }
            } else if (method.equals("request_purchase_history")) {
                for (String id : owned) {
                    list.put(products.get(id));
                }
                if (owned.isEmpty()) {
                    return answer(callback, method, "3001", "no purchase history", new JSONObject());
                }
            } else if (method.equals("change_product_properties")) {
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    owned.remove(ids.getString(i));
                }
            } else {
                return answer(callback, method, "9999", "unknown method " + method, new JSONObject());
            }
            return answer(callback, method, "0000", "", new JSONObject().put("product", list));
        } catch (JSONException e) {
            callback.onError("REQ" + (++requestCount), "9999", "malformed request " + request);
            return null;
        }
    }

    public synchronized String sendPaymentRequest(RequestCallback callback, String request) {
        String productId = Uri.parse("?" + request).getQueryParameter("product_id");
        if (!products.containsKey(productId)) {
            return answer(callback, "payment", "1001", "unknown product " + productId, new JSONObject());
        }
        if (paidReceipt == null) {
            return answer(callback, "payment", "9100", "cancelled by the user", new JSONObject());
        }
        owned.add(productId);
        try {
            JSONObject result = new JSONObject().put("receipt", paidReceipt).put("txid", "TX" + (requestCount + 1));
            paidReceipt = null;
            return answer(callback, "payment", "0000", "", result);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void exit() {
    }
}

/*
 * Forwards each AnalyticsImpl call to the static Kontagent SDK. Sessions start with the API key, a
 * test or production mode, and the user found under key 180 of the shared data map, which is null
 * when that key is absent. Events become custom events, revenue goes over as whole cents, and
 * params flattens tags and JSON into string parameters.
 */
package com.nordanix.plugins.astats.kontagent;

import android.content.Context;

import com.nordanix.plugins.astats.AnalyticsImpl;
import com.nordanix.plugins.astats.util.Conversion;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The Kontagent back end over Kontagent's SDK.
 */
public class Kontagent implements AnalyticsImpl {

    private final Context mContext;
    private final String mApiKey;
    private final boolean mTestMode;
    private final Map<Integer, String> mData;

    public Kontagent(Context context, String apiKey, boolean testMode, Map<Integer, String> data) {
        mContext = context.getApplicationContext();
        mApiKey = apiKey;
        mTestMode = testMode;
        mData = data;
    }

    /**
     * Pairs each argument with a fixed key and skips nulls, so st1="a", st2=null, v=3 gives
     * {st1="a", v="3"}; JSON data goes in as its toString text under "data".
     */
    private static Map<String, String> params(String st1, String st2, String st3, Integer v, Integer l, JSONObject jsonData) {
        Map<String, String> params = new HashMap<String, String>();
        String[] keys = { "st1", "st2", "st3", "v", "l", "data" };
        Object[] values = { st1, st2, st3, v, l, jsonData };
        for (int i = 0; i < keys.length; i++) {
            if (values[i] != null) {
                params.put(keys[i], values[i].toString());
            }
        }
        return params;
    }

    @Override
    public void startSession(boolean appStart) {
        // the user is the one the analytics data names (key 180)
        com.kontagent.Kontagent.startSession(mApiKey, mContext, mTestMode ? "test" : "production", mData.get(180));
    }

    @Override
    public void stopSession() {
        com.kontagent.Kontagent.stopSession();
    }

    @Override
    public void logEvent(String eventName, String st1, String st2, String st3, Integer v, Integer l, JSONObject jsonData) {
        com.kontagent.Kontagent.customEvent(eventName, params(st1, st2, st3, v, l, jsonData));
    }

    @Override
    public void trackRevenueInUsd(BigDecimal amount, String productId, String currency, String name, JSONObject jsonData) {
        // Revenue reuses the event keys: productId goes under st1, currency under st2 and name
        // under st3.
        com.kontagent.Kontagent.revenueTracking(Conversion.usdToCents(amount), params(productId, currency, name, null, null, jsonData));
    }
}

/*
 * Keeps lifetime counters in shared preferences. On an app start, startSession bumps the total run
 * count and a count kept per version code. trackRevenueInUsd adds each purchase's cents to a
 * running total. Events and session stops are ignored.
 */
package com.nordanix.plugins.astats;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.nordanix.plugins.ainapppurchase.util.Common;
import com.nordanix.plugins.astats.util.Conversion;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * Counts app starts (in all and for this version) and adds up revenue in cents in the shared
 * preferences that javatools' RunStatistics reads.
 */
public class SharedPreferencesAnalytics implements AnalyticsImpl {

    private final SharedPreferences mPrefs;
    private final int mVersionCode;

    public SharedPreferencesAnalytics(Context context, SharedPreferences prefs) {
        mPrefs = prefs;
        try {
            // Read once here; an unknown package name is rethrown through Common.propagate, so
            // construction fails instead of leaving the version unset.
            mVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw Common.propagate(e);
        }
    }

    @Override
    public void startSession(boolean appStart) {
        // Only an app start counts: for example a run-count of 4 becomes 5 and run-count-12
        // (version code 12) goes from 0 to 1, both written in one apply.
        if (appStart) {
            String versionKey = "run-count-" + mVersionCode;
            mPrefs.edit().putInt("run-count", mPrefs.getInt("run-count", 0) + 1)
                    .putInt(versionKey, mPrefs.getInt(versionKey, 0) + 1).apply();
        }
    }

    @Override
    public void stopSession() {
    }

    @Override
    public void logEvent(String eventName, String st1, String st2, String st3, Integer v, Integer l, JSONObject jsonData) {
    }

    @Override
    public void trackRevenueInUsd(BigDecimal amount, String productId, String currency, String name, JSONObject jsonData) {
        // A purchase of 1.995 dollars adds 200 cents, after Conversion's half-up rounding.
        mPrefs.edit().putLong("lifetime-value-cents", mPrefs.getLong("lifetime-value-cents", 0) + Conversion.usdToCents(amount)).apply();
    }
}

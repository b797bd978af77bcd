/*
 * Gathers device facts into an integer-keyed map: the model, manufacturer, product and OS release
 * from Build, the Android ID from secure settings, and the network operator name.
 */
package com.nordanix.plugins.astats;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The device fields of the analytics data, keyed as GluAnalytics reads them.
 */
public class AnalyticsData {

    public static Map<Integer, String> buildDefault(Context context) {
        Map<Integer, String> data = new HashMap<Integer, String>();
        data.put(20, Build.MODEL);
        data.put(22, Build.MANUFACTURER);
        data.put(24, Build.PRODUCT);
        data.put(30, Build.VERSION.RELEASE);
        data.put(70, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Key 100 is set only when a telephony service exists, so readers must allow it to be
        // absent.
        if (telephony != null) {
            data.put(100, telephony.getNetworkOperatorName());
        }
        return data;
    }
}

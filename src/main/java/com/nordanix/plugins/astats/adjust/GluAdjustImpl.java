/*
 * Holds the Adjust start-up settings until init is called. It then starts Adjust with the app
 * token, a sandbox or production environment chosen by the debug flag, and the map from event
 * names to Adjust event tokens.
 */
package com.nordanix.plugins.astats.adjust;

import android.content.Context;

import com.adjust.sdk.Adjust;

import java.util.Map;

/**
 * Starts Adjust for this app's token, in the sandbox when debugging.
 */
public class GluAdjustImpl implements GluAdjust {

    private final Context mContext;
    private final boolean mDebug;
    private final String mAppToken;
    private final Map<String, String> mEventNameToToken;

    public GluAdjustImpl(Context context, boolean debug, String appToken, Map<String, String> eventNameToToken) {
        mContext = context.getApplicationContext();
        mDebug = debug;
        mAppToken = appToken;
        mEventNameToToken = eventNameToToken;
    }

    public void init() {
        Adjust.onCreate(mContext, mAppToken, mDebug ? "sandbox" : "production", mEventNameToToken);
    }
}

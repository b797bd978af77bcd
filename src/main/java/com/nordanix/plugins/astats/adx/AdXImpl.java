/*
 * Keeps the application context and the first-launch and debug flags, and hands them to
 * AdXConnect.start only when init is called.
 */
package com.nordanix.plugins.astats.adx;

import android.content.Context;

import com.adxtracking.AdXConnect;
import com.nordanix.plugins.astats.util.EventBus;

/**
 * Starts AdX, telling it whether this is the app's first launch.
 */
public class AdXImpl implements AdX {

    private final Context mContext;
    private final boolean mFirstLaunch;
    private final boolean mDebug;

    public AdXImpl(Context context, EventBus eventBus, boolean firstLaunch, boolean debug) {
        mContext = context.getApplicationContext();
        mFirstLaunch = firstLaunch;
        mDebug = debug;
    }

    public void init() {
        AdXConnect.start(mContext, mFirstLaunch, mDebug);
    }
}

/*
 * Holds the Nanigans app id, the Facebook app id, the user id and the debug flag. It passes them
 * with the application context to Nanigans.start when init is called; the constructor starts
 * nothing.
 */
package com.nordanix.plugins.astats.nanigans;

import android.content.Context;

import com.nanigans.Nanigans;

/**
 * Starts Nanigans for this app, its Facebook app and the user.
 */
public class GluNanigansImpl implements GluNanigans {

    private final Context mContext;
    private final String mNanigansAppId;
    private final String mFacebookAppId;
    private final String mUid;
    private final boolean mDebug;

    public GluNanigansImpl(Context context, String nanigansAppId, String facebookAppId, String uid, boolean debug) {
        mContext = context.getApplicationContext();
        mNanigansAppId = nanigansAppId;
        mFacebookAppId = facebookAppId;
        mUid = uid;
        mDebug = debug;
    }

    public void init() {
        Nanigans.start(mContext, mNanigansAppId, mFacebookAppId, mUid, mDebug);
    }
}

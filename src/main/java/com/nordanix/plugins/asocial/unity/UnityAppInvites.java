/*
 * Exposes App Invites to Unity by forwarding `init` and `show` to `AppInvites`. Because the invite
 * result arrives at the host activity, this class listens for a local broadcast carrying
 * `requestCode`, `resultCode` and `data` extras, unpacks them, and calls
 * `AppInvites.onActivityResult`. `registerReceiver` has to run before `show` so the result is not
 * missed, and `unregisterReceiver` undoes it.
 */
package com.nordanix.plugins.asocial.unity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;
import com.nordanix.plugins.asocial.google.AppInvites;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class UnityAppInvites {
    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());
    private final ASocialPlatformEnvironment mPlatformEnvironment;
    private final AppInvites mAppInvites;
    private BroadcastReceiver mReceiver;

    public UnityAppInvites(ASocialPlatformEnvironment platformEnvironment, AppInvites appInvites) {
        mPlatformEnvironment = platformEnvironment;
        mAppInvites = appInvites;
    }

    public void init() {
        mAppInvites.init();
    }

    public void show(String title, String message) {
        mAppInvites.show(title, message);
    }

    public void registerReceiver() {
        mLog.entry();
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras default to 0, which never equals the invite request code, so such
                // a broadcast is ignored downstream.
                int requestCode = intent.getIntExtra("requestCode", 0);
                int resultCode = intent.getIntExtra("resultCode", 0);
                Intent data = intent.getParcelableExtra("data");

                mAppInvites.onActivityResult(requestCode, resultCode, data);
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.nordanix.plugins.aunityinstaller.ON_ACTIVITY_RESULT");
        // Listens only for the `ON_ACTIVITY_RESULT` action through the app-local broadcast
        // manager.
        LocalBroadcastManager.getInstance(mPlatformEnvironment.getCurrentActivity()).registerReceiver(mReceiver, intentFilter);
    }

    public void unregisterReceiver() {
        mLog.entry();
        // Skips the call when `registerReceiver` was never run.
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(mPlatformEnvironment.getCurrentActivity()).unregisterReceiver(mReceiver);
        }
    }
}

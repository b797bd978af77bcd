/*
 * Implements the event bus as one process-wide instance over LocalBroadcastManager. Each
 * subscription wraps its Subscriber in a BroadcastReceiver stored under the caller's key, so the
 * key alone can later unregister it. Subscribe and unsubscribe are synchronized on that instance.
 */
package com.nordanix.plugins.astats.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The event bus over the application's LocalBroadcastManager.
 */
public class LocalBroadcastManagerEventBus implements EventBus {

    private static LocalBroadcastManagerEventBus sInstance;

    private final LocalBroadcastManager mManager;
    private final Map<Object, BroadcastReceiver> mReceivers = new HashMap<Object, BroadcastReceiver>();

    private LocalBroadcastManagerEventBus(Context context) {
        mManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    /**
     * The context matters only on the first call; later calls return the first instance whatever
     * context they pass.
     */
    public static synchronized LocalBroadcastManagerEventBus getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LocalBroadcastManagerEventBus(context);
        }
        return sInstance;
    }

    @Override
    public synchronized EventBus subscribe(Object key, final Subscriber subscriber, IntentFilter filter) {
        // Subscribing again under the same key first drops the old receiver, so a key never has
        // two registered receivers.
        unsubscribe(key);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                subscriber.onReceive(intent);
            }
        };
        mReceivers.put(key, receiver);
        mManager.registerReceiver(receiver, filter);
        return this;
    }

    @Override
    public synchronized EventBus unsubscribe(Object key) {
        BroadcastReceiver receiver = mReceivers.remove(key);
        // An unknown key is a no-op.
        if (receiver != null) {
            mManager.unregisterReceiver(receiver);
        }
        return this;
    }
}

package com.velbetor;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Singleton {@link Broadcaster} implementation.
 */
public class BroadcasterImpl implements Broadcaster {

    // Private members

    private static volatile Broadcaster instance;
    /**
     * Guards only the first creation; once the instance is set, reads go through the volatile
     * field without taking this lock.
     */
    private static final Object lock = new Object();

    private final Object monitor = new Object();
    private final LocalBroadcastManager broadcastManager;
    private WeakCache cache;

    // Inner types

    static class WeakCache {
        public final Map<Object, Object> entries = new WeakHashMap<Object, Object>();

        public WeakCache() {
        }
    }

    // Public API

    private BroadcasterImpl(Context context) {
        broadcastManager = LocalBroadcastManager.getInstance(context);
        cache = new WeakCache();
    }

    /**
     * Returns a singleton of this class.
     * <p>
     * Throws an {@link IllegalArgumentException} if <strong>context</strong>
     * is <strong>null</strong>.
     *
     * @param context parent Android component, may not be <strong>null</strong>
     * @throws IllegalArgumentException if <strong>context</strong> is <strong>null</strong>
     * @return a singleton instance
     */
    public static Broadcaster getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }

        // Double-checked locking. The volatile field means another thread never sees a half-built
        // instance once it has been assigned.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    // Only the first caller's context is used; the context passed on later calls
                    // is ignored.
                    instance = new BroadcasterImpl(context);
                }
            }
        }
        return instance;
    }

    /* @see Broadcaster#broadcast(Intent) */
    @Override
    public Broadcaster broadcast(Intent intent) {
        if (intent != null) {
            // Delivers only within this process, to receivers registered with the same
            // LocalBroadcastManager.
            broadcastManager.sendBroadcast(intent);
        }
        return this;
    }
}

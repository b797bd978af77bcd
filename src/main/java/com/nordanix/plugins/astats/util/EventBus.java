package com.nordanix.plugins.astats.util;

import android.content.IntentFilter;

/**
 * Hands broadcast intents to subscribers; each subscription is held under a key.
 */
public interface EventBus {

    /**
     * One subscription per key: subscribing again under a key replaces it.
     */
    EventBus subscribe(Object key, Subscriber subscriber, IntentFilter filter);

    EventBus unsubscribe(Object key);
}

package com.nordanix.plugins.astats.util;

import android.content.Intent;

/**
 * Receives the intents it subscribed to on the event bus.
 */
public interface Subscriber {

    /**
     * Gets each intent matching the filter given when subscribing.
     */
    void onReceive(Intent intent);
}

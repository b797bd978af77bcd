package com.velbetor;

import android.content.Intent;

/**
 * Interface that supports event broadcasting.
 */
public interface Broadcaster {

    /**
     * Broadcasts the <strong>intent</strong> if it is non-<strong>null</strong>
     * and returns this {@link Broadcaster}.
     *
     * @param intent to broadcast.
     * @return this object
     */
    Broadcaster broadcast(Intent intent);
}

/*
 * Reports a failed integrity verification to Unity. The throwable's message, or an empty string
 * for a null throwable, is wrapped as {"errors": [message]} and sent to the named game object and
 * callback.
 */
package com.velbetor;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONStringer;

import rx.functions.Action1;

class ErrorCallback implements Action1<Throwable> {
    final IntegrityBridge owner;
    final String gameObjectName;
    final String callbackName;

    ErrorCallback(IntegrityBridge owner, String gameObjectName, String callbackName) {
        this.owner = owner;
        this.gameObjectName = gameObjectName;
        this.callbackName = callbackName;
    }

    @Override
    public void call(Throwable th) {
        try {
            JSONStringer json = new JSONStringer();
            json.object().key("errors").array().value(th != null ? th.getMessage() : "").endArray()
                    .endObject();

            UnityPlayer.UnitySendMessage(gameObjectName, callbackName, json.toString());
        } catch (JSONException ex) {
            // A failure while building the JSON is rethrown through ObjectUtils.propagate and
            // nothing is sent.
            throw ObjectUtils.propagate(ex);
        }
    }
}

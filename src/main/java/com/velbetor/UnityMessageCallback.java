/*
 * Forwards each message string unchanged to a fixed Unity game object and callback. WebViewManager
 * uses it for both overlay web views and web activities.
 */
package com.velbetor;

import com.unity3d.player.UnityPlayer;

class UnityMessageCallback implements MessageCallback {

    private final String gameObjectName;
    private final String callbackName;

    public UnityMessageCallback(String gameObjectName, String callbackName) {
        this.gameObjectName = gameObjectName;
        this.callbackName = callbackName;
    }

    @Override
    public void onMessage(String message) {
        UnityPlayer.UnitySendMessage(gameObjectName, callbackName, message);
    }

}

/*
 * Sends an alert result to a Unity game object and callback as the int's decimal text, so 2
 * becomes "2". toString names both targets.
 */
package com.velbetor;

import com.unity3d.player.UnityPlayer;

class UnityAlertCallback implements ResultCallback {

    private final String gameObjectName;
    private final String callbackName;

    public UnityAlertCallback(String gameObjectName, String callbackName) {
        this.gameObjectName = gameObjectName;
        this.callbackName = callbackName;
    }

    @Override
    public void onResult(int which) {
        UnityPlayer.UnitySendMessage(gameObjectName, callbackName, Integer.toString(which));
    }

    @Override
    public String toString() {
        return String.format("UnityAlertCallback[gameObject: %s, callback: %s]", gameObjectName,
                callbackName);
    }
}

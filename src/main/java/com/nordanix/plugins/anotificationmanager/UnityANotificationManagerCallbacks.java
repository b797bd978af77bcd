/*
 * Passes a push-messaging registration token to Unity by sending it as the OnRegistered message to
 * the game object named at construction.
 */
package com.nordanix.plugins.anotificationmanager;

import com.unity3d.player.UnityPlayer;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

class UnityANotificationManagerCallbacks implements ANotificationManager.Callbacks {

    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

    private final String mGameObject;

    public UnityANotificationManagerCallbacks(String gameObject) {
        mGameObject = gameObject;
    }

    @Override
    public void onRegistered(String token) {
        // This name must match a method on a script attached to that game object, or Unity has
        // nothing to call with the token.
        String method = "OnRegistered";
        mLog.debug("UnitySendMessage({}, {}, {})", mGameObject, method, token);
        UnityPlayer.UnitySendMessage(mGameObject, method, token);
    }

}

// Stand-in for Unity's com.unity3d.player.UnityPlayer (the Unity engine is the host and is not
// rebuilt here): the current activity and the message call that the plug-ins use.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

    public static Activity currentActivity;

    /**
     * Unity delivers the message to the named method of the named game object; here each message
     * is printed as one line.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}

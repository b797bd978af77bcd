/*
 * Supplies Unity's current activity and throws IllegalStateException when there is none, so
 * callers such as InitWebViewTask fail rather than use a null activity.
 */
package com.velbetor;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class UnityActivityProvider implements PlatformEnvironment {
    @Override
    public Activity getActivity() {
        Activity currentActivity = UnityPlayer.currentActivity;
        if (currentActivity == null) {
            throw new IllegalStateException("Unity activity is dead");
        }

        return currentActivity;
    }
}

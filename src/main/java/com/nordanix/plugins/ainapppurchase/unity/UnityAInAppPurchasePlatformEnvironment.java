/*
 * Gives store integrations the activity that UnityPlayer.currentActivity holds, read again on
 * every call rather than kept.
 */
package com.nordanix.plugins.ainapppurchase.unity;

import android.app.Activity;

import com.nordanix.plugins.ainapppurchase.AInAppPurchasePlatformEnvironment;
import com.unity3d.player.UnityPlayer;

/**
 * The activity Unity runs in.
 */
public class UnityAInAppPurchasePlatformEnvironment implements AInAppPurchasePlatformEnvironment {

	@Override
	public Activity getCurrentActivity() {
		return UnityPlayer.currentActivity;
	}
}

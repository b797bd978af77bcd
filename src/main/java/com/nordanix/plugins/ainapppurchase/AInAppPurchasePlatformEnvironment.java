package com.nordanix.plugins.ainapppurchase;

import android.app.Activity;

/**
 * Supplies the activity the store integration works with.
 */
public interface AInAppPurchasePlatformEnvironment {

	/**
	 * Unity's implementation returns UnityPlayer.currentActivity.
	 */
	Activity getCurrentActivity();
}

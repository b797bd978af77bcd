package com.velbetor;

import android.app.Activity;

/**
 * Supplies the current Activity; callers read it each time instead of caching it.
 */
public interface PlatformEnvironment {

	/**
	 * @return The current activity.
	 */
	Activity getActivity();
}

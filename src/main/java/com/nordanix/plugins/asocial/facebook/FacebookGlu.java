package com.nordanix.plugins.asocial.facebook;

import android.content.Intent;
import android.os.Bundle;

/**
 * Hands the activity's results and saved state to the FacebookImpl that Unity started.
 */
public class FacebookGlu {

	// set by FacebookImpl.init
	static FacebookImpl sFacebook;

	/**
	 * Calls that come before FacebookImpl.init are dropped, not queued.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (sFacebook != null) {
			sFacebook.onActivityResult(requestCode, resultCode, data);
		}
	}

	public static void onSaveInstanceState(Bundle outState) {
		if (sFacebook != null) {
			sFacebook.onSaveInstanceState(outState);
		}
	}
}

package com.nordanix.plugins.asocial.facebook;

/**
 * Where FacebookImpl is in its login and post flows.
 */
public enum States {
	Invalid,
	Login,
	LoginComplete,
	PostFeedRequestPermissions,
	PostFeedRequestPermissionsComplete,
	PostFeedComplete
}

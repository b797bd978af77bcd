package com.nordanix.plugins.asocial;

import android.app.Activity;

/**
 * Supplies the activity the social plug-ins work with; Unity hands it in.
 */
public interface ASocialPlatformEnvironment {

	Activity getCurrentActivity();
}

/*
 * Captures the URI of a VIEW intent into a static slot, and launches the app's main entry when
 * this activity is the root of its task. Other code later reads and clears the slot through
 * takePendingUrl.
 */
package com.nordanix.plugins.velbetor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class DeepLinkLauncher extends Activity {
    private static String s_sPendingUrl;

    private final XLogger logger = XLoggerFactory.getXLogger(getClass());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity still runs the rest of onCreate after finish(), then closes without staying
        // on screen.
        finish();

        final Intent intent = getIntent();
        if ((null != intent) && TextUtils.equals(intent.getAction(), Intent.ACTION_VIEW)) {
            final Uri data = intent.getData();
            logger.debug("Path: {}, PathSegments: {}, UriToString: {}", data.getPath(),
                    data.getPathSegments(), data.toString());

            // A newer link overwrites one that was never taken.
            s_sPendingUrl = data.toString();
            // When not the task root the app is already running beneath, so finishing alone
            // returns to it.
            if (isTaskRoot()) {
                startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
            }
        } else {
            if (null == intent) {
                logger.debug("Intent is null");
            } else {
                logger.debug("Intent's action: '{}' doesn't match '{}'", intent.getAction(), Intent.ACTION_VIEW);
            }
        }
    }

    /**
     * Returns null when nothing is pending, and a second call after a take also returns null.
     */
    public static String takePendingUrl() {
        final String url = s_sPendingUrl;
        s_sPendingUrl = null;
        return url;
    }
}

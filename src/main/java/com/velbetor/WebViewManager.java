/*
 * Entry point for web content. createWebView builds an OverlayWebView that reports to a Unity
 * callback. loadWebView instead opens the URL through WebLauncher with the same kind of callback.
 * Network reachability comes straight from WebLauncher.
 */
package com.velbetor;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class WebViewManager {
    private final XLogger logger = XLoggerFactory.getXLogger(getClass());

    private final PlatformEnvironment  activityProvider;
    private final WebLauncher webLauncher;

    public WebViewManager(PlatformEnvironment activityProvider, WebLauncher webLauncher) {
        this.activityProvider = activityProvider;
        this.webLauncher = webLauncher;
    }

    public OverlayWebView createWebView(String gameObjectName, String callbackName) {
        OverlayWebView ret = new OverlayWebView(activityProvider, new UnityMessageCallback(
                gameObjectName, callbackName));
        // init is called before the overlay is returned, so callers need not call it.
        ret.init();
        return ret;
    }

    public int getNetworkReachability() {
        return webLauncher.getNetworkType();
    }

    public void loadWebView(String urlString, String gameObjectName, String callbackName) {
        logger.entry(urlString, gameObjectName, callbackName);

        webLauncher.openWebActivity(urlString,
            new UnityMessageCallback(gameObjectName, callbackName));
    }
}

/*
 * Holds one web view drawn over the Unity view. Each public call becomes a Runnable task handed to
 * ObjectUtils.checkAndPost, so no method here touches the WebView directly. InitWebViewTask sets
 * webView and DestroyWebViewTask clears it. The other tasks dereference it, so init must come
 * first and they should not follow destroy.
 */
package com.velbetor;

import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Represents a WebView displayed over top of the Unity UI. Objects can be created via
 * {@link WebViewManager#createWebView(String, String)}.
 */
public class OverlayWebView {

    /**
     * A single layout shared by every instance; it is created by the first InitWebViewTask and
     * kept after web views are destroyed.
     */
    static FrameLayout                 overlayLayout = null;

    final PlatformEnvironment          activityProvider;
    final MessageCallback              messageCallback;
    WebView                            webView;

    public OverlayWebView(PlatformEnvironment activityProvider, MessageCallback messageCallback) {
        this.activityProvider = activityProvider;
        this.messageCallback = messageCallback;
        this.webView = null;
    }

    public void destroy() {
        ObjectUtils.checkAndPost(new DestroyWebViewTask(this));
    }

    public void evaluateJS(String expression) {
        ObjectUtils.checkAndPost(new EvaluateJsTask(this, expression));
    }

    public void init() {
        ObjectUtils.checkAndPost(new InitWebViewTask(this));
    }

    public void loadUrl(String url) {
        ObjectUtils.checkAndPost(new LoadUrlTask(this, url));
    }

    public void setMargins(int left, int top, int right, int bottom) {
        // The parameters are built on the calling thread, and only applying them is deferred to
        // SetLayoutTask.
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);

        layoutParams.setMargins(left, top, right, bottom);

        ObjectUtils.checkAndPost(new SetLayoutTask(this, layoutParams));
    }

    public void setVisibility(boolean visible) {
        ObjectUtils.checkAndPost(new SetVisibilityTask(this, visible));
    }

}

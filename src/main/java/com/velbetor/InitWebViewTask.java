/*
 * Creates and configures the web view for an OverlayWebView on the current activity. The first run
 * also creates the static overlay FrameLayout and adds it to the activity's content at full size.
 * Later runs reuse that layout and stack each new web view inside it. The web view starts hidden,
 * runs JavaScript, and reports each finished page through PageFinishedClient to the owner's
 * message callback. The other overlay tasks read owner.webView, so this task must run before them.
 */
package com.velbetor;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

class InitWebViewTask implements Runnable {

    final OverlayWebView owner;

    InitWebViewTask(OverlayWebView owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        final Activity activity = owner.activityProvider.getActivity();

        owner.webView = new WebView(activity);

        // Starts as GONE, so it takes no space or input until SetVisibilityTask shows it.
        owner.webView.setVisibility(View.GONE);

        owner.webView.setFocusable(true);
        owner.webView.setFocusableInTouchMode(true);

        if (null == OverlayWebView.overlayLayout) {
            OverlayWebView.overlayLayout = new FrameLayout(activity);

            final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            activity.addContentView(OverlayWebView.overlayLayout, layoutParams);

            OverlayWebView.overlayLayout.setFocusable(true);
            OverlayWebView.overlayLayout.setFocusableInTouchMode(true);
        }

        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);

        OverlayWebView.overlayLayout.addView(owner.webView, layoutParams);

        owner.webView.setWebChromeClient(new WebChromeClient());

        owner.webView.setWebViewClient(new PageFinishedClient(this));

        WebSettings webSettings = owner.webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        // Overview mode together with a wide viewport lays the page out to the view's width.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        owner.webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        owner.webView.setScrollbarFadingEnabled(true);
    }
}

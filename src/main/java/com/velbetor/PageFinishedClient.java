/*
 * Forwards the URL of each page the web view finishes loading to the owning overlay's message
 * callback.
 */
package com.velbetor;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class PageFinishedClient extends WebViewClient {

    final InitWebViewTask parent;

    PageFinishedClient(InitWebViewTask parent) {
        this.parent = parent;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        parent.owner.messageCallback.onMessage(url);
    }

}

/*
 * Loads a URL into an overlay's web view, which must have been created by InitWebViewTask and not
 * yet destroyed.
 */
package com.velbetor;

class LoadUrlTask implements Runnable {
    final OverlayWebView owner;
    final String url;

    LoadUrlTask(OverlayWebView webViewHolder, String url) {
        this.owner = webViewHolder;
        this.url = url;
    }

    @Override
    public void run() {
        owner.webView.loadUrl(this.url);
    }
}

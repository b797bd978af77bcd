/*
 * Removes an overlay's web view from the shared overlay layout and clears the reference.
 */
package com.velbetor;

class DestroyWebViewTask implements Runnable {

    final OverlayWebView webViewHolder;

    DestroyWebViewTask(OverlayWebView webViewHolder) {
        this.webViewHolder = webViewHolder;
    }

    @Override
    public void run() {
        // The null check makes a second destroy, or a destroy before init, do nothing.
        if (null != webViewHolder.webView) {
            OverlayWebView.overlayLayout.removeView(webViewHolder.webView);

            webViewHolder.webView = null;
        }
    }
}

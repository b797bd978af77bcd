/*
 * Shows or hides an overlay's web view.
 */
package com.velbetor;

import android.view.View;

class SetVisibilityTask implements Runnable {
    final OverlayWebView owner;
    final boolean visible;

    SetVisibilityTask(OverlayWebView owner, boolean visible) {
        this.owner = owner;
        this.visible = visible;
    }

    @Override
    public void run() {
        if (visible) {
            owner.webView.setVisibility(View.VISIBLE);

            // When shown, focus goes first to the shared layout and then to the web view itself.
            // Hiding uses GONE, so the view also gives up its space.
            OverlayWebView.overlayLayout.requestFocus();
            owner.webView.requestFocus();
        } else {
            owner.webView.setVisibility(View.GONE);
        }
    }
}

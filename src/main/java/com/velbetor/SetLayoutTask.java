/*
 * Applies prepared FrameLayout parameters, such as margins from OverlayWebView.setMargins, to the
 * overlay's web view, which must already exist.
 */
package com.velbetor;

import android.widget.FrameLayout;

class SetLayoutTask implements Runnable {
    final OverlayWebView owner;
    final FrameLayout.LayoutParams params;

    SetLayoutTask(OverlayWebView owner, FrameLayout.LayoutParams params) {
        this.owner = owner;
        this.params = params;
    }

    @Override
    public void run() {
        owner.webView.setLayoutParams(this.params);
    }
}

/*
 * Runs a JavaScript expression in an overlay's web view by loading it as a javascript: URL. The
 * web view must already have been created by InitWebViewTask.
 */
package com.velbetor;

class EvaluateJsTask implements Runnable {
    final OverlayWebView owner;
    final String expression;

    EvaluateJsTask(OverlayWebView owner, String expression) {
        this.owner = owner;
        this.expression = expression;
    }

    @Override
    public void run() {
        owner.webView.loadUrl("javascript:" + this.expression);
    }
}

/*
 * Shows WebLauncher.url in a full-screen WebView with JavaScript and file access enabled, with
 * navigation routed through AppWebViewClient. The WebView is paused and resumed along with the
 * activity. The back key walks the WebView history first; once no history is left, it sends "back"
 * to WebLauncher.webListener and closes the activity.
 */
package com.nordanix.plugins.velbetor;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.velbetor.AppWebViewClient;
import com.velbetor.WebLauncher;

import java.lang.reflect.Method;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class WebActivity extends Activity {

    private final XLogger logger = XLoggerFactory.getXLogger(getClass());

    /**
     * Set in onCreate; onKeyDown, onPause and onResume all depend on it being non-null.
     */
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);

        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);

        // Lets the window background show wherever the page draws nothing.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new AppWebViewClient(this));

        setContentView(webView);
        // The URL is read once at creation, so it must be set before this activity starts.
        webView.loadUrl(WebLauncher.url);
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        // Only ACTION_DOWN is handled. Returning true consumes the back key so the default
        // handling does not also run.
        if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
            switch ( keyCode ) {
            case KeyEvent.KEYCODE_BACK:
                if ( webView.canGoBack() == true ) {
                    webView.goBack();
                } else {
                    // The listener is told before finish(), so it learns the web view is closing.
                    WebLauncher.webListener.onMessage("back");
                    finish();
                }
                return true;
            }
        }
        // Every other key, and the back key's other actions, get the default handling.
        return super.onKeyDown( keyCode, event );
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Pauses the WebView through reflection; any failure, such as a missing method or an
            // error thrown by the call, is only logged, and the activity pause still completes.
            final Class webViewClass =
                    Class.forName("android.webkit.WebView");
            final Method webViewPause = webViewClass.getMethod("onPause", (Class[]) null);
            webViewPause.invoke(webView, (Object[]) null);
        } catch (Exception e) {
            logger.warn("Failed to pause webview", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            final Class webViewClass =
                    Class.forName("android.webkit.WebView");
            // The same reflective call resumes the WebView, with failures logged and otherwise
            // ignored.
            final Method webViewResume = webViewClass.getMethod("onResume", (Class[]) null);
            webViewResume.invoke(webView, (Object[]) null);
        } catch (Exception e) {
            logger.warn("Failed to resume webview", e);
        }
    }
}

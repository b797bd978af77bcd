package com.velbetor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps http(s) pages in the web view and hands other schemes (market:, mailto:, ...) to the
 * system through the activity.
 */
public class AppWebViewClient extends WebViewClient {

	private final Activity activity;

	public AppWebViewClient(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// A URL without a scheme gives null here and goes to the system like any other non-web
		// link.
		String scheme = Uri.parse(url).getScheme();
		if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
			// false lets the web view load the page itself.
			return false;
		}
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			// nothing on the device handles this link
		}
		// true even when nothing handled the link, so the web view never tries to load a non-web
		// scheme.
		return true;
	}
}

/*
 * Reports the active network type and starts WebActivity. The URL and message callback are passed
 * through public static fields rather than intent extras, so each call replaces what an earlier
 * one set.
 */
package com.velbetor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nordanix.plugins.velbetor.WebActivity;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class WebLauncher {

	private final Context context;
	private final XLogger logger;
	private final PlatformEnvironment platform;

	public static String url;
	public static MessageCallback webListener;

	public WebLauncher(PlatformEnvironment platform) {
		logger = XLoggerFactory.getXLogger(getClass());
		this.platform = platform;
		context = platform.getActivity().getApplicationContext();
	}

	/**
	 * Get the type of networks we have
	 * <p/>
	 * <ul>
	 * <li>0) No connection</li>
	 * <li>1) ConnectivityManager.TYPE_MOBILE</li>
	 * <li>2) ConnectivityManager.TYPE_WIFI</li>
	 * <li>3) Any other type.</li>
	 * </ul>
	 */
	public int getNetworkType() {
		int networkType = 0;
		try {
			ConnectivityManager connectMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = connectMgr.getActiveNetworkInfo();
			if (activeNetwork != null && activeNetwork.isConnected()) {
				networkType = activeNetwork.getType();
				// Mobile (constant 0) becomes 1 and Wi-Fi (constant 1) becomes 2; any other
				// connected type becomes 3.
				networkType = (networkType == ConnectivityManager.TYPE_MOBILE || networkType == ConnectivityManager.TYPE_WIFI) ? networkType + 1 : 3;
			}
		} catch (Exception e) {
			logger.warn("android.permission.ACCESS_NETWORK_STATE not available?", e);
			networkType = 0;
		}
		return networkType;
	}

	@SuppressWarnings("hiding")
	public void openWebActivity(String url, MessageCallback webListener) {
		logger.entry(url, webListener);

		WebLauncher.url = url;
		WebLauncher.webListener = webListener;

		Activity activity = platform.getActivity();
		// The intent is built from the application context but started from the current activity,
		// so it needs no new-task flag.
		Intent intent = new Intent(context, WebActivity.class);
		activity.startActivity(intent);
	}
}

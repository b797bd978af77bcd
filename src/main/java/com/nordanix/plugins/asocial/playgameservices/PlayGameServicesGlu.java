/*
 * Keeps one Play Games client for the process and ties it to the activity lifecycle. It connects
 * on start and disconnects on stop. After a successful sign-in resolution it connects again.
 */
package com.nordanix.plugins.asocial.playgameservices;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.nordanix.plugins.asocial.ASocial;
import com.unity3d.player.UnityPlayer;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * The Play Games client's lifecycle: connected while the game is started, connected again once a
 * sign-in problem has been resolved.
 */
public class PlayGameServicesGlu {

	private static final XLogger sLog = XLoggerFactory.getXLogger(PlayGameServicesGlu.class);

	private static GoogleApiClient sClient;

	/**
	 * Built once from the activity current at first use, and later activities reuse it.
	 */
	private static GoogleApiClient client() {
		if (sClient == null) {
			sClient = new GoogleApiClient.Builder(UnityPlayer.currentActivity).addApi(Games.API).build();
		}
		return sClient;
	}

	public static void onStart() {
		client().connect();
	}

	public static void onStop() {
		client().disconnect();
	}

	public static void onResume() {
		// Only logs the connection state and changes nothing.
		sLog.debug("onResume, connected: {}", client().isConnected());
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		sLog.entry(requestCode, resultCode);
		// Only a resolution that returned RESULT_OK reconnects, and a cancelled one leaves the
		// client disconnected.
		if (requestCode == ASocial.RC_RESOLVE && resultCode == Activity.RESULT_OK) {
			client().connect();
		}
	}
}

/*
 * Static hub through which the host activity forwards its lifecycle events, activity results and
 * saved state to the Play Games and Facebook helpers. Init sets the shared DEBUG flag.
 * SetBundleInstance stores the saved-instance bundle that FacebookImpl.init reads later.
 * onActivityResult routes each result to one helper by its request code.
 */
package com.nordanix.plugins.asocial;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.nordanix.plugins.asocial.facebook.FacebookGlu;
import com.nordanix.plugins.asocial.playgameservices.PlayGameServicesGlu;

import java.io.File;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class ASocial
{
	private static final XLogger sLog = XLoggerFactory.getXLogger(ASocial.class);
	
	public static final String SHAREDPREF_NAME = "asocial";
	public static final int RC_RESOLVE = 9001;
	public static final int RC_UNUSED = 9002;
	public static final int RC_SELECT_PLAYERS = 10000;
	public static final int RC_CHOOSE_MATCH = 10001;
	public static final int RC_SHOW_INBOX = 10002;
	public static final int RC_SEND_GIFT_CODE = 10003;
	public static final int RC_SEND_REQUEST_CODE = 10004;
	public static final int FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE = 32665;
	public static final int FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE_1 = 64206;

	public static boolean DEBUG = false;

	/**
	 * Shared with FacebookImpl, which reads its pending-publish flag and hands it to the UI
	 * lifecycle helper; FacebookImpl.onSaveInstanceState also replaces it with the outgoing
	 * bundle.
	 */
	public static Bundle mSavedInstanceState = null;
	
	public ASocial() 
	{
	}

	public static void Init(final boolean debuggingEnabled)
	{
		// Debug is on when the caller asks for it; otherwise it is on only if a file named
		// .gludebug exists at the root of external storage, so logging can be switched on without
		// a rebuild.
		DEBUG = debuggingEnabled ? true : 
			(new File(Environment.getExternalStorageDirectory().toString() + "/.gludebug").exists());
		sLog.info("ASocial Version: 6.2.6");
	}

	public static void SetBundleInstance(Bundle _savedInstanceState)
	{
		mSavedInstanceState = _savedInstanceState;
	}
	
	public static void onStart()
	{
		sLog.debug("ASocial.onStart()");
		PlayGameServicesGlu.onStart();
	}

	public static void onStop() 
	{
		PlayGameServicesGlu.onStop();
	}

	public static void onResume() 
	{
		PlayGameServicesGlu.onResume();
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Request codes not listed here are ignored; for example 9001 goes to the Play Games
		// helper and 64206 to the Facebook helper.
		switch(requestCode) {
		case RC_RESOLVE:
		case RC_UNUSED:
		case RC_SELECT_PLAYERS:
		case RC_CHOOSE_MATCH:
		case RC_SHOW_INBOX:
		case RC_SEND_GIFT_CODE:
		case RC_SEND_REQUEST_CODE:
			PlayGameServicesGlu.onActivityResult(requestCode, resultCode, data);
			break;
		case FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE_1:
		case FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE:
			FacebookGlu.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	public static void onSaveInstanceState(Bundle outState) 
	{
		FacebookGlu.onSaveInstanceState(outState);
	}
}

/*
 * Receives Amazon Device Messaging callbacks. An incoming message has its text, time and URL read
 * from its extras and is passed to the notification manager for display. The handler also tracks
 * the current registration ID in one static field shared by every instance. setRegistrationId
 * seeds that field so onRegistered can skip a repeated ID, and onUnregistered clears it only when
 * the IDs match.
 */
package com.nordanix.plugins.anotificationmanager;

import android.content.Intent;
import android.os.Bundle;

import com.amazon.device.messaging.ADMMessageHandlerBase;

public class ADMHandler extends ADMMessageHandlerBase
{

	/**
	 * Starts empty rather than null so the equals calls in onRegistered and onUnregistered have a
	 * receiver; callers of setRegistrationId must pass non-null to keep that.
	 */
	private static String mRegisId = "";

	public ADMHandler()
	{
		super(ADMHandler.class.getName());
	}

	public ADMHandler(String className) 
	{
		super(className);
	}
	
	/**
	 * Sets the currently known ADM registration ID.
	 */
	public static void setRegistrationId(String registrationId)
	{
		mRegisId = registrationId;
	}

	private static void log(String str)
	{
		ANotificationManager.log("ateam.anotificationmanager.ADMHandler", str);
	}
	
	@Override
	protected void onMessage(Intent intent)
	{
		log("ADMHandler:onMessage");
		final Bundle extras = intent.getExtras();
		String msg = extras.getString("message");
		// getLong yields 0 when the "time" extra is absent.
		long time = extras.getLong("time");
		String uri = extras.getString("url");
		// "url" wins; "link" is used only when "url" is missing, and the uri may stay null.
		if(uri == null)
		{
			uri = extras.getString("link");
		}
		// Without a "message" extra nothing is displayed; the placeholder text is only logged.
		if(msg == null)
		{
			msg = "Unable to extract message data. Make sure that message value match data elements of your JSON message";
			log("ADMHandler:onMessage --> " + msg);
		}
		else
		{
			log("ADMHandler:onMessage --> msg is --> " + msg);
			log("ADMHandler:onMessage --> time is --> " + time);
			log("ADMHandler:onMessage --> uri is --> " + uri);
				
			ANotificationManager.displayNotification(getApplicationContext(), time, msg, uri, "ADM");
		}
	}

	@Override
	protected void onRegistrationError(String errorMsg)
	{
		log("ADMHandler:onRegisterError: " + errorMsg);
	}

	@Override
	protected void onRegistered(String newRegistrationId)
	{
		// A repeated ID is logged and not forwarded, so the notification manager hears each new ID
		// once.
		if ( mRegisId.equals(newRegistrationId) ) {
			log("ADMHandler:onRegistered --> ignoring onRegistered due to same regisID");
		}
		else {
			log("ADMHandler:onRegistered --> regisID is --> " + newRegistrationId );
			mRegisId = newRegistrationId;
			ANotificationManager.onRegistered(newRegistrationId);
		}
	}

	@Override
	protected void onUnregistered(String unregisteredID)
	{
		log("ADMHandler:onUnregistered");
		// A mismatched ID leaves the stored registration untouched.
		if ( mRegisId.equals(unregisteredID) )
		{
			mRegisId = "";
			log("ADMHandler:onUnregistered --> successfully unregistered");
		}
		else 
		{
			log("ADMHandler:onUnregistered --> registration ID did not match!");
		}
	}
}

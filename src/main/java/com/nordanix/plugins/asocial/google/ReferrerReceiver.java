/*
 * Keeps the referral from a received intent in static fields that AppInvites reads later. The
 * fields are shared by the whole process.
 */
package com.nordanix.plugins.asocial.google;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.appinvite.AppInviteReferral;

/**
 * Keeps the app invitation that an install-referrer or app-invite intent carries, for AppInvites.
 */
public class ReferrerReceiver extends BroadcastReceiver {

	public static String invitationId;
	public static boolean hasReferral;
	public static boolean isOpenedFromPlayStore;

	@Override
	public void onReceive(Context context, Intent intent) {
		hasReferral = AppInviteReferral.hasReferral(intent);
		// hasReferral is reset on every intent, but invitationId and isOpenedFromPlayStore change
		// only when a referral is present. An intent without a referral therefore leaves the
		// earlier values in place.
		if (hasReferral) {
			invitationId = AppInviteReferral.getInvitationId(intent);
			isOpenedFromPlayStore = AppInviteReferral.isOpenedFromPlayStore(intent);
		}
	}
}

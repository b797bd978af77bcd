// Stand-in for Google Play services' AppInviteReferral (not served): reads the invitation that a
// referral intent carries.
package com.google.android.gms.appinvite;

import android.content.Intent;

public final class AppInviteReferral {

    public static final String EXTRA_INVITATION_ID = "com.google.android.gms.appinvite.INVITATION_ID";
    public static final String EXTRA_OPENED_FROM_PLAY_STORE = "com.google.android.gms.appinvite.OPENED_FROM_PLAY_STORE";

    public static boolean hasReferral(Intent intent) {
        return intent != null && intent.getStringExtra(EXTRA_INVITATION_ID) != null;
    }

    public static String getInvitationId(Intent intent) {
        return intent.getStringExtra(EXTRA_INVITATION_ID);
    }

    public static boolean isOpenedFromPlayStore(Intent intent) {
        return intent.getBooleanExtra(EXTRA_OPENED_FROM_PLAY_STORE, false);
    }
}

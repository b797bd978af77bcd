// Stand-in for Google Play services' AppInviteInvitation (not served): the intent of the invite
// screen, and the invitation ids its result carries.
package com.google.android.gms.appinvite;

import android.content.Intent;

public final class AppInviteInvitation {

    public static final String ACTION = "com.google.android.gms.appinvite.ACTION_APP_INVITE";
    public static final String EXTRA_INVITATION_IDS = "com.google.android.gms.appinvite.RESULT_INVITATION_IDS";

    public static final class IntentBuilder {
        private final Intent intent;

        public IntentBuilder(CharSequence title) {
            intent = new Intent(ACTION).putExtra("title", title);
        }

        public IntentBuilder setMessage(CharSequence message) {
            intent.putExtra("message", message);
            return this;
        }

        public Intent build() {
            return intent;
        }
    }

    public static String[] getInvitationIds(int resultCode, Intent result) {
        String[] ids = result != null ? result.getStringArrayExtra(EXTRA_INVITATION_IDS) : null;
        return ids != null ? ids : new String[0];
    }
}

// Stand-in for Google Play services' App Invite API (not served): the invitation calls print what
// they would tell the service.
package com.google.android.gms.appinvite;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class AppInvite {

    public static final Api API = new Api("AppInvite.API");

    /**
     * These return nothing here; Play services' versions return a PendingResult<Status>.
     */
    public interface Invitations {
        void updateInvitationOnInstall(GoogleApiClient client, String invitationId);

        void convertInvitation(GoogleApiClient client, String invitationId);
    }

    public static final Invitations AppInviteApi = new Invitations() {
        @Override
        public void updateInvitationOnInstall(GoogleApiClient client, String invitationId) {
            System.out.println("AppInvite installed from invitation " + invitationId);
        }

        @Override
        public void convertInvitation(GoogleApiClient client, String invitationId) {
            System.out.println("AppInvite converted invitation " + invitationId);
        }
    };
}

package com.nordanix.plugins.asocial;

/**
 * What app invites report back.
 */
public interface AppInvitesCallbacks {

	void onInviteSuccess(String[] invitationIds);

	void onInviteReceived(String invitationId);
}

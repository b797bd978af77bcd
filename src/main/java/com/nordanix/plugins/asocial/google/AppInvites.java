/*
 * Sends Google App Invites and reports incoming referral invitations through a `GoogleApiClient`.
 * `init` builds and connects the client, then hands any invitation id held in the static
 * `ReferrerReceiver.invitationId` to `processReferralIntent`. `connect()` is asynchronous, so the
 * client is often not connected yet. In that case the id is parked in `mCachedInvitationId` and
 * finished later in `onConnected`. `show` starts the invite activity with `REQUEST_INVITE`, and
 * the host must route the activity result into `onActivityResult`, which passes the sent ids to
 * the callbacks. `init` must run before any connection callback or referral handling, because
 * those use `mGoogleApiClient`.
 */
package com.nordanix.plugins.asocial.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;
import com.nordanix.plugins.asocial.AppInvitesCallbacks;
import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.common.api.GoogleApiClient;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class AppInvites implements GoogleApiClient.ConnectionCallbacks {
    private final XLogger mLog;
    private final ASocialPlatformEnvironment mPlatformEnvironment;
    private final AppInvitesCallbacks mCallbacks;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Invitation id waiting for the client to connect. It is set only when a referral arrives
     * while the client is disconnected, and cleared once `onConnected` has processed it.
     */
    private String mCachedInvitationId;
    /**
     * Request code that tags the invite activity, so `onActivityResult` can ignore results started
     * by other code.
     */
    private final int REQUEST_INVITE = 450504;

    public AppInvites(ASocialPlatformEnvironment platformEnvironment, AppInvitesCallbacks callbacks) {
        mLog = XLoggerFactory.getXLogger(getClass());
        mLog.entry(platformEnvironment, callbacks);
        mPlatformEnvironment = platformEnvironment;
        mCallbacks = callbacks;
    }

    public void init() {
        mLog.entry();
        mGoogleApiClient = new GoogleApiClient.Builder(mPlatformEnvironment.getCurrentActivity()).addConnectionCallbacks(this).addApi(AppInvite.API).build();
        mGoogleApiClient.connect();
        // A null or empty id means no referral was captured, so nothing is processed.
        if (!TextUtils.isEmpty(ReferrerReceiver.invitationId)) {
            processReferralIntent(ReferrerReceiver.invitationId);
        }
    }

    public void show(String title, String message) {
        mLog.entry(title, message);
        Intent intent = new AppInviteInvitation.IntentBuilder(title).setMessage(message).build();
        mPlatformEnvironment.getCurrentActivity().startActivityForResult(intent, REQUEST_INVITE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLog.entry(requestCode, resultCode);
        if (requestCode == REQUEST_INVITE) {
            if (resultCode == Activity.RESULT_OK) {
                mLog.debug("Invitations sent.");
                // Only a `RESULT_OK` result carries ids. Cancelled and failed results just log and
                // do not call back.
                String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
                mCallbacks.onInviteSuccess(ids);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                mLog.debug("Sending invitations cancelled.");
            } else {
                mLog.error("Sending invitations failed.");
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        mLog.entry(bundle);
        // Finishes a referral that arrived before the connection. Clearing the field afterwards
        // keeps a later reconnect from converting the same invitation twice.
        if (!TextUtils.isEmpty(mCachedInvitationId)) {
            updateInvitationStatus(mCachedInvitationId);
            mCachedInvitationId = null;
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        mLog.entry(i);
        // On suspension the client is disconnected rather than left to reconnect by itself.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        } else {
            mLog.warn("disconnect() called when client was already disconnected.");
        }
    }

    private void processReferralIntent(String invitationId) {
        // Without the `hasReferral` flag the id is only logged and is never cached or converted.
        if (!ReferrerReceiver.hasReferral) {
            mLog.error("Intent does not contain App Invite");
        } else {
            mLog.debug("Referral with InvitationId : {}", invitationId);
            if (mGoogleApiClient.isConnected()) {
                updateInvitationStatus(invitationId);
            } else {
                mLog.debug("GoogleAPIClient not connected, can't update invitation.");
                mCachedInvitationId = invitationId;
            }
        }
    }

    private void updateInvitationStatus(String invitationId) {
        // Requires a connected client, which both callers check first. The install update runs
        // only for Play Store opens, but every call converts the invitation and then notifies the
        // callbacks.
        if (ReferrerReceiver.isOpenedFromPlayStore) {
            AppInvite.AppInviteApi.updateInvitationOnInstall(mGoogleApiClient, invitationId);
        }
        AppInvite.AppInviteApi.convertInvitation(mGoogleApiClient, invitationId);
        mCallbacks.onInviteReceived(invitationId);
    }
}

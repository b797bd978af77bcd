/*
 * Implements `AppInvitesCallbacks` by passing each event to Unity with `UnitySendMessage`, aimed
 * at the game object given to the constructor and using the method names `onInviteSuccess` and
 * `onInviteReceived`.
 */
package com.nordanix.plugins.asocial.unity;

import com.nordanix.plugins.asocial.AppInvitesCallbacks;
import com.unity3d.player.UnityPlayer;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class UnityAppInvitesCallbacks implements AppInvitesCallbacks {
    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

    private final String gameObject;

    public UnityAppInvitesCallbacks(String gameObject) {
        this.gameObject = gameObject;
    }

    @Override
    public void onInviteSuccess(String[] invitationIds) {
        mLog.entry();
        // comma-separated ids, e.g. "id1,id2,id3"
        final StringBuilder sb = new StringBuilder();
        // The comma goes in only before the second and later ids. For example `{"a","b"}` becomes
        // `"a,b"`, and an empty array sends `""`.
        for (String n : invitationIds) {
            if (sb.length() > 0) {
                sb.append(',');
            }

            sb.append(n);
        }

        UnityPlayer.UnitySendMessage(gameObject, "onInviteSuccess", sb.toString());
    }

    @Override
    public void onInviteReceived(String invitationId) {
        mLog.entry();
        UnityPlayer.UnitySendMessage(gameObject, "onInviteReceived", invitationId);
    }
}

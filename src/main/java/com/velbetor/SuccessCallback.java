/*
 * Encodes a compared VerificationResult as JSON and sends it to a Unity game object and callback.
 * The message has up to three keys, each left out when empty: md5 and crc objects written by
 * IntegrityBridge.writeEntries, and errors holding each throwable's toString.
 */
package com.velbetor;

import android.text.TextUtils;

import com.velbetor.IntegrityVerifier.FileEntry;
import com.velbetor.IntegrityVerifier.VerificationResult;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONStringer;

import rx.functions.Action1;

class SuccessCallback implements Action1<VerificationResult>
{
    final IntegrityBridge owner;
    final String gameObjectName;
    final String callbackName;

    SuccessCallback(IntegrityBridge owner,
                    String gameObjectName,
                    String callbackName)
    {
        this.owner = owner;
        this.gameObjectName = gameObjectName;
        this.callbackName = callbackName;
    }

    @Override
    public void call(VerificationResult result) {
        try {
            JSONStringer json = new JSONStringer();

            json.object();

            final List<FileEntry> md5Entries = new ArrayList<FileEntry>();
            final List<FileEntry> crcEntries = new ArrayList<FileEntry>();

            // Every md5 entry is kept, but a crc entry is kept only when it has an expected value,
            // so unexpected zip entries are dropped. Other algorithms are ignored.
            for (final FileEntry e : result.entries) {
                if (TextUtils.equals(e.algorithm, "md5")) {
                    md5Entries.add(e);
                } else if (TextUtils.equals(e.algorithm, "crc")
                        && !TextUtils.isEmpty(e.crc)) {
                    crcEntries.add(e);
                }
            }

            if (!md5Entries.isEmpty()) {
                IntegrityBridge.writeEntries(json.key("md5"), md5Entries);
            }

            if (!crcEntries.isEmpty()) {
                IntegrityBridge.writeEntries(json.key("crc"), crcEntries);
            }

            if (!result.errors.isEmpty()) {
                json.key("errors").array();
                for (final Throwable th : result.errors) {
                    json.value(th.toString());
                }
                json.endArray();
            }

            json.endObject();

            // For example: {"md5":{"APK":["e1","a1"]},"crc":{"APK!a.dex":["1f",null]}}.
            UnityPlayer.UnitySendMessage(gameObjectName, callbackName, json.toString());

        } catch (JSONException ex) {
            throw ObjectUtils.propagate(ex);
        }
    }
}

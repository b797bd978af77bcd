/*
 * Facade that Unity calls into. Most methods forward to GameHost, and the rest flatten Java
 * results into arrays, colon-joined strings or JSON that Unity can read. startVerification
 * subscribes SuccessCallback and ErrorCallback to GameHost's verification Observable. Those
 * callbacks use writeEntries to encode the compared entries before sending them with
 * UnitySendMessage.
 */
package com.velbetor;

import android.text.TextUtils;

import com.velbetor.IntegrityVerifier.FileEntry;
import com.velbetor.IntegrityVerifier.VerificationResult;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

import rx.Observable;

/**
 * A facade that converts data passed between the Java and Unity domains, handling checksum
 * validation.
 */
public class IntegrityBridge
{
    private final GameHost gameHost;

    public IntegrityBridge(GameHost gameHost)
    {
        this.gameHost = gameHost;
    }

    /**
     * Returns the "launch URI" string that was passed to the current activity.
     */
    public String consumeLaunchUriString()
    {
        return gameHost.consumeLaunchUriString();
    }

    public String[] getProperties()
    {
        Map<String, String> props = gameHost.getProperties();
        // Keys and values alternate, so {a=1, b=2} becomes [a, 1, b, 2] and the array is twice the
        // map size.
        String[] ret = new String[props.size() * 2];
        int idx = 0;

        for (Map.Entry<String, String> entry : props.entrySet()) {
            ret[idx++] = entry.getKey();
            ret[idx++] = entry.getValue();
        }

        return ret;
    }

    public boolean isDataRestored()
    {
        return gameHost.isDataRestored();
    }

    public boolean launchGame(String packageName, String activityName)
    {
        return gameHost.launchGame(packageName, activityName);
    }

    public String listFilesInZip(String filename)
    {
        List<String> files = gameHost.listFilesInZip(new File(filename));
        StringBuilder ret = new StringBuilder();

        boolean first = true;

        // Names are joined with ':' and no trailing separator, so [x, y] gives "x:y" and an empty
        // list gives an empty string.
        for (String s : files) {
            if (!first) {
                ret.append(':');
            }

            ret.append(s);
            first = false;
        }

        return ret.toString();
    }

    public void relaunchGame()
    {
        gameHost.relaunchGame();
    }

    public void relaunchGame(int delay)
    {
        gameHost.relaunchGame(delay);
    }

    public void sendBroadcast(String action, String data)
    {
        gameHost.sendBroadcast(action, data);
    }

    /**
     * Begin application signature validation for the app.
     */
    public void verifySignature()
    {
        gameHost.verifySignature();
    }

    public void startVerification()
    {
        Observable<VerificationResult> obs = gameHost.verifyIntegrity();

        Map<String, String> props = gameHost.getProperties();
        final String gameObjectName = ObjectUtils.get(props, "AUC_INTEGRITY_GAME_OBJECT");
        final String callbackName = ObjectUtils.get(props, "AUC_INTEGRITY_CALLBACK");

        // Unless both the game object and the callback properties are set, no subscription is made
        // and nothing is sent to Unity.
        if (!TextUtils.isEmpty(gameObjectName) && !TextUtils.isEmpty(callbackName)) {
            obs.subscribe(new SuccessCallback(this, gameObjectName, callbackName), new ErrorCallback(this, gameObjectName, callbackName));
        }
    }

    /**
     * Builds the JSON key for an entry: the uppercased type, then '!' and the entry name when
     * there is one. For example, (apk, classes.dex) gives APK!classes.dex and a whole-file MD5
     * entry gives APK. A name without a type gets the prefix FILE, and an entry with neither gives
     * an empty key.
     */
    private static String entryKey(FileEntry e)
    {
        final boolean hasType = !TextUtils.isEmpty(e.type);
        final boolean hasName = !TextUtils.isEmpty(e.entryName);
        final String type = hasType ? e.type.toUpperCase(Locale.ENGLISH) : "FILE";

        if (hasName) {
            return String.format("%s!%s", type, e.entryName);
        } else if (hasType) {
            return type;
        } else {
            return "";
        }
    }

    /**
     * Writes one JSON object that maps each entry's key to [crc, md5], which after
     * IntegrityVerifier.compareEntries means [expected, actual]. Either slot is null when that
     * side had no value.
     */
    static JSONStringer writeEntries(JSONStringer json, Collection<FileEntry> entries)
            throws JSONException
    {
        json.object();

        for (final FileEntry e : entries) {
            final String prefix = entryKey(e);
            json.key(prefix).array().value(e.crc).value(e.md5).endArray();
        }

        return json.endObject();
    }

}

// Stand-in for the Nanigans SDK (an ad service, not served): prints its start.
package com.nanigans;

import android.content.Context;

public class Nanigans {

    public static void start(Context context, String nanigansAppId, String facebookAppId, String userId, boolean debug) {
        System.out.println("Nanigans started for app " + nanigansAppId + " / Facebook " + facebookAppId + ", user " + userId);
    }
}

// Stand-in for the Adjust attribution SDK (an ad service, not served): prints its start.
package com.adjust.sdk;

import android.content.Context;

import java.util.Map;

public class Adjust {

    public static void onCreate(Context context, String appToken, String environment, Map<String, String> eventTokens) {
        System.out.println("Adjust started (" + environment + ") for " + appToken + ", events " + eventTokens);
    }
}

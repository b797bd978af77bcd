// Stand-in for the AdX tracking SDK (an ad service, not served): prints its start.
package com.adxtracking;

import android.content.Context;

public class AdXConnect {

    public static void start(Context context, boolean firstLaunch, boolean debug) {
        System.out.println("AdX started (first launch " + firstLaunch + ", debug " + debug + ")");
    }
}

// Stand-in for Kontagent's analytics SDK (an analytics service, not served): prints each call in
// place of sending it.
package com.kontagent;

import android.content.Context;

import java.util.Map;

public class Kontagent {

    public static void startSession(String apiKey, Context context, String mode, String userId) {
        System.out.println("Kontagent session start (" + mode + ", user " + userId + ")");
    }

    public static void stopSession() {
        System.out.println("Kontagent session stop");
    }

    public static void customEvent(String name, Map<String, String> params) {
        System.out.println("Kontagent event " + name + " " + params);
    }

    public static void revenueTracking(int valueCents, Map<String, String> params) {
        System.out.println("Kontagent revenue " + valueCents + " " + params);
    }
}

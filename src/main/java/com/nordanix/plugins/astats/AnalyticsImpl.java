/*
 * Declares the calls each analytics back end takes: session start and stop, tagged custom events,
 * and dollar revenue.
 */
package com.nordanix.plugins.astats;

import org.json.JSONObject;

import java.math.BigDecimal;

/**
 * One analytics back end.
 */
public interface AnalyticsImpl {

    void startSession(boolean appStart);

    void stopSession();

    void logEvent(String eventName, String st1, String st2, String st3, Integer v, Integer l, JSONObject jsonData);

    void trackRevenueInUsd(BigDecimal amount, String productId, String currency, String name, JSONObject jsonData);
}

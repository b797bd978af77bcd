/*
 * Passes each analytics call on to every back end in list order. Getters go to a single data
 * getter instead. The constructor subscribes to the event bus, so other plug-ins can broadcast
 * ACTION_LOG_EVENT intents that become logEvent calls. startSession remembers whether a session
 * was already started, so back ends can tell an app start from a resume.
 */
package com.nordanix.plugins.astats;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.nordanix.plugins.astats.util.EventBus;
import com.nordanix.plugins.astats.util.Misc;
import com.nordanix.plugins.astats.util.Subscriber;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * The analytics object Unity gets: hands each call to every back end, and logs the events that
 * other plug-ins broadcast on the event bus.
 */
public class Analytics {

    public static final String ACTION_LOG_EVENT = "com.nordanix.plugins.astats.LOG_EVENT";

    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());
    private final List<AnalyticsImpl> mImpls;
    private final AnalyticsDataGetterImpl mDataGetter;
    private boolean mStarted;

    /**
     * Registers with this object as the subscriber, for intents matching ACTION_LOG_EVENT only.
     */
    public Analytics(List<AnalyticsImpl> impls, AnalyticsDataGetterImpl dataGetter, EventBus eventBus, Map<Integer, String> data) {
        mImpls = impls;
        mDataGetter = dataGetter;
        eventBus.subscribe(this, new Subscriber() {
            @Override
            public void onReceive(Intent intent) {
                // The data bundle is optional. Without it the event carries null JSON, and with it
                // each entry is copied through Misc.put.
                Bundle data = intent.getBundleExtra("data");
                JSONObject json = null;
                if (data != null) {
                    json = new JSONObject();
                    for (String key : data.keySet()) {
                        Misc.put(json, key, data.get(key));
                    }
                }
                // Events from the bus always pass null for v and l.
                logEvent(intent.getStringExtra("n"), intent.getStringExtra("st1"), intent.getStringExtra("st2"),
                        intent.getStringExtra("st3"), null, null, json);
            }
        }, new IntentFilter(ACTION_LOG_EVENT));
    }

    /**
     * The first session of this object is the app start.
     */
    public void startSession() {
        mLog.entry();
        // The first call passes true and every later call passes false.
        boolean appStart = !mStarted;
        mStarted = true;
        for (AnalyticsImpl impl : mImpls) {
            impl.startSession(appStart);
        }
    }

    /**
     * Leaves mStarted set, so a start after a stop is not treated as an app start.
     */
    public void stopSession() {
        mLog.entry();
        for (AnalyticsImpl impl : mImpls) {
            impl.stopSession();
        }
    }

    public void logEvent(String eventName, String st1, String st2, String st3, Integer v, Integer l, JSONObject jsonData) {
        for (AnalyticsImpl impl : mImpls) {
            impl.logEvent(eventName, st1, st2, st3, v, l, jsonData);
        }
    }

    public void trackRevenueInUsd(BigDecimal amount, String productId, String currency, String name, JSONObject jsonData) {
        for (AnalyticsImpl impl : mImpls) {
            impl.trackRevenueInUsd(amount, productId, currency, name, jsonData);
        }
    }

    public void setUserId(String id) {
        for (AnalyticsImpl impl : mImpls) {
            // Only back ends that also implement AnalyticsDataSetterImpl receive the id, and the
            // rest are skipped.
            if (impl instanceof AnalyticsDataSetterImpl) {
                ((AnalyticsDataSetterImpl) impl).setUserId(id);
            }
        }
    }

    /**
     * Answers from the single data getter, not from the back ends.
     */
    public String getDeviceId() {
        return mDataGetter.getDeviceId();
    }

    public String getGameName() {
        return mDataGetter.getGameName();
    }

    public String getEnvironment() {
        return mDataGetter.getEnvironment();
    }
}

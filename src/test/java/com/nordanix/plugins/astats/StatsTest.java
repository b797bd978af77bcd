/*
 * Robolectric tests for the analytics that AStatsFactory builds. Each test fills properties and
 * the numbered data map, creates an Analytics through the factory and drives it. It then stops the
 * session and parses the Kinesis lines captured by UnityMessages into JSON records, which it finds
 * by event_type and name. The tests cover sequence numbering across sessions, json_data cleaning,
 * revenue in cents, user-id changes, test mode set by a debug file, the shared-preference run
 * counters and the null-object attribution services. Within a test, stored preferences persist
 * between factory calls, and the two-session and bad-counter cases depend on that.
 */
package com.nordanix.plugins.astats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.nordanix.example.UnityHostExample;
import com.velbetor.RunStatistics;
import com.velbetor.UnityMessages;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    /**
     * Configuration handed to createAnalytics. Tests add or clear keys before calling analytics(),
     * so each change affects the next instance built.
     */
    private final Map<String, String> properties = new HashMap<>();
    /**
     * Numbered values passed to createAnalytics as its data map. The value under 180 comes back as
     * the uid of the records checked here.
     */
    private final Map<Integer, String> data = new HashMap<>();
    private Application app;
    /**
     * Captures the lines the code writes. stop() parses the Kinesis lines from it and tests search
     * it for other output, so each test needs a fresh instance.
     */
    private UnityMessages out;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Fixes the device id. Records carry it upper-cased as ABC123, while getDeviceId returns
        // abc123 unchanged.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        properties.put("ASTATS_GLUANALYTICS_APP_NAME", "Football");
        // nothing listens there: the geo look-up fails and is only logged
        properties.put("ASTATS_GLUON_GEOLOOKUP", "http://127.0.0.1:9/geo");
        data.put(180, "u1");
        out = new UnityMessages();
    }

    @After
    public void tearDown() {
        out.close();
        // Deletes the debug file that one test writes, so test mode does not carry over into later
        // tests.
        new File(Environment.getExternalStorageDirectory(), ".gludebug").delete();
    }

    /** Creates the analytics and waits until the factory's worker has built the Kinesis recorder. */
    private Analytics analytics(Boolean testMode) throws Exception {
        // A null testMode leaves the mode to the debug file; the debug-file test passes null and
        // gets TEST.
        AStatsFactory factory = new AStatsFactory(app);
        Analytics analytics = factory.createAnalytics(properties, false, testMode, data);
        // mExecutor is private, so it is read by reflection. get() on the empty task blocks until
        // that task has run behind the recorder build.
        Field executor = AStatsFactory.class.getDeclaredField("mExecutor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(factory)).submit(() -> null).get();
        return analytics;
    }

    /** Stops the session and collects the Kinesis records that were submitted. */
    private List<JSONObject> stop(Analytics analytics) throws Exception {
        analytics.stopSession();
        // Records are written asynchronously, so the text is read only once the stop event has
        // appeared.
        UnityHostExample.await(() -> out.text().contains("SESSION_STOP"));
        List<JSONObject> records = new ArrayList<>();
        for (String line : out.text().split("\n")) {
            // Each Kinesis line holds the stream name as its second space-separated word and the
            // JSON record after "<- ". The stream is copied into the record so tests can assert on
            // it.
            if (line.startsWith("Kinesis ")) {
                JSONObject record = new JSONObject(line.substring(line.indexOf("<- ") + 3));
                record.put("stream", line.split(" ")[1]);
                records.add(record);
            }
        }
        return records;
    }

    /**
     * Returns the first record whose event_type matches and, when name is not null, whose "n"
     * equals it. Returns null when nothing matches, which tests use to assert absence.
     */
    private static JSONObject find(List<JSONObject> records, String type, String name) {
        for (JSONObject r : records) {
            if (r.optString("event_type").equals(type) && (name == null || name.equals(r.optString("n")))) {
                return r;
            }
        }
        return null;
    }

    @Test
    public void appStartRecordsInstallCpuAndSessionEventsNumberedAcrossSessions() throws Exception {
        // On a fresh install the first record is the install event "apa", sent on the production
        // stream with seq_num 0.
        List<JSONObject> records = stop(analytics(false));
        assertEquals("glu_mobile_kinesis_prod", records.get(0).getString("stream"));
        assertEquals("apa", records.get(0).getString("event_type"));
        assertEquals(0, records.get(0).getInt("seq_num"));
        JSONObject cpu = find(records, "cpu", null);
        assertEquals("ABC123", cpu.getJSONObject("json_data").getString("android_id"));
        assertEquals("PROD", cpu.getString("env"));
        assertEquals("u1", cpu.getString("uid"));
        assertTrue(find(records, "evt", "APP_START") != null && find(records, "evt", "SESSION_START") != null);
        int last = find(records, "evt", "SESSION_STOP").getInt("seq_num");

        // The capture is replaced so the second session's lines are parsed on their own.
        // Preferences are kept, so no install event is sent again and numbering continues: if
        // SESSION_STOP had seq_num 7, the next cpu record gets 8.
        out.close();
        out = new UnityMessages();
        records = stop(analytics(false));
        assertEquals(null, find(records, "apa", null));
        assertEquals(last + 1, find(records, "cpu", null).getInt("seq_num"));
    }

    @Test
    public void badStoredSequenceNumberIsResetAndReported() throws Exception {
        // The negative stored counter is treated as bad. It restarts at 0, and the bad-seqno event
        // carries the old value "-5" as v.
        app.getSharedPreferences("glu-analytics", 0).edit().putLong("seq-no", -5).commit();
        JSONObject bad = find(stop(analytics(false)), "evt", "bad-seqno");
        assertEquals(0, bad.getInt("seq_num"));
        assertEquals("-5", bad.getJSONObject("json_data").getString("v"));
    }

    @Test
    public void eventsRevenueUserIdAndEventBusReachTheRecords() throws Exception {
        // This key also turns on the Kontagent session-start and revenue lines asserted at the
        // end.
        properties.put("ASTATS_KONTAGENT_KEY", "kt");
        Analytics analytics = analytics(false);
        // json_data holds an empty string and a nested object containing only an empty string.
        // Cleaning drops both and leaves {"scorer":"9"}.
        analytics.logEvent("GOAL", "MATCH", null, null, 3, null, new JSONObject().put("scorer", "9").put("empty", "")
                .put("nested", new JSONObject().put("blank", "")));
        // 4.995 USD is 499.5 cents, which the mtu record and the Kontagent line report as 500.
        analytics.trackRevenueInUsd(new BigDecimal("4.995"), "gems", "USD", "Gems", null);
        // The user id changes after GOAL was logged, so GOAL keeps u1 and the later broadcast
        // event gets u2.
        analytics.setUserId("u2");
        Bundle bundle = new Bundle();
        bundle.putString("md5-apk", "ff");
        // Events sent as local broadcasts on ACTION_LOG_EVENT become records too. Their st3 and
        // the keys of the data bundle reach the record.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Analytics.ACTION_LOG_EVENT)
                .putExtra("st1", "android").putExtra("st3", "CHECK").putExtra("n", "bus-event").putExtra("data", bundle));
        // Delivers the pending broadcast on the main looper before the session stops.
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> records = stop(analytics);

        JSONObject goal = find(records, "evt", "GOAL");
        assertEquals("{\"scorer\":\"9\"}", goal.getJSONObject("json_data").toString());
        assertEquals(3, goal.getInt("v"));
        assertEquals(500, find(records, "mtu", null).getInt("v"));
        assertEquals("u1", goal.getString("uid"));
        JSONObject bus = find(records, "evt", "bus-event");
        assertEquals("u2", bus.getString("uid"));
        assertEquals("CHECK", bus.getString("st3"));
        assertEquals("ff", bus.getJSONObject("json_data").getString("md5-apk"));
        assertTrue(out.text().contains("Kontagent session start (production, user u1)"));
        assertTrue(out.text().contains("Kontagent revenue 500"));
        assertEquals("abc123", analytics.getDeviceId());
        assertEquals("Football", analytics.getGameName());
        assertEquals("PROD", analytics.getEnvironment());
    }

    @Test
    public void gluDebugFileSwitchesToTestModeAndUncleanDataIsKept() throws Exception {
        // With testMode null, both switches in this file move the event stream and Kontagent to
        // test mode.
        Files.write(new File(Environment.getExternalStorageDirectory(), ".gludebug").toPath(),
                "GLUANALYTICS_MODE=test\nKONTAGENT_MODE=test\n".getBytes());
        properties.put("ASTATS_KONTAGENT_KEY", "kt");
        // With cleaning turned off, the empty string stays in json_data.
        properties.put("ASTATS_GLUANALYTICS_CLEAN_JSON_DATA", "false");
        Analytics analytics = analytics(null);
        analytics.logEvent("E", null, null, null, null, null, new JSONObject().put("empty", ""));
        List<JSONObject> records = stop(analytics);
        assertEquals("glu_mobile_kinesis_test", records.get(0).getString("stream"));
        assertEquals("TEST", analytics.getEnvironment());
        assertEquals("", find(records, "evt", "E").getJSONObject("json_data").getString("empty"));
        assertTrue(out.text().contains("Kontagent session start (test"));
    }

    @Test
    public void withoutConfigurationOnlyTheSharedPreferenceCountersRunForRunStatistics() throws Exception {
        // With no keys at all, no events are sent and the device id stays empty. Each factory call
        // still raises the shared-preference counters.
        properties.clear();
        Analytics analytics = analytics(false);
        // 0.99 + 1.00 USD adds up to a lifetime value of 199 cents.
        analytics.trackRevenueInUsd(new BigDecimal("0.99"), "p", "USD", "n", null);
        analytics.trackRevenueInUsd(new BigDecimal("1.00"), "p", "USD", "n", null);
        // startSession is not counted as a run. Only the two factory calls are, which gives 2.
        analytics.startSession();
        analytics(false);
        RunStatistics stats = new RunStatistics(app.getSharedPreferences("glushared", 0), 1);
        assertEquals(2, stats.getRunCount());
        assertEquals(2, stats.getRunCountThisVersion());
        assertEquals(199, stats.getLifetimeValue());
        assertEquals("", analytics.getDeviceId());
        assertFalse(out.text().contains("Kontagent"));
        // With this switch off, a third factory call leaves the run count at 2.
        properties.put("ASTATS_SHARED_PREFERENCES_ANALYTICS_ENABLED", "false");
        analytics(false);
        assertEquals(2, stats.getRunCount());
    }

    @Test
    public void dataFlagsAreFixedOrDropped() throws Exception {
        // From these flag values the cpu record gets jb "1", tierfb is left out of its json_data,
        // and SESSION_START gets opt_out "1".
        data.put(0, "true");
        data.put(92, "1");
        data.put(170, "TRUE");
        List<JSONObject> records = stop(analytics(false));
        JSONObject cpu = find(records, "cpu", null);
        assertEquals("1", cpu.getString("jb"));
        assertFalse(cpu.getJSONObject("json_data").has("tierfb"));
        assertEquals("1", find(records, "evt", "SESSION_START").getJSONObject("json_data").getString("opt_out"));
    }

    @Test
    public void attributionServicesStartWhenConfiguredAndAreNullObjectsOtherwise() {
        // Without their keys, each attribution service comes back as a java.lang.reflect.Proxy
        // null object. createNanigans also returns one when its second argument is empty.
        AStatsFactory factory = new AStatsFactory(app);
        assertTrue(Proxy.isProxyClass(factory.createAdjust(properties, false).getClass()));
        assertTrue(Proxy.isProxyClass(factory.createAdX(properties, true, false).getClass()));
        assertTrue(Proxy.isProxyClass(factory.createNanigans("n1", "", "u", false).getClass()));
        // The event mapping is split on "|" into pairs, and each pair on ";" into event name and
        // token.
        properties.put("ASTATS_ADJUST_APP_TOKEN", "tok");
        properties.put("ASTATS_ADJUST_EVENT_MAPPING", "GOAL;g1|WIN;w2");
        properties.put("ADX_CLIENT_ID", "c");
        properties.put("ADX_PACKAGE_NAME", "p");
        assertFalse(Proxy.isProxyClass(factory.createAdjust(properties, false).getClass()));
        assertFalse(Proxy.isProxyClass(factory.createAdX(properties, true, false).getClass()));
        assertFalse(Proxy.isProxyClass(factory.createNanigans("n1", "fb", "u", false).getClass()));
        assertTrue(out.text().contains("Adjust started (production) for tok, events {") && out.text().contains("WIN=w2"));
        assertTrue(out.text().contains("AdX started (first launch true"));
        assertTrue(out.text().contains("Nanigans started for app n1"));

        // A pair without ";" is rejected with IllegalArgumentException.
        properties.put("ASTATS_ADJUST_EVENT_MAPPING", "GOAL;g1|WIN");
        try {
            factory.createAdjust(properties, false);
            throw new AssertionError("malformed mapping accepted");
        } catch (IllegalArgumentException expected) {
        }
        // Blank input gives an empty map, and a repeated key keeps the last value.
        assertEquals(0, AStatsFactory.parseMap("  ", "\\|", ";").size());
        assertEquals("2", AStatsFactory.parseMap("a;1|a;2", "\\|", ";").get("a"));
    }
}

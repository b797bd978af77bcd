/*
 * Records analytics events as JSON strings and passes them to an AWS Kinesis recorder that is
 * built in the background on the supplied executor. Every record goes through toJson, which adds a
 * timestamp, an optional sequence number and the per-kind fields held in mExtraFields.
 * kinesisLogData then queues the record, and flushQueue moves the queue into the recorder once its
 * future has completed. startSession restores the sequence counter from shared preferences and
 * schedules heartbeat, submit and save-state timer tasks. stopSession logs a stop event, submits
 * records, saves the counter and cancels the timer. Queueing reads mKinesisRecorder, which only
 * startSession(true) assigns.
 */
package com.nordanix.plugins.astats.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.regions.Regions;
import com.amazonaws.util.IOUtils;
import com.nordanix.plugins.astats.AnalyticsDataGetterImpl;
import com.nordanix.plugins.astats.AnalyticsDataSetterImpl;
import com.nordanix.plugins.astats.AnalyticsImpl;
import com.nordanix.plugins.ainapppurchase.util.Common;
import com.nordanix.plugins.astats.util.Conversion;
import com.nordanix.plugins.astats.util.Misc;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class GluAnalytics implements AnalyticsImpl, AnalyticsDataSetterImpl,
        AnalyticsDataGetterImpl {
    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

    /**
     * Heartbeat, submit and save-state tasks each run every 30 000 ms, which is 30 seconds.
     */
    private static final int HEARTBEAT_PERIOD_MS = 30 * 1000;

    private static final int SUBMIT_RECORDS_PERIOD_MS = 30 * 1000;

    private static final int SAVE_STATE_PERIOD_MS = 30 * 1000;

    /**
     * Shared-preferences key under which saveState stores the counter, so numbering continues on
     * the next app start.
     */
    private static final String SEQ_NO_KEY = "seq-no";

    /**
     * Shared-preferences flag that is set once the one-time "apa" record has been queued.
     */
    private static final String APP_INSTALLED_KEY = "appinstalled";

    private final Context mApplicationContext;

    private final ExecutorService mExecutor;

    private final URL mGeoLookUpUrl;

    private final boolean mCleanJsonData;

    private final boolean mSendSequenceNumber;

    /**
     * Source of seq_num; toJson takes a value with getAndIncrement, so concurrent callers never
     * get the same number.
     */
    private final AtomicLong mEventSequenceNumber;

    /**
     * Maps each record kind to a flat key/value array; setUserId replaces it, so it is not final.
     */
    private Map<String, String[]> mExtraFields;

    private final JSONObject mDeviceData;

    private final JSONObject mSessionStartData;

    private final SharedPreferences mSharedPrefs;

    /**
     * Set by kinesisInit; readers wait zero milliseconds and treat an unfinished future as "not
     * ready yet".
     */
    private Future<KinesisRecorder> mKinesisRecorder;

    /**
     * Concurrent because records are added from caller threads, timer threads and executor
     * threads.
     */
    private final Queue<String> mEventQueue;

    /**
     * Replaced on every startSession and cancelled in stopSession, because a cancelled Timer
     * cannot be reused.
     */
    private Timer mTimer;

    private final Map<Integer, String> mAnalyticsData;
    private final String mAppName;
    private final String mEnvironment;
    private String mDeviceId;
    private final String mStreamName;

    /**
     * Record kinds that carry a client_ip field; toJson checks this set.
     */
    private final Collection<String> mSendClientIp;
    private final String mKinesisDirectory;

    public GluAnalytics(
            Context applicationContext,
            ExecutorService executor,
            String gameName,
            String streamName,
            String environment,
            Map<Integer, String> analyticsData,
            URL geoLookUpUrl,
            boolean cleanJsonData,
            boolean sendSequenceNumber,
            SharedPreferences sharedPrefs,
            String kinesisDirectory) {
        mLog.entry(applicationContext, executor, gameName, streamName, environment, analyticsData, geoLookUpUrl, cleanJsonData, sendSequenceNumber, sharedPrefs, kinesisDirectory);
        mApplicationContext = applicationContext.getApplicationContext();
        mExecutor = executor;
        mStreamName = streamName;
        mGeoLookUpUrl = geoLookUpUrl;
        mCleanJsonData = cleanJsonData;
        mSendSequenceNumber = sendSequenceNumber;
        mEventSequenceNumber = new AtomicLong();
        mExtraFields = buildExtraFields(gameName, environment, analyticsData);
        mDeviceData = buildDeviceData(analyticsData);
        mSessionStartData = buildSessionStartData(analyticsData);
        mSharedPrefs = sharedPrefs;
        mKinesisDirectory = kinesisDirectory;
        mEventQueue = new ConcurrentLinkedQueue<String>();
        mAppName = gameName;
        mEnvironment = environment;
        // Copied so that setUserId can store key 180 without changing the caller's map.
        mAnalyticsData = new HashMap<Integer, String>(analyticsData);
        mSendClientIp = new HashSet<String>();
        mSendClientIp.add("apa");
        mSendClientIp.add("mtu");
        mSendClientIp.add("pgr");
    }

    /**
     * Produces ["event_type", s, k1, v1, k2, v2, ...], which is 2n+2 entries for n map entries.
     * For example, {uid=42} with "evt" gives ["event_type","evt","uid","42"]; toJson reads this
     * array two entries at a time.
     */
    private static String[] flattenWithEventType(Map<String, String> map, String s) {
        final String[] ret = new String[map.size() * 2 + 2];
        int i = 0;
        ret[i++] = "event_type";
        ret[i++] = s;
        for (Map.Entry<String, String> e : map.entrySet()) {
            ret[i++] = e.getKey();
            ret[i++] = e.getValue();
        }
        return ret;
    }

    /**
     * Skips null or "" values; the English locale keeps upper-casing the same whatever the device
     * locale is.
     */
    private static void putUpperCasedIfNotEmpty(JSONObject json, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            Misc.put(json, key, value.toUpperCase(Locale.ENGLISH));
        }
    }

    @Override
    public void startSession(final boolean appStart) {
        mLog.entry(appStart);
        mTimer = new Timer();

        if (appStart) {
            // The recorder is created only on app start; a later non-app-start session reuses the
            // existing future.
            mKinesisRecorder = kinesisInit();
            // Reset first, so if the stored value cannot be read or is rejected, numbering starts
            // from 0.
            mEventSequenceNumber.set(0);

            boolean appInstalled = false;
            long seqNo = 0;
            try {
                appInstalled = mSharedPrefs.getBoolean(APP_INSTALLED_KEY, false);
            } catch (RuntimeException e) {
                String m = String.format("Failed to get a boolean %s property", APP_INSTALLED_KEY);
                mLog.error(m, e);
            }
            try {
                seqNo = mSharedPrefs.getLong(SEQ_NO_KEY, 0);
            } catch (RuntimeException e) {
                String m = String.format("Failed to get a long %s property", SEQ_NO_KEY);
                mLog.error(m, e);
            }
            // Accepts 0 up to 8 999 999 999 999 999 999, which stays below Long.MAX_VALUE so the
            // counter cannot overflow soon. A stored value of -5 leaves the counter at 0 and
            // queues a bad-seqno event with v "-5".
            if (seqNo < 0 || seqNo >= 9_000_000_000_000_000_000L) {
                mLog.warn("seq-no ({}) is out of a valid range - reset", seqNo);
                final JSONObject json = new JSONObject();
                try {
                    json.put("v", String.valueOf(seqNo));
                } catch (JSONException e) {
                    throw Common.propagate(e);
                }
                logEvent("bad-seqno",
                        "ANDROID", "ASTATS_GLU_ANALYTICS", null, null, null,
                        json);
            } else {
                mEventSequenceNumber.set(seqNo);
            }

            // On first run, queues the "apa" record once and then sets the flag; apply writes
            // asynchronously.
            if (!appInstalled) {
                String s = toJson("apa", null, null, null, null, null, null, null);
                kinesisLogData(s);
                mSharedPrefs.edit().putBoolean(APP_INSTALLED_KEY, true).apply();
            }
            // On app start the order is the cpu record, APP_START, then SESSION_START, after which
            // the geo lookup runs in the background.
            startSessionImpl(true);
            logGeoInfo(mGeoLookUpUrl);
        } else {
            startSessionImpl(false);
        }

        // The heartbeat fires at once and then every period; submitting and saving first run after
        // one period.
        mTimer.scheduleAtFixedRate(new HeartBeatEvent(), 0, HEARTBEAT_PERIOD_MS);
        mTimer.scheduleAtFixedRate(new SubmitRecords(), SUBMIT_RECORDS_PERIOD_MS, SUBMIT_RECORDS_PERIOD_MS);
        mTimer.schedule(new SaveState(), SAVE_STATE_PERIOD_MS, SAVE_STATE_PERIOD_MS);
    }

    @Override
    public void stopSession() {
        mLog.entry();
        // The stop event is queued before the submit task is handed to the executor.
        logEvent("SESSION_STOP", "APP", "SESSION_STOP", null, null, null, null);
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                kinesisSubmitRecords();
            }
        });
        // Saves the counter synchronously here as well, so the latest value is kept even though
        // the timer is about to stop.
        saveState();
        mTimer.cancel();
    }

    @Override
    public void logEvent(String eventName, String st1, String st2, String st3,
                         Integer v, Integer l, JSONObject jsonData) {
        final String json = toJson("evt", eventName, st1, st2, st3, v, l, jsonData);
        kinesisLogData(json);
    }

    @Override
    public void trackRevenueInUsd(BigDecimal amount,
                                  String productId, String currency, String name, JSONObject jsonData) {
        // The amount goes into "v" after Conversion.usdToCents; the product id, currency and name
        // fill st1 to st3.
        final String json = toJson("mtu", null, productId, currency, name, Conversion.usdToCents(amount),
                null, jsonData);
        kinesisLogData(json);
    }

    private void startSessionImpl(boolean appStart) {
        if (appStart) {
            // The cpu record carries the device data built in the constructor as its json_data.
            final String cpu = toJson("cpu", null, null, null, null, null, null, mDeviceData);
            kinesisLogData(cpu);

            logEvent("APP_START", "APP", "APP_START", null, null, null, null);
        }
        logEvent("SESSION_START", "APP", "SESSION_START", null, null, null, mSessionStartData);

        // Pushes the start records to the stream without blocking the caller.
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                kinesisSubmitRecords();
            }
        });
    }

    /**
     * Builds one record: st1 to st3, n, v and l are added only when not empty, followed by ts,
     * then client_ip and seq_num when they apply, then the kind's extra fields and finally
     * json_data. Any JSONException is rethrown through Common.propagate.
     */
    private String toJson(String kind, String eventName, String st1, String st2,
                          String st3, Integer v, Integer l, JSONObject jsonData) {
        try {
            final JSONObject json = new JSONObject();
            Misc.putIfNotEmpty(json, "n", eventName);
            Misc.putIfNotEmpty(json, "st1", st1);
            Misc.putIfNotEmpty(json, "st2", st2);
            Misc.putIfNotEmpty(json, "st3", st3);
            Misc.putIfNotEmpty(json, "v", v);
            Misc.putIfNotEmpty(json, "l", l);
            // Unix time in whole seconds, stored as a string.
            json.put("ts", String.valueOf(System.currentTimeMillis() / 1000L));

            if (mSendClientIp.contains(kind)) {
                Misc.putIfNotEmpty(json, "client_ip", getClientIPAddress());
            }
            // getAndIncrement is evaluated as an argument before putIf runs, so the counter
            // advances on every record even when sequence numbers are turned off. With the counter
            // at 7, the record gets seq_num 7 and the counter becomes 8.
            Misc.putIf(json, mSendSequenceNumber, "seq_num", mEventSequenceNumber.getAndIncrement());

            // Each kind passed by the callers (apa, evt, mtu, cpu, geo, pgr) has an entry built in
            // buildExtraFields.
            final String[] extra = mExtraFields.get(kind);
            for (int i = 0, len = extra.length; i < len; i += 2) {
                Misc.putIfNotEmpty(json, extra[i], extra[i + 1]);
            }

            if (jsonData != null) {
                // When cleaning is on, json_data is left out entirely if nothing remains after
                // Misc.cleanObject.
                if (mCleanJsonData) {
                    final JSONObject cleanJsonData = Misc.cleanObject(jsonData);
                    if (cleanJsonData.length() > 0) {
                        json.put("json_data", cleanJsonData);
                    }
                } else {
                    json.put("json_data", jsonData);
                }
            }

            return json.toString();
        } catch (JSONException e) {
            throw Common.propagate(e);
        }
    }

    /**
     * Builds the Cognito credentials and the recorder on the executor; the recorder stores records
     * in a private app directory named by mKinesisDirectory.
     */
    private Future<KinesisRecorder> kinesisInit() {
        return mExecutor.submit(new Callable<KinesisRecorder>() {
            @Override
            public KinesisRecorder call() throws Exception {
                final CognitoCachingCredentialsProvider cognitoProvider = new CognitoCachingCredentialsProvider(
                        mApplicationContext, "YOUR_AWS_ACCOUNT_ID",
                        "YOUR_COGNITO_IDENTITY_POOL_ID",
                        "YOUR_COGNITO_ROLE_ARN",
                        null,
                        Regions.US_EAST_1
                );

                return new KinesisRecorder(
                        mApplicationContext.getDir(mKinesisDirectory, Context.MODE_PRIVATE),
                        Regions.US_EAST_1,
                        cognitoProvider
                );
            }
        });
    }

    /**
     * Every new record triggers a flush attempt; records stay queued until the recorder is ready.
     */
    private void kinesisLogData(String data) {
        mEventQueue.add(data);
        flushQueue();
    }

    private String getClientIPAddress() {
        WifiManager wifiMan = (WifiManager) mApplicationContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        int ipAddress = wifiInf.getIpAddress();
        return ipAddress != 0 ? String.format(
                "%d.%d.%d.%d",
                (ipAddress & 0xff),
                (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff),
                (ipAddress >> 24 & 0xff)
        ) : null;
    }

    /**
     * Runs on the executor: fetches the URL, times the request and response in milliseconds, and
     * parses the body as a JSON object. It then queues a "geo" record named after the response's
     * country and submits at once. I/O and JSON errors are logged, and no record is queued for
     * them.
     */
    private void logGeoInfo(final URL url) {
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final long geoEventReqTime = System.currentTimeMillis();

                    final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    final String response;
                    final long geoEventRespTime;
                    try {
                        final InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                        try {
                            response = IOUtils.toString(in);
                            geoEventRespTime = System.currentTimeMillis();
                        } finally {
                            if (in != null) {
                                in.close();
                            }
                        }
                    } finally {
                        urlConnection.disconnect();
                    }
                    final JSONObject r = new JSONObject(response);
                    r.put("req_ts", geoEventReqTime);
                    r.put("resp_ts", geoEventRespTime);
                    final String data = toJson("geo", r.optString("country", null),
                            "IP_LOOKUP", null, null, null, null, r);
                    kinesisLogData(data);
                    kinesisSubmitRecords();
                } catch (JSONException | IOException e) {
                    String m = String.format("Failed to get/parse geo info from %s",
                            url.toString());
                    mLog.warn(m, e);
                }
            }
        });
    }

    /**
     * Builds the fields shared by all kinds, chooses the device id, then adds extra device fields
     * for "cpu" only. As a side effect it assigns mDeviceId.
     */
    private Map<String, String[]> buildExtraFields(String gameName, String environment,
                                                   Map<Integer, String> analyticsData) {
        final Map<String, String> allEvents = new HashMap<String, String>();
        Misc.putIfNotEmpty(allEvents, "kt_v", analyticsData.get(140));
        Misc.putIfNotEmpty(allEvents, "v_maj", analyticsData.get(10));
        Misc.putIfNotEmpty(allEvents, "v_min", analyticsData.get(150));
        Misc.putIfNotEmpty(allEvents, "v_rev", analyticsData.get(11));
        Misc.putIfNotEmpty(allEvents, "game_name", gameName);
        Misc.putIfNotEmpty(allEvents, "env", environment);
        Misc.putIfNotEmpty(allEvents, "uid", analyticsData.get(180));

        // The value at key 90 is preferred; key 70 is used only when key 90 is null or empty. The
        // id is stored upper-cased under "s".
        mDeviceId = analyticsData.get(90);
        if (TextUtils.isEmpty(mDeviceId)) {
            mDeviceId = analyticsData.get(70);
        }
        if (TextUtils.isEmpty(mDeviceId)) {
            mLog.error("No device ID provided");
        }
        if (mDeviceId != null) {
            Misc.putIfNotEmpty(allEvents, "s", mDeviceId.toUpperCase(Locale.ENGLISH));
        }

        // Copies the shared fields, so the cpu-only keys never appear in other kinds.
        final Map<String, String> cpu = new HashMap<String, String>(allEvents);
        Misc.putIfNotEmpty(cpu, "os", analyticsData.get(30));
        Misc.putIfNotEmpty(cpu, "jb", analyticsData.get(0));
        Misc.putIfNotEmpty(cpu, "d", analyticsData.get(20));
        Misc.putIfNotEmpty(cpu, "m", analyticsData.get(22));
        Misc.putIfNotEmpty(cpu, "c", analyticsData.get(100));

        final Map<String, String[]> ret = new HashMap<String, String[]>();
        {
            // These kinds carry only the shared fields plus their own event_type.
            final String[] noExtras = {"apa", "evt", "geo", "mtu", "pgr"};
            for (final String s : noExtras) {
                ret.put(s, flattenWithEventType(allEvents, s));
            }
        }
        {
            ret.put("cpu", flattenWithEventType(cpu, "cpu"));
        }
        return ret;
    }

    /**
     * apply writes asynchronously, so a crash right afterwards can lose the last saved value.
     */
    private void saveState() {
        mSharedPrefs.edit().putLong(SEQ_NO_KEY, mEventSequenceNumber.get()).apply();
    }

    private JSONObject buildDeviceData(Map<Integer, String> analyticsData) {
        final JSONObject ret = new JSONObject();
        putUpperCasedIfNotEmpty(ret, "idfa", analyticsData.get(90));
        putUpperCasedIfNotEmpty(ret, "android_id", analyticsData.get(70));
        Misc.putIfNotEmpty(ret, "m", analyticsData.get(22));
        Misc.putIfNotEmpty(ret, "d", analyticsData.get(20));
        Misc.putIfNotEmpty(ret, "p", analyticsData.get(24));
        Misc.putIfNotEmpty(ret, "os", analyticsData.get(30));
        Misc.putIfNotEmpty(ret, "tier", analyticsData.get(160));

        // tierfb is written only when the value equals "1", so whenever it is present it is "1".
        if (TextUtils.equals(analyticsData.get(170), "1")) {
            Misc.putIfNotEmpty(ret, "tierfb", analyticsData.get(170));
        }
        return ret;
    }

    private JSONObject buildSessionStartData(Map<Integer, String> analyticsData) {
        final JSONObject ret = new JSONObject();
        putUpperCasedIfNotEmpty(ret, "idfa", analyticsData.get(90));
        putUpperCasedIfNotEmpty(ret, "android_id", analyticsData.get(70));
        // opt_out is added only for the exact value "1".
        if (TextUtils.equals(analyticsData.get(92), "1")) {
            Misc.put(ret, "opt_out", "1");
        }
        return ret;
    }

    /**
     * Polls the future without waiting. If it is not done, the TimeoutException leaves the queue
     * intact for a later flush. If initialisation failed, the queue is cleared and those records
     * are dropped. Otherwise a task on the executor drains the queue into the recorder.
     */
    private void flushQueue() {
        try {
            final KinesisRecorder recorder = mKinesisRecorder.get(0, TimeUnit.MILLISECONDS);
            mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    for (; ; ) {
                        final String s = mEventQueue.poll();
                        if (s == null) {
                            break;
                        }
                        mLog.debug("saveRecord({})", s);
                        try {
                            recorder.saveRecord(s.getBytes("UTF-8"), mStreamName);
                        } catch (UnsupportedEncodingException e) {
                            mLog.error("Failed to convert data to UTF-8", e);
                            // A record that fails to encode or save is logged and skipped; the
                            // loop continues with the next record.
                            continue;
                        } catch (RuntimeException e) {
                            mLog.error("Failed to save record: {}", s);
                            continue;
                        }
                    }
                }
            });
        } catch (ExecutionException e) {
            mLog.warn("Failed to flush queue", e);
            mEventQueue.clear();
            return;
        } catch (InterruptedException e) {
            mLog.warn("Failed to flush queue", e);
            return;
        } catch (TimeoutException e) {
            return;
        }
    }

    /**
     * Sends the records the recorder has stored; it does nothing when the recorder is not ready
     * and only logs on client, interrupt or initialisation errors.
     */
    private void kinesisSubmitRecords() {
        try {
            KinesisRecorder recorder = mKinesisRecorder.get(0, TimeUnit.MILLISECONDS);
            recorder.submitAllRecords();
        } catch (AmazonClientException | InterruptedException | ExecutionException e) {
            mLog.warn("Failed to send events", e);
        } catch (TimeoutException e) {
        }
    }

    /**
     * Rebuilds the whole extra-field map with the new uid, which also recomputes mDeviceId; the
     * device and session-start data built in the constructor stay unchanged.
     */
    @Override
    public void setUserId(String id) {
        mLog.entry(id);
        mAnalyticsData.put(180, id);
        mExtraFields = buildExtraFields(mAppName, mEnvironment, mAnalyticsData);
    }

    @Override
    public String getDeviceId() {
        return mDeviceId;
    }

    @Override
    public String getGameName() {
        return mAppName;
    }

    @Override
    public String getEnvironment() {
        return mEnvironment;
    }

    /**
     * Queues a "pgr" record on each tick; it is sent by the next submit.
     */
    private class HeartBeatEvent extends TimerTask {
        @Override
        public void run() {
            final String json = toJson("pgr", null, null, null, null, null, null, null);
            kinesisLogData(json);
        }
    }

    /**
     * Runs on the timer thread, so a slow submit delays the other tasks on this timer.
     */
    private class SubmitRecords extends TimerTask {
        @Override
        public void run() {
            kinesisSubmitRecords();
        }
    }

    /**
     * Saves the counter every period, so an unexpected exit loses at most the numbers used since
     * the last save.
     */
    private class SaveState extends TimerTask {
        @Override
        public void run() {
            saveState();
        }
    }
}

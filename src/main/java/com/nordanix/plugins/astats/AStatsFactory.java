/*
 * Builds analytics and attribution trackers from string property maps. `createAnalytics` merges
 * default data with the caller's data and normalizes a few boolean fields. It then assembles the
 * backends whose keys are present (Kontagent, GluAnalytics, shared preferences) and returns an
 * `Analytics` with its session already started. `createAdjust`, `createAdX` and `createNanigans`
 * return an initialized implementation when their required values are present. Otherwise they
 * return a proxy whose methods do nothing and return zero, false or null. A `.gludebug` properties
 * file on external storage can switch Kontagent or GluAnalytics into test mode when the caller has
 * not forced it.
 */
package com.nordanix.plugins.astats;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import com.nordanix.plugins.astats.adjust.GluAdjust;
import com.nordanix.plugins.astats.adjust.GluAdjustImpl;
import com.nordanix.plugins.astats.adx.AdX;
import com.nordanix.plugins.astats.adx.AdXImpl;
import com.nordanix.plugins.astats.gluanalytics.GluAnalytics;
import com.nordanix.plugins.astats.kontagent.Kontagent;
import com.nordanix.plugins.astats.nanigans.GluNanigans;
import com.nordanix.plugins.astats.nanigans.GluNanigansImpl;
import com.nordanix.plugins.ainapppurchase.util.Common;
import com.nordanix.plugins.astats.util.EventBus;
import com.nordanix.plugins.astats.util.LocalBroadcastManagerEventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class AStatsFactory {
    private final static String GLUDEBUG_KEY_GLUANALYTICS_MODE = "GLUANALYTICS_MODE";
    private final static String GLUDEBUG_KEY_KONTAGENT_MODE = "KONTAGENT_MODE";

    /**
     * Stateless, so one instance serves every null proxy.
     */
    private final static InvocationHandler NULL_INVOCATION_HANDLER = new NullInvocationHandler();
    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());
    private final Context mApplicationContext;
    private final EventBus mEventBus;
    /**
     * One background thread, shared by every `GluAnalytics` instance this factory creates.
     */
    private final ExecutorService mExecutor;
    private final long mMaxCallDurationMillis;


    public AStatsFactory(Context context, long maxCallDurationMillis) {
        Common.require(context != null, "context == null");
        // Holds the application context rather than the caller's context, so the factory does not
        // pin an activity.
        this.mApplicationContext = context.getApplicationContext();
        this.mEventBus = LocalBroadcastManagerEventBus.getInstance(mApplicationContext);
        this.mExecutor = Executors.newSingleThreadExecutor();
        this.mMaxCallDurationMillis = maxCallDurationMillis;
        mLog.info("AStats Version: {}", "2.15.1");
    }

    public AStatsFactory(Context context) {
        this(context, 0);
    }

    private static File getGluDebugFile() {
        return new File(Environment.getExternalStorageDirectory(), ".gludebug");
    }

    /**
     * Returns the value for `type` from `.gludebug`, or null when the file is absent or lacks the
     * key. A read failure propagates as `IOException`, and the stream is closed even when loading
     * fails.
     */
    private static String readModeOverride(String type) throws IOException {
        final File f = AStatsFactory.getGluDebugFile();
        final String property;
        if (f.exists() && f.isFile()) {
            Properties props = new Properties();
            final InputStream gluDebug = new FileInputStream(f);
            try {
                props.load(gluDebug);
            } finally {
                gluDebug.close();
            }

            property = props.getProperty(type);
        } else {
            property = null;
        }

        return property;
    }

    /**
     * Creates a proxy implementing only `intf`, and routes every call, including `equals`,
     * `hashCode` and `toString`, to `NULL_INVOCATION_HANDLER`.
     */
    private static <T> T nullProxy(Class<T> intf) {
        ClassLoader loader = intf.getClassLoader();
        Class<?>[] intfs = {intf};

        return (T) Proxy.newProxyInstance(loader, intfs, NULL_INVOCATION_HANDLER);
    }

    /**
     * A missing key yields null. A present value is trimmed and then passed through
     * `Common.emptyToNull`.
     */
    private static String getProperty(Map<String, String> properties, String key) {
        final String val = properties.get(key);
        return val != null ? Common.emptyToNull(val.trim()) : null;
    }

    private static String getPropertyWithDefault(Map<String, String> properties, String key, String defaultValue) {
        final String val = getProperty(properties, key);
        return or(val, defaultValue);
    }

    /**
     * @param s Format {@code <key><kvSep><val><entrySep><key><kvSep><val>...}
     */
    public static Map<String, String> parseMap(String s, String entrySep, String kvSep) {
        // Both separators are regular expressions because `String.split` is used, so
        // `createAdjust` escapes the pipe as `"\\|"`. For example `"a;1|b;2"` gives `{a=1, b=2}`.
        // An entry like `"a"`, `"a;"` (the trailing empty part is dropped) or `"a;1;2"` throws
        // `IllegalArgumentException`. A repeated key keeps its last value, and null or blank input
        // gives an empty map.
        Map<String, String> ret = new HashMap<String, String>();

        if (s != null) {
            s = s.trim();
            if (s.length() > 0) {
                String[] pairs = s.split(entrySep);
                for (String pair : pairs) {
                    String[] kv = pair.split(kvSep);
                    if (kv.length != 2) {
                        throw new IllegalArgumentException(String.format("Failed to parse entry %s", pair));
                    }
                    ret.put(kv[0], kv[1]);
                }
            }
        }

        return ret;
    }

    private static <T> T or(T v1, T v2) {
        return v1 == null ? v2 : v1;
    }

    public Analytics createAnalytics(Map<String, String> properties,
                                     boolean debug, Boolean testMode, Map<Integer, String> data) {
        final AnalyticsImpl gluAnalytics;
        // Defaults go in first, so caller data replaces any default with the same key before the
        // booleans are normalized.
        final Map<Integer, String> mergedData = AnalyticsData.buildDefault(mApplicationContext);
        mergedData.putAll(data);
        validateData(mergedData);

        List<AnalyticsImpl> ans = new ArrayList<AnalyticsImpl>();
        AnalyticsDataGetterImpl ag = null;

        // prepare kontagent impl
        AnalyticsImpl kontagent = createKontagentImpl(properties, testMode, mergedData);

        if (kontagent != null) {
            ans.add(kontagent);
        }

        // A null `testMode` counts as false here, while Kontagent receives the null itself and can
        // therefore consult the override file.
        gluAnalytics = createGluAnalyticsImpl(properties, debug, testMode != null ? testMode : false, mergedData);

        if (gluAnalytics != null) {
            ans.add(gluAnalytics);
            // Only a GluAnalytics instance can supply the data getter. Without one, the
            // empty-string getter below is used.
            if (gluAnalytics instanceof AnalyticsDataGetterImpl) {
                ag = ((AnalyticsDataGetterImpl) gluAnalytics);
            }
        }

        // Setup shared preferences analytics (enabled by default)
        String sharedAnalyticsEnabled = getPropertyWithDefault(properties, "ASTATS_SHARED_PREFERENCES_ANALYTICS_ENABLED", "true");
        // `parseBoolean` accepts only `"true"` in any case. A value such as `"yes"` or `"1"`
        // disables the shared-preferences backend.
        if (Boolean.parseBoolean(sharedAnalyticsEnabled)) {
            SharedPreferences prefs = mApplicationContext.getSharedPreferences("glushared", Context.MODE_PRIVATE);
            AnalyticsImpl sharedAnalytics = new SharedPreferencesAnalytics(mApplicationContext, prefs);
            ans.add(sharedAnalytics);
        }

        // Each entry passes through `wrapObject`, which currently hands back the same instance.
        for (int i = 0; i < ans.size(); i++) {
            AnalyticsImpl impl = ans.get(i);
            ans.set(i, wrapObject(impl, AnalyticsImpl.class));
        }

        // prepare agimpl
        if (ag == null) {
            // Fallback getter that answers every query with an empty string.
            ag = new AnalyticsDataGetterImpl() {
                @Override
                public String getDeviceId() {
                    return "";
                }

                @Override
                public String getGameName() {
                    return "";
                }

                @Override
                public String getEnvironment() {
                    return "";
                }
            };
        }

        Analytics ret = new Analytics(ans, ag, mEventBus, mergedData);

        // The session is started before the caller receives the object.
        ret.startSession();

        return ret;
    }

    public GluAdjust createAdjust(Map<String, String> properties, boolean isDebug) {
        final GluAdjust adjust;

        String appToken = getProperty(properties, "ASTATS_ADJUST_APP_TOKEN");
        String adjustEventMapping = getProperty(properties, "ASTATS_ADJUST_EVENT_MAPPING");

        // Both the token and the mapping must be present. The mapping has the form
        // `event;token|event;token`, and a malformed mapping throws from `parseMap` before any
        // Adjust object is built.
        if (!TextUtils.isEmpty(appToken) && !TextUtils.isEmpty(adjustEventMapping)) {
            Map<String, String> eventNameToToken = parseMap(adjustEventMapping, "\\|", ";");
            final GluAdjustImpl ret = new GluAdjustImpl(mApplicationContext, isDebug, appToken, eventNameToToken);
            ret.init();
            adjust = wrapObject(ret, GluAdjust.class);
        } else {
            adjust = nullProxy(GluAdjust.class);
        }

        return adjust;
    }

    public AdX createAdX(Map<String, String> properties, boolean isFirstLaunch, boolean isDebug) {
        final AdX adx;

        final String clientId = getProperty(properties, "ADX_CLIENT_ID");
        final String packageName = getProperty(properties, "ADX_PACKAGE_NAME");

        // Both values must be non-empty for the real implementation to be created and initialized.
        if (!TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(packageName)) {
            final AdXImpl ret = new AdXImpl(mApplicationContext, mEventBus, isFirstLaunch, isDebug);
            ret.init();
            adx = wrapObject(ret, AdX.class);
        } else {
            adx = nullProxy(AdX.class);
        }

        return adx;
    }

    public GluNanigans createNanigans(String nanigansAppId, String facebookAppId, String uid, boolean isDebug) {
        final GluNanigans nanigans;

        // Only the two app ids are required; `uid` is passed through as given.
        if (!TextUtils.isEmpty(nanigansAppId) && !TextUtils.isEmpty(facebookAppId)) {
            final GluNanigansImpl ret = new GluNanigansImpl(mApplicationContext, nanigansAppId, facebookAppId, uid, isDebug);
            ret.init();
            nanigans = wrapObject(ret, GluNanigans.class);
        } else {
            nanigans = nullProxy(GluNanigans.class);
        }

        return nanigans;
    }

    private AnalyticsImpl createKontagentImpl(Map<String, String> properties, Boolean testMode, Map<Integer, String> data) {
        final Kontagent kontagent;

        final String key = getProperty(properties, "ASTATS_KONTAGENT_KEY");
        if (TextUtils.isEmpty(key)) {
            kontagent = null;
        } else {
            // read overrides from file, if required
            if (testMode == null) {
                String override = null;
                try {
                    override = AStatsFactory.readModeOverride(GLUDEBUG_KEY_KONTAGENT_MODE);
                } catch (IOException e) {
                    mLog.warn("Failed to read mode override", e);
                }

                // Only the exact, case-sensitive value `"test"` turns test mode on. Anything else
                // leaves `testMode` null, which becomes false below.
                if (override != null && override.equals("test")) {
                    testMode = true;
                    mLog.debug("Using .gludebug Kontagent Mode override: {}", override);
                }
            }

            kontagent = new Kontagent(mApplicationContext, key, testMode != null ? testMode : false, data);
        }

        return kontagent;
    }

    private AnalyticsImpl createGluAnalyticsImpl(Map<String, String> properties,
                                                 boolean debug, boolean testMode, Map<Integer, String> data) {
        final GluAnalytics analytics;

        final String appName = getProperty(properties, "ASTATS_GLUANALYTICS_APP_NAME");
        if (TextUtils.isEmpty(appName)) {
            analytics = null;
        } else {
            final String geoLookUp = getPropertyWithDefault(properties,
                    "ASTATS_GLUON_GEOLOOKUP",
                    "http://geo.example:8025/geoservice/v1/getlocation/");
            // The debug flag picks the QA or prod stream, but test mode later replaces both the
            // stream and `env`.
            String streamName = getPropertyWithDefault(properties,
                    "ASTATS_GLUANALYTICS_STREAM", debug ? "glu_mobile_kinesis_qa" : "glu_mobile_kinesis_prod");

            final String cleanJsonDataProp = getPropertyWithDefault(properties,
                    "ASTATS_GLUANALYTICS_CLEAN_JSON_DATA", "true");
            // `valueOf` is true only for `"true"` in any case, so an unrecognized value turns the
            // option off.
            final boolean cleanJsonData = Boolean.valueOf(cleanJsonDataProp);

            final String sendSequenceNumberProp = getPropertyWithDefault(properties,
                    "ASTATS_GLUANALYTICS_SEND_SEQUENCE_NUMBER", "true");
            final boolean sendSequenceNumber = Boolean.valueOf(sendSequenceNumberProp);

            final String sharedPrefsName = getPropertyWithDefault(properties,
                    "ASTATS_GLUANALYTICS_SHAREDPREFS_NAME", "glu-analytics");
            final String kinesisDirectory = getPropertyWithDefault(properties, "ASTATS_GLUANALYTICS_KINESIS_DIR", "glukinesis");

            String env;

            // Set the default env depending on the debug flag

            if(debug) {
                env = "QA";
            } else {
                env = "PROD";
            }

            // read overrides from file, if required
            if (!testMode) {
                String override = null;
                try {
                    override = AStatsFactory.readModeOverride(AStatsFactory.GLUDEBUG_KEY_GLUANALYTICS_MODE);
                } catch (IOException e) {
                    mLog.warn("Failed to read mode override", e);
                }

                if (override != null && override.equals("test")) {
                    testMode = true;
                    mLog.debug("Using .gludebug GluAnalytics Mode override: {}", override);
                }
            }

            if (testMode) {
                streamName = "glu_mobile_kinesis_test";
                env = "TEST";
            }

            final URL geoLookUpUrl;
            try {
                // A malformed geo lookup URL, default or configured, makes `createAnalytics` throw
                // instead of building analytics.
                geoLookUpUrl = new URL(geoLookUp);
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException("Failed to parse geo url", e);
            }

            analytics = new GluAnalytics(mApplicationContext,
                    mExecutor,
                    appName,
                    streamName,
                    env,
                    data,
                    geoLookUpUrl,
                    cleanJsonData,
                    sendSequenceNumber,
                    mApplicationContext.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE),
                    kinesisDirectory);
        }

        return analytics;
    }

    /**
     * Returns `obj` itself. `intf` only fixes the generic type, so callers get back the instance
     * they passed.
     */
    private <T> T wrapObject(final T obj, Class<T> intf) {
        return obj;
    }

    /**
     * Tries to fix commonly found problems in data object
     */
    private void validateData(Map<Integer, String> data) {
        // Normalizes these data keys to `"1"` or `"0"`, or removes them.
        fixBoolean(data, 0);
        fixBoolean(data, 40);
        fixBoolean(data, 92);
        fixBoolean(data, 170);
    }

    /**
     * `"1"` or `"true"` becomes `"1"`, and `"0"` or `"false"` becomes `"0"`. Matching is
     * case-sensitive, so `"TRUE"` is removed with a warning. A missing key leads to a harmless
     * remove with no warning.
     */
    private void fixBoolean(Map<Integer, String> data, int property) {
        String val = data.get(property);
        if (TextUtils.equals(val, "1") || TextUtils.equals(val, "true")) {
            data.put(property, "1");
        } else if (TextUtils.equals(val, "0") || TextUtils.equals(val, "false")) {
            data.put(property, "0");
        } else {
            if (!TextUtils.isEmpty(val)) {
                mLog.warn("Unsupported value for {} - {}", property, val);
            }
            // The `int` is boxed explicitly so `remove` matches the `Integer` key.
            data.remove(Integer.valueOf(property));
        }
    }

    /**
     * Forwards each call to `mObj` and logs a warning when the call takes at least the configured
     * time.
     */
    private static class StopwatchInvocationHandler implements InvocationHandler {
        private final XLogger mLog = XLoggerFactory.getXLogger(getClass());
        private final Object mObj;
        private final long mMaxTimeNano;

        public StopwatchInvocationHandler(Object obj, long maxTimeMillis) {
            mObj = obj;
            // Converts milliseconds to nanoseconds, for example 5 ms becomes 5,000,000 ns. A limit
            // of 0 warns on every call.
            mMaxTimeNano = maxTimeMillis * 1000 * 1000;
        }

        @Override
        public Object invoke(Object o, Method method, Object[] objects) throws Throwable {
            final long start = System.nanoTime();
            try {
                // Reflection wraps an exception from the target in `InvocationTargetException`,
                // and the timing still runs in `finally` for such failures.
                return method.invoke(mObj, objects);
            } finally {
                final long end = System.nanoTime();
                long duration = end - start;
                if (duration >= mMaxTimeNano && mLog.isWarnEnabled()) {
                    // Converts nanoseconds to milliseconds, for example 12,345,678 ns is printed
                    // as `"12.346"`.
                    String sDuration = String.format("%.3f", 1e-6 * duration);
                    mLog.warn("Method {}.{}({}) blocked for {}ms",
                            mObj.getClass(), method.getName(), objects, sDuration);
                }
            }
        }
    }

    private static class NullInvocationHandler implements InvocationHandler {
        @Override
        public Object invoke(Object o, Method method, Object[] objects) throws Throwable {
            final Object ret;

            // A proxy must not return null for a primitive result, or unboxing throws, so
            // primitives get zero or false. Void and every reference type, including boxed types
            // and arrays, get null.
            final Class<?> retType = method.getReturnType();
            if (retType.isPrimitive()) {
                if (retType.isArray()) {
                    throw new UnsupportedOperationException(String.format("Unsupported return type %s", retType.toString()));
                } else if (retType.equals(Integer.TYPE)) {
                    ret = Integer.valueOf(0);
                } else if (retType.equals(Short.TYPE)) {
                    ret = Short.valueOf((short) 0);
                } else if (retType.equals(Byte.TYPE)) {
                    ret = Byte.valueOf((byte) 0);
                } else if (retType.equals(Long.TYPE)) {
                    ret = Long.valueOf(0);
                } else if (retType.equals(Character.TYPE)) {
                    ret = Character.valueOf((char) 0);
                } else if (retType.equals(Float.TYPE)) {
                    ret = Float.valueOf(0);
                } else if (retType.equals(Double.TYPE)) {
                    ret = Double.valueOf(0);
                } else if (retType.equals(Boolean.TYPE)) {
                    ret = Boolean.valueOf(false);
                } else if (retType.equals(Void.TYPE)) {
                    ret = null;
                } else {
                    throw new UnsupportedOperationException(String.format("Unsupported return type %s", retType.toString()));
                }
            } else {
                ret = null;
            }

            return ret;
        }
    }
}

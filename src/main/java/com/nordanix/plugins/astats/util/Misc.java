package com.nordanix.plugins.astats.util;

import com.nordanix.plugins.ainapppurchase.util.Common;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON and map helpers for building analytics records.
 */
public class Misc {

    /**
     * JSONException becomes unchecked; org.json throws it for a null key or a non-finite number.
     */
    public static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw Common.propagate(e);
        }
    }

    public static void putIf(JSONObject json, boolean condition, String key, Object value) {
        if (condition) {
            put(json, key, value);
        }
    }

    private static boolean isEmpty(Object value) {
        // JSONObject.NULL counts as empty, so explicit JSON nulls are dropped; a string of spaces
        // is kept.
        return value == null || value == JSONObject.NULL || (value instanceof String && ((String) value).isEmpty());
    }

    /**
     * Leaves out a null or empty value.
     */
    public static void putIfNotEmpty(JSONObject json, String key, Object value) {
        putIf(json, !isEmpty(value), key, value);
    }

    /**
     * Same emptiness rule as for JSON; the map is changed in place.
     */
    public static void putIfNotEmpty(Map<String, String> map, String key, String value) {
        if (!isEmpty(value)) {
            map.put(key, value);
        }
    }

    /**
     * A copy without null or empty values; nested objects are cleaned the same way and left out
     * when nothing remains.
     */
    public static JSONObject cleanObject(JSONObject json) {
        JSONObject ret = new JSONObject();
        // Arrays are copied as they are, their elements not cleaned.
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.opt(key);
            if (value instanceof JSONObject) {
                value = cleanObject((JSONObject) value);
                // e.g. {"a":{"b":""}} gives {}, since "a" ends up empty.
                if (((JSONObject) value).length() == 0) {
                    continue;
                }
            }
            putIfNotEmpty(ret, key, value);
        }
        return ret;
    }
}

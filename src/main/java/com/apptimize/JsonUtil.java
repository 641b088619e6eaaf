/*
 * Converts org.json trees to Java maps and lists and back, at every level of nesting. fromJson
 * turns JSONObject into HashMap, JSONArray into ArrayList, and both null and JSONObject.NULL into
 * null. toJson reverses this: Map becomes JSONObject, Collection becomes JSONArray, and null
 * becomes JSONObject.NULL. Other values pass through unchanged in both directions. For example,
 * {"a":[1,null]} becomes a map from "a" to [1, null], and that map becomes {"a":[1,null]} again.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Converts between org.json trees and plain maps/lists, recursively; JSONObject.NULL is null. */
final class JsonUtil {

    /** A JSONObject as a map (raw: callers pick their own value types). */
    @SuppressWarnings("rawtypes")
    static Map toMap(Object json) {
        // Only a JSONObject gives a Map; null or JSONObject.NULL gives null, and a JSONArray or a
        // plain value fails the cast with ClassCastException.
        return (Map) fromJson(json);
    }

    static List<Object> toList(JSONArray json) {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < json.length(); i++) {
            // opt(i) reads each index without throwing, and nested arrays or objects are converted
            // too.
            list.add(fromJson(json.opt(i)));
        }
        return list;
    }

    static JSONObject toJsonObject(Map<?, ?> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys are turned into text with String.valueOf, so a null key becomes "null", and a
            // key whose text repeats an earlier one overwrites that entry.
            json.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
        }
        return json;
    }

    static JSONArray toJsonArray(Collection<?> list) throws JSONException {
        JSONArray json = new JSONArray();
        for (Object value : list) {
            json.put(toJson(value));
        }
        return json;
    }

    private static Object fromJson(Object value) {
        // Both kinds of null collapse to Java null, so callers never see the JSONObject.NULL
        // sentinel.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            // A HashMap does not keep the JSONObject's key order.
            Map<String, Object> map = new HashMap<String, Object>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(json.opt(key)));
            }
            return map;
        }
        return value;
    }

    private static Object toJson(Object value) throws JSONException {
        if (value == null) {
            // JSONObject.NULL, not null, because JSONObject.put with a null value removes the key
            // instead of storing it; this way null entries survive the round trip.
            return JSONObject.NULL;
        }
        if (value instanceof Map) {
            return toJsonObject((Map<?, ?>) value);
        }
        if (value instanceof Collection) {
            return toJsonArray((Collection<?>) value);
        }
        // Values that are neither Map nor Collection, Java arrays included, are handed to org.json
        // as they are.
        return value;
    }
}

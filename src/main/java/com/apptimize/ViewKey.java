/*
 * An immutable set of named properties that serves both as one path element and as a filter
 * against another key. Equality and hashing use the whole property map. matchScore compares only
 * the filter's properties and asks a ValueResolver for any the other key lacks. toJson and
 * fromJson convert a list of keys to and from a JSON array of objects.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/** One element of a view or screen path: the properties that pick it out. */
final class ViewKey {
    private final Map<String, Object> properties;

    ViewKey(Map<String, Object> properties) {
        // Copying before wrapping means later changes to the caller's map can't alter this key, so
        // equals and hashCode stay stable while it sits in a hash collection.
        this.properties = Collections.unmodifiableMap(new HashMap<String, Object>(properties));
    }

    /**
     * How well this key, as a filter, fits another: -1 if a property differs, else the number of
     * properties that matched. A property the other key lacks is read through the resolver.
     */
    int matchScore(ViewKey other, ValueResolver resolver) {
        int score = 0;
        // Only this key's properties are checked; extra ones on the other key are ignored, so
        // {screen: Main, depth: 1} against {screen: Main, depth: 1.0, x: 5} scores 2.
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            // containsKey is checked rather than testing get for null, so a property present with
            // a null value is compared as null instead of being read through the resolver.
            Object actual = other.properties.containsKey(entry.getKey())
                    ? other.properties.get(entry.getKey()) : resolver.resolve(entry.getKey());
            // The first mismatch ends the loop with -1, so a partial match never yields a positive
            // score.
            if (!ValueComparisons.deepEquals(entry.getValue(), actual)) {
                return -1;
            }
            score++;
        }
        return score;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ViewKey && properties.equals(((ViewKey) o).properties);
    }

    @Override
    public int hashCode() {
        return properties.hashCode();
    }

    static JSONArray toJson(List<ViewKey> keys) throws JSONException {
        JSONArray json = new JSONArray();
        for (ViewKey key : keys) {
            // Each key becomes one JSON object; fromJson reverses this through JsonUtil.toMap and
            // keeps the order of the array.
            json.put(JsonUtil.toJsonObject(key.properties));
        }
        return json;
    }

    @SuppressWarnings("unchecked")
    static List<ViewKey> fromJson(JSONArray json) throws JSONException {
        List<ViewKey> keys = new ArrayList<ViewKey>();
        for (int i = 0; i < json.length(); i++) {
            keys.add(new ViewKey(JsonUtil.toMap(json.getJSONObject(i))));
        }
        return keys;
    }
}

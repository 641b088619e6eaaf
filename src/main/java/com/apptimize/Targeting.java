/*
 * Reads a list of conditions from a JSON array under one key and writes it back under the same
 * key. fromJson always uses "targeting". A missing array gives an empty list, and addToJson writes
 * nothing for an empty list, so an empty group round-trips as absent; DEFAULT is that empty group.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A group of conditions read from (and written to) its own key of a parent object. */
public class Targeting {
    static final String TAG = Targeting.class.getSimpleName();
    public static final Targeting DEFAULT = new Targeting("targeting", Collections.<Condition>emptyList());

    private final String key;
    private final List<Condition> conditions;

    Targeting(String key, List<Condition> conditions) {
        this.key = key;
        this.conditions = Collections.unmodifiableList(conditions);
    }

    public static Targeting fromJson(JSONObject parent, Environment dispatcher) throws JSONException {
        return new Targeting("targeting", read(parent, "targeting", dispatcher));
    }

    static List<Condition> read(JSONObject parent, String key, Environment dispatcher) throws JSONException {
        List<Condition> conditions = new ArrayList<Condition>();
        JSONArray array = parent.optJSONArray(key);
        // A null array, from a missing key or a non-array value, skips the loop; a non-object
        // element throws JSONException.
        for (int i = 0; array != null && i < array.length(); i++) {
            conditions.add(Condition.fromJson(array.getJSONObject(i), dispatcher));
        }
        return conditions;
    }

    public void addToJson(JSONObject json) throws JSONException {
        if (!conditions.isEmpty()) {
            json.put(key, Condition.toJsonArray(conditions));
        }
    }

    public List<Condition> getConditions() {
        return conditions;
    }
}

/*
 * Reads and writes the typed value of a config entry. fromJson picks the concrete subclass by the
 * type string. toJson writes id, type and value back in the same shape.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A typed value of a Config entry, with the id of the experiment that sets it. */
public abstract class ConfigValue {
    static boolean firstOnly = false;

    private final long id;
    private final String type;
    final Object value;

    ConfigValue(long id, String type, Object value) {
        this.id = id;
        this.type = type;
        this.value = value;
    }

    public long getId() {
        return id;
    }

    static ConfigValue fromJson(JSONObject json) throws JSONException {
        // id and type are required; if either is missing, a JSONException is thrown.
        long id = json.getLong("id");
        String type = json.getString("type");
        // True for a missing key as well as an explicit null: {"id":7,"type":<the string type>}
        // gives a StringConfigValue holding null.
        boolean isNull = json.isNull("value");
        if (type.equals(StringFlag.TYPE)) {
            return new StringConfigValue(id, isNull ? null : json.getString("value"));
        }
        if (type.equals(IntegerFlag.TYPE)) {
            return new IntegerConfigValue(id, isNull ? null : json.getInt("value"));
        }
        if (type.equals(DoubleFlag.TYPE)) {
            return new DoubleConfigValue(id, isNull ? null : json.getDouble("value"));
        }
        if (type.equals(TestMethodSpec.TYPE)) {
            // A missing value throws here instead of giving null, unlike the three types above.
            return new TestMethodConfigValue(id, json.getString("value"));
        }
        if (type.equals(PayloadFlag.TYPE)) {
            List<PayloadGroup> groups = new ArrayList<PayloadGroup>();
            // Each array element becomes a PayloadGroup, in order; a value that is not an array
            // throws.
            JSONArray array = json.getJSONArray("value");
            for (int i = 0; i < array.length(); i++) {
                groups.add(PayloadGroup.fromJson(array.getJSONObject(i)));
            }
            return new PayloadListConfigValue(id, groups);
        }
        // An unknown type fails the whole parse instead of being skipped.
        throw new JSONException("Unknown value type " + type);
    }

    Object valueToJson() throws JSONException {
        // JSONObject.NULL instead of null, because putting null would drop the "value" key.
        return value == null ? JSONObject.NULL : value;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", id).put("type", type).put("value", valueToJson());
    }
}

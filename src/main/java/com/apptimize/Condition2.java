package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** One part of the seed Rules2 hashes a user into a bucket with. */
public abstract class Condition2 {
    public static Condition2 fromJson(JSONObject json) throws JSONException {
        String seed = json.getString("seed");
        if (seed.equals("text")) {
            return new TextCondition(json.getString("value"));
        }
        if (seed.equals("key")) {
            return new BytesCondition();
        }
        throw new JSONException("Unknown seed " + seed);
    }

    public abstract JSONObject toJson() throws JSONException;
}

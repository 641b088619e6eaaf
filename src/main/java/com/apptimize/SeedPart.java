/*
 * Reads the parts of a bucketing seed from JSON, choosing the concrete part by its "seed" field,
 * and writes them back.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** One part of the seed RulesNode hashes a user into a bucket with. */
public abstract class SeedPart {
    public static SeedPart fromJson(JSONObject json) throws JSONException {
        // getString throws JSONException when a key is missing, so an entry without "seed", or a
        // text part without "value", fails here.
        String seed = json.getString("seed");
        if (seed.equals("text")) {
            return new TextSeedPart(json.getString("value"));
        }
        if (seed.equals("key")) {
            return new KeySeedPart();
        }
        throw new JSONException("Unknown seed " + seed);
    }

    public abstract JSONObject toJson() throws JSONException;
}

/*
 * A seed part whose JSON form is only {"seed":"key"}; it adds no state to SeedPart.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Hashes the user-key bytes (the hex-decoded key, or the prefix bytes) at its position of the seed. */
public class KeySeedPart extends SeedPart {
    @Override
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("seed", "key");
    }
}

/*
 * A seed part holding literal text. toJson writes it as {"seed": "text", "value": value}, and a
 * null value leaves the value key out.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A literal seed text hashed into the bucket digest. */
public class TextSeedPart extends SeedPart {
    private final String value;

    TextSeedPart(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("seed", "text").put("value", value);
    }
}

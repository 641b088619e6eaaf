/*
 * Wraps one JSON item of a visual payload and reads its key and event from that object; subclasses
 * write the item back.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** One item of a visual payload (an image, a model), kept as the JSON it was read from. */
public abstract class Binding {
    protected final JSONObject json;

    protected Binding(JSONObject json) {
        this.json = json;
    }

    /**
     * An absent "key" gives optString's empty string, while an absent "event" gives null, because
     * getEvent passes null as the fallback.
     */
    public String getKey() {
        return json.optString("key");
    }

    public String getEvent() {
        return json.optString("event", null);
    }

    /** Writes this item into the payload object it was read from. */
    public abstract void writeJson(JSONObject payload) throws JSONException;

    @Override
    public String toString() {
        return json.toString();
    }
}

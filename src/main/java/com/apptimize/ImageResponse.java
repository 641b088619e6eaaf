/*
 * A Binding over one JSON item: getValue reads its "value" entry (null when absent, through opt),
 * and writeJson puts the whole item into a payload under the binding's key, replacing any entry
 * already there.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A payload item that shows an image; its key names the loader. */
class ImageResponse extends Binding {
    ImageResponse(JSONObject json) {
        super(json);
    }

    /** The item's value as given: an image's URI string, or a view property's new value. */
    Object getValue() {
        return json.opt("value");
    }

    @Override
    public void writeJson(JSONObject payload) throws JSONException {
        payload.put(getKey(), json);
    }
}

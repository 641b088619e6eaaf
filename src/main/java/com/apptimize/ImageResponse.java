package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A payload item that shows an image; its key names the loader. */
class ImageResponse extends Binding {
    ImageResponse(JSONObject json) {
        super(json);
    }

    @Override
    public void writeJson(JSONObject payload) throws JSONException {
        payload.put(getKey(), json);
    }
}

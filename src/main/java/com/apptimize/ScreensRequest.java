/*
 * Builds a screens upload: create gives an empty request, withScreens fills its payload as JSON
 * text, and payloadJson parses that text back into an array.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/** Screens the user saw; the payload is their JSON text. */
final class ScreensRequest extends UploadRequest<ScreensRequest, String> {
    private static final long serialVersionUID = 1L;
    static final String TAG = ScreensRequest.class.getSimpleName();

    private ScreensRequest() {
        super(RequestType.SCREENS);
    }

    static ScreensRequest create() {
        return new ScreensRequest();
    }

    ScreensRequest withScreens(List<ViewKey> screens) {
        try {
            payload = ViewKey.toJson(screens).toString();
        } catch (JSONException e) {
            // On a JSON error the payload keeps whatever it held and the request is still
            // returned.
            ApptimizeLogger.warning(TAG, "Screens not recorded", e);
        }
        return this;
    }

    @Override
    Object payloadJson() throws JSONException {
        return payload == null ? null : new JSONArray(payload);
    }
}

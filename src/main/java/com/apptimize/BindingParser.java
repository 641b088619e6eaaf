/*
 * Turns every object-valued key of a visual payload into an ImageResponse, so each Binding it
 * returns is an image item.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the items of a visual payload: one Binding per key whose value is an object (the attachment paths beside
 * them are an array), the mirror of ImageResponse.writeJson.
 */
final class BindingParser {
    static List<Binding> parseAll(JSONObject payload) throws JSONException {
        List<Binding> bindings = new ArrayList<Binding>();
        // Keys whose value is not an object give null from optJSONObject and are skipped; an empty
        // payload returns an empty list.
        for (Iterator<String> keys = payload.keys(); keys.hasNext(); ) {
            JSONObject item = payload.optJSONObject(keys.next());
            if (item != null) {
                bindings.add(new ImageResponse(item));
            }
        }
        return bindings;
    }
}

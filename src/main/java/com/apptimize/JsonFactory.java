/*
 * Supplies new JSONObject payloads, each a fresh JsonPayload instance.
 */
package com.apptimize;

import org.json.JSONObject;

class JsonFactory {

    public static JSONObject newPayload() {
        return new JsonPayload();
    }
}

package com.apptimize;

import org.json.JSONObject;

/** A JSON object built to be sent. */
class JsonPayload extends JSONObject {
}

/*
 * Holds a value provider, a value and a label; toJson turns them into a RequestPayload, which is
 * itself a JSONObject.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/** What a RequestPayload describes: a current value (read from the provider when built), a value and its label. */
class RequestContext {
    static final String TAG = RequestContext.class.getSimpleName();
    final AtomicReference<?> provider;
    final Object value;
    final String label;

    RequestContext(AtomicReference<?> provider, Object value, String label) {
        this.provider = provider;
        this.value = value;
        this.label = label;
    }

    JSONObject toJson() throws JSONException {
        return new RequestPayload(this);
    }
}

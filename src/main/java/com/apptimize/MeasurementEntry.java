/*
 * A JSONObject filled at construction with the once id, the entry's events and metrics, and the
 * source's JSON. The events and metrics are built against one snapshot of the dispatcher's store,
 * so both describe the same state.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** One measured config event, as sent to the dashboard: its id, events and metrics now, and where they were taken. */
class MeasurementEntry extends JSONObject {
    MeasurementEntry(DataDispatcher dispatcher, Long onceId, EventSource entry, MeasurementSource source) throws JSONException {
        EvaluationContext snapshot = dispatcher.store.createSnapshot();
        // JSONObject.put with a null value removes the key, so a null onceId leaves no "id" entry.
        put("id", onceId);
        put("events", entry.buildEventsJson(snapshot));
        put("metrics", entry.buildMetricsJson(snapshot));
        put("source", source.toJson());
    }
}

/*
 * A Node that builds event and metric JSON arrays from a given snapshot and exposes a session id.
 */
package com.apptimize;

import org.json.JSONArray;

public interface EventSource extends Node {

	JSONArray buildEventsJson(EvaluationContext snapshot);
	JSONArray buildMetricsJson(EvaluationContext snapshot);
	Long getSessionId();
}

package com.apptimize;

import org.json.JSONArray;

public interface EventSource extends Node {

	JSONArray buildEventsJson(DataSnapshot snapshot);
	JSONArray buildMetricsJson(DataSnapshot snapshot);
	Long getSessionId();
}

/*
 * Callback pair: one call per tracked test id, and one per tracked event with its kind and
 * attribute map.
 */
package com.apptimize;

import java.util.Map;

/**
 * Told of each test participation and each event the ExperimentManager tracks.
 */
interface ExperimentEventListener {
    void onTestTracked(long id);

    void onEventTracked(String eventName, EventProperties properties, Map<String, Object> map);
}

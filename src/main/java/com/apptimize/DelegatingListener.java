/*
 * Forwards experiment event callbacks to a DataDispatcher, with test tracking going to
 * sendTimestamp and event tracking to sendKeyedEvent, arguments passed unchanged.
 */
package com.apptimize;

import java.util.Map;

class DelegatingListener implements ExperimentEventListener
{
    final /* synthetic */ DataDispatcher dispatcher;

    DelegatingListener(final DataDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void onTestTracked(final long timestamp) {
        this.dispatcher.sendTimestamp(timestamp);
    }

    @Override
    public void onEventTracked(final String eventName, final EventProperties eventProperties, final Map<String, Object> map) {
        this.dispatcher.sendKeyedEvent(eventName, eventProperties, map);
    }
}

package com.apptimize;

import java.util.Map;

class DelegatingListener implements ExperimentEventListener
{
    final /* synthetic */ DataDispatcher outer;

    DelegatingListener(final DataDispatcher this$) {
        this.outer = this$;
    }

    @Override
    public void onTestTracked(final long timestamp) {
        this.outer.sendTimestamp(timestamp);
    }

    @Override
    public void onEventTracked(final String eventName, final EventProperties eventProperties, final Map<String, Object> map) {
        this.outer.sendKeyedEvent(eventName, eventProperties, map);
    }
}

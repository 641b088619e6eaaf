package com.apptimize;

import java.util.Map;

class DelegatingListener implements DispatchListener
{
    final /* synthetic */ DataDispatcher outer;

    private DelegatingListener(final DataDispatcher this$) {
        this.outer = this$;
    }

    @Override
    public void onElapsed(final long timestamp) {
        this.outer.sendTimestamp(timestamp);
    }

    @Override
    public void onEvent(final String eventName, final EventProperties eventProperties, final Map<String, Object> map) {
        this.outer.sendKeyedEvent(eventName, eventProperties, map);
    }
}

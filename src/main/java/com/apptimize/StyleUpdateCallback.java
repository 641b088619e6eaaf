/*
 * A task holding a style version and a list of session payloads. When run, it passes itself,
 * wrapped in a StyleActivityListener, to the owner tracker's runWithActivity.
 */
package com.apptimize;

import java.util.List;

/** Hands a config's visual changes to the current activity, where they apply unless a newer config came since. */
class StyleUpdateCallback extends BaseTask {
    final Dispatcher owner;
    final Integer styleVersion;
    final List<SessionPayload> styles;

    StyleUpdateCallback(Dispatcher owner, Integer styleVersion, List<SessionPayload> styles) {
        this.owner = owner;
        this.styleVersion = styleVersion;
        this.styles = styles;
    }

    @Override
    public void run() {
        owner.tracker.runWithActivity(new StyleActivityListener(this));
    }
}

/*
 * Reapplies a stored override to a view after the app has changed that property.
 */
package com.apptimize;

import android.view.View;

/** The app set an overridden property: the override is written back. */
class ScheduleOverrideTask extends BaseTask {
    private final ViewTarget target;
    private final OverrideKey<?, ?, ?> key;
    private final View view;

    ScheduleOverrideTask(ViewTarget target, OverrideKey<?, ?, ?> key, View view) {
        this.target = target;
        this.key = key;
        this.view = view;
    }

    @Override
    public void run() {
        // Checked at run time: an override removed before the task runs leaves the app's own value
        // in place.
        if (target.overrides.containsKey(key)) {
            key.write(view, target.overrides.get(key));
        }
    }
}

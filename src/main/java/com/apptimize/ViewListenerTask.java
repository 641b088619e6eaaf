/*
 * Rebuilds the target's override map from the node's latest image responses and then writes every
 * override to the view. Each response is mapped to an override key through the target's property
 * reader. Responses naming a property the view lacks are dropped. It shares overrides, lastResult
 * and propertyReader with ViewTarget, so it must run where the view may be changed.
 */
package com.apptimize;

import android.view.View;

/**
 * Runs on the view's thread after its node took new changes: the property values that reach the view become its
 * overrides, and those are written to the view.
 */
class ViewListenerTask extends BaseTask {
    private final ViewTarget target;
    private final View view;

    ViewListenerTask(ViewTarget target, View view) {
        this.target = target;
        this.view = view;
    }

    @Override
    public void run() {
        // Clearing first means a property that no longer appears in the latest result loses its
        // override instead of keeping the old value.
        target.overrides.clear();
        for (ImageResponse change : target.lastResult.imageResponses()) {
            OverrideKey<?, ?, ?> key = target.propertyReader.findKey(view, change.getKey());
            // A null key means the reader found no property of that name on this view, so the
            // response is skipped.
            if (key != null) {
                target.overrides.put(key, change.getValue());
            }
        }
        // Writing happens only after the whole map is rebuilt, so the view gets one consistent set
        // of values.
        target.applyAll();
    }
}
